// Stand-in for the Google Mobile Ads Consent SDK (com.google.ads.consent), which no repository serves.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
