// Stand-in for the Google Mobile Ads Consent SDK's form listener. Two methods keep the shrunken names the
// app calls: a(ConsentStatus) = onConsentFormClosed, b() = onConsentFormError (in the SDK each takes one
// more parameter).
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {}

    public void a(ConsentStatus consentStatus) {}

    public void b() {}
}
