/*
 * Checks the network side against StandInServer. Crash logs left by an earlier run are uploaded at
 * start and deleted only when the server accepts them. NetworkController's GET, POST, binary,
 * failure, timeout and reachability calls must each deliver their result to the right callback.
 * Requests run on background executors, so each test waits with waitFor, await or drainRequests
 * before it asserts.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.cocos.game.tools.NetworkController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import server.StandInServer;

public class NetworkTest extends GameTest {

    /**
     * The server records requests by path; the URL is that path on the test host.
     */
    private static final String CRASH_LOG_PATH = "/api/CrashLog/createCrashLog";
    private static final String CRASH_LOG_URL = "https://api-host.example" + CRASH_LOG_PATH;

    @Test
    public void crashLogsOfAnEarlierRunAreSentAndDeletedOnceStored() throws Exception {
        File logs = new File(activity.getFilesDir(), "logs");
        logs.mkdirs();
        // Written after startApp's activity has started, so only the second start below sees them.
        Files.write(new File(logs, "build_15_crash_0").toPath(), "Build :1.1.3 (15)\nStack: at foo".getBytes());
        // A log placed directly in the files folder, named old_build_14.txt, is uploaded too.
        Files.write(new File(activity.getFilesDir(), "old_build_14.txt").toPath(), "root log".getBytes());
        // Not a crash log, so it must survive.
        Files.write(new File(activity.getFilesDir(), "notes.txt").toPath(), "not a log".getBytes());

        startActivity();
        // Deletion of both logs shows that both uploads were accepted.
        waitFor(() -> !new File(logs, "build_15_crash_0").exists() && !new File(activity.getFilesDir(), "old_build_14.txt").exists());
        List<String> uploads = new ArrayList<>();
        for (StandInServer.Request request : sent(CRASH_LOG_PATH, request -> true)) {
            assertEquals("15", request.params.get("build_number"));
            // Every upload carries build number 15 and the title undefined.
            assertEquals("undefined", request.params.get("title"));
            uploads.add(request.params.get("data"));
        }
        assertTrue(uploads.contains("Build :1.1.3 (15)\nStack: at foo"));
        assertTrue(uploads.contains("root log"));
        assertEquals(2, uploads.size());
        assertTrue(new File(activity.getFilesDir(), "notes.txt").exists());
    }

    @Test
    public void crashLogsAreKeptWhenTheServerRefusesThem() throws Exception {
        File log = new File(activity.getFilesDir(), "build_15_crash_3");
        Files.write(log.toPath(), "Stack: at bar".getBytes());
        // 1 makes the server refuse crash logs; the finally block puts back 0 for later tests,
        // since the server outlives each test.
        StandInServer.answerCrashLogsWith(1);
        try {
            startActivity();
            await(CRASH_LOG_PATH, request -> true);
        } finally {
            StandInServer.answerCrashLogsWith(0);
        }
        // the upload's task has ended once a later task on its executor runs
        drainRequests();
        shadowOf(Looper.getMainLooper()).idle();
        // The log must still exist after the refused upload has ended and the main looper has run.
        assertTrue(log.exists());
    }

    @Test
    public void requestsDeliverTheirResultsOrErrors() throws Exception {
        // failures are reported on the background threads
        Map<Object, Object> results = Collections.synchronizedMap(new HashMap<>());
        // The data argument tags each request, so results maps each tag to its body or message.
        NetworkController.RequestFailed<String, Object> failed = (message, data) -> results.put(data, message);
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("title", "t");
        fields.put("data", "d");

        NetworkController network = new NetworkController();
        network.sendGetRequest("https://api-host.example/v0/user", (body, data) -> results.put(data, body), failed, "get");
        network.sendGetRequestForBinary("https://api-host.example/v0/user", (body, data) -> results.put(data, body.toString()), failed, "binary");
        network.sendPostRequest(CRASH_LOG_URL, fields, (body, data) -> results.put(data, body), failed, "post");
        network.sendPostRequestForBinary(CRASH_LOG_URL, fields, (body, data) -> results.put(data, body.toString()), failed, "postBinary");
        // There is no success callback, since only a failure is expected.
        network.sendGetRequest("https://api-host.example/nosuch", null, failed, "404");
        // A POST with no fields, which the server answers with 500.
        network.sendPostRequest(CRASH_LOG_URL, null, null, failed, "500");
        network.checkHostAvailability("https://api-host.example/", connected -> results.put("reachable", connected));
        NetworkController unreachable = new NetworkController();
        // Nothing listens on port 1, so the check fails and getLastResponseCode stays 0.
        unreachable.checkHostAvailability("http://localhost:1", connected -> results.put("unreachable", connected));
        // a 200 whose body stops half way
        try (ServerSocket stalling = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = stalling.accept()) {
                    // Promises 9 bytes but sends 7, then holds the socket open for 3 seconds.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\npartial".getBytes());
                    Thread.sleep(3000);
                } catch (Exception e) {
                }
            }).start();
            NetworkController stalled = new NetworkController();
            // The read must time out before the 3-second stall ends.
            stalled.setTimeout(1);
            stalled.sendGetRequest("http://localhost:" + stalling.getLocalPort() + "/", (body, data) -> results.put(data, "completed"), failed, "stalled");
            // every request has ended before the main thread hears of the first one's result
            drainRequests();
        }
        // Nine tags: get, binary, post, postBinary, 404, 500, stalled, reachable and unreachable.
        waitFor(() -> results.size() == 9);

        assertTrue(((String) results.get("get")).startsWith("{\"ad_network\":"));
        // The binary body's toString equals the text body of the same URL.
        assertEquals(results.get("get"), results.get("binary"));
        assertEquals("{\"error_code\":0}", results.get("post"));
        assertEquals("{\"error_code\":0}", results.get("postBinary"));
        assertEquals("Resource cannot be found", results.get("404"));
        assertEquals("Network error 500", results.get("500"));
        assertEquals("Read timed out", results.get("stalled"));
        assertEquals(true, results.get("reachable"));
        assertEquals(false, results.get("unreachable"));
        assertEquals(0, unreachable.getLastResponseCode());
        StandInServer.Request post = await(CRASH_LOG_PATH, request -> "t".equals(request.params.get("title")));
        assertEquals("d", post.params.get("data"));
    }

    // waits until the tasks started so far have run on their executor, without running the main thread
    private static void drainRequests() throws InterruptedException {
        // SERIAL_EXECUTOR runs one task at a time in submission order, so the countdown runs only
        // after every task queued before it has finished.
        CountDownLatch drained = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        // Waits on the test thread without idling the main looper.
        drained.await();
    }
}
