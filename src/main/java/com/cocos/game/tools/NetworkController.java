/*
 * Runs HTTP GET and POST requests and host reachability checks off the main thread with AsyncTask,
 * handing results to caller-supplied callbacks. Each send method stores a RequestCallbacks entry
 * in network_connections at the next index and gives a RequestTask a NetworkRequest carrying that
 * index. makeRequest then does the HTTP exchange in the background and looks the callbacks up by
 * that index. A status 200 body is read as text or bytes and passed to the completion callback
 * from onPostExecute, while other statuses and exceptions call the failure callback directly
 * inside makeRequest. Availability checks record the last response code and error message in
 * controller fields.
 */
package com.cocos.game.tools;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;

public class NetworkController {

    /**
     * Per-request state passed into and returned from RequestTask: the inputs makeRequest needs
     * plus the text or byte response it fills in.
     */
    private class NetworkRequest{

        private boolean binary;
        private String url;
        /**
         * Position of the matching RequestCallbacks in network_connections, assigned by the send
         * method before the task starts.
         */
        private int index;
        private String responseString;
        private ByteArrayOutputStream binaryResponse;
        /**
         * Form fields for POST; makeRequest builds a body from them only when the method is POST.
         */
        private HashMap parameters;
        private HashMap headers;
        private boolean isGet;
        /**
         * makeRequest sets it only once a status 200 body has been read, and dispatchResult reads
         * it to decide whether to call the completion callback.
         */
        private boolean is_request_success_200 = false;

        /**
         * GET constructor: starts with empty parameter and header maps.
         */
        public NetworkRequest(String url, int index, boolean binary) {
            this.url = url;
            this.index = index;
            this.responseString = "";
            this.parameters = new HashMap<String, String>();
            this.isGet = true;
            this.binary = binary;
            this.binaryResponse = null;
            this.headers = new HashMap<String, String>();
        }

        public NetworkRequest(String url, int index, HashMap parameters, boolean isGet, boolean binary) {
            this.url = url;
            this.index = index;
            this.responseString = "";
            this.parameters = parameters;
            this.isGet = isGet;
            this.binary = binary;
            this.binaryResponse = null;
            this.headers = new HashMap<String, String>();
        }

        public ByteArrayOutputStream getBinaryResponse() {
            return binaryResponse;
        }

        public HashMap getHeaders() {
            return headers;
        }

        public int getIndex() {

            return index;
        }

        public HashMap getParameters() {
            return parameters;
        }

        public String getResponseString() {
            return responseString;
        }

        public String getUrl() {
            return url;
        }

        public boolean isBinary() {
            return binary;
        }

        public boolean isGet() {
            return isGet;
        }

        public void setBinaryResponse(ByteArrayOutputStream binaryResponse) {
            this.binaryResponse = binaryResponse;
        }

        public void setResponseString(String responseString) {
            this.responseString = responseString;
        }
    }

    /**
     * Callbacks and user data for one request, stored in network_connections at the index the
     * request carries. Text requests use completed, binary requests use binaryCompleted, and
     * failed serves both.
     */
    private class RequestCallbacks{

        private boolean binary;
        private int index;
        private RequestCompleted completed;
        private RequestFailed failed;
        private RequestCompleted binaryCompleted;
        private Object userData;

        public RequestCallbacks(int index, RequestCompleted completed, RequestFailed failed, Object userData) {
            this.index = index;
            this.binary = false;
            this.completed = completed;
            this.failed = failed;
            this.userData = userData;
        }

        /**
         * Always marks the entry as binary whatever the flag argument holds, so dispatchResult
         * routes success to binaryCompleted.
         */
        public RequestCallbacks(int index, boolean binary, RequestCompleted binaryCompleted, RequestFailed failed, Object userData) {
            this.index = index;
            this.binary = true;
            this.binaryCompleted = binaryCompleted;
            this.failed = failed;
            this.userData = userData;
        }

        boolean isBinary() {
            return binary;
        }

