/*
 * Cuts a horizontal strip bitmap into equal 128-pixel-wide frames that each span the bitmap's full
 * height, and draws one frame scaled into a target rectangle. selectFrame moves a single reused
 * source rectangle, and drawFrame draws through it. loadAssetBitmap decodes a file from the app's
 * assets. It returns null on an IOException, and the constructor then leaves the sheet empty with
 * frameCount 0.
 */
package com.ixrobex.mpcremote.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class SpriteSheet {
	
	private Bitmap bitmap;
	private int frameCount, frameWidth = 128, frameHeight;
	private Rect srcRect;
	
	public SpriteSheet(Bitmap bitmap) {
		srcRect = new Rect();
		if (bitmap == null) {
			Log.i("TAG", "Bitmap could not be set (null) - SPRITE");
			return;
		}
		
		this.bitmap = bitmap;
		// each frame is 128 pixels wide
		this.frameCount = bitmap.getWidth() / frameWidth;
		// A strip 1000 px wide gives 1000 / 128 = 7 frames (indices 0 to 6), and the last 104 px
		// are never shown.
		frameHeight = bitmap.getHeight();

	}
	
	public static SpriteSheet loadSpriteSheet(Context ctx, String fileName) {
		return new SpriteSheet(loadAssetBitmap(ctx, fileName));
	}
	
	public static Bitmap loadAssetBitmap(Context ctx, String fileName) {
		AssetManager assetManager = ctx.getAssets();
		Bitmap bitmap = null;
		try {
			InputStream istr = assetManager.open(fileName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
			Log.i("TAG", "[AssetManager:" + fileName + " loaded successfully]");
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only after an IOException, with bitmap still null.
		return bitmap;
	}

	public void drawFrame(Canvas canvas, Paint paint, Rect drawRect, int frame) {
		
		selectFrame(frame);
		
		canvas.drawBitmap(bitmap, srcRect, drawRect, paint);
		
	}
	
	public int getLastFrameIndex() {
		// An empty sheet gives −1.
		return frameCount - 1;
	}
	
	public void selectFrame(int frame) {
		// Frame 3 selects x from 384 to 512; there is no range check here, so callers clamp the
		// index.
		srcRect.set(frameWidth * frame, 0, frameWidth * frame + frameWidth,  frameHeight);
	}
	
}
