package com.jaldevio.babycrying;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that automatically resizes itself to match the aspect ratio of the image. The View's width may
 * be calculated from its height, or vice versa, depending on the specified attributes.
 * The aspect ratio of the image is preserved.
 * <p>
 * The available size may be limited by a containing view, given by its id, scaled by a width and a height ratio.
 * </p>
 *
 * @see android.R.attr#adjustViewBounds
 * @see android.widget.ImageView
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Indicates whether the height of the view is calculated from the width.
     */
    private final boolean adjustWidth;
    /**
     * Indicates whether the width of the view is calculated from the height.
     */
    private final boolean adjustHeight;
    /**
     * Indicates the containing view which this is a part of.
     */
    private final int parentId;
    /**
     * Indicates the factor applied to the containing view's width to limit the width of this view.
     */
    private final double widthRatio;
    /**
     * Indicates the factor applied to the containing view's height to limit the height of this view.
     */
    private final double heightRatio;

    /**
     * {@inheritDoc}
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * {@inheritDoc}
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // adjust is a bit mask: 0x01 sets adjustWidth and 0x02 sets adjustHeight, so 3 sets both.
        // Missing ratios default to 1 and a missing parent id to -1.
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthSpecification, final int heightSpecification) {
        @SuppressWarnings("unused")
        final int widthMode = MeasureSpec.getMode(widthSpecification);
        @SuppressWarnings("unused")
        final int heightMode = MeasureSpec.getMode(heightSpecification);
        @SuppressWarnings("unused")
        final int widthSize = MeasureSpec.getSize(widthSpecification);
        @SuppressWarnings("unused")
        final int heightSize = MeasureSpec.getSize(heightSpecification);

        final int padding = getPaddingLeft() + getPaddingRight();
        final int vertPadding = getPaddingTop() + getPaddingBottom();

        // Only the spec size is used as the bound, never the mode. Padding is taken off here and
        // added back to the final size, so only the image area is scaled.
        double maxWidth = MeasureSpec.getSize(widthSpecification) - padding;
        double maxHeight = MeasureSpec.getSize(heightSpecification) - vertPadding;

        //	check max width/height in parent
        if ((parentId != -1) && (widthRatio != 1 || heightRatio != 1)) {
            //	find parent view
            View parentView = (View) getParent();
            // Walks up the ancestors and stops at the first one whose id is parentId. If none
            // matches, no parent limit applies.
            while (parentView != null) {
                if (parentView.getId() == parentId) {
                    //	found it - get size
                    final ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        double inMaxWidth;
                        // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the last measured width is used instead, which is 0
                        // before the parent is measured. E.g. width 400, ratio 0.5 and padding 20
                        // give 180.
                        if (params.width > 0) {
                            inMaxWidth = params.width * widthRatio - padding;
                        } else {
                            inMaxWidth = parentView.getMeasuredWidth() * widthRatio - padding;
                        }
                        double inMaxHeight;
                        if (params.height > 0) {
                            inMaxHeight = params.height * heightRatio - vertPadding;
                        } else {
                            inMaxHeight = parentView.getMeasuredHeight() * heightRatio - vertPadding;
                        }
                        //	apply max width/height to max if less
                        if (inMaxHeight > 0 && maxHeight > inMaxHeight) {
                            // A limit of 0 or less is ignored, and a limit can only tighten the
                            // max, never widen it.
                            maxHeight = inMaxHeight;
                        }
                        if (inMaxWidth > 0 && maxWidth > inMaxWidth) {
                            maxWidth = inMaxWidth;
                        }
                    }
                    break;
                }
                parentView = (View) parentView.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // A drawable without an intrinsic size reports -1 and falls back to default
                // measuring.
                if (w > 0 && h > 0) {
                    // Fits the image inside both limits. E.g. a 200x100 image with a max of
                    // 300x300 gives min(1.5, 3) = 1.5, so 300x150. Math.abs keeps the size
                    // positive when the padding exceeds the spec size.
                    final double ratio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                    w *= ratio;
                    h *= ratio;

                    // Adding 0.5 before the cast rounds to the nearest pixel. Both axes are forced
                    // with EXACTLY.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w + 0.5) + padding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (h + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpecification, heightSpecification);
                }
            } else {
                if (adjustWidth) {
                    final double w = d.getIntrinsicWidth();
                    if (w > 0) {
                        //h = image_height * max_width/image_width
                        final double h = maxWidth * d.getIntrinsicHeight() / w;

                        // The width spec passes through unchanged and only the height is fixed.
                        // E.g. a 200x100 image with maxWidth 300 gives a height of 150.
                        super.onMeasure(widthSpecification,
                                MeasureSpec.makeMeasureSpec((int) (h + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthSpecification, heightSpecification);
                    }
                } else if (adjustHeight) {
                    final double h = d.getIntrinsicHeight();
                    if (h > 0) {
                        //w = image_width * max_height/image_height
                        final double w = maxHeight * d.getIntrinsicWidth() / h;

                        // Mirror case: the height spec passes through and the width is fixed from
                        // maxHeight.
                        super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + padding, MeasureSpec.EXACTLY),
                                heightSpecification);
                    } else {
                        super.onMeasure(widthSpecification, heightSpecification);
                    }
                } else {
                    super.onMeasure(widthSpecification, heightSpecification);
                }
            }
        } else {
            //	no drawable, simply do default
            super.onMeasure(widthSpecification, heightSpecification);
        }
    }
}
