package com.jaldevio.babycrying;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * A fragment that displays the user preferences.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Overrides the base member with an empty, final body.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
