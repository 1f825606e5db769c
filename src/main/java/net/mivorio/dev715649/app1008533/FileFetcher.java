/*
 * Downloads one HTTP resource to a local file, rejecting non-2xx responses and refused content
 * types before any body is read. The body streams through an 8 KB buffer into the temporary file,
 * while an optional ProgressListener learns the total size and is called each time another chunk
 * of its chosen size has arrived; its answer can end the loop early. The connection is
 * disconnected on every exit, normal or thrown.
 */
package net.mivorio.dev715649.app1008533;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP. The body goes to "<file>.part" first and is renamed when
 * complete; a fetch stopped by its listener returns normally and leaves no file behind.
 */
final class FileFetcher {
    interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the fetch.
         */
        boolean onProgress(long progressBytes);
    }

    static File fetch(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                      ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 206 give 2 and pass, while 304
            // or 404 give 3 or 4 and throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    // Only the response type is lower-cased, so entries match as lower-case
                    // prefixes; "text/html; charset=UTF-8" starts with "text/html" and is refused.
                    if (type.toLowerCase(Locale.US).startsWith(unacceptable)) {
                        throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                    }
                }
            }
            if (listener != null) {
                // getContentLength gives -1 when the server sends no length, so the listener sees
                // 0 for an unknown size.
                listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            }
            File temp = new File(toFile.getPath() + ".part");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // With no listener the threshold can never be reached, so the listener calls
                // inside the loop only run when one exists.
                long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Reports fire once a chunk has accumulated, not on every read: with a chunk
                    // size of 20000 and full 8192-byte reads, the first report comes at 24576
                    // bytes and the next threshold becomes 44576.
                    if (bytes >= nextReport) {
                        stopped = listener.onProgress(bytes);
                        nextReport = bytes + listener.getChunkSize();
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (stopped) {
                temp.delete();
            } else if (!temp.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            return toFile;
        } finally {
            connection.disconnect();
        }
    }
}
