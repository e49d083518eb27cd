/*
 * Checks that the launcher screen, started through AppStart.launch, shows its title in the toolbar
 * and lists exactly the track titles from the app's string array, in the same order.
 */
package com.jaldevio.babycrying;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {

    @Test
    public void opensTitledListOfSounds() {
        final Audio198374 activity = AppStart.launch().get();
        assertEquals(activity.getString(R.string.Audio198374_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Every non-empty text shown in the list, in view order, must match the titles array one
        // for one.
        final List<String> shown = new ArrayList<>();
        collect(activity.recyclerView, shown);
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio198374_track_titles)), shown);
    }

    private static void collect(final View view, final List<String> shown) {
        // isShown needs the view and every ancestor visible, so texts inside hidden parts of a row
        // are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            shown.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