        Object getUserData() { return userData; }
    }

    public interface InternetConnectionProtocol {
        void internetConnectionActive(boolean connected);
    }

    /**
     * Grows by one entry per send call, and entries are looked up by index. No code in this class
     * removes entries, so an index stays valid for the life of the controller.
     */
    private List<RequestCallbacks> network_connections = new ArrayList();
    /**
     * makeRequest applies this to both its connect and read timeouts after converting to
     * milliseconds, e.g. 30 becomes 30000; availability checks use their own 3000 ms connect
     * timeout.
     */
    private int m_timeout_interval = 30; // seconds
    /**
     * Written only by AvailabilityTask, so this and the message below reflect the most recent
     * availability check, not regular requests.
     */
    private int m_last_response_code = 0;
    private String m_last_response_error_message = "";

    public interface RequestCompleted<T, T1> {
        void Func(T result, T1 userData);
    }

    public interface RequestFailed<T, T1> {
        void Func(T message, T1 userData);
    }

    // AsyncTask task to check the host availability on a background task
    private class AvailabilityTask extends AsyncTask<String, Integer, Boolean>{

        private InternetConnectionProtocol protocol;
        private String url;

        public AvailabilityTask(String url, InternetConnectionProtocol protocol) {
            this.url = url;
            this.protocol = protocol;
        }

        @Override
        protected Boolean doInBackground(String... data) {
            return checkConnection(data);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dispatchResult(result);
        }

        /**
         * Opens the URL given to the constructor (the varargs are not read) and counts any 2xx
         * status as available. On a malformed URL or I/O failure the result stays false, the
         * stored code becomes 0 and the stored message takes the exception text.
         */
        protected Boolean checkConnection(String...data) {

            boolean result = false;
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) (new URL(url)).openConnection();
                connection.setConnectTimeout(3000);
                connection.connect();
                result = (connection.getResponseCode() >= 200) && (connection.getResponseCode() < 300);
                m_last_response_code = connection.getResponseCode();
                m_last_response_error_message = "";
                connection.disconnect();
            } catch (MalformedURLException e) {
                m_last_response_code = 0;
                m_last_response_error_message = e.getLocalizedMessage();
            } catch (IOException e) {
                m_last_response_code = 0;
                m_last_response_error_message = e.getLocalizedMessage();
            }

