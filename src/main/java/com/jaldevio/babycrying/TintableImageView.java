/*
 * An ImageView that tints its image with a color filter using a ColorStateList and a PorterDuff
 * mode that defaults to SRC_IN. The tint comes from the tint XML attribute at construction or from
 * setImageTint, and the color for the current drawable state is chosen each time it is applied.
 * When the drawable state changes, the filter is applied again only for stateful lists.
 */
package com.jaldevio.babycrying;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // getColorForState falls back to 0 when no state in the list matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            // With no context, attributes are skipped and the view has no tint.
            if (context != null) {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference is loaded through AppCompatResources so color selector
                // files resolve; otherwise the attribute is read as a plain color value.
                final int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintId != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {}
    }

    /**
     * Applies a tint with the given tint mode to the image drawable.
     *
     * @param tint the tint to apply, may be {@code null} to clear tint
     */
    public final void setImageTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        tintList = tint;
        this.tintMode = tintMode;
        // The mode is stored even when the tint is null; the filter is cleared only in that case.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }
    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has a single color, so it does not need to be applied again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
