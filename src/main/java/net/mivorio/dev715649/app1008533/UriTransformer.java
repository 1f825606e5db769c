package net.mivorio.dev715649.app1008533;

import android.net.Uri;

/**
 * Prepares a link before it is handed to another app. The screen passes a code per link kind
 * (5432 tel/sms/market, 5418 mailto/geo, 5383 vnd.youtube); nothing in the code gives the codes a
 * meaning, so every link is handed on unchanged.
 */
final class UriTransformer {

    static Uri transform(Uri uri, int code) {
        return uri;
    }

    /** The URI an outside app is asked to open for a non-web link: the link itself. */
    static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
