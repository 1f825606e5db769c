// Stand-in for the Google Mobile Ads Consent SDK: the form's on-show listener, under the class name
// the app imports. The form opens nothing, so there is nothing to do on show.
package com.google.ads.consent;

import android.content.DialogInterface;

public class ConsentForm$3 implements DialogInterface.OnShowListener {
    public ConsentForm$3(ConsentForm form) {}

    @Override
    public void onShow(DialogInterface dialog) {}
}
