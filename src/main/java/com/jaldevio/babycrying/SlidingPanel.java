/*
 * A LinearLayout that hides itself by playing the fade animation from the animation resources and
 * then setting its visibility to GONE, with the fade's duration taken from the animationDuration
 * attribute. The animating flag ties hide() to the animation listener: hide() sets it and starts
 * the fade, and the listener clears it and hides the panel when the fade ends. Visibility is saved
 * and restored with the view's instance state, so a hidden panel stays hidden after a restore.
 */
package com.jaldevio.babycrying;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Custom linear layout that can hide itself through a fade animation
 */
public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private Animation fadeAnimation = null;
    private boolean animating = false;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // read custom attributes (duration)
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 applies when the attribute is absent.
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // Recycled once the one attribute is read, because the TypedArray is not used after this.
        a.recycle();
        // load the fade animation
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Overrides any duration in the animation resource, so the XML attribute controls the
        // timing.
        fadeAnimation.setDuration(animationDuration);
        // The listener field is set by its initializer before this constructor body runs, so it is
        // not null here.
        fadeAnimation.setAnimationListener(animationListener);
    }

    /** Fades the panel out and hides it; does nothing while a fade is running. */
    public void hide() {
        if (animating) {
            return;
        }
        // Set before the animation starts and cleared only in onAnimationEnd, so repeated calls
        // during a fade do not restart it.
        animating = true;
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState state = new SavedState(super.onSaveInstanceState());
        // Only visibility is added to the parent's saved state.
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the SavedState built by onSaveInstanceState; any other Parcelable type fails
        // this cast.
        final SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        setVisibility(saved.visibility);
    }

    /**
     * Listens the animation events and hides the panel once the animation ends
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) { }
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
            // GONE also removes the panel from layout, not just from drawing.
            setVisibility(GONE);
        }
    };

    /**
     * Writes the parent state and then the visibility int, and the Parcel constructor reads them
     * back in that same order.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel src) {
                return new SavedState(src);
            }

            @Override
            public SavedState[] newArray(int count) {
                return new SavedState[count];
            }
        };
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel src) {
            super(src);
            visibility = src.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }
    }
}
