/*
 * Loads bitmaps on two background thread pools and places them into RoundedImageView targets, with
 * every request keyed by its view so that a reused view drops its stale load. getImage sends each
 * request down one of four paths: already-cut 9-slice backgrounds are laid out at once, local or
 * cached images go to the lower-priority cache pool, requests of a paused aviOfView group wait in
 * pendingTasks until startProcessingQueue, and the rest go to the network pool. A queued job runs
 * downloadImage off the main thread and posts the bitmap to a Handler. The Handler applies it only
 * if processingTasks still holds that same request.
 */
package com.minevel.Utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TableLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Dolphin.R;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * ImageManager loads images and places them in views. The ImageRequest class carries the options: content mode,
 * reflection, pan and zoom, fade in, rounded corners and 9-slice backgrounds.
 */
public class ImageManager {

	/**
	 * Created by the first getInstance call, together with both pools.
	 */
	private static ImageManager instance = null;
	/**
	 * Requests whose job is queued or running, keyed by view. The Handler in queueJob delivers a
	 * bitmap only while the entry is still the same request object. Weak keys let a discarded view
	 * drop out of the map.
	 */
	private final Map<RoundedImageView, ImageRequest> processingTasks = Collections.synchronizedMap(new WeakHashMap<RoundedImageView, ImageRequest>());
	/**
	 * Requests held back because their aviOfView group is paused. startProcessingQueue moves them
	 * to processingTasks and queues them.
	 */
	private final Map<RoundedImageView, ImageRequest> pendingTasks = Collections.synchronizedMap(new WeakHashMap<RoundedImageView, ImageRequest>());
	/**
	 * Paused group keys. This is a list, so calling stopProcessingQueue twice stores the key
	 * twice, and one startProcessingQueue removes only the first copy.
	 */
	private final ArrayList<String> pausedTasks = new ArrayList<String>();
	/**
	 * Static so ClearPending can replace them. Network jobs run at a higher thread priority than
	 * cache jobs.
	 */
	private static ExecutorService mThreadPoolNetwork, mThreadPoolCache;

	// start Singleton functions

