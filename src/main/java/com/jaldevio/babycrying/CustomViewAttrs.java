package com.jaldevio.babycrying;

/**
 * The custom views' attribute arrays, indexed as the views read them.
 */
final class CustomViewAttrs {

    private CustomViewAttrs() {
    }

    static final class Styleable {
        /** 0: animationDuration. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** 0: tint. */
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
