/*
 * Preference screen fragment whose onCreatePreferences adds no preferences.
 */
package net.mivorio.dev715649.app1008533;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
