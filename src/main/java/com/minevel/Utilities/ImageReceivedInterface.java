/*
 * Callback that receives an image request together with its two resulting bitmaps.
 */
package com.minevel.Utilities;

import android.graphics.Bitmap;

public interface ImageReceivedInterface {
	
	public void result(ImageManager.ImageRequest imageRequest, Bitmap imageNormal, Bitmap  imageAbnormal);
	
}
