package com.quavebex.ritas;

/**
 * The attribute sets that the custom views read.
 */
public final class ViewStyleables {

    private ViewStyleables() {
    }

    public static final class Attrs {

        private Attrs() {
        }

        /**
         * 0: fixedDimensions flags, 1: heightRatio, 2: referenceView, 3: widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
