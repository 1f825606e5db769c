package net.mivorio.dev715649.app1008533;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The web screen, opened from the launcher. Robolectric's WebView loads nothing: the tests play
 * the engine's part by calling the screen's WebViewClient as a page starts, fails or follows a link.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    private Website761986 screen;
    private WebView web;
    private WebViewClient client;

    @Before
    public void openScreen() throws Exception {
        screen = (Website761986) AppStart.open(AppStart.startLauncher(), "Website");
        web = (WebView) screen.findViewById(R.id.webView1);
        client = shadowOf(web).getWebViewClient();
    }

    /** The start page loads; when it fails the view is blanked and the offline dialog's Retry loads it again. */
    @Test
    public void startPageAndOfflineRetry() {
        final String start = screen.getString(R.string.Website761986_webview_content);
        assertEquals(start, shadowOf(web).getLastLoadedUrl());
        client.onPageStarted(web, start, null);
        // A failing part of the page is not the page: no dialog.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://ads.example.org/a.js");
        assertEquals(start, shadowOf(web).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", start);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        client.onPageStarted(web, "about:blank", null);
        // Back shall not return to the failed page.
        client.onPageFinished(web, "about:blank");
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppStart.texts(dialog.getWindow().getDecorView()).startsWith("No Internet connection\n"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(start, shadowOf(web).getLastLoadedUrl());
    }

    /** tel, mailto, geo, market, youtube and sms links go out as their intents, or as a toast when no app takes them. */
    @Test
    public void nonWebLinksGoOutOrTellNoApp() {
        final String[][] links = {
                {"tel:555-0100", Intent.ACTION_DIAL, "tel:555-0100", "No dialer available"},
                {"mailto:info@example.org", Intent.ACTION_VIEW, "mailto:info@example.org", "No email app configured"},
                {"geo:48.85,2.35", Intent.ACTION_VIEW, "geo:48.85,2.35", "No app found to open this map location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x",
                        "No app found to open this store link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "No app found to open this link"},
                {"sms:555-0100?body=Hi", Intent.ACTION_SENDTO, "sms:555-0100", "No app found to open this link"}};
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(web, link[0]));
            final Intent out = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[0], link[1], out.getAction());
            assertEquals(link[0], link[2], out.getDataString());
            assertEquals(link[0].startsWith("sms") ? "Hi" : null, out.getStringExtra("sms_body"));
        }
        // An app link opens the app's screen its host names.
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://Audio568591"));
        assertEquals(Audio568591.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(web, link[0]));
            assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(client.shouldOverrideUrlLoading(web, "mivorio://NoSuchScreen"));
        assertEquals("Could not open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());
        // Web links stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.example.org/page"));
    }

    /** A download goes out as a view intent of its URL and type. */
    @Test
    public void downloadGoesOutAsViewIntent() {
        shadowOf(web).getDownloadListener().onDownloadStart("https://files.example.org/a.pdf", "agent",
                "attachment", "application/pdf", 10);
        final Intent out = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://files.example.org/a.pdf", out.getDataString());
        assertEquals("application/pdf", out.getType());
    }

    /** Refresh reloads (the current page once one has started); Back walks the history, then leaves. */
    @Test
    public void refreshReloadsAndBackWalksHistory() {
        final Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The user follows a link to a second page, which then fails and is blanked: refresh loads the page.
        final String second = "file:///android_asset/Website761986/second.html";
        assertFalse(client.shouldOverrideUrlLoading(web, second));
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(second);
        client.onPageStarted(web, second, null);
        // The refresh item shows progress while a page loads.
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        client.onPageFinished(web, second);
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        web.loadUrl("about:blank");
        client.onPageStarted(web, "about:blank", null);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(second, shadowOf(web).getLastLoadedUrl());

        back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    private void back() {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }
}
