/*
 * Shows a list of item maps in one of two ways: as a scrolling grid of photos when the configured
 * row count "r" is 0, or as a horizontally paged flow. The flow holds one photo per page when rows
 * and columns are both 1, and pages of grid rows otherwise. initializeChild builds the child view
 * from configs; configureChild then sizes the images, splits the elements into pages and attaches
 * adapters, swapping one view kind for the other if the row count changed. onConfigurationChanged
 * reruns both, in that order. The shared page field tracks the current page and is updated by the
 * page-change callbacks, the slideshow timer and the navigation actions.
 */
package com.minevel.GenericViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.PhotoGalleryView;
import com.minevel.Views.TouchImageView;
import com.minevel.Views.ViewFlow;
import com.aviary.android.feather.FeatherActivity;
import com.makeramen.RoundedImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class PhotoGalleryViewController extends GenericViewController {
	/**
	 * Grid used when the row count is 0; null while the paged flow is shown.
	 */
	private PhotoGalleryView photoGridView = null;
    /**
     * Paged flow used when the row count is non-zero; configureChild nulls one of these two when
     * it swaps in the other.
     */
    private ViewFlow photoGalleryView = null;
	/**
	 * Slideshow timer and its task are both null while no slideshow runs and both set while one
	 * does, so slideshow() tests timer alone.
	 */
	private Timer timer = null;
	private FlipSide flipSide = null;
	/**
	 * When set, each page change in the flow titles the navigation bar with the position, e.g. "3
	 * of 10".
	 */
	private boolean autoTitle = false;
	/**
	 * Available photo height in pixels, the configured rows and columns, and the per-image width
	 * and height computed in configureChild.
	 */
	int photoGalleryVerticalSize, rows, cols, isw, ish;
	/**
	 * slideshowMode marks the one-image-per-page layout of 1 row and 1 column.
	 */
	boolean sl, pagination = false, slideshowMode = false, zoom = false;
    /**
     * First the number of grid rows the elements fill, then reused as the number of elements per
     * page.
     */
    private int elementsToDisplay;

    public PhotoGalleryViewController(Context context) {
		super(context);
	}

	public PhotoGalleryViewController(MainActivity ctx, Intent app) {
		super(ctx, app);
	}

    @Override
    public View initializeChild() {
        // Options are "yes"/"no" strings; any value other than "yes" counts as no.
        pagination = getVarValueString(configs, configs, "pg", "no").equals("yes");
        autoTitle = getVarValueString(configs, configs, "at", "no").equals("yes");

        // A non-zero height is converted from the config's coordinate space with the vertical
        // scaling flag; 0 falls back to the full screen height.
        photoGalleryVerticalSize = (height != 0 ? UtilitiesClass.iPhoneYToAndroid(height, scaleVertically) : UtilitiesClass.getHeight());

        rows = getVarValueIntegerLandscape(configs, configs, "r", 1);
        cols = getVarValueIntegerLandscape(configs, configs, "c", 1);

        // Zoom is also on for the single-image layout.
        zoom =  getVarValueString(configs, configs, "zoom", "no").equals("yes")
                || (rows == 1 && cols == 1);
        sl = getVarValueString(configs, configs, "sl", "no").equals("yes");

        if (rows == 1 && cols == 1) { slideshowMode = true; }

        View app;

        // Row count 0 selects the scrolling grid; any other count selects the paged flow, where
        // pagination is always turned off.
        if (rows == 0) {
            photoGridView = new PhotoGalleryView(this, widgetParent, photoGalleryVerticalSize, pagination);
            app = photoGridView;
        } else {
            pagination = false;

            photoGalleryView = new ViewFlow(parentActivity, widgetParent);
            photoGalleryView.setVerticalFadingEdgeEnabled(false);
            photoGalleryView.setHorizontalFadingEdgeEnabled(false);

            photoGalleryView.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
                @Override
                public void onSwitched(final View view, int position) {
                    // Only grid pages need their images loaded on a switch; in slideshow mode the
                    // page views are never cast to PhotoGalleryView.
                    if (!slideshowMode) {
                        DebugClass.Log("ONVIEWSWITCH1");
                        // On the first run the page may not be laid out yet, so onIdleScroll is
                        // retried once a second, starting after one second, until it returns true
                        // and the timer cancels itself; post moves each try onto the view's UI
                        // thread.
                        if (firstRun) {
                            final Timer timer = new Timer();
                            TimerTask t = new TimerTask() {
                                @Override
                                public void run() {
                                    ((PhotoGalleryView) view).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (((PhotoGalleryView) view).onIdleScroll())
                                                timer.cancel();
                                        }
                                    });
                                }
                            };
                            timer.schedule(t, 1000, 1000);
                        } else {
                            ((PhotoGalleryView) view).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((PhotoGalleryView) view).onIdleScroll();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onPageChanged(int position) {
                    // A page change fires the optional "pg" action with "[indexx]" in its params
                    // replaced by the new position, e.g. moving to page 2 passes "2"; a position
                    // equal to page, as when a page is restored, fires nothing.
                    if (!pagination && position != page) {
                        Action onscrollAction = ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "pg");

                        if (onscrollAction != null) {
                            onscrollAction.params = onscrollAction.params.replace("[indexx]", position + "");
                            ActionManager.getInstance().performAction(onscrollAction, PhotoGalleryViewController.this);
                        }
                    }
                    // page is updated before the broadcast so listeners get the new page along
                    // with this view's avi and navz.
                    page = position;
                    if (widgetParent != null)
                        LocalBroadcastManager.getInstance(widgetParent.parentActivity).sendBroadcast(new Intent("pageChanged").putExtra("avi", avi).putExtra("navz", navz).putExtra("page", page));
                    if (autoTitle) { setNavigationBarTitle((position + 1) + " of " + elements.size()); }
                }
            });

            app = photoGalleryView;
        }
        return app;
    }

    @Override
    public void configureChild() {
        // An absent list is treated as empty so the size checks and paging below still work.
        if (elements == null) {
            elements = new ArrayList<HashMap<String, Object>>();
        }

        // The start page comes from "p", which onConfigurationChanged stores before rebuilding.
        page = getVarValueInteger(configs, configs, "p", 0);

        rows = getVarValueIntegerLandscape(configs, configs, "r", 1);
        cols = getVarValueIntegerLandscape(configs, configs, "c", 1);

        imageContentMode = getVarValueString(configs, configs, "icm", "aft");

        // Single-image layout: each image takes the full widget size, or the full screen when
        // there is no widget parent.
        if (rows == 1 && cols == 1) {
            ish = (widgetParent != null ? photoGalleryVerticalSize : UtilitiesClass.getHeight());
            isw = (widgetParent != null ? UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally) : UtilitiesClass.getWidth() );
            slideshowMode = true;

            // If the parent element's "itm" differs from the item at the start page, page moves to
            // the first element with the same "itm"; with no match, page is left as it was.
            if (parentElement != null && elements.size() > page && parentElement.get("itm") != null && !parentElement.get("itm").equals(elements.get(page).get("itm"))) {
                for (int o = 0; o < elements.size(); o++) {
                    HashMap<String, Object> tempItemPg = elements.get(o);
                    if (tempItemPg.get("itm") != null && tempItemPg.get("itm").equals(parentElement.get("itm"))) {
                        page = elements.indexOf(tempItemPg);
                        break;
                    }
                }
            }
        } else {
            // A configured "ish" or "isw" of -1 (the default) means the available size is divided
            // evenly, e.g. a height of 960 over 3 rows gives 320; a row or column count of 0
            // divides by 1.
            ish = getVarValueIntegerRatioLandscape(configs, configs, "ish", -1);
            if (ish == -1) { ish = (widgetParent != null ? photoGalleryVerticalSize : UtilitiesClass.getHeight()) / (rows != 0 ? rows : 1); }
            isw = getVarValueIntegerRatioLandscape(configs, configs, "isw", -1);
            if (isw == -1) { isw = (widgetParent != null ? UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally) : UtilitiesClass.getWidth()) / (cols != 0 ? cols : 1); }
        }

        // If the flow is showing but rows is now 0, e.g. from a landscape override, the grid
        // replaces it at the same child index with the same layout params.
        if (rows == 0) {
            if (photoGalleryView != null) {
                int idx = indexOfChild(photoGalleryView);
                removeView(photoGalleryView);
                photoGridView = new PhotoGalleryView(PhotoGalleryViewController.this, widgetParent, photoGalleryVerticalSize, pagination);
                addView(photoGridView, idx, photoGalleryView.getLayoutParams());
                photoGalleryView = null;
            }

            // When the grid goes idle, images are requested for each visible cell whose image view
            // is not yet tagged as processed, so only on-screen cells load.
            photoGridView.setOnIdleScrollListener(new PhotoGalleryView.OnIdleScrollListener() {
                @Override
                public boolean onIdle(final int FIRST, final int LAST) {
                    DebugClass.Log("FIRST1: " + FIRST + "; LAST: " + LAST);
                    for (int i = 0; i < photoGridView.getChildCount(); i++) {
                        View cell = photoGridView.getChildAt(i);
                        // Each cell's item map is read from its listItem tag; cells without one
                        // are skipped.
                        HashMap<String, Object> cellItemContents = (HashMap<String, Object>) cell.getTag(R.id.listItem);
                        if (cellItemContents == null || cell == null) { continue; }

                        cell.setTag(R.id.listItem, cellItemContents);

                        // Optional cell background image "ci": any TableLayout at the front of
                        // cellLayout is removed first, then the image is requested.
                        if (getVarValueStringLandscape(cellItemContents, configs, "ci", null) != null && !checkImageProcessed(cell, R.id.cellImage)) {
                            if (((RelativeLayout) cell.findViewById(R.id.cellLayout)).getChildAt(0) instanceof TableLayout) {
                                ((RelativeLayout) cell.findViewById(R.id.cellLayout)).removeViewAt(0);
                            }

                            ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                            imgreq.aviOfView = avi;
                            imgreq.url = getVarValueStringLandscape(cellItemContents, configs, "ci", "empty");
                            imgreq.activity = false;
                            imgreq.fadein = false;
                            imgreq.imageView = (RoundedImageView) cell.findViewById(R.id.cellImage);
                            // Cap widths apply only when both "cilcw" and "citcw" are non-zero;
                            // otherwise the image is fitted by the "cicm" content mode, default
                            // "stf".
                            if (getVarValueInteger(cellItemContents, configs, "cilcw", 0) != 0
                                && getVarValueInteger(cellItemContents, configs, "citcw", 0) != 0) {
                                imgreq.leftCap = getVarValueInteger(cellItemContents, configs, "cilcw", 0);
                                imgreq.topCap = getVarValueInteger(cellItemContents, configs, "citcw", 0);
                            } else {
                                imgreq.contentMode = getVarValueString(cellItemContents, configs, "cicm", "stf");
                            }
                            ImageManager.getInstance().getImage(imgreq);
                        }

                        // Main image "i" uses the controller's fade-in and activity settings, with
                        // per-item overrides for content mode and corner radius.
                        if (cellItemContents.get("i") != null && !checkImageProcessed(cell, R.id.image)) {
                            ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                            imgreq.aviOfView = avi;
                            imgreq.url = getVarValueString(cellItemContents, cellItemContents, "i", "");
                            imgreq.activity = imageShowActivity;
                            imgreq.fadein = imageFadeIn;
                            imgreq.contentMode = getVarValueString(cellItemContents, configs, "icm", imageContentMode);
                            imgreq.radius = getVarValueIntegerRatio(cellItemContents, configs, "icr", 0);
                            imgreq.backgroundLayout = (RelativeLayout) cell.findViewById(R.id.mainRelativeLayout);
                            imgreq.imageView = (RoundedImageView) cell.findViewById(R.id.image);
                            ImageManager.getInstance().getImage(imgreq);
                        }
                    }
                    return true;
                }
            });

            photoGridView.setNumColumns(cols);

            // "hhs" and "hvs" turn off the fading edge and the scroll bar when set to anything
            // other than "no".
            if (getVarValueString(configs, configs, "hhs", "no").equals("no")) {
                photoGridView.setHorizontalFadingEdgeEnabled(true);
            } else {
                photoGridView.setHorizontalFadingEdgeEnabled(false);
            }

            if (getVarValueString(configs, configs, "hvs", "no").equals("no")) {
                photoGridView.setVerticalScrollBarEnabled(true);
            } else {
                photoGridView.setVerticalScrollBarEnabled(false);
            }

            // A "scroll" value of "no" disables the grid view.
            if (getVarValueString(configs, configs, "scroll", "yes").equals("no"))
                photoGridView.setEnabled(false);

            final PhotoGalleryViewCustomAdapter photoGalleryViewCustomAdapter = new PhotoGalleryViewCustomAdapter(this, elements, configs);

            // The cache colour hint matches the background colour "bc", default white.
            photoGridView.setCacheColorHint(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff")));
            photoGridView.setScrollingCacheEnabled(false);

            photoGridView.setAdapter(photoGalleryViewCustomAdapter);

            photoGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    int FIRSTSTUPID = view.getFirstVisiblePosition();
                    int VISIBLE = view.getChildCount();

                    // Images load when scrolling stops, or when the visible range runs past the
                    // adapter's item count.
                    if ((scrollState == SCROLL_STATE_IDLE) || (FIRSTSTUPID + VISIBLE > photoGalleryViewCustomAdapter.getCount()))
                        photoGridView.onIdleScroll();
                }
            });

        } else {
            // Reverse swap: a new flow replaces the grid at the same index. Its listeners match
            // those in initializeChild, except that the first switch waits once for one second
            // instead of retrying, and page changes set no title.
            if (photoGridView != null) {
                int idx = indexOfChild(photoGridView);
                removeView(photoGridView);

                photoGalleryView = new ViewFlow(parentActivity, widgetParent);
                photoGalleryView.setVerticalFadingEdgeEnabled(false);
                photoGalleryView.setHorizontalFadingEdgeEnabled(false);

                photoGalleryView.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
                    @Override
                    public void onSwitched(final View view, int position) {
                        if (!slideshowMode) {
                            DebugClass.Log("ONVIEWSWITCH2");
                            if (firstRun) {
                                ((PhotoGalleryView) view).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((PhotoGalleryView) view).onIdleScroll();
                                    }
                                }, 1000);
                            } else {
                                ((PhotoGalleryView) view).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((PhotoGalleryView) view).onIdleScroll();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onPageChanged(int position) {
                        if (!pagination && position != page) {
                            Action onscrollAction = ActionManager.alternativeActionFromDictionaryWithPrefix(configs, "pg");

                            if (onscrollAction != null) {
                                onscrollAction.params = onscrollAction.params.replace("[indexx]", position + "");
                                ActionManager.getInstance().performAction(onscrollAction, PhotoGalleryViewController.this);
                            }
                        }
                        page = position;
                        if (widgetParent != null)
                            LocalBroadcastManager.getInstance(widgetParent.parentActivity).sendBroadcast(new Intent("pageChanged").putExtra("avi", avi).putExtra("navz", navz).putExtra("page", page));
                    }
                });
                addView(photoGalleryView, idx, photoGridView.getLayoutParams());
                photoGridView = null;
            }

            // One element per page, so the page count sent in "pagesCounted" is the element count.
            if (slideshowMode) {
                PhotoGalleryCustomAdapter galleryCustomAdapter = new PhotoGalleryCustomAdapter(this, elements, configs);
                photoGalleryView.setAdapter(galleryCustomAdapter, page);
                if (widgetParent != null)
                    LocalBroadcastManager.getInstance(widgetParent.parentActivity).sendBroadcast(new Intent("pagesCounted").putExtra("avi", avi).putExtra("navz", navz).putExtra("pages", elements.size()));
            } else {
                // If the elements fill at least a page of rows, each page holds cols*rows
                // elements: 10 elements, 3 columns and 2 rows give ceil(10/3)=4 rows, a page size
                // of 6, and pages [0,6) and [6,10). Otherwise each page holds one row of cols
                // elements.
                elementsToDisplay = (int)Math.ceil((double) elements.size() / cols);
                ArrayList<List<HashMap<String, Object>>> pages = null;
                
                if (elementsToDisplay >= rows) {
                    elementsToDisplay = cols * rows;
                    pages = new ArrayList<List<HashMap<String, Object>>>();
                    for (int i = 0; i < (int)Math.ceil((double) elements.size() / elementsToDisplay); i++) {
                        // The last page ends at elements.size(), so it may be short; pages are
                        // subList views of elements, not copies.
                        if (elementsToDisplay * i + elementsToDisplay < elements.size())
                            pages.add(elements.subList(elementsToDisplay * i, elementsToDisplay * i + elementsToDisplay));
                        else
                            pages.add(elements.subList(elementsToDisplay * i, elements.size()));
                    }
                } else {
                    pages = new ArrayList<List<HashMap<String, Object>>>();
                    for (int i = 0; i < (int)Math.ceil((double) elements.size() / cols); i++) {
                        if (cols * i + cols < elements.size())
                            pages.add(elements.subList(cols * i, cols * i + cols));
                        else
                            pages.add(elements.subList(cols * i, elements.size()));
                    }
                }

                // The adapter gets both the full list and the page lists; the flow opens at page,
                // and the page count is broadcast.
                PhotoGalleryCustomAdapter galleryCustomAdapter = new PhotoGalleryCustomAdapter(this, elements, pages, configs);
                photoGalleryView.setAdapter(galleryCustomAdapter, page);
                if (widgetParent != null)
                    LocalBroadcastManager.getInstance(widgetParent.parentActivity).sendBroadcast(new Intent("pagesCounted").putExtra("avi", avi).putExtra("navz", navz).putExtra("pages", pages.size()));
            }
        }
    }

	@Override
	public void refreshElements() {
		// Only the grid loads images on idle; posting queues the pass on the grid's UI thread.
		if (rows == 0) { photoGridView.post(new Runnable() { 
			@Override
			public void run() {
				photoGridView.onIdleScroll(); }
			});
		}
	}
	
	/**
	 * Toggles the navigation bar between shown and gone when "nbv" is "yes", and toggles the side
	 * menu when there is one.
	 */
	public void tn(ArrayList<String> params) { 
		if (getVarValueString(configs, configs, "nbv", "yes").equals("yes")) {
			if (navigationBarLayout.getVisibility() == View.GONE) 
				navigationBarLayout.setVisibility(View.VISIBLE);
			else
				navigationBarLayout.setVisibility(View.GONE);
		}
		if (mMenu != null) { mMenu.toggle(); }
	}

	/**
	 * A second call stops the slideshow. Starting it schedules FlipSide every "ssd" seconds
	 * (default 5, so 5000 ms for both the first delay and the period) and hides the navigation bar
	 * when "nbv" is "yes".
	 */
	public void slideshow (ArrayList<String> params) { 
		if (timer != null) { 
			flipSide.cancel(); 
			timer.cancel();
			flipSide = null; 
			timer = null; 
		} else {
			timer = new Timer();
			flipSide = new FlipSide();
			timer.scheduleAtFixedRate(flipSide, getVarValueInteger(configs, configs, "ssd", 5) * 1000, getVarValueInteger(configs, configs, "ssd", 5) * 1000);
			if (getVarValueString(configs, configs, "nbv", "yes").equals("yes")) {
				navigationBarLayout.setVisibility(View.GONE);
			}
		}
		toggleSwap("slideshow");
	}
	
	/**
	 * Passes its parameters on to share_, while sharePic calls share with none.
	 */
	public void sharePic_ (ArrayList<String> params) { 
		share_(params);
	}
	
	public void sharePic(ArrayList<String> params) { 
		share(null);
	}
	
	/**
	 * Only single-image mode has a current photo to save. The dialog asks first, and Yes does the
	 * work on a new thread, because it fetches and writes the bitmap.
	 */
	public void savePic(ArrayList<String> params) {
		if (slideshowMode) {
            AlertDialog dialogAlert = UtilitiesClass.generateAlertDialog(parentActivity);
            dialogAlert.setMessage(localizedString("Save to my photos?"));
            dialogAlert.setButton(AlertDialog.BUTTON_POSITIVE, localizedString("Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    new Thread() {
                        @Override
                        public void run() {
                            FileOutputStream fos = null;
                            BufferedOutputStream bos = null;
                            // Saved under the external Pictures directory, named with the current
                            // time in milliseconds.
                            File f = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + System.currentTimeMillis() + ".png");

                            try {
                                // mkdirs creates f and its parents as directories; deleting f
                                // keeps the parents, so createNewFile can then make f as a file.
                                f.mkdirs();
                                f.delete();
                                f.createNewFile();
                                fos = new FileOutputStream(f);
                                bos = new BufferedOutputStream(fos);

                                try {
                                    // Fetches the current page's "i" image and blocks this thread
                                    // until the task's result is ready.
                                    Bitmap imagePic = new ImageUtilities().new imageNamed().execute(new ImageManager.ImageRequest(elements.get(page).get("i").toString())).get();
                                    if (imagePic == null) {
                                        f.delete();
                                        showSaveFailed();
                                        return;
                                    }
                                    imagePic.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                    bos.flush();

                                    // The media scan broadcast makes the new file show up in the
                                    // device gallery.
                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    Uri contentUri = Uri.fromFile(f);
                                    mediaScanIntent.setData(contentUri);
                                    parentActivity.sendBroadcast(mediaScanIntent);

                                    GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(GlobalSettings.currentView.parentActivity, "Photo saved", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (InterruptedException e) {
                                    // A failed or interrupted fetch deletes the file created above
                                    // and shows the failure toast.
                                    e.printStackTrace();
                                    f.delete();
                                    showSaveFailed();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                    f.delete();
                                    showSaveFailed();
                                }
                            } catch (FileNotFoundException e) {
                                // Errors while creating or writing the file are only logged; no
                                // toast is shown.
                                DebugClass.Log("FNF EX: " + e.toString());
                            } catch (IOException e) {
                                DebugClass.Log("IO EX: " + e.toString());
                            } finally {
                                // Both streams are closed in every case, and close errors are
                                // ignored.
                                if (bos != null) {
                                    try {
                                        bos.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }

                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }
                            }
                        }

                    }.start();
                }
            });

            dialogAlert.setButton(AlertDialog.BUTTON_NEGATIVE, localizedString("No"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            });

            // Fonts are set after show, once the dialog's message and button views exist.
            dialogAlert.show();
            ((TextView)dialogAlert.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
            ((TextView)dialogAlert.findViewById(android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));
            ((TextView)dialogAlert.findViewById(android.R.id.button2)).setTypeface(ACoreServices.fontNamed("default"));
        }
	}
		
	/**
	 * Toasts from the saving thread are posted to the UI thread.
	 */
	private void showSaveFailed() {
		parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(parentActivity, "Photo not saved", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Past the last page wraps to the first with setSelection: with 5 views, page 4 goes to 0.
	 * Otherwise it snaps to the next page.
	 */
	public void nextp(ArrayList<String> params) {
		if (page + 1 == photoGalleryView.getViewsCount()) {
			photoGalleryView.setSelection(0);
		} else {
			photoGalleryView.snapToScreen(page + 1);
		}
	}
	
	/**
	 * Before the first page wraps to the last view; otherwise it snaps to the previous page.
	 */
	public void prevp(ArrayList<String> params) {
		if (page - 1 < 0) {
			photoGalleryView.setSelection(photoGalleryView.getViewsCount() - 1);
		} else {
			photoGalleryView.snapToScreen(page - 1);
		}
	}


	/**
	 * Stores the service named by the first parameter in GlobalSettings, then edits as editShare
	 * does.
	 */
	public void editShare_(ArrayList<String> params) {
		GlobalSettings.editshareService = params.get(0);
		editShare(null);
	}

	/**
	 * Opens the current item's "i" image in FeatherActivity for editing. Images starting with
	 * "http" are passed by URI, and others go through loadLocalImageForAviary; without an "i"
	 * value nothing happens.
	 */
	public void editShare(ArrayList<String> params) {
		HashMap<String, Object> currentItem = elements.get(page);

		String filename = getVarValueString(currentItem, currentItem, "i", null);
		
		if (filename != null) {
			if (filename.startsWith("http")) {
				Intent intent = new Intent( parentActivity, FeatherActivity.class );
				intent.setData( Uri.parse(filename) );
				intent.putExtra( "API_KEY", "YOUR_AVIARY_API_KEY" );
                // Edited output is written as a full-quality PNG to a temp file in the internal
                // files directory.
                intent.putExtra("output", Uri.parse(CoreGlobalSettings.getIntFilesDir() + "aviarytemp.tmp"));
                intent.putExtra("output-format", Bitmap.CompressFormat.PNG.name());
                intent.putExtra("output-quality", 100);
				intent.putExtra("effect-enable-fast-preview", true);
				
				// Request code 5 identifies this edit when the activity result returns.
				parentActivity.startActivityForResult(intent, 5);
			} else {
				// Request code 5: the edited image is then shared, as for remote images.
				new loadLocalImageForAviary(5).execute(filename);
			}
		}
	}
		
	/**
	 * Slideshow step run by the timer: on the UI thread it moves to the next page, wrapping from
	 * the last element back to 0.
	 */
	class FlipSide extends TimerTask {
		@Override
		public void run() {
			parentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					page++;
					if (page == elements.size()) { 
						page = 0; 
					}
					// With "sse" set to yes, steps animate with snapToScreen except the wrap to 0,
					// which jumps; otherwise every step jumps with setSelection.
					if (getVarValueString(configs, configs, "sse", "no").equals("yes")) {
						if (page == 0) {
							photoGalleryView.setSelection(0);
						} else {
							photoGalleryView.snapToScreen(page);
						}
					} else {
						photoGalleryView.setSelection(page);
					}
				}			
			});
		}
	}




	/**
	 * True when the view with this id in cell has its imageProcessed tag equal to "1"; the view is
	 * read as a RoundedImageView if it is one, and as a TouchImageView otherwise.
	 */
	public boolean checkImageProcessed(View cell, int idResource)
	{
		if(cell.findViewById(idResource) instanceof RoundedImageView)
		{
			RoundedImageView rim = (RoundedImageView) cell.findViewById(idResource);
			return ((String)rim.getTag(R.id.imageProcessed)).equals("1");
		}
		else
		{
			TouchImageView rim = (TouchImageView) cell.findViewById(idResource);
			return ((String)rim.getTag(R.id.imageProcessed)).equals("1");
		}
	}




	/**
	 * When orientation-specific keys exist, the child view is rebuilt for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if(configs != null) {
			if(checkIfRefreshOnLandscapeNeeded()) {
				
				// Saving page in "p" lets configureChild reopen the same page.
				configs.put("p", page);
				
				// The new child takes the old one's index, layout params and childView id, and
				// configureChild then fills it.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) childView.getLayoutParams();
                int thisChildIndex = indexOfChild(childView);
				removeViewAt(thisChildIndex);
				childView = null;
				
				childView = initializeChild();
				childView.setLayoutParams(layoutParams);
				childView.setId(R.id.childView);
				addView(childView, thisChildIndex);
				
				configureChild();
			}
		}
	}
	
	
	/**
	 * True when configs has any of these keys for the current orientation, e.g. "lish" or "lci" in
	 * landscape, or "ish" or "ci" in portrait.
	 */
	public boolean checkIfRefreshOnLandscapeNeeded() {
		String[]head = { "ish", "isw", "tp", "vp",
				"ci" };
		String o = modifierOrientation();
		for (int i = 0; i < head.length; i++) {
			if (configs.get(o + head[i]) != null)
				return true;
		}
		return false;
	}

	/**
	 * The key prefix is "l" in landscape and empty in portrait.
	 */
	public String modifierOrientation() {
		if (GlobalSettings.currentOrientationIsLandscape) {
			return "l";
		} else {
			return "";
		}
	}
}
