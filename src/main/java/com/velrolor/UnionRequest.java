/*
 * Runs blocking HTTP calls for the exchange. doGET and doPOST both go through request, which picks
 * the method from whether a body is given, and any failure ends as a null result.
 */
package com.velrolor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP requests of the union auth exchange. Each returns the response body, or null when the
 * request fails.
 */
class UnionRequest {

    static String doGET(String url) {
        return request(url, null);
    }

    static String doPOST(String url, String json) {
        return request(url, json);
    }

    private static String request(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read give up after 10 seconds, and the resulting exception
            // becomes a null return.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any non-null body, even an empty string, makes the request a POST; with null the
            // connection keeps its default method.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Only status 200 counts, so other success codes such as 204 also yield null. Asking
            // for the code is what sends a request that has no body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
                // The body is always decoded as UTF-8, whatever charset the response names.
                return data.toString("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and on failure alike, and on success only after the body has
                // been fully read.
                connection.disconnect();
            }
        }
    }
}
