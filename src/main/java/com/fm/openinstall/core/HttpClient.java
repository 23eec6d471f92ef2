/*
 * Sends one form-encoded POST and turns every outcome into a Response instead of throwing. The
 * code is 0 for HTTP 200, the HTTP status for any other reply, or Error.NETWORK_ERROR when an
 * IOException occurs. The Response also carries the reply body or the exception text. Callers such
 * as the report tasks therefore only need to read the code.
 */
package com.fm.openinstall.core;

import com.fm.openinstall.model.Error;
import com.fm.openinstall.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 以表单形式发送 POST 请求<br>
 * When the system property fm.server is set (for example http://127.0.0.1:8089), it takes the
 * place of the scheme and host of every URL.
 *
 */
final class HttpClient {

    /**
     * Blocks until the reply has been read; connecting and each read wait at most 10 seconds.
     */
    static Response post(String url, Map params) {
        String server = System.getProperty("fm.server");
        if (server != null) {
            url = url.replaceFirst("^[a-z]+://[^/]+", server);
        }
        Logger.log("post : url = " + url);
        try {
            StringBuilder body = new StringBuilder();
            // Entries are joined in the map's iteration order, and each key and value is
            // URL-encoded as UTF-8. String.valueOf turns a null key or value into the text null,
            // so a map of {model=null} sends model=null.
            for (Object entry : params.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // getOutputStream on HttpURLConnection requires this; without it no request body can
            // be written.
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body must be written and the stream closed before getResponseCode, which sends
            // the request and waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }

            int status = connection.getResponseCode();
            // Replies with status 400 and above carry their body in the error stream. That stream
            // can be null when the server sent no body, and then the text stays empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        content.write(buffer, 0, read);
                    }
                }
            }
            connection.disconnect();
            // Only 200 maps to 0. Any other status, such as 204 or 401, becomes the code, so a 401
            // with body bad key gives a code of 401 and text bad key.
            return new Response(status == HttpURLConnection.HTTP_OK ? 0 : status, content.toString("UTF-8"));
        } catch (IOException e) {
            // Catches bad URLs, refused connections and timeouts alike, since
            // MalformedURLException and SocketTimeoutException are IOExceptions. The text is the
            // exception's toString.
            return new Response(Error.NETWORK_ERROR, e.toString());
        }
    }
}
