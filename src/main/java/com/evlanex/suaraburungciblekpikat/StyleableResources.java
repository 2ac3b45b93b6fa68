package com.evlanex.suaraburungciblekpikat;

/**
 * The attribute arrays that the app's custom views read.
 */
public final class StyleableResources {
    private StyleableResources() {
    }

    public static final class Styleable {
        /** 0 fit, 1 heightRatio, 2 parentViewId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
