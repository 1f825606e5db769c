// Stand-in for the Google Mobile Ads Consent SDK, under the shrunken method names the app calls:
// a() = onConsentFormLoaded, a(ConsentStatus) = onConsentFormClosed, b() = onConsentFormError.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void a() {}

    public void a(ConsentStatus consentStatus) {}

    public void b() {}
}
