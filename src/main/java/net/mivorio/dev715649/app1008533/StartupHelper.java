package net.mivorio.dev715649.app1008533;

import com.google.ads.consent.ConsentForm;

/**
 * Loads the ad consent form; AppConsentFormListener shows it and records the user's choice.
 */
final class StartupHelper {

    static void start(MivorioApplication application) {
        application.consentForm = new ConsentForm.Builder(application)
                .withListener(new AppConsentFormListener(application))
                .build();
        application.consentForm.load();
    }
}
