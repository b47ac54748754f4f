package com.minevel.overlaycontrollers;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A text label over the video.
 * <p>
 * Parameters: aps_text, aps_text_color (default white), aps_background_color (default
 * half-transparent black), aps_text_size (points, default 14), aps_text_alignment
 * (left / center / right, default center), aps_click_url and aps_click_tracking.
 */
public class APSMediaPlayerTextOverlayController extends APSMediaPlayerOverlayController {

	private TextView _label;

	public APSMediaPlayerTextOverlayController() {
	}

	@Override
	protected View createView(Context context) {
		_label = new TextView(context);
		_label.setText(stringParameter("aps_text", ""));
		_label.setTextColor(colorParameter("aps_text_color", Color.WHITE));
		_label.setBackgroundColor(colorParameter("aps_background_color", 0x80000000));
		_label.setTextSize(TypedValue.COMPLEX_UNIT_PX, points(floatParameter("aps_text_size", 14)));
		String alignment = stringParameter("aps_text_alignment", "center");
		int horizontal = alignment.equals("left") ? Gravity.LEFT : (alignment.equals("right") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
		_label.setGravity(horizontal | Gravity.CENTER_VERTICAL);
		int padding = points(4);
		_label.setPadding(padding, 0, padding, 0);
		final String clickURL = stringParameter("aps_click_url", null);
		if (clickURL != null) {
			_label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					click(clickURL);
				}
			});
		}
		return _label;
	}
}
