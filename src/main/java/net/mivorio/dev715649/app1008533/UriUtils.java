package net.mivorio.dev715649.app1008533;

import android.net.Uri;

/**
 * Tells link kinds apart and formats links for messages.
 */
final class UriUtils {

    /** An app link opens one of the app's own screens: mivorio://ScreenClass/optional/page.html. */
    static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    static boolean isWebUri(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** The link with its escapes decoded, as a reader would type it. */
    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its http(s):// prefix and trailing slash. */
    static String formatForDisplay(String url) {
        return url.replaceFirst("^(?i)https?://", "").replaceFirst("/$", "");
    }

    /** A tel: link rebuilt from its number alone, encoded the way the dialer reads it. */
    static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
