/*
 * Tests three of the app's custom views on their own, each built from an attribute set made by
 * Robolectric: an image view that sizes itself to a share of a named parent, a sliding panel that
 * fades out and keeps its visibility through saved state, and an image view whose colour filter
 * follows its enabled state.
 */
package com.jaldevio.babycrying;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageFitsWithinShareOfParent() {
        // Asks the view to adjust both sides and take half the width of the ancestor whose id is
        // recycler.
        final AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        final GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        view.setImageDrawable(image);
        // 10 on each side, so 20 of the view's width goes to padding.
        view.setPadding(10, 0, 10, 0);
        final FrameLayout parent = new FrameLayout(context);
        parent.setId(R.id.recycler);
        // The parent carries the id the view looks for, and its layout width of 400 is what the
        // 0.5 share is taken from.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        parent.addView(view);

        // The 300 limit leaves room for the 200 the view asks for, so the limit does not cut it.
        final int atMost300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        view.measure(atMost300, atMost300);

        // Parent 400 * 0.5 - 20 padding leaves 180 for the 200x100 image: scaled by 0.9.
        assertEquals(180 + 20, view.getMeasuredWidth());
        // The 100 px image height times the 0.9 scale gives 90.
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelFadesOutOnceThenHidesAndKeepsItsVisibilityAcrossRestore() {
        // A real activity gives the panel a window to attach to and a choreographer to animate
        // with.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The id lets saveHierarchyState store the panel's state under that key and find it again
        // on restore.
        final SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.id, "@id/recycler")
                .addAttribute(R.attr.animationDuration, "450")
                .build());
        activity.setContentView(panel);
        // paused, the choreographer draws one frame per frame delay of the main looper's clock
        ShadowChoreographer.setPaused(true);
        // The checks below are measured from this moment: 200 and 400 ms fall within the 450 ms
        // fade, 600 ms falls after it.
        final long hidden = SystemClock.uptimeMillis();
        panel.hide();
        idleFramesUntil(hidden + 200);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // a second call while fading must not restart the 450 ms fade
        panel.hide();
        idleFramesUntil(hidden + 400);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // A fade restarted by the second hide at about 200 ms would still be running at 600 ms, so
        // GONE here shows it was not restarted.
        idleFramesUntil(hidden + 600);
        assertEquals(View.GONE, panel.getVisibility());

        final SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        // Made visible by hand after saving, so only the restore can bring back GONE.
        panel.setVisibility(View.VISIBLE);
        panel.restoreHierarchyState(state);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintFollowsDrawableState() {
        // The tint is a colour state list, so the filter colour depends on the view's drawable
        // state.
        final TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark")
                .build());
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setEnabled(false);
        // Disabling the view swaps in the list's disabled colour, still with SRC_IN.
        assertEquals(new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /**
     * Steps the main looper clock one frame delay at a time so each step draws one frame; it may
     * run up to one frame delay past the target.
     */
    private static void idleFramesUntil(final long uptimeMillis) {
        while (SystemClock.uptimeMillis() < uptimeMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
    }
}
