package io.vec.util;

import android.preference.PreferenceFragment;

/**
 * Base of the settings fragments that fill themselves from a preference XML with
 * addPreferencesFromResource; their values go to the default SharedPreferences.
 */
public class BasePreferenceFragment extends PreferenceFragment {
}
