package tv.shou.android.ui.record;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import tv.shou.android.R;

public class LivePreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Add preferences defined in the XML file
        addPreferencesFromResource(R.xml.preference_nest_live);

        // For the list preferences, attach an OnPreferenceChangeListener so the UI can be
        // updated when the preference changes.
        bindListPreferences();

    }




    /**
     * Both keys must be defined in preference_nest_live; findPreference returns null for an
     * unknown key.
     */
    private void bindListPreferences() {

        // Show the selected entry of each string list preference,
        // and update it when the value changes.
        String[] keys = new String[]{"pref_key_video_quality", "pref_key_video_orientation"};
        for (String key : keys) {
            ListPreference list = (ListPreference) findPreference(key);
            list.setSummary(list.getEntry());
            list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    ListPreference listPreference = (ListPreference) preference;

                    // Reflect the entry of the new value.
                    listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue((String) value)]);

                    // Returning true lets the new value be stored.
                    return true;
                }
            });
        }
    }
}
