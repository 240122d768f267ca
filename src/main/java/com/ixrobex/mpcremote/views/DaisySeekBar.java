/*
 * Draws a horizontal seek bar from four bitmaps given as XML attributes and reports touch-driven
 * progress as a fraction from 0 to 1. The thumb is a square as tall as the view, and its centre
 * travels between halfHeight and width minus halfHeight. All drawing rectangles are built on the
 * first onDraw, when the view size is known. Until then updateProgress returns early, and
 * setProgress calls made while the user is touching are ignored.
 */
package com.ixrobex.mpcremote.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixrobex.mpcremote.R;

public class DaisySeekBar extends View implements View.OnTouchListener {

	/**
	 * progress is already clamped to 0..1; dragging is true on down and move, and false after up,
	 * cancel or outside.
	 */
	public static interface ProgressListener {
		public void onProgressChanged(DaisySeekBar seekbar, float progress, boolean fromUser, boolean dragging);
	}
	
	/**
	 * Serves both as the track's inset at each end and as half the thumb's width.
	 */
	private float halfHeight = 0;
	/**
	 * Index 0 is the track, 1 the filled part, 2 the idle thumb and 3 the thumb while touched.
	 * They load from the seekTrack, seekFill, seekThumb and seekThumbTouched attributes.
	 */
	private Bitmap bitmaps[] = new Bitmap[4];
	
	private Rect sourceRects[];
	private RectF[] destRects;
	
	private Paint paint;
	
	private boolean touching = false;
	private ProgressListener listener;

	public DaisySeekBar(Context context, AttributeSet set) {
		super(context, set);
		
		loadAttributes(context, set, 0);
	}
	
	/**
	 * Must run after layout because it uses the view size. For example, width 500 and height 40
	 * give halfHeight 20, a track from 20 to 480, an empty fill and the thumb at the far left.
	 */
	private void initDrawing() {
		sourceRects = new Rect[bitmaps.length];
		destRects = new RectF[bitmaps.length];
		
		for (int i = 0; i < bitmaps.length; ++i) {
			// Every bitmap must have decoded, since each one's width and height are read here.
			sourceRects[i] = new Rect(0, 0, bitmaps[i].getWidth(), bitmaps[i].getHeight());
		}
		
		int height = getHeight();
		
		halfHeight = getHeight() / 2f;
		
		destRects[0] = new RectF(halfHeight, 0, getWidth() - halfHeight, height);
		destRects[1] = new RectF(halfHeight, 0, halfHeight, height);
		destRects[2] = new RectF(halfHeight, 0, halfHeight + height, height);
		destRects[3] = new RectF(halfHeight, 0, halfHeight + height, height);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		
		// Registered only here, so touches before the first draw are not handled.
		setOnTouchListener(this);
		
	}
	
	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray seekBarAttrs = context.obtainStyledAttributes(attrs, R.styleable.DaisySeekBar, defStyle, 0);
		
		bitmaps[0] = BitmapFactory.decodeResource(getResources(), seekBarAttrs.getResourceId(R.styleable.DaisySeekBar_seekTrack, 0));
		bitmaps[1] = BitmapFactory.decodeResource(getResources(), seekBarAttrs.getResourceId(R.styleable.DaisySeekBar_seekFill, 0));
		bitmaps[2] = BitmapFactory.decodeResource(getResources(), seekBarAttrs.getResourceId(R.styleable.DaisySeekBar_seekThumb, 0));
		bitmaps[3] = BitmapFactory.decodeResource(getResources(), seekBarAttrs.getResourceId(R.styleable.DaisySeekBar_seekThumbTouched, 0));
		
		// At construction destRects is still null, so this call returns without moving anything
		// and the value is not kept.
		setProgress(seekBarAttrs.getFloat(R.styleable.DaisySeekBar_seekProgress, 0));

		seekBarAttrs.recycle();
	}

	private void updateProgress(float pos, boolean fromUser, boolean callListener) {
		
		// Progress arriving before the first draw is dropped rather than stored.
		if (destRects == null) return;
		
		if (pos < 0) pos = 0;
		if (pos > 1) pos = 1;
		
		// For width 500, height 40 and pos 0.5: left = 20 + 460 × 0.5 = 250, so the fill ends at
		// 250 and the thumb spans 230 to 270.
		float left = halfHeight + ((getWidth() - halfHeight * 2) * pos);
		
		destRects[1].right = left;
		
		// Both thumb rectangles move together, so switching between the idle and touched bitmaps
		// does not shift the thumb.
		destRects[2].set(left - halfHeight, 0, left + halfHeight, getHeight());
		destRects[3].set(left - halfHeight, 0, left + halfHeight, getHeight());
		
		invalidate();
		// setProgress passes callListener false, so programmatic updates are never echoed back to
		// the listener.
		if (listener != null && callListener) {
			listener.onProgressChanged(this, pos, fromUser, touching);
		}
	}
	
	public DaisySeekBar setProgressListener(ProgressListener l) {
		this.listener = l;
		
		return this;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// The array itself is always allocated, so in practice this only checks that the track
		// bitmap decoded.
		if (bitmaps == null || bitmaps[0] == null) {
			return;
		}
		
		if (paint == null) {
			initDrawing();
		}
		
		try {
		canvas.drawBitmap(bitmaps[0], sourceRects[0], destRects[0], paint);
		canvas.drawBitmap(bitmaps[1], sourceRects[1], destRects[1], paint);
		
		if (!touching) {
			canvas.drawBitmap(bitmaps[2], sourceRects[2], destRects[2], paint);
		} else {
			canvas.drawBitmap(bitmaps[3], sourceRects[3], destRects[3], paint);
		}
		} catch (Exception e) {
			Log.e("DaisySeekbar", "Somehting is null! -> Cannot draw correctly");
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The fraction is x over the full width, not over the inset track: x = 10 on width 500
		// gives 0.02, which puts the thumb centre at 29.2.
		int touchX = (int) event.getX();
		
		boolean ret = false;
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				touching = true;
				// Returning true on down keeps move and up events coming to this listener.
				ret = true;
				updateProgress(touchX / (float) getWidth(), true, true);
				invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				// touching is cleared first so the final callback reports dragging as false.
				touching = false;
				updateProgress(touchX / (float)getWidth(), true, true);
				invalidate();
				break;
		}
		
		return ret;
	}

	public void setProgress(float progress) {
		if (!touching) updateProgress(progress, false, false);
	}

}
