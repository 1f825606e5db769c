package net.mivorio.dev715649.app1008533;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The application's start-up work and the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private HttpServer server;

    /** The audio screens fetch their feeds at start: a loopback proxy answers 404 to all. */
    @Before
    public void startProxy() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** The launcher lists every screen by title, opens each, and each screen's Up leads back to it. */
    @Test
    public void launcherOpensEveryScreenAndUpReturns() throws Exception {
        final String[] titles = {"Sound Clips", "Sound Clips 2", "Radio and Podcasts", "Radio and Podcasts 2", "Website"};
        final Class<?>[] screens = {Audio568588.class, Audio568589.class, Audio568591.class, Audio568593.class,
                Website761986.class};
        final Activity launcher = AppStart.startLauncher();
        assertTrue(launcher.getApplication() instanceof MivorioApplication);
        assertEquals(String.join("\n", titles) + "\n", AppStart.texts(launcher.getWindow().getDecorView()));
        for (int i = 0; i < titles.length; i++) {
            final Activity screen = AppStart.open(launcher, titles[i]);
            assertEquals(screens[i], screen.getClass());
            assertEquals(titles[i], screen.getTitle().toString());
            // The toolbar's Up button is its only ImageButton.
            final Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
            boolean clicked = false;
            for (int c = 0; c < toolbar.getChildCount(); c++) {
                if (toolbar.getChildAt(c) instanceof ImageButton) {
                    clicked = toolbar.getChildAt(c).performClick();
                }
            }
            assertTrue(titles[i], clicked);
            final Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    /** Only the first activity started and the last one stopped change the foreground AdManager is told of. */
    @Test
    public void foregroundChangesReachAdManager() {
        final ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AdManager.inForeground);
        final ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        first.pause().stop();
        assertTrue(AdManager.inForeground);
        second.pause().stop();
        assertFalse(AdManager.inForeground);
        second.start();
        assertTrue(AdManager.inForeground);
    }

    /** The consent form loaded at start closes with the user's choice; only PERSONALIZED allows personalized ads. */
    @Test
    public void consentChoiceReachesPersonalizedAds() throws Exception {
        final MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // The consent stand-in closes its form with the stored choice.
        final SharedPreferences consent = app.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
        consent.edit().putString("consent_status", "PERSONALIZED").commit();
        AppStart.startLauncher();
        assertTrue(app.personalizedAds);

        consent.edit().putString("consent_status", "NON_PERSONALIZED").commit();
        StartupHelper.start(app);
        ShadowLooper.idleMainLooper();
        assertFalse(app.personalizedAds);

        // A user under the age of consent is not shown the form: the error path turns personalized ads off.
        consent.edit().putString("consent_status", "PERSONALIZED").putBoolean("tag_for_under_age_of_consent", true)
                .commit();
        app.personalizedAds = true;
        StartupHelper.start(app);
        ShadowLooper.idleMainLooper();
        assertFalse(app.personalizedAds);
    }
}
