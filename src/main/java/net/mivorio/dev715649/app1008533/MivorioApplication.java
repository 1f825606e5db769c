/*
 * Application that counts started activities to tell when the app enters and leaves the
 * foreground. It keeps the resources and the application context in static fields and runs startup
 * setup in onCreate. It also holds the consent form and the personalized-ads flag that
 * AppConsentFormListener reads and sets.
 */
package net.mivorio.dev715649.app1008533;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.ads.consent.ConsentForm;

public class MivorioApplication extends AirBopApplication {

    /**
     * Each onActivityStarted adds one and each onActivityStopped takes one away.
     */
    public int startedActivities = 0;
    private final String nullText = "null";

    boolean personalizedAds; // Set from AppConsentFormListener

    private static Resources resources;
    private static Context appContext;
    public static ForegroundListener foregroundListener;

    ConsentForm consentForm;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so that classes in secondary dex files can
        // load.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Foreground detection using activity lifecycle callbacks:
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityDestroyed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                // Only the step from 0 to 1 notifies the listener, so starting a second activity
                // adds nothing.
                if(startedActivities == 1) { // Is the app trying to enter the foreground?
                    if(foregroundListener != null)
                        foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                // When the app moves between activities, the new one starts before the old one
                // stops, so the count stays above 0.
                if(startedActivities == 0) { // Is the app trying to exit the foreground?
                    if(foregroundListener != null)
                        foregroundListener.onForegroundChanged(false);
                }
            }
        });

        // These are assigned before the two setup calls below.
        resources = getResources();
        appContext = getApplicationContext();

        AppInitializer.initialize();
        StartupHelper.start(this);

    }

    static void updateForeground(boolean newForeground) {
        if(newForeground)
            AdManager.onForeground();
        else
            AdManager.onBackground(appContext);
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean inForeground);
    }
}
