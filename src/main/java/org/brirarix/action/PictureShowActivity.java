/*
 * Shows the image named by the intent's data URI full screen. onCreate sets the layout, binds the
 * image view and its click handler, and marks fullscreen as active. onPostCreate reschedules
 * initialHideRunnable 100 ms out and loads the URI. hideSystemUi hides the action bar, clears the
 * flag and applies the immersive flags 300 ms later.
 */
package org.brirarix.action;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.ScreenUpdateRunnable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.action.ui.ClickHandler;

public class PictureShowActivity extends AppCompatActivity {
	public static final int pictureDefaultFlags = 0;

	public final Handler uiHandler = new Handler(Looper.getMainLooper());
	public ImageView fullscreenImage;
	/**
	 * Set true in onCreate and false whenever hideSystemUi runs.
	 */
	public boolean fullscreenActive;

	public final Runnable hideSystemUiRunnable = new Runnable() {
		@Override
		@SuppressLint("InlinedApi")
		public void run() {
			// Sticky immersive mode keeps the bars hidden; a swipe shows them only briefly.
			fullscreenImage.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	};
	public final Runnable initialHideRunnable = new ScreenUpdateRunnable(this);

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Removing first leaves a single pending run even if onPostCreate runs again.
		uiHandler.removeCallbacks(initialHideRunnable);
		uiHandler.postDelayed(initialHideRunnable, 100);
		Intent intent = getIntent();
		// A missing intent or URI leaves the view with whatever the layout shows.
		if (intent != null) {
			Uri imageUri = intent.getData();
			if (imageUri != null) {
				fullscreenImage.setImageURI(imageUri);
			}
		}
	}

	public final void hideSystemUi() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		fullscreenActive = false;
		// The flags are applied 300 ms after the action bar is hidden.
		uiHandler.postDelayed(hideSystemUiRunnable, 300);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_show);

		fullscreenActive = true;
		fullscreenImage = findViewById(R.id.fullscreen_content);
		fullscreenImage.setOnClickListener(new ClickHandler(this));
	}
}
