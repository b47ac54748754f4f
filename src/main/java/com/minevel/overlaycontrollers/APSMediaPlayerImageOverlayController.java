package com.minevel.overlaycontrollers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.minevel.utilities.GetImageAsync;

/**
 * An image over the video (a VAST NonLinear StaticResource, for example).
 * <p>
 * Parameters: aps_image_url (http(s)/file URL or device path), aps_click_url and
 * aps_click_tracking (a tap pings the tracking URLs and opens the URL), aps_closable (a small close
 * button that dismisses the overlay and pings its "close" tracking URLs).
 */
public class APSMediaPlayerImageOverlayController extends APSMediaPlayerOverlayController {

	private ImageView _imageView;
	private GetImageAsync _loader;

	public APSMediaPlayerImageOverlayController() {
	}

	@Override
	protected View createView(Context context) {
		FrameLayout frame = new FrameLayout(context);
		_imageView = new ImageView(context);
		_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		_imageView.setAdjustViewBounds(false);
		frame.addView(_imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final String clickURL = stringParameter("aps_click_url", null);
		if (clickURL != null) {
			_imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					click(clickURL);
				}
			});
		}
		if (booleanParameter("aps_closable", false)) {
			frame.addView(closeButton(context), new FrameLayout.LayoutParams(points(20), points(20), Gravity.TOP | Gravity.RIGHT));
		}

		String imageURL = stringParameter("aps_image_url", null);
		if (imageURL != null) {
			_loader = new GetImageAsync() {
				@Override
				protected void onPostExecute(Bitmap bitmap) {
					if (bitmap != null && _imageView != null) _imageView.setImageBitmap(bitmap);
				}
			};
			_loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageURL);
		}
		return frame;
	}

	@Override
	public void stop() {
		if (_loader != null) {
			_loader.cancel(true);
			_loader = null;
		}
	}
}
