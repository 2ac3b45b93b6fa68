/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio while filling the space it
 * is offered. The constructor reads fit flags, an optional ancestor id and two ratios from XML
 * attributes once. onMeasure takes the space from the measure specs minus padding, may shrink it
 * to a fraction of a named ancestor found by walking up the parent chain, and passes exact specs
 * to ImageView. Without a drawable, without fit flags, or when the needed intrinsic size is not
 * positive, the incoming specs pass through unchanged.
 */
package com.evlanex.suaraburungciblekpikat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can adjust its dimensions automatically based on the
 * source image's aspect ratio. Supports resizing horizontally, vertically
 * or both dimensions while keeping the view within the bounds of its
 * container.
 * 
 */
public class AspectRatioImageView extends ImageView  {
	/**
	 * Set by bit 0x1 of the fit attribute; a fit value of 3 sets both this and fitHeight.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	
	/**
	 * Id of an ancestor view whose size caps this view; View.NO_ID turns the cap off.
	 */
	private final int parentViewId;
	/**
	 * Fractions of that ancestor's width and height; both default to 1.0, and the cap is skipped
	 * while both stay 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    	TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    	fitWidth = ((styles.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 1);
    	fitHeight = ((styles.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 2);
    	parentViewId = styles.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
    	widthRatio = styles.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    	heightRatio = styles.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);    	
    	
    	// All attribute values are already copied into final fields, so the TypedArray can go back
    	// to the pool.
    	styles.recycle();    	
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
 
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();        
        // Pixel space left for the drawable; padding is added back when the exact specs are built.
        double maxWidth = widthSize - hPadding;
        double maxHeight = heightSize - vPadding;
        
        if (parentViewId != View.NO_ID) {
        	// Bound image size relative to parent container (if specified)
        	if (widthRatio != 1.0f || heightRatio != 1.0f) {
        		View parent = (getParent() instanceof View) ? (View)getParent() : null;
        		// Walks up from the direct parent until the id matches or a parent that is not a
        		// View ends the chain.
        		while (parent != null) {
        			if (parent.getId() == parentViewId) {
                    	ViewGroup.LayoutParams params = parent.getLayoutParams();    		
                    	if (params != null) {
                    		// A positive layout width is an exact pixel size; MATCH_PARENT and
                    		// WRAP_CONTENT are negative, so the measured width is used instead.
                    		// Example: measured 400, widthRatio 0.5, hPadding 20 gives 180.
                    		double adjustedWidth = (params.width > 0 ? params.width * widthRatio : parent.getMeasuredWidth() * widthRatio) - hPadding;
                    		double adjustedHeight = (params.height > 0 ? params.height * heightRatio : parent.getMeasuredHeight() * heightRatio) - vPadding;
                    		
                    		// The cap only shrinks the space, and a non-positive result is
                    		// ignored.
                    		if (adjustedHeight > 0 && maxHeight > adjustedHeight) {
                                maxHeight = adjustedHeight;
                    		}
                    		
                    		if (adjustedWidth > 0 && maxWidth > adjustedWidth) {
                                maxWidth = adjustedWidth;
                    		}
                    	}
                    	
                    	// Stops at the first match, even when that ancestor has no layout params.
                    	break;
                	}
                	
                	parent = (parent.getParent() instanceof View) ? (View)parent.getParent() : null;        			
        		}
        	}
        }
        
        Drawable d = getDrawable();
        
        if (d != null) {
            if (fitWidth && fitHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                if (w > 0 && h > 0) {
                    // The smaller scale makes both sides fit. Example: space 300x300 and a 200x100
                    // drawable give min(1.5, 3) = 1.5, so 300x150; adding 0.5 before the int cast
                    // rounds to nearest.
                    double ratio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(w * ratio + 0.5) + hPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(h * ratio + 0.5) + vPadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // Width fills maxWidth and height follows the aspect ratio. Example: maxWidth
                    // 300 with a 200x100 drawable gives 300x150 plus padding.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(maxWidth + 0.5) + hPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(maxWidth * d.getIntrinsicHeight() / w + 0.5) + vPadding, MeasureSpec.EXACTLY)
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // Height fills maxHeight and width follows. Example: maxHeight 200 with a
                    // 300x100 drawable gives 600x200 plus padding.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(d.getIntrinsicWidth() * maxHeight / h + 0.5) + hPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(maxHeight + 0.5) + vPadding, MeasureSpec.EXACTLY)
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With no fit flag the ancestor cap computed above is not used.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
