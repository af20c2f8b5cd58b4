/*
 * Hosts the broadcast settings screen as a single preference fragment. On a fresh start, the
 * fragment is created, given the launching intent's extras as arguments and added under the tag
 * "single_pane". After recreation, the fragment manager restores the fragment and it is found
 * again by that tag. The fragment loads its preferences from XML and keeps the encoding list's
 * summary showing the chosen entry.
 */
package tv.shou.android.ui.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import tv.shou.android.R;
import tv.shou.android.base.ToolbarActivity;

public class SettingsActivity extends ToolbarActivity {

  public static void start(final Context context) {
    Intent intent = new Intent(context, SettingsActivity.class);
    context.startActivity(intent);
  }

  @SuppressLint("NewApi") @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_single_fragment);

    // Adding the fragment only when there is no saved state prevents a second copy, because a
    // restored fragment already exists.
    if (savedInstanceState == null) {
      fragment = BroadcastSettingsFragment.newInstance();
      if (getIntent() != null && getIntent().getExtras() != null) {
        fragment.setArguments(getIntent().getExtras());
      }
      if (!fragment.isAdded()) {
        getSupportFragmentManager().beginTransaction()
            .add(R.id.root_container, fragment, "single_pane")
            .commit();
      }
    } else {
      fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
    }
  }

  private Fragment fragment;

  public static class BroadcastSettingsFragment extends PreferenceFragmentCompat {

    public static BroadcastSettingsFragment newInstance() {
      return new BroadcastSettingsFragment();
    }

    @Override public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
      addPreferencesFromResource(R.xml.preference_broadcast);
      setupEncodingPreference();
    }

    /**
     * Each listed key must name a ListPreference in the XML, since findPreference's result is cast
     * without a check.
     */
    private void setupEncodingPreference() {
      final String[] keys = {
          "pref_key_video_encoding_engine",
      };

      for (final String key : keys) {
        final ListPreference listPreference = (ListPreference) findPreference(key);

        // The summary starts as the label of the stored value.
        final CharSequence value = listPreference.getEntry();
        listPreference.setSummary(value);
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
          @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference listPreference = (ListPreference) preference;
            // Maps the new value to its entry label; for example, a value at index 1 shows
            // getEntries()[1]. Returning true lets the new value be saved.
            listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue((String) newValue)]);
            return true;
          }
        });
      }
    }
  }
}
