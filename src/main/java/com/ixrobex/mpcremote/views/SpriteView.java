/*
 * Draws one SpriteSheet frame scaled to fill the whole view, or a yellow rectangle while no sheet
 * is set. animateForward and animateBackward step one frame per frameDuration until they reach the
 * last or first frame. loopAnimation cycles through the frames endlessly. All three share the
 * single timer field, and that timer is cancelled on detach. animateForward, animateBackward and
 * setCurrentFrame read sprites without a null check, so setSprites must be called first.
 */
package com.ixrobex.mpcremote.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

public class SpriteView extends View {
	
	SpriteSheet sprites;
	private int currentFrame;
	
	private boolean running;
	private Paint paint;
	/**
	 * bounds is sized once, at the first draw.
	 */
	private Rect bounds;
	private CountDownTimer timer;
	
	public SpriteView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		
		bounds = new Rect(0, 0, getWidth(), getHeight());
	}
	
	public void animateForward(int frameDuration, boolean resetFirst) {

		// With resetFirst the run starts again from frame 0; without it, a view already on the
		// last frame is left alone.
		if (resetFirst) {
			currentFrame = 0;
		} else {
			if (currentFrame == sprites.getLastFrameIndex()) {
				return;
			}
		}
		
		if (timer != null) timer.cancel();
		// The timer lasts twice the time the steps need, and onTick cancels it after the last
		// frame. With last index 9 and 50 ms, the timer lasts 900 ms, and the tenth tick clamps to
		// 9 and cancels.
		timer = new CountDownTimer(sprites.getLastFrameIndex() * frameDuration * 2, frameDuration) {

			@Override
			public void onTick(long millisUntilFinished) {
				currentFrame++;
				if (currentFrame > sprites.getLastFrameIndex()) {
					currentFrame = sprites.getLastFrameIndex();
					this.cancel();
				}

				invalidate();
			}

			@Override
			public void onFinish() {
				running = false;
			}
		
		}.start();
	}
	
	public int getCurrentFrame() {
		return currentFrame;
	}

	/**
	 * Does nothing when no sheet is set or when timer already holds any timer, running or
	 * cancelled, because the field is never cleared.
	 */
	public SpriteView loopAnimation(int frameDuration) {
		if (sprites == null) return this;
		if (timer != null) return this;

		// A one-interval timer that restarts itself from onFinish, moving one frame per
		// frameDuration and wrapping from the last frame back to 0.
		timer = new CountDownTimer(frameDuration, frameDuration) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				currentFrame++;
				if (currentFrame > sprites.getLastFrameIndex()) {
					currentFrame = 0;
				}

				invalidate();
				start();
			}
		}.start();
		
		return this;
		
	}
	
	public void animateBackward(int frameDuration, boolean resetFirst) {
		if (resetFirst) {
			// Mirror of animateForward: it starts from the last frame, or does nothing if already
			// at frame 0.
			currentFrame = sprites.getLastFrameIndex();
		} else {
			if (currentFrame == 0) {
				return;
			}
		}
		
		if (timer != null) timer.cancel();
		timer = new CountDownTimer(sprites.getLastFrameIndex() * frameDuration * 2, frameDuration) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				currentFrame--;
				if (currentFrame < 0) {
					currentFrame = 0;
					this.cancel();
				}
				
				invalidate();
			}
			
			@Override
			public void onFinish() {
				running = false;
			}
		
		}.start();
	}
	
	public SpriteView setSprites(SpriteSheet sheet) {
		this.sprites = sheet;

		return this;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The closed screen's animation stops with it.
		if (timer != null) timer.cancel();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (paint == null) initPaint();
		
		// A yellow placeholder marks a view with no sheet assigned.
		if (sprites == null) {
			paint.setColor(Color.YELLOW);
			canvas.drawRect(bounds, paint);
		} else {
			sprites.drawFrame(canvas, paint, bounds, currentFrame);
		}
	}
	
	public void setCurrentFrame(int frame) {
		currentFrame = frame;
		// Clamps into 0..last index: with last index 6, a frame of 9 becomes 6 and a frame of −2
		// becomes 0.
		if (currentFrame > sprites.getLastFrameIndex()) {
			currentFrame = sprites.getLastFrameIndex();
		}
		if (currentFrame < 0) currentFrame = 0;
		invalidate();
	}
	
}
