package com.garrivik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * An ImageView that turns its image about its centre.
 */
public class RotateImageView extends ImageView {

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Turns the image from fromDegrees to toDegrees over duration milliseconds and keeps it at
	 * toDegrees afterwards.
	 */
	public void rotate(int duration, int fromDegrees, int toDegrees) {
		RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(duration);
		animation.setInterpolator(new LinearInterpolator());
		animation.setFillAfter(true);
		startAnimation(animation);
	}
}
