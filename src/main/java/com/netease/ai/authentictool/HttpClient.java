/*
 * Sends one JSON POST on the calling thread and returns the reply decoded as UTF-8. The connection
 * is opened, written, read and disconnected within the one call, so no state is kept between
 * requests.
 */
package com.netease.ai.authentictool;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts the login request of LoginTask. The listener is left to LoginTask, which reports the
 * result once the body has been read.
 */
class HttpClient {
    /**
     * Applies separately to connecting and to each blocking read, so a slow reply can take longer
     * than ten seconds in total.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Posts json as UTF-8 to url and returns the response body. Any I/O failure, including an
     * HTTP error status, throws.
     */
    static String request(Context context, String url, String json, LoginTask.LoginCallback listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Fixing the length sends the body unbuffered with a Content-Length header; writing
            // more or fewer bytes than body.length fails.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    response.write(chunk, 0, n);
                }
                // Any charset the reply declares is ignored.
                return new String(response.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
