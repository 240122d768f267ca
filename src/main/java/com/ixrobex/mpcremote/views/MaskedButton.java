/*
 * Draws a button as a background-coloured rectangle with a mask bitmap stretched over the whole
 * view, plus a ripple after each touch release. The ripple is a circle centred on the release
 * point that grows and fades. It is driven by one reusable CountDownTimer of 480 ms ticking every
 * 16 ms. onTouch always returns false, so the view's normal touch and click handling still runs.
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
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixrobex.mpcremote.R;

public class MaskedButton extends View implements View.OnTouchListener {

	private Bitmap mask;
	/**
	 * bounds is sized once, at the first draw, from the view's size at that moment.
	 */
	private Rect maskBounds, bounds;
	private Paint paint;
	
	/**
	 * Both colours fall back to 0 when the attribute is absent.
	 */
	private int backgroundColor, interactColor;
	
	private float[] touchPoint = new float[2];
	private CountDownTimer animationTimer;
	private boolean animationDisabled = false;
	
	private float rippleDiameter = 25.f, rippleAlpha = 255.f;
	private boolean animating = false;
	private RectF rippleRect = new RectF();
	
	//used for animation stuff
	
	private boolean rippleActive = false;
	
	public MaskedButton(Context context, AttributeSet attrs) {

		super(context, attrs);
		
		loadAttributes(context, attrs, 0);
		
		setOnTouchListener(this);
		
	}

	private void initPaints() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		
		bounds = new Rect(0, 0, getWidth(), getHeight());
	}
	
	private void startAnimation() {

		if (animationDisabled) return;
		

		// A new release during a ripple resets its size and alpha and cancels the timer, so the
		// ripple restarts from the new point.
		if (rippleActive) {
			resetAnimation();
			if (animationTimer != null)
				animationTimer.cancel();
		}
		
		if (animationTimer == null) {
			// Created once and reused; each start() restarts the 480 ms countdown from the
			// beginning.
			animationTimer = new CountDownTimer(480, 16) {
				@Override
				public void onTick(long ms) {
					rippleActive = true;
					animating = true;
					stepAnimation();
					invalidate();
				}

				@Override
				public void onFinish() {
					// Resetting clears animating, so the next draw shows no circle.
					resetAnimation();
					invalidate();
				}
			};
		}
		
		animationTimer.start();
		
	}
	
	private void resetAnimation() {
		animating = false;
		rippleDiameter = 25.f;
		rippleAlpha = 255.f;
		rippleActive = false;
	}
	
	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray buttonAttrs = context.obtainStyledAttributes(attrs, R.styleable.MaskedButton, defStyle, 0);
		
		mask = BitmapFactory.decodeResource(getResources(), buttonAttrs.getResourceId(R.styleable.MaskedButton_maskImage, 0));
		
		backgroundColor = buttonAttrs.getColor(R.styleable.MaskedButton_maskBackground, 0);
		interactColor = buttonAttrs.getColor(R.styleable.MaskedButton_maskInteractColor, 0);
		
		animationDisabled = buttonAttrs.getBoolean(R.styleable.MaskedButton_maskAnimationDisabled, false);
		
		buttonAttrs.recycle();
	}
	
	private void stepAnimation() {

		// The circle's diameter grows ×1.25 per tick from 25, to about 233 after 10 ticks.
		rippleDiameter *= 1.25f;
		rippleRect.left = touchPoint[0] - rippleDiameter / 2.f;
		rippleRect.right = touchPoint[0] + rippleDiameter / 2.f;
		
		rippleRect.top = touchPoint[1] - rippleDiameter / 2.f;
		rippleRect.bottom = touchPoint[1] + rippleDiameter / 2.f;
		
		// 255 / 8.5 = 30 ticks to reach zero, roughly the 480 / 16 ticks the timer gives; by then
		// the diameter would be near 25 × 1.25^30 ≈ 20,000 px.
		rippleAlpha -= 8.5f;
		
		if (rippleAlpha <=  0) rippleAlpha = 0.f;
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (paint == null) 
			initPaints();
		
		paint.setAlpha(255);
		paint.setColor(backgroundColor);
		canvas.drawRect(bounds, paint);
		
		// The ripple is drawn between the background and the mask, so the mask stays on top of it.
		if (animating) {
			paint.setColor(interactColor);
			// This is set after setColor, so it replaces any alpha that interactColor carries.
			paint.setAlpha((int)rippleAlpha);
			canvas.drawArc(rippleRect, 0, 360f, true, paint);
		}
		
		try {
			// Restores full alpha, which the ripple may have lowered, before the mask is drawn.
			paint.setAlpha(255);
			// The source rect is computed at the first draw after each setMask, from that mask.
			if (maskBounds == null)
				maskBounds = new Rect(0, 0, mask.getWidth(), mask.getHeight());
			canvas.drawBitmap(mask, maskBounds, bounds, paint);
		} catch (NullPointerException npe) {
			// Reached when the mask is null, for example when setMask(null) was called.
			Log.e("MaskedButton", "Somehting is null! -> Cannot draw correctly");
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// A cancelled gesture plays no ripple.
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			touchPoint[0] = event.getX();
			touchPoint[1] = event.getY();
			startAnimation();
		}
		
		return false;
	}
	
	/*
	 * CONFIG METHODS
	 */

	public void setAnimationDisabled(boolean disabled) {
		this.animationDisabled = disabled;
	}
	
	public void setClrBackground(int clr) {
		this.backgroundColor = clr;
	}
	
	public void setClrInteractAnimation(int clr) {
		this.interactColor = clr;
	}
	
	/**
	 * No invalidate here, so the new mask appears at the next redraw.
	 */
	public void setMask(Bitmap mask) {
		this.mask = mask;
		maskBounds = null;
	}
}
