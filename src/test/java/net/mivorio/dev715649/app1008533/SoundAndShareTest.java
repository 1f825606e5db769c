/*
 * Robolectric tests that drive the four audio screens through their row context menus: set a track
 * as ringtone, notification or alarm sound, and share a track or, from the toolbar, the app. Each
 * test gets a fresh loopback server from TrackInfoTest.serve, started in setUp and stopped in
 * tearDown, which serves the Radio feed and the episode bytes through the proxy settings. The
 * permissions helper sets what the system answers. The other helpers then play the user through
 * the chain in its fixed order: a write-settings explanation dialog, the system settings screen, a
 * storage explanation dialog, and the storage permission request.
 */
package net.mivorio.dev715649.app1008533;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound through the permission chain, and
 * sharing a track, on the four audio screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {

    /** The context menu entries and the RingtoneManager types they set. */
    static final int[] ENTRIES = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
    /**
     * TYPES and FLAGS run parallel to ENTRIES (0 ringtone, 1 notification, 2 alarm), and the tests
     * index all three arrays with the same number.
     */
    static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_ALARM};

    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The status page is empty, since these tests need only the feed and the episode bytes.
        server = TrackInfoTest.serve(() -> "");
        // Storage starts mounted in every test; the refusal test unmounts it and mounts it again
        // before its live-stream case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        TrackInfoTest.stop(server);
    }

    /** The system's answers: write-settings access, and the storage permission with its rationale. */
    private void permissions(boolean writeSettings, boolean storage) {
        // Write-settings access is modelled as an app-op for this app's uid and package:
        // MODE_ALLOWED when granted, MODE_ERRORED when refused.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The rationale flag is set true on every call, whatever storage is.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    }

    /** Taps a button of the explanation dialog shown now and returns its message. */
    private static String answer(int button) throws Exception {
        // Expects the latest dialog to be the explanation still showing; the assertion fails if
        // the screen showed none.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final String message = AppStart.texts(dialog.getWindow().getDecorView());
        dialog.getButton(button).performClick();
        AppStart.settle();
        // Only the first line of the dialog's texts is returned, so callers compare it with the
        // request string alone; texts without a newline would make indexOf return -1 and substring
        // throw.
        return message.substring(0, message.indexOf('\n'));
    }

    /** The write-settings screen the app opened since the last look, or null. */
    private static Intent settingsScreen(Activity screen) {
        ShadowActivity.IntentForResult started;
        // Each call consumes entries from the queue, so a later look sees only screens started
        // after it; any other intents ahead of the settings one are dropped.
        while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        return null;
    }

    /** The user comes back from the write-settings screen the app opened, having allowed access or not. */
    private void returnFromSettings(Activity screen, boolean allowed) throws Exception {
        final Intent settings = settingsScreen(screen);
        // The settings intent must target this app's own package.
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        // The answer is changed before the result arrives, and storage stays denied, so the next
        // step of the chain is the storage one.
        permissions(allowed, false);
        // The result code is always RESULT_CANCELED: the user's choice travels only through the
        // app-op mode set just above.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppStart.settle();
    }

    /** The system's answer to the storage permission request the screen made. */
    private void answerStorageRequest(Activity screen, boolean granted) throws Exception {
        // Write-settings access stays allowed while only the storage answer varies.
        permissions(true, granted);
        // The request code is read back from the screen's last request, so the callback matches
        // the request the screen made.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        AppStart.settle();
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** What the app saved in the media store last. */
    private ContentValues saved() {
        final List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Throws if nothing was inserted yet, since index size - 1 is then -1.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void setsTheSoundThroughThePermissionChain() throws Exception {
        for (int s = 0; s < TrackInfoTest.SCREENS.length; s++) {
            // s % 3 makes the four screens chain ringtone, notification, alarm, then ringtone
            // again.
            final Activity screen = AppStart.open(AppStart.startLauncher(), TrackInfoTest.SCREENS[s]);
            // The whole chain once, for one kind of sound in turn.
            final int chained = s % 3;
            permissions(false, false);
            // The previous default is kept so the test can prove the chain changed it.
            Uri before = sound(TYPES[chained]);
            // On the Radio screens, an episode that is not downloaded.
            TrackInfoTest.choose(screen, s < 2 ? 0 : TrackInfoTest.row(screen, TrackInfoTest.EPISODE, "Episode", "First",
                    AudioItem.TrackType.FILE), ENTRIES[chained]);
            assertEquals(screen.getString(R.string.write_settings_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
            returnFromSettings(screen, true);
            assertEquals(screen.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
            answerStorageRequest(screen, true);
            assertNotNull(sound(TYPES[chained]));
            assertNotEquals(before, sound(TYPES[chained]));
            // Row 0 of the Sound Clips screens is the Low Beep asset; on the Radio screens the
            // chosen row is the served episode.
            assertEquals(s < 2 ? "Low Beep" : "Episode", saved().getAsString(MediaStore.MediaColumns.TITLE));
            if (s >= 2) {
                // The sound is the served episode.
                assertEquals("episode bytes", new String(app.getContentResolver().openInputStream(sound(TYPES[chained])).readAllBytes()));
            }
            // With both permissions held, each entry sets its own kind of sound at once.
            for (int i = 0; i < 3; i++) {
                // Both permissions are held now, so no dialog appears and the choice sets the
                // sound straight away.
                before = sound(TYPES[i]);
                TrackInfoTest.choose(screen, 0, ENTRIES[i]);
                assertNotEquals(TrackInfoTest.SCREENS[s] + ": " + screen.getString(ENTRIES[i]), before, sound(TYPES[i]));
                // Each insert carries the flag of its own kind, e.g. IS_ALARM for the alarm entry.
                assertTrue(saved().getAsBoolean(FLAGS[i]));
            }
        }
    }

    @Test
    public void refusalsAndMissingStorageSetNothing() throws Exception {
        for (String title : TrackInfoTest.SCREENS) {
            final Activity screen = AppStart.open(AppStart.startLauncher(), title);
            // The count before the test's choices, so only the dialogs this screen shows are
            // counted below.
            final int start = ShadowDialog.getShownDialogs().size();
            permissions(false, false);
            // Write-settings access refused in the explanation, then in the settings screen.
            TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
            answer(DialogInterface.BUTTON_NEGATIVE);
            // Refusing in the explanation must not open the settings screen at all.
            assertNull(settingsScreen(screen));
            TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
            answer(DialogInterface.BUTTON_POSITIVE);
            returnFromSettings(screen, false);
            // Storage refused: in the explanation, then in the system's request.
            permissions(true, false);
            TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
            answer(DialogInterface.BUTTON_NEGATIVE);
            TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
            answer(DialogInterface.BUTTON_POSITIVE);
            answerStorageRequest(screen, false);
            // Four dialogs: two write-settings explanations and two storage explanations; the
            // system's storage request adds none.
            assertEquals(title, start + 4, ShadowDialog.getShownDialogs().size());
            // Every refusal left the alarm sound unset.
            assertNull(title, sound(RingtoneManager.TYPE_ALARM));
            // With the permissions held, a missing storage and a live stream each end in a message.
            permissions(true, true);
            // Permissions are held, so only the missing storage can stop the save here.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            TrackInfoTest.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
            assertEquals(title, "No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The stream row is added through TrackInfoTest.row if the screen does not list it
            // yet.
            TrackInfoTest.choose(screen, TrackInfoTest.row(screen, TrackInfoTest.STREAM, "Live Radio", "",
                    AudioItem.TrackType.STREAM), R.string.audio_context_menu_alarm_sound);
            assertEquals(title, "A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
            assertNull(title, sound(RingtoneManager.TYPE_ALARM));
        }
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        for (String title : TrackInfoTest.SCREENS) {
            final Activity screen = AppStart.open(AppStart.startLauncher(), title);
            // Adds the served episode as a row on screens whose playlist lacks it, and returns its
            // position.
            final int episode = TrackInfoTest.row(screen, TrackInfoTest.EPISODE, "Episode", "First", AudioItem.TrackType.FILE);
            TrackInfoTest.choose(screen, episode, R.string.audio_context_menu_share);
            // Share starts an activity directly, so it is read with getNextStartedActivity rather
            // than the for-result queue.
            Intent send = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(title, "Listening to Episode " + TrackInfoTest.EPISODE, send.getStringExtra(Intent.EXTRA_TEXT));
            // The toolbar's share, with nothing playing and no current track, names the app.
            final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            // A ContextMenuBuilder is a plain Menu here, giving the options menu items without a
            // running toolbar.
            screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
            screen.onOptionsItemSelected(menu.findItem(R.id.share));
            send = shadowOf(screen).getNextStartedActivity();
            // With no current track, the shared text falls back to the app's name.
            assertEquals(title, "Listening to Mivorio", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
