/*
 * Downloads one URI per queued request intent to a file or directory on the IntentService worker
 * thread, and reports each stage as a local broadcast (DOWNLOADING, PROGRESS, then DOWNLOADED or
 * ERROR, or CANCELLED) that carries the request's extras plus the URI. Cancel requests are handled
 * in onStartCommand on the main thread, which sets the volatile cancelled flags on the service and
 * the current IntentProgressReporter while the fetch runs. downloadFile resolves the target file,
 * holds a Wi-Fi lock during FileFetcher.fetch, and gives it the reporter whose onProgress result
 * tells the fetcher whether it was cancelled. onCreate must run before any broadcast, since it
 * sets broadcastManager.
 */
package net.mivorio.dev715649.app1008533;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Sent with EXTRA_FROM_URI and optionally EXTRA_TIMESTAMP; a cancel with no URI stops whatever
	 * download is running.
	 */
	public static final String ACTION_CANCEL = "net.mivorio.dev715649.app1008533.FileDownloader.action.CANCEL";

	/**
	 * Extras read from a download request; EXTRA_OVERWRITE defaults to true when absent.
	 */
	public static final String EXTRA_FROM_URI = "net.mivorio.dev715649.app1008533.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "net.mivorio.dev715649.app1008533.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev715649.app1008533.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev715649.app1008533.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "net.mivorio.dev715649.app1008533.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "net.mivorio.dev715649.app1008533.extra.TIMESTAMP";

	/**
	 * Broadcast actions; each copies the request's extras so receivers can match it to the
	 * request.
	 */
	public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev715649.app1008533.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "net.mivorio.dev715649.app1008533.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev715649.app1008533.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "net.mivorio.dev715649.app1008533.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1008533.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev715649.app1008533.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev715649.app1008533.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev715649.app1008533.extra.ERROR_MESSAGE";

	/**
	 * Written by the worker thread in onHandleIntent and read by onStartCommand on the main
	 * thread, hence volatile.
	 */
	private volatile String downloadUri;
	private volatile boolean cancelled;

	/**
	 * Replaced for each download so a cancel reaches the fetch currently in progress.
	 */
	IntentProgressReporter progressReporter;
	private volatile long timestamp;

	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Lets a fetch still running on the worker thread stop at its next progress callback.
		cancelled = true;
		if (progressReporter != null)
			progressReporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				// To avoid cancelling a new download (which sends this intent asynchronously) if we
				// just got a new EXTRA_FROM_URI, ignore the request if its timestamp is older than
				// the one of the file currently being downloaded

				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// A zero timestamp on either side skips the check; e.g. a cancel stamped 100 while
				// the current download is stamped 200 is ignored as stale.
				boolean timestampOk =
						(timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

				// An empty URI never matches, and a non-empty one must equal the running
				// download's URI.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) &&
						timestampOk)) {
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					// Reports the running download's URI, not the request's, so a cancel-all names
					// what it stopped (null if nothing has started).
					sendCancelledBroadcast(downloadUri, intent);
					stopSelf();
				}
			}
		}
		// super also queues the cancel intent, which onHandleIntent then skips.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Attempt to download a file and then broadcast the result.
	 *
	 * @see #BROADCAST_DOWNLOADED
	 * @see #BROADCAST_ERROR
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel requests were handled in onStartCommand; IntentService queues them here as well.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Kept in fields so onStartCommand can compare a cancel against the running download.
		downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes =
				intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (downloadUri != null && toPath != null) {
			final File toFile = downloadFile(downloadUri, toPath, acceptHeader,
					unacceptableMimeTypes, overwrite, intent);
			// Checked before toFile because a cancelled fetch still returns the file; its CANCELLED
			// went out from onStartCommand. A null toFile means an error broadcast was already sent.
			if (!cancelled && toFile != null) {
				sendDownloadedBroadcast(downloadUri, toFile.getAbsolutePath(),
						intent);
			}
		} else {
			// Either the URI or the target path was missing; the URI sent may be null.
			sendErrorBroadcast(downloadUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	private File downloadFile(String fromUri, String toPath,
	                          String acceptHeader,
	                          Collection<String> unacceptableMimeTypes,
	                          boolean overwrite,
	                          Intent requestIntent) {
		File toFile = null;
		if (fromUri != null && toPath != null) {
			toFile = new File(toPath);
			if (toFile.isDirectory()) {
				// Determine the file name from the download URI
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					// Not caught by the IOException handler below, so it propagates out of
					// onHandleIntent.
					throw new IllegalArgumentException(
							getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, filename);
			}
			// An existing file counts as success without fetching, so DOWNLOADED goes out with no
			// DOWNLOADING or PROGRESS first.
			if (!overwrite && toFile.exists()) {
				return toFile;
			}

			final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock downloadLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (downloadLock != null) {
					// Not reference counted, so the single release in finally fully undoes the
					// acquire; an acquire failure is only logged and the download continues.
					downloadLock.setReferenceCounted(false);
					try {
						downloadLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				final String absolutePath = toFile.getAbsolutePath();
				final Intent downloadingIntent = new Intent()
						.setAction(BROADCAST_DOWNLOADING)
						.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					downloadingIntent.putExtras(requestIntent.getExtras());
				}
				broadcastManager.sendBroadcast(downloadingIntent
						.putExtra(EXTRA_FROM_URI, fromUri)
						.putExtra(EXTRA_TO_PATH, absolutePath));
				// Built after the DOWNLOADING broadcast and stored in the field so onStartCommand
				// and onDestroy can flag it.
				progressReporter = new IntentProgressReporter(fromUri,
						new Intent(requestIntent));
				// Blocks this worker thread until the fetch ends; cancellation reaches it only
				// through the reporter's onProgress result.
				FileFetcher.fetch(fromUri, toFile, acceptHeader,
						unacceptableMimeTypes, progressReporter);
				// Returned even when the fetch was cancelled; onHandleIntent checks cancelled
				// before announcing success.
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				// Falls through to return null, which tells onHandleIntent an error was already
				// broadcast.
				sendErrorBroadcast(fromUri, e.getMessage(), requestIntent);
			} finally {
				// Runs on every exit path, including unchecked exceptions, so the lock is never
				// left held.
				if (downloadLock != null && downloadLock.isHeld()) {
					downloadLock.release();
				}
			}
		}
		return null;
	}

	private void sendCancelledBroadcast(String fromUri, Intent intent) {
		final Intent cancelledIntent = new Intent()
				.setAction(BROADCAST_CANCELLED)
				.addCategory(Intent.CATEGORY_DEFAULT);
		// A cancel-all request may carry no extras at all.
		if (intent != null && intent.getExtras() != null) {
			cancelledIntent.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(cancelledIntent
				.putExtra(EXTRA_FROM_URI, fromUri));
	}

	/**
	 * Takes the message from the caller, which may be an exception message that is itself null.
	 */
	private void sendErrorBroadcast(String fromUri, String errorMessage,
	                                Intent intent) {
		final Intent errorIntent = new Intent()
				.setAction(BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			errorIntent.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(errorIntent
				.putExtra(EXTRA_FROM_URI, fromUri)
				.putExtra(EXTRA_ERROR_MESSAGE, errorMessage));
	}

	/**
	 * Turns fetch progress into PROGRESS broadcasts and carries the cancel flag back to the
	 * fetcher.
	 */
	final class IntentProgressReporter implements
			FileFetcher.ProgressListener {
		private String fromUri;

		private Intent requestIntent;

		private long totalBytes;

		volatile boolean cancelled;

		IntentProgressReporter(String fromUri,
		                       Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final int getChunkSize() {
			// Progress updates every 5%, with a floor value of 2MB.
			return Math.max((int) (0.05 * totalBytes), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// After cancellation no further progress is broadcast.
			if (!cancelled) {
				final Intent progressIntent = new Intent()
						.setAction(BROADCAST_PROGRESS)
						.addCategory(Intent.CATEGORY_DEFAULT);
				// Include the request Intent extras
				if (requestIntent != null) {
					progressIntent.putExtras(requestIntent.getExtras());
				}
				broadcastManager.sendBroadcast(progressIntent
						.putExtra(EXTRA_FROM_URI, fromUri)
						.putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
						.putExtra(EXTRA_TOTAL_BYTES, totalBytes));
			}
			// True once cancelled, telling the fetcher to stop.
			return cancelled;
		}
	}

	/**
	 * Send a broadcast that the download has finished.
	 *
	 * @see #BROADCAST_DOWNLOADED
	 */
	private void sendDownloadedBroadcast(String fromUri, String toPath,
	                                     Intent requestIntent) {
		// Only called when the fetch returned a file and no cancel was seen.
		final Intent downloadedIntent = new Intent()
				.setAction(BROADCAST_DOWNLOADED)
				.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			downloadedIntent.putExtras(requestIntent.getExtras());
		}
		broadcastManager.sendBroadcast(downloadedIntent
				.putExtra(EXTRA_FROM_URI, fromUri)
				.putExtra(EXTRA_TO_PATH, toPath));
	}
}
