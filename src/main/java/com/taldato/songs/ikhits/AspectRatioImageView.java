/*
 * Sizes an ImageView so that its box follows the drawable's intrinsic aspect ratio, with an option
 * to cap the available space at a fraction of a chosen ancestor's size. The constructor reads the
 * aspect flags, the ancestor id and the two ratios from XML attributes once. onMeasure walks up
 * the parent chain to that ancestor, shrinks the available content width and height, and then
 * hands EXACTLY specs to ImageView's own measuring. The incoming specs pass through unchanged when
 * there is no drawable, when no flag is set, or when the intrinsic dimension being divided by is
 * not positive.
 */
package com.taldato.songs.ikhits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthFromHeight;
	private final boolean heightFromWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of aspectFlags selects the branch that keeps the width spec and derives the height
		// from it, and bit 2 selects the reverse. Both bits (value 3) fit the drawable inside both
		// dimensions.
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
		// NO_ID means no ancestor cap is applied.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
		// Both ratios default to 1.0, and the ancestor cap only runs when at least one of them
		// differs from 1.0. With both at 1.0, parentId is ignored.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);
		int pw = getPaddingLeft() + getPaddingRight();
		int ph = getPaddingTop() + getPaddingBottom();
		// These start as the content area (spec size minus padding). Derived sizes are computed in
		// content units, and the padding is added back when the spec is built.
		double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - pw;
		double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - ph;
		// Limit the available size to a fraction of the ancestor with parentId
		if ((parentId != NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Find parent layout
			ViewParent viewParent = getParent();
			// Climbs the ancestors until one has parentId. The walk stops without a cap at the top
			// of the tree or at the first parent that is not a View.
			while (viewParent != null) {
				if (!(viewParent instanceof View)) {
					break;
				}
				View parentView = (View) viewParent;
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams llp = parentView.getLayoutParams();
					if (llp != null) {
						double pwidth = -1;
						// A positive layout size is used directly. MATCH_PARENT, WRAP_CONTENT and
						// 0 fall back to the ancestor's measured size. Example: ancestor 1000
						// wide, widthRatio 0.5, horizontal padding 20 gives pwidth 480, so a 700
						// content width is capped to 480.
						if (llp.width > 0) {
							pwidth = llp.width;
						} else {
							pwidth = parentView.getMeasuredWidth();
						}
						pwidth = pwidth * widthRatio - pw;

						double pheight = -1;
						if (llp.height > 0) {
							pheight = llp.height * heightRatio - ph;
						} else {
							pheight = parentView.getMeasuredHeight()
									* heightRatio - ph;
						}
						// The cap can only narrow the space, and a non-positive result leaves it
						// unchanged.
						if (pwidth > 0 && parentWidth > pwidth) {
							parentWidth = pwidth;
						}
						if (pheight > 0 && parentHeight > pheight) {
							parentHeight = pheight;
						}
					}
					break;
				}
				viewParent = parentView.getParent();
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (widthFromHeight && heightFromWidth) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if ((dw > 0) && (dh > 0)) {
					// The smaller scale fits both sides. Example: content 400x300 and drawable
					// 200x100 give scales 2 and 3; 2 wins, so the result is 400x200 plus padding.
					// The +0.5 rounds to the nearest pixel.
					double dratio = Math.min(Math.abs(parentWidth / dw),
							Math.abs(parentHeight / dh));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dw
							* dratio + 0.5) + pw, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (dh * dratio + 0.5) + ph,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					double dh = d.getIntrinsicHeight();
					// Height is width times dh/dw. Example: content width 400 and drawable 200x100
					// give height 200 plus vertical padding, and the width spec is kept as given.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (parentWidth * dh / dw + 0.5) + ph,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					double dw = d.getIntrinsicWidth();
					// Mirror of the branch above: width is height times dw/dh, and the height spec
					// is kept.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (parentHeight
							* dw / dh + 0.5) + pw, MeasureSpec.EXACTLY), heightMeasureSpec);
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
