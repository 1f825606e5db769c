// Stand-in for the Google Mobile Ads Consent SDK's consent form. It loads without a network call and
// its dialog shows nothing: "showing" it closes it at once with the stored consent status.
// The fields are public here because the app reads them directly.
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

public class ConsentForm {
    public enum LoadState { NOT_READY, LOADED }

    public final Context context;
    public final ConsentFormListener listener;
    public final Dialog dialog;
    public LoadState loadState = LoadState.NOT_READY;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        dialog = new FormDialog(context);
    }

    public void load() {
        loadState = LoadState.LOADED;
        listener.onConsentFormLoaded();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }

    /** Shows no window; closes on the next main-loop turn, reporting the stored status. */
    private final class FormDialog extends Dialog {
        private boolean showing;

        FormDialog(Context context) {
            super(context);
        }

        @Override
        public void show() {
            showing = true;
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showing = false;
                    listener.a(ConsentInformation.getInstance(context).getConsentStatus());
                }
            });
        }

        @Override
        public boolean isShowing() {
            return showing;
        }
    }
}
