package com.jaldevio.babycrying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageFitsWithinShareOfParent() {
        final AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        final GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        view.setImageDrawable(image);
        view.setPadding(10, 0, 10, 0);
        final FrameLayout parent = new FrameLayout(context);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        parent.addView(view);

        final int atMost300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        view.measure(atMost300, atMost300);

        // Parent 400 * 0.5 - 20 padding leaves 180 for the 200x100 image: scaled by 0.9.
        assertEquals(180 + 20, view.getMeasuredWidth());
        assertEquals(90, view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelReadsDurationLoadsFadeAndHidesAfterIt() {
        final SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "450")
                .build());
        assertEquals(450, (int) ReflectionHelpers.getField(panel, "animationDuration"));
        final Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        assertTrue(fade instanceof AlphaAnimation);

        panel.animationListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintFollowsDrawableState() {
        final TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark")
                .build());
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(0x80FFFFFF, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }
}
