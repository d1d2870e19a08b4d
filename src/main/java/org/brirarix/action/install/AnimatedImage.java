/*
 * Decodes image bytes and draws them scaled to fit the view, using one of three forms: an
 * AnimatedImageDrawable on API 28+, a Movie when no drawable remains, and a plain Bitmap when
 * neither decodes. setData clears the old image, keeps the first form that decodes, computes one
 * fit-inside scale and posts a redraw on the shared main-thread handler. run() invalidates the
 * view, and onDraw posts again while something animates, so redraws repeat about once a second.
 */
package org.brirarix.action.install;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayInputStream;

/**
 * A View that displays an animated or static image.
 */
public class AnimatedImage extends View implements Runnable {
	/**
	 * Shared by every instance; posting a view here runs its run() on the main thread, which
	 * invalidates it.
	 */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Fit-inside factor, the smaller of the view-to-image width and height ratios; for example, a
	 * 200x100 view and a 100x100 image give min(2, 1) = 1.
	 */
	public float scale;

	// API level >= 28 is necessary
	public Drawable drawable;
	public Movie animation;
	/**
	 * Zero means unset; the first Movie draw stores the current uptime as frame zero.
	 */
	public long animationStartTime;
	// For non-animated images
	public Bitmap staticImage;

	public AnimatedImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(byte[] data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable instanceof AnimatedImageDrawable) {
			((AnimatedImageDrawable) drawable).stop();
		}
		drawable = null;
		animation = null;
		staticImage = null;

		if (data != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				drawable = AnimatedImageDrawable.createFromStream(new ByteArrayInputStream(data), null);
				if (drawable != null) {
					scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
					if (drawable instanceof AnimatedImageDrawable) {
						((AnimatedImageDrawable) drawable).start();
					} else if (drawable instanceof BitmapDrawable) {
						// Still images are dropped here so they are decoded by the Movie and
						// Bitmap paths below.
						drawable = null;
					} else {
						System.out.println(drawable);
					}
				}
			}
			if (drawable == null) {
				animation = Movie.decodeByteArray(data, 0, data.length);
				if (animation == null || animation.width() == 0 || animation.height() == 0) {
					animation = null;
				}
				if (animation != null) {
					scale = Math.min((float) getWidth() / animation.width(), (float) getHeight() / animation.height());
				} else {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap != null) {
						staticImage = bitmap;
						scale = Math.min((float) getWidth() / staticImage.getWidth(), (float) getHeight() / staticImage.getHeight());
					}
				}
			}
		}

		handler.postDelayed(this, 100);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.scale(scale, scale);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable != null) {
			drawable.draw(canvas);
			if (drawable instanceof AnimatedImageDrawable) {
				handler.postDelayed(this, 1000);
			}
		}
		if (animation != null) {
			long time = SystemClock.uptimeMillis();

			if (animationStartTime == 0) {
				animationStartTime = time;
			}

			long duration = animation.duration();
			if (duration > 0) {
				// Elapsed time wraps at the loop length; for example, 1234 ms after start with a
				// 500 ms duration gives frame time 234.
				int frameTime = (int) ((time - animationStartTime) % duration);
				animation.setTime(frameTime);
			}

			animation.draw(canvas, 0, 0);

			handler.postDelayed(this, 1000);
		}
		if (staticImage != null) {
			canvas.drawBitmap(staticImage, 0, 0, null);
		}
	}

	@Override
	public void run() {
		invalidate();
	}
}
