/*
 * Builds the live settings screen from preference_nest_live and makes the video quality and
 * orientation lists show their chosen entry as the summary, updating it when a new value is
 * picked.
 */
package com.zenmelix.shou;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import io.vec.util.BasePreferenceFragment;

import tv.shou.android.R;

public class LiveSettingFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstaceState) {
		super.onCreate(savedInstaceState);
		
		addPreferencesFromResource(R.xml.preference_nest_live);
		
		setupSummaries();
	}

    /**
     * Both keys must name ListPreference items in the XML, since the result of findPreference is
     * cast and used directly. On a change, the new value's index picks the label, so a value at
     * index 2 shows entries[2]; returning true lets the value be saved.
     */
    private void setupSummaries() {
        String[] keys = { "pref_key_video_quality", "pref_key_video_orientation" };
        for (String key : keys) {
            ListPreference pref = (ListPreference) findPreference(key);
            pref.setSummary(pref.getEntry());
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ListPreference pref = (ListPreference) preference;
                    CharSequence[] entries = pref.getEntries();
                    int index = pref.findIndexOfValue((String) newValue);
                    pref.setSummary(entries[index]);
                    return true;
                }
            });
        }
    }

}
