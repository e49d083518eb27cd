// Stand-in for the support library's PreferenceFragmentCompat: the framework PreferenceFragment
// (an android.app.Fragment) shows the preference screen; onCreatePreferences is the hook in which
// a subclass fills that screen.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        onCreatePreferences(savedInstanceState, null);
    }

    /** Called once the (empty) preference screen exists, to fill it. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