	/**
	 * Returns the single instance of the object, or creates a new instance
	 * 
	 * @return the single instance of the object
	 */
	public static ImageManager getInstance() {
		// Later calls return the same object and pools.
		if (instance == null) {
			instance = new ImageManager();

			ThreadFactory mThreadFactory = new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r);
					// Network threads get priority 3, two above MIN_PRIORITY, so they are favoured
					// over cache threads.
					thread.setPriority(Thread.MIN_PRIORITY + 2);
					return thread;
				}
			};
			ThreadFactory mThreadFactoryCache = new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r);
					thread.setPriority(Thread.MIN_PRIORITY);
					return thread;
				}
			};

			// Cached pools start a thread per concurrent job and reuse idle ones, so the number of
			// parallel loads has no cap.
			mThreadPoolNetwork = Executors.newCachedThreadPool(mThreadFactory);
			mThreadPoolCache = Executors.newCachedThreadPool(mThreadFactoryCache);
		}

		return instance;
	}

	// end Singleton functions

	// start Table Management

	public void ClearPending() {

		// With both maps empty, any Handler still to fire finds no matching entry and drops its
		// bitmap. pausedTasks is left as is, so paused groups stay paused.
		processingTasks.clear();
		pendingTasks.clear();

		ThreadFactory mThreadFactory = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setPriority(Thread.MIN_PRIORITY + 2);
				return thread;
			}
		};

		ThreadFactory mThreadFactoryCache = new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r);
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		};

		// The new pools are installed before the old ones are shut down, so a submit made after
		// the swap reaches a running pool. shutdown lets queued and running jobs finish; their
		// results are then discarded by the Handler check.
		ExecutorService goodbye = mThreadPoolNetwork;

		mThreadPoolNetwork = Executors.newCachedThreadPool(mThreadFactory);
		goodbye.shutdown();

		goodbye = mThreadPoolCache;

		mThreadPoolCache = Executors.newCachedThreadPool(mThreadFactoryCache);
		goodbye.shutdown();

	}

	/**
	 * Resumes a group: each pending request with that aviOfView is moved to processingTasks and
	 * submitted to the network pool. Pending requests are always network loads, because getImage
	 * tests the local-or-cache case before the paused case.
	 */
	public void startProcessingQueue(String avi) {
		pausedTasks.remove(avi);
		Iterator<Map.Entry<RoundedImageView, ImageRequest>> it = pendingTasks.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<RoundedImageView, ImageRequest> pairs = it.next();
			if (pairs.getValue().aviOfView.equals(avi)) {
				ImageRequest imageRequest = pairs.getValue();

				if (imageRequest.activity)
					addProgressBar(imageRequest);

				// Any checkLocation other than -1 makes downloadImage use imageNamedWithCheck.
				imageRequest.checkLocation = 2;
				processingTasks.put(pairs.getKey(), imageRequest);

				// The Future stored in the tag lets a later getImage for the same view cancel this
				// job.
				imageRequest.imageView.setTag(queueJob(pairs.getValue(), false));
				// Removing through the iterator keeps the loop valid while the map shrinks.
				it.remove();
			}
		}
	}

	public void stopProcessingQueue(String avi) {
		// Affects only later getImage calls; jobs already queued for the group keep running.
		pausedTasks.add(avi);
	}

	// end Table Management

	// start Interface

	/**
	 * Downloads and/or places an image in the selected imageView
	 * 
	 * @param imageRequest
	 */
	public void getImage(final ImageRequest imageRequest) {
		// The view is the key for all bookkeeping. Every queueing branch calls imageView.setTag,
		// so those branches need a view.
		Future<?> currentTask = null;
		boolean isDuplicate = false;

		// A Future in the tag is the job that an earlier call queued for this view.
		if (imageRequest.imageView != null && imageRequest.imageView.getTag() != null && imageRequest.imageView.getTag() instanceof Future) {
			currentTask = (Future<?>) imageRequest.imageView.getTag();
		}

		// A newer request replaces any request for this view that is still waiting on a paused
		// group.
		pendingTasks.remove(imageRequest.imageView);

		// If this task is already being processed for the same URL
		// Don't create or interrupt the current task
		ImageRequest currentRequest = processingTasks.get(imageRequest.imageView);
		String recycledImageUrl = null;
		if (currentRequest != null) {
			recycledImageUrl = processingTasks.get(imageRequest.imageView).url;
		}

		// Example: a list row is rebound to the same URL while its job still runs. isDuplicate is
		// then true, the running job is kept, and nothing else happens. A null URL never counts as
		// a duplicate.
		if (imageRequest.url != null && imageRequest.url.equals(recycledImageUrl) == true) {
			isDuplicate = true;
		}

		// In a recycling situation, get rid of the old Task
		if (isDuplicate == false) {
			// The old request is removed first, so if its job still completes, the Handler finds a
			// different entry or none and leaves the view alone.
			processingTasks.remove(imageRequest.imageView);
			if (currentTask != null) {
				// cancel(true) interrupts the worker if it is running. A job that completes anyway
				// is filtered out by the Handler's identity check.
				currentTask.cancel(true);
				// Making sure that no other place cancels it
				imageRequest.imageView.setTag(null);
			}

			// A null or empty URL goes to the final branch, which clears the view.
			if (imageRequest.url != null && imageRequest.url.equals("") == false) {

				// The top-left slice key marks a finished slice pass. With it present, the grid is
				// laid out directly with no job and no entry in processingTasks.
				if (imageRequest.leftCap != 0 && ImageUtilities.checkIfImageLocalOrCache(imageRequest.url + "_slice_tl")) {
					processImageRequest(imageRequest, null);
				}

				else if (ImageUtilities.checkIfImageLocalOrCache(imageRequest.url)) {
					// Local or cached images skip the spinner and the fade-in. These flags are
					// changed on the caller's request object. checkLocation 1 marks a cache load,
					// and the job runs on the lower-priority pool.
					imageRequest.activity = false;
					imageRequest.fadein = false;
					imageRequest.checkLocation = 1;
					processingTasks.put(imageRequest.imageView, imageRequest);
					imageRequest.imageView.setTag(queueJob(imageRequest, true));
				}

				else if (pausedTasks.contains(imageRequest.aviOfView) == true) {
					// Parked until startProcessingQueue is called for this group; no job and no
					// spinner yet.
					pendingTasks.put(imageRequest.imageView, imageRequest);
				}

				else {
					if (imageRequest.activity)
						addProgressBar(imageRequest);
					// Network load: the spinner is shown first if activity is set, then the job is
					// submitted to the network pool.
					imageRequest.checkLocation = 2;
					processingTasks.put(imageRequest.imageView, imageRequest);
					imageRequest.imageView.setTag(queueJob(imageRequest, false));
				}
			}

			else {
				// With no URL, the background, image and tag are all cleared, so the view shows
				// nothing and holds no job.
				if (imageRequest.imageView != null) {
					if (imageRequest.imageView.getBackground() != null) {
						// The callback is detached before the drawable is dropped, so the old
						// drawable no longer invalidates this view.
						imageRequest.imageView.getBackground().setCallback(null);
						imageRequest.imageView.setBackgroundDrawable(null);
					}
					imageRequest.imageView.setImageBitmap(null);
					imageRequest.imageView.setTag(null);
				}
			}

		}
	}

	/**
	 * The Handler is bound to the calling thread's Looper, so callers must run on a thread that
	 * has one, normally the main thread, and the bitmap is applied there. The job runs
	 * downloadImage on the chosen pool and posts the result, which may be null, as the message
	 * object.
	 */
	@SuppressLint("HandlerLeak")
	private Future<?> queueJob(final ImageRequest imageRequest, boolean cache) {

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The job has finished, so its Future is cleared and nothing can cancel it any
				// more.
				imageRequest.imageView.setTag(null);
				Bitmap bitmap = (Bitmap) msg.obj;
				// Compared by identity. A later getImage with a different URL removes or replaces
				// this entry, and either change makes this result be ignored.
				ImageRequest imgreq = processingTasks.get(imageRequest.imageView);

				// If the task was already reaped or changed then don't add the image
				if (imgreq == imageRequest) {
					// For 9-slice requests the bitmap is null. downloadImage stored the slices in
					// the cache, and they are read back here by key.
					if (imageRequest.leftCap != 0) {

						if (imageRequest.backgroundLayout != null) {

							LayoutInflater inflater = (LayoutInflater) ACoreServices.getContext()
									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// The inflated layout holds the nine slice views looked up by id
							// below.
							final View convertView = inflater.inflate(R.layout.tablelayout, null);

							((RoundedImageView) convertView.findViewById(R.id.tlimg)).setImageBitmap(ImageUtilities
									.getCache(imageRequest.url + "_slice_tl"));
							((RoundedImageView) convertView.findViewById(R.id.tcimg)).setImageBitmap(ImageUtilities
									.getCache(imageRequest.url + "_slice_tc"));
							((RoundedImageView) convertView.findViewById(R.id.trimg)).setImageBitmap(ImageUtilities
									.getCache(imageRequest.url + "_slice_tr"));
							((RoundedImageView) convertView.findViewById(R.id.climg)).setImageBitmap(ImageUtilities
									.getCache(imageRequest.url + "_slice_cl"));
							((RoundedImageView) convertView.findViewById(R.id.ccimg)).setImageBitmap(ImageUtilities
									.getCache(imageRequest.url + "_slice_cc"));
							((RoundedImageView) convertView.findViewById(R.id.crimg)).setImageBitmap(ImageUtilities
									.getCache(imageRequest.url + "_slice_cr"));
							((RoundedImageView) convertView.findViewById(R.id.blimg)).setImageBitmap(ImageUtilities
									.getCache(imageRequest.url + "_slice_bl"));
							((RoundedImageView) convertView.findViewById(R.id.bcimg)).setImageBitmap(ImageUtilities
									.getCache(imageRequest.url + "_slice_bc"));
							((RoundedImageView) convertView.findViewById(R.id.brimg)).setImageBitmap(ImageUtilities
									.getCache(imageRequest.url + "_slice_br"));

							// Runs on the layout's thread after a one-second delay. getHeight is
							// read at that moment, not when the job finished.
							imageRequest.backgroundLayout.postDelayed(new Runnable() {
								public void run() {

									// An existing TableLayout at index 0 is removed, so repeated
									// passes do not stack grids.
									if (imageRequest.backgroundLayout.getChildAt(0) instanceof TableLayout)
										imageRequest.backgroundLayout.removeViewAt(0);

									// The middle row is the layout height minus both caps.
									// Example: a 100 px layout with topCap 10 gives 80. Label
									// primitives on retina without fade-in subtract four caps
									// instead, giving 60, which matches the doubled caps
									// downloadImage used when cutting.
									if (imageRequest.labelPrimitive) {
										if (imageRequest.fadein == false && ImageUtilities.hasRetina() == true) {
											((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout
													.getHeight() - (imageRequest.topCap * 4);

											((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout
													.getHeight() - (imageRequest.topCap * 4);
											((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout
													.getHeight() - (imageRequest.topCap * 4);
										}
										else {
											((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout
													.getHeight() - (imageRequest.topCap * 2);

											((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout
													.getHeight() - (imageRequest.topCap * 2);
											((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout
													.getHeight() - (imageRequest.topCap * 2);

										}
									}
									else {
										((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = imageRequest.backgroundLayout
												.getHeight() - (imageRequest.topCap * 2);

										((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = imageRequest.backgroundLayout
												.getHeight() - (imageRequest.topCap * 2);
										((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = imageRequest.backgroundLayout
												.getHeight() - (imageRequest.topCap * 2);
									}

									// The views' layout-param heights were changed, so the grid is
									// invalidated before it is attached.
									convertView.invalidate();
									// Index 0 puts the grid behind the layout's other children in
									// drawing order.
									imageRequest.backgroundLayout.addView(convertView, 0);

									// Marks the layout as done, using the same imageProcessed tag
									// key as the image views.
									imageRequest.backgroundLayout.setTag(R.id.imageProcessed, "1");
								}
							}, 1000);

						}

					}

					else {

						// Rounded Corners requested - only process if an image shows up for a view
						if (imageRequest.radius != 0 && bitmap != null) {
							// Corner rounding is applied only when a bitmap arrived, so a failed
							// load leaves the view's shape unchanged.
							imageRequest.imageView.setCornerRadius(imageRequest.radius);
							imageRequest.imageView.setRoundBackground(true);
						}

						// The previous background and image are cleared before the new result is
						// placed.
						if (imageRequest.imageView != null) {
							if (imageRequest.imageView.getBackground() != null) {
								imageRequest.imageView.getBackground().setCallback(null);
								imageRequest.imageView.setBackgroundDrawable(null);
							}
							imageRequest.imageView.setImageBitmap(null);
						}

						if (bitmap == null) {
							// "0" records a failed or empty load; "1" below records success.
							imageRequest.imageView.setTag(R.id.imageProcessed, "0");
						}

						else {

							// With a callback, the caller places the image itself. It receives the
							// bitmap, reflected if requested, plus the overlay or null; the
							// overlay is loaded synchronously by imageNamed. No animation or
							// content mode is applied on this path.
							if (imageRequest.imageReceivedInterface != null) {
								if (imageRequest.overlayurl != null) {
									imageRequest.imageReceivedInterface.result(imageRequest,
											(imageRequest.reflection) ? getReflection(bitmap) : bitmap,
											ImageUtilities.imageNamed(new ImageRequest(imageRequest.overlayurl)));

								}
								else
									imageRequest.imageReceivedInterface.result(imageRequest,
												(imageRequest.reflection) ? getReflection(bitmap) : bitmap, null);

							}

							else {

								// With an overlay, the loaded image becomes the background and the
								// overlay is set as the image on top of it.
								if (imageRequest.overlayurl != null) {
									if (imageRequest.reflection)
										imageRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext()
												.getResources(), getReflection(bitmap)));
									else
										imageRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext()
												.getResources(), bitmap));

									imageRequest.imageView.setImageBitmap(ImageUtilities.imageNamed(new ImageRequest(imageRequest.overlayurl)));
								}
								else
									imageRequest.imageView.setImageBitmap((imageRequest.reflection) ? getReflection(bitmap) : bitmap);

								imageRequest.imageView.setTag(R.id.imageProcessed, "1");

								Animation imageViewAnimation;

								// fadein together with panzoom uses the combined animation; either
								// one alone uses its own.
								if (imageRequest.fadein && imageRequest.panzoom) {
									imageViewAnimation = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinpanzoom);
									imageRequest.imageView.startAnimation(imageViewAnimation);
								}

								else if (imageRequest.fadein) {
									imageViewAnimation = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinanimation);
									imageRequest.imageView.startAnimation(imageViewAnimation);
								}

								else if (imageRequest.panzoom) {
									imageViewAnimation = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.panzoom);
									imageRequest.imageView.startAnimation(imageViewAnimation);
								}

								// Content mode uses the loaded bitmap's own width and height.
								ImageUtilities.setContentMode(imageRequest.contentMode, imageRequest.imageView, bitmap.getWidth(),
										bitmap.getHeight());

							}
						}
					}

					// Only the matching request is removed, so a newer entry for the view survives
					// a stale result.
					processingTasks.remove(imageRequest.imageView);
				}
			}
		};

		// Different threadPool
		if (cache == true) {
			// Cache loads run on the MIN_PRIORITY pool. A null bitmap is still sent, so the
			// Handler can mark the view as failed.
			return mThreadPoolCache.submit(new Runnable() {
				public void run() {
					Bitmap bitmap = downloadImage(imageRequest);

					Message message = Message.obtain();
					message.obj = bitmap;
					handler.sendMessage(message);
				}
			});
		}
		else {
			// Network loads run on the higher-priority pool, with the same message handling.
			return mThreadPoolNetwork.submit(new Runnable() {
				public void run() {
					Bitmap bitmap = downloadImage(imageRequest);

					Message message = Message.obtain();
					message.obj = bitmap;
					handler.sendMessage(message);
				}
			});
		}
	}

	private Bitmap downloadImage(ImageRequest currentRequest) {
		// Runs on a pool thread. For 9-slice requests it cuts up to nine slices into the cache and
		// returns null; otherwise it returns the loaded bitmap, or null.
		Bitmap bitmap = null;

		if (currentRequest.leftCap != 0) {

			// if not loaded
			if (ImageUtilities.checkIfImageLocalOrCache(currentRequest.url + "_slice_tl") == false) {
				// do the prework to check if this can be 9 sliced
				Bitmap temp = ImageUtilities.imageNamed(currentRequest);
				// if that went ok
				if (temp != null) {

					int sliceWidth = 0;
					int sliceHeight = 0;
					// The original caps are saved because the request's caps are scaled in place
					// below and restored at the end.
					int leftCap = currentRequest.leftCap;
					int topCap = currentRequest.topCap;

					// On retina the caps are doubled before cutting.
					if (ImageUtilities.hasRetina() == true) {
						currentRequest.leftCap = currentRequest.leftCap * 2;
						currentRequest.topCap = currentRequest.topCap * 2;
					}

					// Example: a 60x40 image with caps 10 and 10 on retina becomes caps 20 and 20,
					// so sliceWidth is 60-40=20 and sliceHeight is 40-40=0.
					sliceWidth = temp.getWidth() - (currentRequest.leftCap * 2);
					sliceHeight = temp.getHeight() - (currentRequest.topCap * 2);

					// A negative middle halves the cap once. Example: width 30 with leftCap 20
					// gives -10; leftCap 10 then gives 10.
					if (sliceWidth < 0) {
						currentRequest.leftCap = currentRequest.leftCap / 2;
						sliceWidth = temp.getWidth() - (currentRequest.leftCap * 2);
					}

					if (sliceHeight < 0) {
						currentRequest.topCap = currentRequest.topCap / 2;
						sliceHeight = temp.getHeight() - (currentRequest.topCap * 2);
					}

					// Slice keys are the URL plus a row letter (t, c, b) and a column letter (l,
					// c, r), matching the offsets used. The top and bottom rows are cut only when
					// topCap is positive, and the middle row only when sliceHeight is positive.
					if (currentRequest.topCap > 0)
						ImageUtilities.insertImage(currentRequest.url + "_slice_tl", Bitmap.createBitmap(temp, 0, 0,
								currentRequest.leftCap, currentRequest.topCap));

					if (currentRequest.topCap > 0)
						ImageUtilities.insertImage(currentRequest.url + "_slice_tc", Bitmap.createBitmap(temp, currentRequest.leftCap, 0,
								sliceWidth, currentRequest.topCap));

					if (currentRequest.topCap > 0)
						ImageUtilities.insertImage(currentRequest.url + "_slice_tr", Bitmap.createBitmap(temp,
								temp.getWidth() - currentRequest.leftCap, 0, currentRequest.leftCap, currentRequest.topCap));

					if (sliceHeight > 0)
						ImageUtilities.insertImage(currentRequest.url + "_slice_cl", Bitmap.createBitmap(temp, 0, currentRequest.topCap,
								currentRequest.leftCap, sliceHeight));

					if (sliceHeight > 0)
						ImageUtilities.insertImage(currentRequest.url + "_slice_cc", Bitmap.createBitmap(temp, currentRequest.leftCap,
								currentRequest.topCap, sliceWidth, sliceHeight));

					if (sliceHeight > 0)
						ImageUtilities.insertImage(currentRequest.url + "_slice_cr", Bitmap.createBitmap(temp,
								temp.getWidth() - currentRequest.leftCap, currentRequest.topCap, currentRequest.leftCap, sliceHeight));

					// The bottom row starts at y = topCap + sliceHeight, so it is exactly topCap
					// tall and ends at the image's bottom edge.
					if (currentRequest.topCap > 0)
						ImageUtilities.insertImage(currentRequest.url + "_slice_bl", Bitmap.createBitmap(temp, 0, currentRequest.topCap
								+ sliceHeight, currentRequest.leftCap, currentRequest.topCap));

					if (currentRequest.topCap > 0)
						ImageUtilities.insertImage(currentRequest.url + "_slice_bc", Bitmap.createBitmap(temp, currentRequest.leftCap,
								currentRequest.topCap + sliceHeight, sliceWidth, currentRequest.topCap));

					if (currentRequest.topCap > 0)
						ImageUtilities.insertImage(currentRequest.url + "_slice_br", Bitmap.createBitmap(temp,
								temp.getWidth() - currentRequest.leftCap, currentRequest.topCap + sliceHeight, currentRequest.leftCap,
								currentRequest.topCap));

					// Restored so a later pass, or the layout code that reads topCap, sees the
					// caller's values.
					currentRequest.leftCap = leftCap;
					currentRequest.topCap = topCap;

				}
			}

		}

		else {

			// -1 is the default. getImage sets 1 or 2 before queueing, so queued jobs take
			// imageNamedWithCheck.
			if (currentRequest.checkLocation != -1)
				bitmap = ImageUtilities.imageNamedWithCheck(currentRequest);

			else
				bitmap = ImageUtilities.imageNamed(currentRequest);
		}

		return bitmap;

	}

	/**
	 * Same placement as the Handler in queueJob, but run at once on the calling thread, with no
	 * processingTasks check and without touching the Future tag. getImage calls it with a null
	 * bitmap for already-cut 9-slice requests, which use only the cached slices.
	 */
	public void processImageRequest(final ImageRequest currentRequest, Bitmap bitmap) {
		// Nothing happens without a target view, even for 9-slice requests whose grid goes into
		// backgroundLayout.
		if (currentRequest.imageView != null) {
			if (currentRequest.leftCap != 0) {

				if (currentRequest.backgroundLayout != null) {

					LayoutInflater inflater = (LayoutInflater) ACoreServices.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View convertView = inflater.inflate(R.layout.tablelayout, null);

					((RoundedImageView) convertView.findViewById(R.id.tlimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url
							+ "_slice_tl"));
					((RoundedImageView) convertView.findViewById(R.id.tcimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url
							+ "_slice_tc"));
					((RoundedImageView) convertView.findViewById(R.id.trimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url
							+ "_slice_tr"));
					((RoundedImageView) convertView.findViewById(R.id.climg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url
							+ "_slice_cl"));
					((RoundedImageView) convertView.findViewById(R.id.ccimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url
							+ "_slice_cc"));
					((RoundedImageView) convertView.findViewById(R.id.crimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url
							+ "_slice_cr"));
					((RoundedImageView) convertView.findViewById(R.id.blimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url
							+ "_slice_bl"));
					((RoundedImageView) convertView.findViewById(R.id.bcimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url
							+ "_slice_bc"));
					((RoundedImageView) convertView.findViewById(R.id.brimg)).setImageBitmap(ImageUtilities.getCache(currentRequest.url
							+ "_slice_br"));

					// Delayed one second; the layout height is read when the Runnable runs.
					currentRequest.backgroundLayout.postDelayed(new Runnable() {
						public void run() {

							if (currentRequest.backgroundLayout.getChildAt(0) instanceof TableLayout)
								currentRequest.backgroundLayout.removeViewAt(0);

							// Same height rule as in queueJob: two caps are subtracted, or four
							// for label primitives on retina without fade-in.
							if (currentRequest.labelPrimitive) {
								if (currentRequest.fadein == false && ImageUtilities.hasRetina() == true) {
									((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = currentRequest.backgroundLayout
											.getHeight() - (currentRequest.topCap * 4);

									((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = currentRequest.backgroundLayout
											.getHeight() - (currentRequest.topCap * 4);
									((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = currentRequest.backgroundLayout
											.getHeight() - (currentRequest.topCap * 4);
								}
								else {
									((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = currentRequest.backgroundLayout
											.getHeight() - (currentRequest.topCap * 2);

									((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = currentRequest.backgroundLayout
											.getHeight() - (currentRequest.topCap * 2);
									((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = currentRequest.backgroundLayout
											.getHeight() - (currentRequest.topCap * 2);

								}
							}
							else {
								((RoundedImageView) convertView.findViewById(R.id.climg)).getLayoutParams().height = currentRequest.backgroundLayout
										.getHeight() - (currentRequest.topCap * 2);

								((RoundedImageView) convertView.findViewById(R.id.ccimg)).getLayoutParams().height = currentRequest.backgroundLayout
										.getHeight() - (currentRequest.topCap * 2);
								((RoundedImageView) convertView.findViewById(R.id.crimg)).getLayoutParams().height = currentRequest.backgroundLayout
										.getHeight() - (currentRequest.topCap * 2);
							}

							convertView.invalidate();
							currentRequest.backgroundLayout.addView(convertView, 0);

							currentRequest.backgroundLayout.setTag(R.id.imageProcessed, "1");
						}
					}, 1000);

				}

			}

			else {

				// Rounded Corners requested - only process if an image shows up for a view
				if (currentRequest.radius != 0 && bitmap != null) {
					currentRequest.imageView.setCornerRadius(currentRequest.radius);
					currentRequest.imageView.setRoundBackground(true);
				}

				if (currentRequest.imageView != null) {
					if (currentRequest.imageView.getBackground() != null) {
						currentRequest.imageView.getBackground().setCallback(null);
						currentRequest.imageView.setBackgroundDrawable(null);
					}
					currentRequest.imageView.setImageBitmap(null);
				}

				// "0" marks the view as having no image.
				if (bitmap == null) {
					currentRequest.imageView.setTag(R.id.imageProcessed, "0");
				}

				else {

					// The callback receives the result in place of the view; the placement below
					// is skipped.
					if (currentRequest.imageReceivedInterface != null) {
						if (currentRequest.overlayurl != null)
							currentRequest.imageReceivedInterface.result(currentRequest, (currentRequest.reflection) ? getReflection(bitmap)
									: bitmap, ImageUtilities.imageNamed(new ImageRequest(currentRequest.overlayurl)));
						else
							currentRequest.imageReceivedInterface.result(currentRequest, (currentRequest.reflection) ? getReflection(bitmap)
									: bitmap, null);
					}

					else {

						if (currentRequest.overlayurl != null) {
							if (currentRequest.reflection)
								currentRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(),
										getReflection(bitmap)));
							else
								currentRequest.imageView.setBackgroundDrawable(new BitmapDrawable(ACoreServices.getContext().getResources(),
										bitmap));

							currentRequest.imageView.setImageBitmap(ImageUtilities.imageNamed(new ImageRequest(currentRequest.overlayurl)));
						}
						else
							currentRequest.imageView.setImageBitmap((currentRequest.reflection) ? getReflection(bitmap) : bitmap);

						currentRequest.imageView.setTag(R.id.imageProcessed, "1");

						Animation imageViewAnimation;

						if (currentRequest.fadein && currentRequest.panzoom) {
							imageViewAnimation = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinpanzoom);
							currentRequest.imageView.startAnimation(imageViewAnimation);
						}

						else if (currentRequest.fadein) {
							imageViewAnimation = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.fadeinanimation);
							currentRequest.imageView.startAnimation(imageViewAnimation);
						}

						else if (currentRequest.panzoom) {
							imageViewAnimation = AnimationUtils.loadAnimation(ACoreServices.getContext(), R.anim.panzoom);
							currentRequest.imageView.startAnimation(imageViewAnimation);
						}

						ImageUtilities.setContentMode(currentRequest.contentMode, currentRequest.imageView, bitmap.getWidth(),
								bitmap.getHeight());

					}
				}
			}

		}

	}

	public void getImageAndPlace(final ImageRequest currentRequest) {

		// Runs ImageUtilities' imageNamed task with only the URL and waits on get(), so the
		// calling thread blocks until the bitmap is ready.
		int recycle = 0;
		Bitmap bmp = null;

		try {
			// Any exception, such as an interruption or a failed load, leaves bmp null.
			bmp = (new ImageUtilities()).new imageNamed().execute(new ImageRequest[] { new ImageRequest(currentRequest.url) }).get();
		}
		catch (Exception e) {
		}
		catch (OutOfMemoryError e) {
			if (recycle != 0) {
				bmp.recycle();
				bmp = null;
			}
		}

		if (bmp != null)
			ImageUtilities.setContentMode(currentRequest.contentMode, currentRequest.imageView, bmp.getWidth(), bmp.getHeight());

		// Rounded Corners requested - only process if an image show up for a view
		if (currentRequest.radius != 0 && bmp != null) {
			currentRequest.imageView.setCornerRadius(currentRequest.radius);
			currentRequest.imageView.setRoundBackground(true);
		}

		// A null bmp clears the image, so a failed load shows nothing.
		currentRequest.imageView.setImageBitmap(bmp);

	}

	// end Interface

	// start Helper functions

	public static Bitmap getReflection(Bitmap originalImage) {

		// Returns a new bitmap 1.5 times as tall: the original on top and, below it, its lower
		// half flipped and faded. Example: 200x100 gives 200x150, with the mirrored strip in rows
		// 100 to 149. A gap of 0 puts the reflection directly under the original.
		final int reflectionGap = 0;

		int width = originalImage.getWidth();
		int height = originalImage.getHeight();

		Matrix matrix = new Matrix();
		// preScale(1, -1) mirrors vertically, so the source half's bottom row becomes the
		// reflection's top row.
		matrix.preScale(1, -1);

		// Takes the lower half. With an odd height, integer division drops a row; for example,
		// height 101 uses 50 rows starting at y 50.
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2, matrix, false);

		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 2), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// A vertical gradient over the reflection strip, from a partly opaque color at the
		// original's bottom edge to zero alpha at the bottom. Under DST_IN, the strip keeps only
		// as much alpha as the gradient has.
		LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight() + reflectionGap,
				0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		// Set the Transfer mode to be porter duff and destination in
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// Draw a rectangle using the paint with our linear gradient
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);

		return bitmapWithReflection;
	}

	/**
	 * Shows the loading drawable while a job runs; the Handler clears it when the result arrives.
	 */
	public void addProgressBar(final ImageRequest currentRequest) {

		if (currentRequest.activity) {
			// An OutOfMemoryError while loading the drawable is swallowed, leaving the view
			// without a spinner.
			try {

				currentRequest.imageView.setScaleTypeForResources();
				currentRequest.imageView.setImageResource(R.drawable.loading);

				// Started from a posted Runnable, after the drawable is in place. The instanceof
				// check skips the start when the loading resource is not a frame animation.
				currentRequest.imageView.post(new Runnable() {
					public void run() {
						if (currentRequest.imageView.getDrawable() instanceof AnimationDrawable) {
							((AnimationDrawable) currentRequest.imageView.getDrawable()).start();
						}
					}
				});

			}
			catch (OutOfMemoryError e) {

			}
		}

	}

	// end Helper functions

	// start Objects

	public static class ImageRequest {

		// default values of the fields are noted beside them

		public String url, overlayurl; /* null, null */
		/**
		 * Passed unchanged to ImageUtilities.setContentMode.
		 */
		public String contentMode = "aft"; /* "aft" */
		/**
		 * activity shows the loading drawable during network loads, and fadein animates the
		 * result. getImage switches both off on this object for local or cached images.
		 */
		public boolean activity = true, fadein = true, reflection = false, panzoom = false; /*
																							 * true, true, false, false
																							 */
		public int radius = 0; /* 0 */
		/**
		 * Set only by the three-argument constructor; not read in this class.
		 */
		public int width = -1, height = -1; /* -1, -1 */
		/**
		 * A non-zero leftCap switches the request to 9-slice mode. checkLocation stays -1 until
		 * getImage sets 1 for a cache load or 2 for a network load.
		 */
		public int leftCap = 0, topCap = 0, checkLocation = -1; /* 0, 0, -1 */
		/**
		 * labelPrimitive changes the middle-row height rule for 9-slice layouts; screenRatio is
		 * only stored in this class.
		 */
		public boolean labelPrimitive = false, screenRatio = false; /* false, false */
		/**
		 * Group key compared with pausedTasks and with startProcessingQueue's argument.
		 */
		public String aviOfView = ""; /* "" */
		/**
		 * Not read in this class.
		 */
		public boolean eraseable = false; /* false */
		/**
		 * Target of the placement and the key into processingTasks and pendingTasks.
		 */
		public RoundedImageView imageView; /* null */
		/**
		 * Parent that receives the 9-slice grid at child index 0.
		 */
		public ViewGroup backgroundLayout; /* null */
		/**
		 * When set, the result goes to this callback instead of being placed in the view.
		 */
		public ImageReceivedInterface imageReceivedInterface = null; /* null */

		public ImageRequest() {
			super();

		}

		/**
		 * Builds an ImageRequest to be passed to the getImage function of ImageManager.
		 * 
		 * @param url
		 *            - the URL of the main image (or the root of the '_slice' group for 9-slice images).
		 */
		public ImageRequest(String url) {
			super();

			// All other fields keep their defaults.
			this.url = url;
		}

		public ImageRequest(String url, RoundedImageView imageView) {
			super();

			this.url = url;
			this.imageView = imageView;
		}

		public ImageRequest(String url, int isw, int ish) {
			super();

			this.url = url;
			// Stored only; this class never reads width or height.
			width = isw;
			height = ish;
		}

		public ImageRequest(String url, RoundedImageView imageView, boolean screenRatio) {
			super();

			this.url = url;
			this.imageView = imageView;
			this.screenRatio = screenRatio;
			// Requests built this way show no spinner and no fade-in on any path.
			activity = false;
			fadein = false;
		}

	}

}
