package com.jaldevio.babycrying;

/**
 * AspectRatioImageView's attribute array, indexed as the view reads it.
 */
final class AttrResources {

    private AttrResources() {
    }

    static final class Styleable {
        /** 0: adjust, 1: parentId, 2: widthRatio, 3: heightRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
