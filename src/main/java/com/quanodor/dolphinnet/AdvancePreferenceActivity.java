/*
 * Hosts the advanced-settings screen: onCreate inflates adv_preference, swaps an
 * AdvancePreferenceFragment into the pref_frag_id container and enables the up arrow, and any
 * options-menu item closes the screen.
 */
package com.quanodor.dolphinnet;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class AdvancePreferenceActivity extends AppCompatActivity {
    /**
     * Lets the fragment show messages through MainActivity's static sourceActivity, which has to
     * be set before the fragment calls this.
     */
    void showMessage(int id) {
        MainActivity.sourceActivity.displayMessage(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adv_preference);

        AdvancePreferenceFragment preferenceFragment = new AdvancePreferenceFragment();
        getFragmentManager().beginTransaction().replace(R.id.pref_frag_id, preferenceFragment).commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
