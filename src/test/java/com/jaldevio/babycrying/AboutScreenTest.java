/*
 * Drives the app under Robolectric. The test starts the launcher activity and checks its toolbar
 * and control tints, then picks the About entry from the launcher's options menu. It builds the
 * about screen from the intent the launcher started and checks its texts, the bold developer name,
 * and which sections show or hide. Last, it clicks the toolbar's navigation button and expects the
 * about screen to finish.
 */
package com.jaldevio.babycrying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void launcherMenuOpensAboutScreenWhoseBackArrowClosesIt() {
        final Audio198374 launcher = AppStart.launch().get();
        // No parent screen in this app, so no Up arrow on the launcher.
        assertNull(((Toolbar) launcher.findViewById(R.id.toolbar)).getNavigationIcon());
        // The controls take the toolbar theme's primary and secondary text colours.
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) launcher.findViewById(R.id.play)).getColorFilter());
        // Expects white at alpha 0xB3, which is 179 of 255, about 70% opaque.
        assertEquals(new PorterDuffColorFilter(0xB3FFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) launcher.findViewById(R.id.indicator_shuffle)).getColorFilter());

        final Menu menu = shadowOf(launcher).getOptionsMenu();
        // The item is matched by title, not id, and the last match wins. If no item is titled
        // About, this stays null and the selection below gets a null item.
        MenuItem aboutItem = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("About".contentEquals(menu.getItem(i).getTitle())) {
                aboutItem = menu.getItem(i);
            }
        }
        // Dispatches the choice the way the framework does for an options panel, so the activity's
        // own handler runs; Robolectric records the started activity instead of launching it.
        launcher.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, aboutItem);
        // setup takes the recorded intent through create, start and resume, so the layout is
        // inflated and filled.
        final AndromoAboutActivity about = Robolectric
                .buildActivity(AndromoAboutActivity.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();

        final Toolbar toolbar = about.findViewById(R.id.toolbar);
        assertEquals("About Baby Crying", toolbar.getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Developer", text(about, R.id.app_developer));
        final Spanned developer = (Spanned) ((TextView) about.findViewById(R.id.app_developer)).getText();
        // Assumes at least one StyleSpan exists and checks that the first one is bold and covers
        // exactly the name.
        final StyleSpan bold = developer.getSpans(0, developer.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Example Developer", developer.subSequence(developer.getSpanStart(bold), developer.getSpanEnd(bold)).toString());
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());
        // These views are in the layout but must be hidden.
        for (final int hidden : new int[] {R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo,
                R.id.andromo_banner, R.id.custom_text}) {
            assertEquals(View.GONE, about.findViewById(hidden).getVisibility());
        }

        // Toolbar offers no public getter for its navigation button, so the child whose drawable
        // is the same object as the navigation icon is taken.
        ImageButton back = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                back = (ImageButton) child;
            }
        }
        assertNotNull(back);
        back.performClick();
        // isFinishing shows that the back arrow finished the activity rather than only navigating.
        assertTrue(about.isFinishing());
    }

    private static String text(final AndromoAboutActivity about, final int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
