/*
 * Sends form-encoded HTTP requests and reports failure as a return value instead of an exception:
 * get returns the body or null, and post returns whether the status was 2xx. Both encode params as
 * key=value pairs joined by &, in the map's iteration order.
 */
package tracking;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClient {

    // the body on 200, else null
    public String get(String url, Map params) {
        try {
            // The ? is added even when params is empty, giving a URL that ends in ?.
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "?" + encode(params)).openConnection();
            // Any other code, even 204, gives null; the body is read only on 200.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Decoded as UTF-8, whatever charset the response declares.
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // true on a 2xx answer
    public boolean post(String url, Map params, Map headers) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Set before the caller's headers, so a Content-Type among them replaces this one.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            for (Object o : headers.entrySet()) {
                Map.Entry header = (Map.Entry) o;
                connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encode(params).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // A server that cannot be reached throws IOException and so also gives false.
            return code >= 200 && code < 300;
        } catch (IOException e) {
            return false;
        }
    }

    private static String encode(Map params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Object o : params.entrySet()) {
            Map.Entry param = (Map.Entry) o;
            if (query.length() > 0) {
                query.append('&');
            }
            // URLEncoder turns a space into + and & into %26, so {b="x y"} gives b=x+y.
            query.append(URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return query.toString();
    }
}
