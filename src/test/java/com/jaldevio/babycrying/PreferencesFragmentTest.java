/*
 * Checks that AndromoPreferencesFragment attaches to a plain host activity and shows an empty
 * preference screen, both as a preference model and as a list view with no rows.
 */
package com.jaldevio.babycrying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {

    @Test
    public void attachesAndShowsItsEmptyPreferenceScreen() {
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment at once, so its activity, screen and view exist when the
        // assertions run.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertSame(host, fragment.getActivity());
        assertEquals(0, fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals(0, ((ListView) fragment.getView().findViewById(android.R.id.list)).getCount());
    }
}
