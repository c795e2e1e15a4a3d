/*
 * Draws a volume indicator from a VolumeEntity, either as one bitmap picked by the entity's
 * resource id or as one level bitmap per volume step, stacked at the same offset. setVolume stores
 * the entity and builds the paint and pixel offsets that onDraw reads, so it runs before the view
 * is drawn.
 */
package com.garrivik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.garrivik.bean.VolumeEntity;

public class VolumeViewer extends View {

	private VolumeEntity volumeEntity;
	private Paint mPaint;
	private float imageLeft;
	private float imageTop;
	private float density;

	public VolumeViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Screen density is cached once here and used both to convert the dp offsets and to scale
		// the text size.
		density = context.getResources().getDisplayMetrics().density;
		
	}

	public void setVolume(VolumeEntity volumeEntity) {
		this.volumeEntity = volumeEntity;
		this.init(getContext());
	}

	private void init(Context context) {
		this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The base offsets are reset to dp on each call because setPostion multiplies them in
		// place; without this, repeated setVolume calls would compound the scaling.
		this.imageLeft = 50;
		this.imageTop = 10;
		
		// Picks a text size by density band, e.g. density 1.5 gives 16*1.5 = 24 px.
		if( density<= 0.75 )
		{
			this.mPaint.setTextSize(14*density);
			
		}
		else if( density <= 1.0 )
		{
			this.mPaint.setTextSize(14*density);
		}
		else if( density <= 1.5 )
		{
			this.mPaint.setTextSize(16*density);
		}
		else if( density <= 2.0F )
		{
			this.mPaint.setTextSize(18*density);
		}
		else
		{
			this.mPaint.setTextSize(18*density);
		}
		
		this.setPostion();
		this.mPaint.setColor(Color.WHITE);
	}

	/**
	 * Converts the offsets from dp to px, e.g. density 2 turns 50 and 10 into 100 and 20.
	 */
	private void setPostion() {
		this.imageLeft = this.imageLeft*density;
		this.imageTop = this.imageTop*density;
			
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap mBitmap;
		if (this.volumeEntity.isDrawVol()) {
			BitmapDrawable bmpDraw = (BitmapDrawable) this.getResources()
					.getDrawable(this.volumeEntity.getiBpNum());
			mBitmap = bmpDraw.getBitmap();
			canvas.drawBitmap(mBitmap, this.imageLeft, this.imageTop, this.mPaint);
		} else {
			// Draws levels 0 through volume-1, all 5 unscaled px inside the offset; a volume of 0
			// draws nothing.
			for (int j = 0; j < this.volumeEntity
					.getmVolumeValue(); j++) {
				// consecutive level drawables starting at the first level resource id
				int mDrawable = j
						+ 2130838090;
				BitmapDrawable bmpDraw = (BitmapDrawable) this
						.getResources().getDrawable(mDrawable);
				mBitmap = bmpDraw.getBitmap();
				canvas.drawBitmap(mBitmap, this.imageLeft + 5, this.imageTop + 5,
						this.mPaint);
			}
		}
	}

}
