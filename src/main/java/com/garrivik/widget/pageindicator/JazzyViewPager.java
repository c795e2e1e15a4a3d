package com.garrivik.widget.pageindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager whose pages move with one of the {@link TransitionEffect}s while they are swiped.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut,
		RotateUp, RotateDown, Accordion
	}

	private TransitionEffect effect = TransitionEffect.Standard;

	public JazzyViewPager(Context context) {
		super(context);
	}

	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(TransitionEffect effect) {
		this.effect = effect;
		setPageTransformer(false, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				transform(page, position);
			}
		});
	}

	/**
	 * position is the page's offset from the centre in page widths: 0 centred, -1 one page to the
	 * left, 1 one page to the right.
	 */
	private void transform(View page, float position) {
		float width = page.getWidth();
		float height = page.getHeight();
		float offset = Math.abs(position);
		page.setPivotX(width / 2);
		page.setPivotY(height / 2);
		page.setRotation(0);
		page.setRotationX(0);
		page.setRotationY(0);
		page.setScaleX(1);
		page.setScaleY(1);
		page.setTranslationX(0);
		page.setAlpha(1);
		if (offset >= 1) {
			return;
		}
		switch (effect) {
		case Standard:
			break;
		case Tablet:
			page.setRotationY(-30 * position);
			break;
		case CubeIn:
		case CubeOut:
			page.setPivotX(position < 0 ? width : 0);
			page.setRotationY((effect == TransitionEffect.CubeOut ? 90 : -90) * position);
			break;
		case FlipVertical:
		case FlipHorizontal:
			page.setTranslationX(-width * position);
			page.setAlpha(offset < 0.5f ? 1 : 0);
			if (effect == TransitionEffect.FlipVertical) {
				page.setRotationX(180 * position);
			} else {
				page.setRotationY(180 * position);
			}
			break;
		case Stack:
			if (position > 0) {
				page.setTranslationX(-width * position);
			}
			break;
		case ZoomIn:
		case ZoomOut:
			float scale = effect == TransitionEffect.ZoomIn ? 1 - offset / 2 : 1 + offset;
			page.setScaleX(scale);
			page.setScaleY(scale);
			break;
		case RotateUp:
		case RotateDown:
			page.setPivotY(effect == TransitionEffect.RotateUp ? 0 : height);
			page.setRotation((effect == TransitionEffect.RotateUp ? -15 : 15) * position);
			break;
		case Accordion:
			page.setPivotX(position < 0 ? 0 : width);
			page.setScaleX(1 - offset);
			break;
		}
	}
}
