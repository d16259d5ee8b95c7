/*
 * Sizes an ImageView so its box follows the drawable's intrinsic proportions, optionally capped by
 * a scaled size of a chosen ancestor view. The constructor reads the layout attributes once into
 * final fields. onMeasure first turns the incoming measure specs, minus padding, into an available
 * content box. It then shrinks that box using the matching ancestor, picks a branch by which
 * dimensions are flagged as fixed, and passes exact specs to ImageView's own measurement.
 */
package com.quavebex.ritas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Custom ImageView that computes and scales itself to maintain the aspect
 * ratio of the source image. Also scales itself (if desired) to another
 * widget's size.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 0x1 of fixedDimensions sets widthFixed and bit 0x2 sets heightFixed, so a value of 3
	 * sets both and 0 (the default) sets neither.
	 */
	private final boolean widthFixed,heightFixed;
	/**
	 * Holds -1 when the attribute is absent, which turns off the ancestor search in onMeasure.
	 */
	private final int referenceViewId;
	/**
	 * Multiplier on the reference ancestor's width; if both ratios stay at their 1.0 default the
	 * ancestor is never consulted.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * See ImageView superclass constructor.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * See ImageView superclass constructor.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The TypedArray must be recycled once every value has been read, which happens at the end
		// of the constructor.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		widthFixed = (attributes.getInt(R.styleable.AspectRatioImageView_fixedDimensions, 0) & 0x1) == 0x1;
		heightFixed = (attributes.getInt(R.styleable.AspectRatioImageView_fixedDimensions, 0) & 0x2) == 0x2;
		referenceViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // The ancestor search runs only when a reference id is set and at least one ratio is not
        // 1.0. It stops at the first ancestor with that id, or when there are no more parent views.
        if (this.referenceViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
        	boolean done = false;
	        ViewParent parent = getParent();
	        while (!done) {
	        	View parentView = parent instanceof View ? (View)parent : null;
	        	if (parentView == null) {
	        		break;
	        	}
        		if (parentView.getId() == this.referenceViewId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						// A positive layout width is an explicit size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured width from its
						// latest pass is used instead, which is 0 before any pass.
						double parentWidth = params.width > 0 ? params.width : parentView.getMeasuredWidth();
						double parentHeight;

						if (params.height > 0) {
							parentHeight = params.height * this.heightRatio - verticalPadding;
						} else {
							parentHeight = parentView.getMeasuredHeight() * this.heightRatio - verticalPadding;
						}

						parentWidth = parentWidth * this.widthRatio - horizontalPadding;
						// The ancestor can only shrink the available box, never enlarge it, and a
						// non-positive scaled size is ignored.
						if (parentWidth > 0 && maxWidth > parentWidth) {
							maxWidth = parentWidth;
						}

						if (parentHeight > 0 && maxHeight > parentHeight) {
							maxHeight = parentHeight;
						}

                    }
                    // Set only when the ids match, so non-matching ancestors let the loop keep
                    // climbing.
                    done = true;
				}
	        	parent = parentView.getParent();
			}
        }
		
		Drawable d = this.getDrawable();
		if (d != null) {
			if (this.widthFixed && this.heightFixed) {
				
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (iw > 0 && ih > 0) {
					
					// The smaller scale keeps the whole image inside the box. Example: a 300x200
					// content box and a 100x50 drawable give f = min(3, 4) = 3, so 300x150 plus
					// padding.
					double f = Math.min(Math.abs(maxWidth / iw), Math.abs(maxHeight / ih));
					// Adding .5 before the int cast rounds a positive size to the nearest pixel
					// instead of truncating it.
					int finalWidth = ((int)((iw * f) + .5)) + horizontalPadding;
					int finalHeight = ((int)((ih * f) + .5)) + verticalPadding;
					
					final int newWidthSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
					final int newHeightSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
					super.onMeasure(newWidthSpec, newHeightSpec);
				
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else if (this.widthFixed) {
				
				double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					double ih = d.getIntrinsicHeight();
					// The incoming width spec is kept and only the height is derived. Example:
					// maxWidth 200 and a 100x50 drawable give a height of 100 plus padding.
					int finalHeight = (int)(maxWidth * ih / iw + .5) + verticalPadding;
					final int newHeightSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, newHeightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else if (this.heightFixed) {
				
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					double iw = d.getIntrinsicWidth();
					// Mirror of the width-fixed case: maxHeight 100 and a 100x50 drawable give a
					// width of 200 plus padding.
					int finalWidth = (int)(maxHeight * iw / ih + .5) + horizontalPadding;
					final int newWidthSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
					super.onMeasure(newWidthSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}
	
}
