/*
 * doInBackground builds the status-page URL, fetches it with a browser User-Agent and parses the
 * body into a ShoutcastInfo. On failure it returns fail's result, and a null result makes
 * onPostExecute report errorCode and errorText. The listener therefore always gets exactly one
 * onLoaded, preceded by onFailed on failure. Only the first URI passed to execute is used.
 */
package com.lorvedex.tembangkenanganterbaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page of a live stream, {@code <stream URL>/7.html}, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * inside HTML tags. A failure is reported with onFailed, then onLoaded(ShoutcastInfo.empty()) so
 * the screen's progress dialog still closes.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public interface ResultListener {
        void onLoaded(ShoutcastInfo info);

        /** body: the server's answer (codes ERROR_HTTP, ERROR_PARSE) or the error's message. */
        void onFailed(String body, int code);
    }

    private final ResultListener listener;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        if (uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() - 1);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri + "/7.html").openConnection();
            // The server sends the status page only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // getErrorStream may be null when the server sent no body; the body then becomes "".
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            String body = in != null ? read(in) : "";
            if (code != HttpURLConnection.HTTP_OK) {
                // Any code other than 200, e.g. 404, is reported as ERROR_HTTP along with the
                // server's body.
                return fail(ERROR_HTTP, body);
            }
            ShoutcastInfo info = parse(body);
            return info != null ? info : fail(ERROR_PARSE, body);
        } catch (IOException e) {
            // Connection, response and read failures all report ERROR_IO with the exception
            // message.
            return fail(ERROR_IO, e.getMessage());
        } finally {
            if (connection != null) {
                // Runs on every path, including the returns inside the try.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            listener.onFailed(errorText, errorCode);
            result = ShoutcastInfo.empty();
        }
        listener.onLoaded((ShoutcastInfo) result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            // Decodes as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The seven fields without the HTML tags (the song title may hold commas); null if they don't parse. */
    private static ShoutcastInfo parse(String body) {
        // For example, "<body>3,1,10,100,25,128,Artist - Song, Live</body>" loses its tags, and
        // the limit of 7 keeps "Artist - Song, Live" whole as fields[6].
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Field order: [1] status, [0] current, [4] unique, [2] peak, [3] max, [5] bitrate.
            // The example above gives status 1, current 3, unique 25, peak 10, max 100 and bitrate
            // 128.
            return new ShoutcastInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // A non-numeric count makes the whole page unparsable, which the caller reports as
            // ERROR_PARSE.
            return null;
        }
    }
}
