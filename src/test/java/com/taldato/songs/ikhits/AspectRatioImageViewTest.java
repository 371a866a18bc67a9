/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each view is built from an
 * attribute set with widthRatio 0.5, heightRatio 0.25, a parentId and a given aspectFlags value.
 * It then gets a drawable of known intrinsic size. The tests check the measured size against the
 * drawable's shape: flag 1 derives the height from the width, flag 2 derives the width from the
 * height, and flag 3 fits the drawable inside a share of the ancestor named by parentId.
 */
package com.taldato.songs.ikhits;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private static AspectRatioImageView view(String flags, int width, int height) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFlags, flags).addAttribute(R.attr.parentId, "@id/audio_download_notification")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25").build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * The width is exact and the height is only a cap, so the view chooses its own height below
	 * the limit.
	 */
	private static void measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	}

	@Test
	public void derivesTheHeightFromTheWidthOrFitsInsideTheAncestorsShare() {
		// A 200x100 drawable at an exact width of 300 gives a height of 300 * 100 / 200 = 150.
		AspectRatioImageView heightFromWidth = view("1", 200, 100);
		measure(heightFromWidth, 300, 1000);
		assertEquals(300, heightFromWidth.getMeasuredWidth());
		assertEquals(150, heightFromWidth.getMeasuredHeight());

		AspectRatioImageView fit = view("3", 800, 600);
		FrameLayout ancestor = new FrameLayout(fit.getContext());
		// The id must equal the parentId attribute so the view can find this frame among its
		// ancestors.
		ancestor.setId(R.id.audio_download_notification);
		ancestor.addView(fit);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1600));
		// The cap is 500 x 400 of the ancestor, so an 800x600 drawable fits in at 500 x 375.
		measure(fit, 900, 900);
		// The spec offers 900 x 900, which exceeds the ancestor's cap, so the cap and the
		// drawable's ratio decide the size.
		assertEquals(500, fit.getMeasuredWidth());
		assertEquals(375, fit.getMeasuredHeight());
	}

	@Test
	public void derivesTheWidthFromTheHeight() {
		AspectRatioImageView view = view("2", 200, 100);
		// The height is exact at 60 and the width is capped only at 1000, so the width is 60 * 200
		// / 100 = 120.
		view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
		assertEquals(120, view.getMeasuredWidth());
		assertEquals(60, view.getMeasuredHeight());
	}
}
