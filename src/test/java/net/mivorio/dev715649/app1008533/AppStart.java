package net.mivorio.dev715649.app1008533;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command: starts the app as Android would (the manifest's launcher, through
 * MivorioApplication) and prints the texts of the visible views; with -Dscreen=TITLE it taps that
 * screen in the launcher and prints the screen it opens. Its statics stand in for the system in the
 * tests too: they start, bind and run the services that the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /** The running instance of a started or bound service. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
    }

    /** Hands a started service its intent: an IntentService handles it at once, a Service gets onStartCommand. */
    @SuppressWarnings("unchecked")
    static void deliver(Intent intent) throws Exception {
        final Class<? extends Service> type =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            final Service service = Robolectric.buildService(type, intent).create().get();
            final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            service.onDestroy();
        } else {
            service(type);
            ((ServiceController<Service>) services.get(type)).withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs what the app started and what its threads posted, until it settles. */
    static void settle() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 40; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Drops the support library's LocalBroadcastManager when an earlier test's application made it:
     * a static singleton that outlives that application, with the receivers of its screens.
     */
    static void resetBroadcasts() {
        final Object manager = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (manager != null && ReflectionHelpers.getField(manager, "mAppContext") != RuntimeEnvironment.getApplication()) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
    }

    /** Starts the manifest's launcher activity and returns it. */
    static Activity startLauncher() throws Exception {
        resetBroadcasts();
        services.clear();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        final Intent cache = new Intent("net.mivorio.dev715649.app1008533.AudioCache.action.START", null, app,
                AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(main);
    }

    /** Starts the activity the intent names, as far as resumed and visible. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        final Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Taps the launcher's row with this title and starts the screen it opens. */
    static Activity open(Activity launcher, String title) throws Exception {
        final ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return start(shadowOf(launcher).getNextStartedActivity());
            }
        }
        throw new AssertionError("no screen titled " + title);
    }

    /** The texts of the visible views, one a line. */
    static String texts(View view) {
        final StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void show() throws Exception {
        Activity activity = startLauncher();
        final String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            activity = open(activity, screen);
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + "\n" + texts(activity.getWindow().getDecorView()));
    }
}
