/*
 * Builds the settings screen from the shared and flavor XML files. Their values land in the
 * default preferences that IRActivity.onResume reads.
 */
package net.sollalix.ledmote;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.addPreferencesFromResource(R.xml.preferences);

        this.addPreferencesFromResource(R.xml.flavor_settings);

    }

}
