package net.mivorio.dev715649.app1008533;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents for links the web screen does not load itself.
 */
final class LinkOpener {

    /**
     * Opens the app's screen named by the host of a mivorio:// link. A path is passed on as the
     * page the screen shows (Website761986 loads it from its assets). Returns false when there is
     * no such screen.
     */
    static boolean openAppLink(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, LinkOpener.class.getPackage().getName() + "." + uri.getHost());
        intent.putExtra("net.mivorio.dev715649.app1008533.NAVIGATION_PAGE", uri.getPath());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens a URL in whatever app views it. Throws ActivityNotFoundException when none does. */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * A message intent for an sms:/smsto: link: the number keeps the given scheme, and a "body"
     * query becomes the message text.
     */
    static Intent createSchemeIntent(Uri uri, String scheme) {
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            intent.putExtra("sms_body", Uri.parse("?" + parts[1]).getQueryParameter("body"));
        }
        return intent;
    }
}
