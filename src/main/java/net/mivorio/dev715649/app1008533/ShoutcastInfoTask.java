package net.mivorio.dev715649.app1008533;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads the status page (/7.html) of the Shoutcast v1 server a stream url points to. A failure
 * reaches the listener as onDownloadStatus(stream url, -1) when no page could be read, or -3 when
 * the page holds no status line; onDownloadComplete then gets ShoutcastInfo.empty().
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** Called on the main thread. */
    interface DownloadListener {
        void onDownloadComplete(ShoutcastInfo info);

        void onDownloadStatus(String source, int status);
    }

    private final DownloadListener listener;
    private String failedSource;
    private int errorCode;

    ShoutcastInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        final String page;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // The server answers other clients than browsers with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                page = scanner.hasNext() ? scanner.next() : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(urls[0], -1);
        }
        try {
            // For example "<html><body>3,1,10,32,2,128,Artist - Song</body></html>".
            return new ShoutcastInfo(page.replaceAll("<[^>]*>", "").trim());
        } catch (RuntimeException e) {
            return fail(urls[0], -3);
        }
    }

    private ShoutcastInfo fail(String source, int code) {
        failedSource = source;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onDownloadStatus(failedSource, errorCode);
        }
        listener.onDownloadComplete(info != null ? info : ShoutcastInfo.empty());
    }
}
