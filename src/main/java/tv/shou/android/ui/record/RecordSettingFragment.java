/*
 * Loads the nested record preference screen and keeps the summaries of four list preferences
 * showing the label of the selected entry.
 */
package tv.shou.android.ui.record;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import io.vec.util.BasePreferenceFragment;

import tv.shou.android.R;

public class RecordSettingFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_nest_record);

        setupSummaries();
    }

    private void setupSummaries() {
        final String[] prefs = new String[] {
                "pref_key_video_output_format",
                "pref_key_video_orientation",
                "pref_key_record_video_resolution",
                "pref_key_record_video_bitrate"};

        for (final String key : prefs) {
            // Each key must name a ListPreference in the XML, or the cast fails.
            ListPreference listPref = (ListPreference) findPreference(key);
            // Sets the initial summary from the stored value's label.
            listPref.setSummary(listPref.getEntry());
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    ListPreference listPref = (ListPreference) preference;
                    // The listener runs before the new value is saved, so getEntry would still
                    // return the old label; the new label is looked up by the index of the
                    // incoming value.
                    listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue((String)value)]);
                    // Returning true lets the new value be stored.
                    return true;
                }
            });
        }
    }
}
