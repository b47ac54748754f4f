package com.minevel.overlaycontrollers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.minevel.utilities.GetImageAsync;

/**
 * A button over the video. A tap pings aps_click_tracking and opens aps_click_url through the
 * player: a web page, an app action (minevel-act://...) or a player command such as
 * apsplayer://skip.
 * <p>
 * Other parameters: aps_button_title, aps_button_image (background image URL), aps_text_color
 * (default white), aps_background_color (default half-transparent black), aps_text_size (points,
 * default 12).
 */
public class APSMediaPlayerButtonOverlayController extends APSMediaPlayerOverlayController {

	private Button _button;
	private GetImageAsync _loader;

	public APSMediaPlayerButtonOverlayController() {
	}

	@Override
	protected View createView(Context context) {
		_button = new Button(context);
		_button.setText(stringParameter("aps_button_title", ""));
		_button.setAllCaps(false);
		_button.setTextColor(colorParameter("aps_text_color", 0xFFFFFFFF));
		_button.setBackgroundColor(colorParameter("aps_background_color", 0x80000000));
		_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, points(floatParameter("aps_text_size", 12)));
		_button.setGravity(Gravity.CENTER);
		_button.setPadding(0, 0, 0, 0);
		_button.setMinHeight(0);
		_button.setMinimumHeight(0);
		_button.setMinWidth(0);
		_button.setMinimumWidth(0);
		final String clickURL = stringParameter("aps_click_url", null);
		_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click(clickURL);
			}
		});

		String imageURL = stringParameter("aps_button_image", null);
		if (imageURL != null) {
			_loader = new GetImageAsync() {
				@Override
				protected void onPostExecute(Bitmap bitmap) {
					if (bitmap != null && _button != null) _button.setBackgroundDrawable(new BitmapDrawable(_button.getResources(), bitmap));
				}
			};
			_loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageURL);
		}
		return _button;
	}

	@Override
	public void stop() {
		if (_loader != null) {
			_loader.cancel(true);
			_loader = null;
		}
	}
}
