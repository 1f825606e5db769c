// Stand-in for the ad SDK glue: loads no ads, so the ad container stays empty.
package net.mivorio.dev715649.app1008533;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdController {
    public static void loadAd(Activity activity, LinearLayout container) {}

    public static void refresh() {}
}
