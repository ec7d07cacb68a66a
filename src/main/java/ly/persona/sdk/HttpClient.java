/*
 * Builds the full URL from the request's base, path and query string, lets the request set up the
 * connection, and writes any JSON body as UTF-8. It returns the status code together with the
 * whole reply body as a string. The connection is disconnected on every path, and I/O errors
 * propagate to the caller.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an ApiRequest over HttpURLConnection and reads the whole reply, error replies included.
 */
final class HttpClient {

    private static final int TIMEOUT_MS = 15000;

    HttpResponse execute(ApiRequest request) throws IOException {
        URL url = new URL(request.getBaseUrl() + request.getUrl() + request.toQueryString());
        HttpURLConnection connection = openConnection(url);
        try {
            request.applyToConnection(connection);
            String body = request.getJsonBody();
            // Output is enabled only when there is a body, so a request without one sends nothing.
            if (!TextUtils.isEmpty(body)) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Status 400 and above is read from the error stream, so error replies keep their
            // body. getErrorStream may return null, and read turns that into an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(code, read(in));
        } finally {
            connection.disconnect();
        }
    }

    HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream, while a count of zero just loops again.
        while ((count = in.read(buffer)) >= 0) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    static final class HttpResponse {

        private final int code;
        private final String body;

        HttpResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        int getCode() {
            return code;
        }

        String getBody() {
            return body;
        }

        static boolean isError(HttpResponse response) {
            return response != null && response.code >= 400;
        }

        /**
         * A 3xx code counts neither as an error nor as successful.
         */
        static boolean isSuccessful(HttpResponse response) {
            return response != null && response.code >= 200 && response.code < 300;
        }
    }
}
