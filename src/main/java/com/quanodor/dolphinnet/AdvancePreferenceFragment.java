/*
 * Shows the advanced connection preferences from advance_main and ties the enabled state of seven
 * dependent settings to the useAdvanceSetting checkbox. The fragment registers itself as both the
 * click listener and the change listener of that checkbox. The change callback reports the toggle
 * through the host activity's showMessage. The click callback, like onResume, re-syncs the
 * dependent settings.
 */
package com.quanodor.dolphinnet;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class AdvancePreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Acts only for the useAdvanceSetting key; any other key leaves every preference unchanged.
     * Each dependent setting is enabled exactly when the box is checked, so unchecking it greys
     * out the server port, host header and proxy fields together.
     */
    private void updateDependentPreferences(String key) {
        boolean isChecked;
        if (key.equals("useAdvanceSetting")) {
            isChecked = ((CheckBoxPreference) getPreferenceManager().findPreference("useAdvanceSetting")).isChecked();
            getPreferenceManager().findPreference("connectionMode").setEnabled(isChecked);
            getPreferenceManager().findPreference("serverPort").setEnabled(isChecked);
            getPreferenceManager().findPreference("hostHeader").setEnabled(isChecked);
            getPreferenceManager().findPreference("headerLine").setEnabled(isChecked);
            getPreferenceManager().findPreference("reverseProxy").setEnabled(isChecked);
            getPreferenceManager().findPreference("proxyHost").setEnabled(isChecked);
            getPreferenceManager().findPreference("proxyPort").setEnabled(isChecked);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.advance_main);
        getPreferenceManager().findPreference("useAdvanceSetting").setOnPreferenceClickListener(this);
        getPreferenceManager().findPreference("useAdvanceSetting").setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if(!preference.getKey().equals("useAdvanceSetting")) { return true; }
        // The change listener runs before the new value is stored, so isChecked still reads the
        // old state: checked here means the box is being turned off, which is why
        // advance_setting_off is shown.
        if(((CheckBoxPreference) getPreferenceManager().findPreference("useAdvanceSetting")).isChecked()) {
            ((AdvancePreferenceActivity) getActivity()).showMessage(R.string.advance_setting_off);
        }
        else {
            ((AdvancePreferenceActivity) getActivity()).showMessage(R.string.advance_setting_on);
        }
        // Returning true lets the new value be saved.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The click listener runs after the checkbox has toggled itself, so the dependent settings
        // follow the new state.
        updateDependentPreferences(preference.getKey());
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the enabled states whenever the screen becomes visible, covering the stored
        // value that no click has touched yet.
        updateDependentPreferences("useAdvanceSetting");
    }
}