            return result;
        }

        /**
         * Runs on the main thread from onPostExecute; with a null protocol the result is dropped.
         */
        protected void dispatchResult(Boolean result) {

            if ( protocol != null ) {
                protocol.internetConnectionActive(result);
            }
        }
    }

    // AsyncTask class to make the request
    private class RequestTask extends AsyncTask<NetworkRequest, Integer, NetworkRequest> {

        @Override
        protected NetworkRequest doInBackground(NetworkRequest... data) {
            return doRequest(data);
        }

        @Override
        protected void onPostExecute(NetworkRequest request) {

            dispatchResult(request);
        }

        @Override
        protected void onProgressUpdate(Integer... value) {

            logProgress(value);
        }

        /**
         * Runs on the main thread after makeRequest returns. Only the success path is handled
         * here, because failures were already reported from the background thread inside
         * makeRequest.
         */
        protected void dispatchResult(NetworkRequest request) {
            if (request.is_request_success_200) {
                RequestCallbacks connection = network_connections.get(request.getIndex());
                if ( connection.isBinary() ) {
                    connection.binaryCompleted.Func(request.getBinaryResponse(), connection.getUserData());
                }
                else {
                    connection.completed.Func(request.getResponseString(), connection.getUserData());
                }
            }
        }

        protected NetworkRequest doRequest(NetworkRequest... data) {
            return makeRequest(data[0]);
        }

        protected void logProgress(Integer...value) {
            Log.d(toString(), "progress:"+value);
        }
    }

    /**
     * Joins entries as URL-encoded key=value pairs separated by '&', in HashMap iteration order.
     * For example, {a: "x y"} gives "a=x+y", and an empty map gives an empty string.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));

        }

        return result.toString();
    }


    /**
     * Picks a multipart part type by the value's exact runtime class. A String becomes UTF-8 text
     * and a File becomes a file upload labelled image/jpeg. A Byte becomes a one-byte image/jpeg
     * body with an empty filename, and anything else is sent as its toString text. Subclasses fail
     * the exact-class checks and fall to the text branch. A null value throws at getClass, which
     * makeRequest reports through the failure callback.
     */
    private MultipartEntityBuilder getPostEntityBuilderForParameters(HashMap<String, Object> params) {
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        for (Map.Entry<String, Object> entry : params.entrySet()) {

            if ( entry.getValue().getClass().equals(String.class) ){
                ContentType contentType = ContentType.create("text/plain", Charset.forName("UTF-8"));
                builder.addPart(entry.getKey(), new StringBody( (String)entry.getValue(), contentType));
            }
            else if ( entry.getValue().getClass().equals(File.class) ){
                File file = (File)entry.getValue();
                if ( file.getName() == "" ){
                    // This branch sends a zero-byte octet-stream part instead of reading the file.
                    byte[] bytearray = new byte[0];
                    builder.addBinaryBody(entry.getKey(), bytearray, ContentType.create("application/octet-stream"), file.getName());
                }
                else {
                    builder.addBinaryBody(entry.getKey(), file, ContentType.create("image/jpeg"), file.getName());
                }
            }
            else if ( entry.getValue().getClass().equals(Byte.class) ){
                builder.addBinaryBody(entry.getKey(), new byte[] {(Byte) entry.getValue()}, ContentType.create("image/jpeg"), "");
            }
            else {
                builder.addPart(entry.getKey(), new StringBody(entry.getValue().toString(), ContentType.TEXT_PLAIN));
            }
        }

        return builder;
    }


    /**
     * Runs on the background thread. Stores the body on data and sets is_request_success_200 only
     * for status 200; any other status or exception calls the failure callback from this thread.
     * Returns data in every case so onPostExecute receives it.
     */
    private NetworkRequest makeRequest( NetworkRequest data ){
        try {
            String method = data.isGet() ? "GET" : "POST";

            URL url = new URL(data.getUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(m_timeout_interval * 1000);
            connection.setConnectTimeout(m_timeout_interval * 1000);
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            // Only POST needs an output stream for the body.
            connection.setDoOutput(!data.isGet());

            // GET requests send no body even if parameters are present.
            if ( (data.getParameters() != null) && method.equalsIgnoreCase("POST")){
                MultipartEntityBuilder entity_builder = getPostEntityBuilderForParameters(data.getParameters());
                // The same boundary must appear in both the builder and the Content-Type header so
                // the server can split the parts; the timestamp varies it between requests.
                String boundary = "-----okcheck--------" + System.currentTimeMillis();
                entity_builder.setCharset(Charset.forName("UTF-8"));
                entity_builder.setBoundary(boundary);
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
                // Writing to the output stream sends the body, so the Content-Type header above
                // has to be set before this line.
                entity_builder.build().writeTo(connection.getOutputStream());
            }

            // additional headers
            for ( Object key : data.getHeaders().entrySet()) {
                // Cast your objects
                HashMap.Entry<String, String> t_pair = (HashMap.Entry<String, String>)key;
                // Copies each stored header onto the connection.
                connection.setRequestProperty(t_pair.getKey(), t_pair.getValue());
            }

            connection.connect();

            // Only exactly 200 counts as success, so e.g. a 204 reaches the last branch and
            // reports "Network error 204".
            int status = connection.getResponseCode();

            if (status == 200) {
                InputStream inputStream = connection.getInputStream();

                if ( data.isBinary() ) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int buffer_size = 8192;
                    int read_bytes = 0;
                    byte buffer[] = new byte[buffer_size];

                    // Copies the body in chunks of up to 8192 bytes until read returns -1 at end
                    // of stream.
                    while ((read_bytes = inputStream.read(buffer, 0, buffer_size)) != -1) {
                        outputStream.write(buffer, 0, read_bytes);
                    }
                    outputStream.flush();
                    data.setBinaryResponse(outputStream);
                }
                else {
                    // Decodes with the platform default charset. readLine drops line terminators,
                    // so a body "a\nb" becomes "ab".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder builder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    // Final string
                    data.setResponseString(builder.toString());
                }
                // Set after the response field is filled, so dispatchResult sees success only once
                // a body is stored.
                data.is_request_success_200 = true;
            }
            else if (status == 404) {
                // Failure callbacks fire here on the background thread, not from onPostExecute.
                processFailRequest("Resource cannot be found", network_connections.get(data.getIndex()));
            }
            else {
                RequestCallbacks callbacks = network_connections.get(data.getIndex());
                processFailRequest("Network error " + status, callbacks);
            }
            connection.disconnect();
        } catch (Exception e) {

            Log.d(toString(), "Exception: " + e.getLocalizedMessage());
            // Any exception, such as a malformed URL, a timeout or a failure in the body builder,
            // lands here. The message passed to failed may be null if the exception carries none.
            RequestCallbacks connection = network_connections.get(data.getIndex());
            connection.failed.Func(e.getLocalizedMessage(), connection.getUserData());
        }

        return data;
    }

    public void checkHostAvailability(String url, InternetConnectionProtocol callback) {

        AvailabilityTask availabilityTask = new AvailabilityTask(url + "?availability",callback);
        availabilityTask.execute();
    }

    /**
     * Registers the callbacks before starting the task so the index exists when the background
     * code reads it; the index is the list size before adding, e.g. 0 for the first request.
     */
    public void sendGetRequest(String url, RequestCompleted<String, Object> completed, RequestFailed<String, Object> failed, Object userData) {
        int index = network_connections.size();
        RequestCallbacks connection = new RequestCallbacks(index, completed, failed, userData);
        network_connections.add(connection);

        RequestTask task = new RequestTask();
        task.execute(new NetworkRequest(url, index, false));
    }

    /**
     * Same flow as sendGetRequest, but completion receives the raw bytes.
     */
    public void sendGetRequestForBinary(String url, RequestCompleted<ByteArrayOutputStream, Object> completed, RequestFailed<String, Object> failed, Object userData) {
        int index = network_connections.size();
        RequestCallbacks connection = new RequestCallbacks(index, true, completed, failed, userData);
        network_connections.add(connection);

        RequestTask task = new RequestTask();
        task.execute(new NetworkRequest(url, index, true));
    }

    /**
     * Sends data as a multipart POST body; a null map sends no body.
     */
    public void sendPostRequest(String url, HashMap<String, Object> data, RequestCompleted<String, Object> completed, RequestFailed<String, Object> failed, Object userData) {
        int index = network_connections.size();
        RequestCallbacks connection = new RequestCallbacks(index, completed, failed, userData);
        network_connections.add(connection);

        RequestTask task = new RequestTask();
        task.execute(new NetworkRequest(url, index, data, false, false));
    }

    public void sendPostRequestForBinary(String url, HashMap<String, Object> data, RequestCompleted<ByteArrayOutputStream, Object> completed, RequestFailed<String, Object> failed, Object userData) {
        int index = network_connections.size();
        RequestCallbacks connection = new RequestCallbacks(index, true, completed, failed, userData);
        network_connections.add(connection);

        RequestTask task = new RequestTask();
        task.execute(new NetworkRequest(url, index, data, false, true));
    }

    private void processFailRequest(String message, RequestCallbacks connection) {
        connection.failed.Func(message, connection.getUserData());
    }


    public int getLastResponseCode() {
        return m_last_response_code;
    }

    public String getLastResponseErrorMessage() {
        return m_last_response_error_message;
    }

    /**
     * Takes seconds and affects requests that reach makeRequest after the call.
     */
    public void setTimeout(int timeout_interval) {
        m_timeout_interval = timeout_interval;
    }
}
