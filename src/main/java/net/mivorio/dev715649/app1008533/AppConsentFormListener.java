package net.mivorio.dev715649.app1008533;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentForm$3;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Records the user's consent choice in application.personalizedAds.
 */
final class AppConsentFormListener extends ConsentFormListener {

    final MivorioApplication application;

    AppConsentFormListener(MivorioApplication application) {
        this.application = application;
    }

    // Show the consent form full screen once it is loaded
    @Override
    public void onConsentFormLoaded() {
        ConsentForm form = application.consentForm;
        // When the form is not loaded, or ConsentInformation.isTaggedForUnderAgeOfConsent() holds,
        // nothing is shown and control goes to form.listener.b().
        if (form.loadState != ConsentForm.LoadState.LOADED) {
            form.listener.b();
            return;
        }
        if (ConsentInformation.getInstance(form.context).isTaggedForUnderAgeOfConsent()) {
            form.listener.b();
            return;
        }
        // The dialog fills the screen, on a transparent window background.
        form.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        form.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        form.dialog.setOnShowListener(new ConsentForm$3(form));
        form.dialog.show();
        // If show() did not bring the dialog up, this falls back the same way as an unloaded form.
        if (!form.dialog.isShowing()) {
            form.listener.b();
        }
    }

    // Personalized ads only when the user chose them
    @Override
    public void a(ConsentStatus consentStatus) {
        // Any status other than PERSONALIZED clears the flag.
        if (consentStatus.equals(ConsentStatus.PERSONALIZED))
            application.personalizedAds = true;
        else
            application.personalizedAds = false;
    }

    @Override
    public void b() {
        application.personalizedAds = false;
    }
}
