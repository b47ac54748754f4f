/*
 * Feeds a photo gallery's list view in one of two modes, chosen by whether a list of pages was
 * passed in. With pages, each row is a PhotoGalleryView grid backed by its own
 * PhotoGalleryViewCustomAdapter over that page's items. Without pages, each row is one item drawn
 * as a RelativeLayout holding a background image, a zoomable image and a caption. Settings are
 * read from each item map and the configs map through GenericViewController lookups. Images are
 * not loaded here: each binding builds an ImageManager.ImageRequest, records it in the
 * controller's imgsToLoad keyed by its target view, and hands it to the shared ImageManager.
 */
package com.minevel.GenericViews;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.minevel.CoreServices.DebugClass;
import com.minevel.Dolphin.R;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.PhotoGalleryView;
import com.minevel.Views.TouchImageView;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoGalleryCustomAdapter extends BaseAdapter {
    /**
     * Supplies the shared state the rows draw on: the image sizes ish and isw, the column count,
     * the avi view passed with every request, the imgsToLoad map and the selection written by
     * clicks.
     */
    private PhotoGalleryViewController photoGallery = null;
    /**
     * Flat item list, used only when itemLists is null; in grid mode no method in this class reads
     * it.
     */
    private ArrayList<HashMap<String,Object>> elements = null;
    /**
     * One list of item maps per grid page; when it is non-null, every method here switches to grid
     * mode and its size becomes the row count.
     */
    private ArrayList<List<HashMap<String,Object>>> itemLists = null;
    /**
     * Gallery-wide settings, passed as the second map to every lookup and shared with each inner
     * grid adapter.
     */
    private HashMap<String,Object> configs = null;


    /**
     * Grid-mode constructor: a non-null itemLists makes each row a page of items.
     */
    public PhotoGalleryCustomAdapter(PhotoGalleryViewController photoGallery,
                                     ArrayList<HashMap<String, Object>> elements,
                                     ArrayList<List<HashMap<String, Object>>> itemLists,
                                     HashMap<String, Object> configs) {
        super();
        this.photoGallery = photoGallery;
        this.elements = elements;
        this.itemLists = itemLists;
        this.configs = configs;
    }

    /**
     * Single-item constructor: itemLists stays null, so each element becomes one row, and elements
     * must be non-null or getCount throws.
     */
    public PhotoGalleryCustomAdapter(PhotoGalleryViewController photoGallery,
                                     ArrayList<HashMap<String,Object>> elements,
                                     HashMap<String,Object> configs) {
        super();
        this.photoGallery = photoGallery;
        this.elements = elements;
        this.configs = configs;
    }

    @Override
    public int getCount() {
        // Counts pages in grid mode and items otherwise; for example, three pages of nine photos
        // give 3, not 27.
        if(this.itemLists != null)
            return this.itemLists.size();
        else
            return this.elements.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns a whole page list in grid mode and a single item map otherwise, so callers must
        // cast according to the mode.
        if(this.itemLists != null)
            return this.itemLists.get(position);
        else
            return this.elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift if the lists are reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Grid mode: one PhotoGalleryView per page; a recycled grid is kept and only its adapter
        // is swapped.
        if(this.itemLists != null) {
            final PhotoGalleryView gridView;
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                // we're using our custom PhotoGalleryView instead of a GridView
                gridView = new PhotoGalleryView(this.photoGallery, this.photoGallery.widgetParent, this.photoGallery.photoGalleryVerticalSize, this.photoGallery.pagination);
                convertView = gridView;
                // Registered once, when the grid is created; when scrolling goes idle it walks the
                // cells currently shown and requests any image not yet marked processed.
                gridView.setOnIdleScrollListener(new PhotoGalleryView.OnIdleScrollListener() {
                    public boolean onIdle(int firstVisibleItem2, int lastItem) {

                        DebugClass.Log("FIRST2: " + firstVisibleItem2+"; LAST: " + lastItem);

                        // The pass is skipped only when both indices are 0; first 0 and last 5, or
                        // first 3 and last 3, both run it.
                        if ( firstVisibleItem2 != lastItem || firstVisibleItem2 != 0)
                            for (int i = 0; i < gridView.getChildCount(); i++) {
                                View cell = gridView.getChildAt(i);
                                // Each cell carries its item map under the listItem tag; cells
                                // without one are left alone.
                                HashMap<String,Object> cellItemContents=(HashMap<String,Object>)cell.getTag(R.id.listItem);
                                if (cellItemContents != null)
                                    if ( cell != null) {
                                        cell.setTag(R.id.listItem, cellItemContents);
                                        // The null default only tests whether a "ci" background is
                                        // set; the request below re-reads it with "empty" as the
                                        // default.
                                        if (GenericViewController.getVarValueStringLandscape(cellItemContents, PhotoGalleryCustomAdapter.this.configs, "ci", null) != null)
                                            if (!checkImageProcessed(cell, R.id.cellImage)) {
                                                // A TableLayout sitting at index 0 of the cell
                                                // layout is removed before the background image is
                                                // requested.
                                                if (((RelativeLayout) cell.findViewById(R.id.cellLayout)).getChildAt(0) instanceof TableLayout)
                                                    ((RelativeLayout) cell.findViewById(R.id.cellLayout)).removeViewAt(0);

                                                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                                                imgreq.aviOfView = PhotoGalleryCustomAdapter.this.photoGallery.avi;
                                                imgreq.url = GenericViewController.getVarValueStringLandscape(cellItemContents, PhotoGalleryCustomAdapter.this.configs, "ci", "empty");
                                                imgreq.activity = false;
                                                imgreq.fadein = false;
                                                imgreq.imageView = (RoundedImageView)cell.findViewById(R.id.cellImage);

                                                // Both cap widths must be non-zero for caps to be
                                                // sent; with cilcw 10 and citcw 0, the request gets
                                                // the "cicm" content mode (default "stf") instead.
                                                if(GenericViewController.getVarValueInteger(cellItemContents,PhotoGalleryCustomAdapter.this.configs,"cilcw",0)!=0 && GenericViewController.getVarValueInteger(cellItemContents,PhotoGalleryCustomAdapter.this.configs,"citcw",0)!=0){
                                                    imgreq.leftCap = GenericViewController.getVarValueInteger(cellItemContents,PhotoGalleryCustomAdapter.this.configs,"cilcw",0);
                                                    imgreq.topCap = GenericViewController.getVarValueInteger(cellItemContents,PhotoGalleryCustomAdapter.this.configs,"citcw",0);
                                                } else{
                                                    imgreq.contentMode = GenericViewController.getVarValueString(cellItemContents, PhotoGalleryCustomAdapter.this.configs, "cicm", "stf");
                                                }

                                                // The request is recorded in imgsToLoad under its
                                                // image view before it is handed to ImageManager.
                                                PhotoGalleryCustomAdapter.this.photoGallery.imgsToLoad.put(imgreq.imageView, imgreq);
                                                ImageManager.getInstance().getImage(imgreq);

                                            }

                                        // The main image's view is sized to the controller's ish
                                        // by isw, and the request below carries the same
                                        // dimensions.
                                        if (cellItemContents.get("i") != null)
                                            if (!checkImageProcessed(cell, R.id.image)) {
                                                ((RoundedImageView) cell.findViewById(R.id.image)).getLayoutParams().height = photoGallery.ish;
                                                ((RoundedImageView) cell.findViewById(R.id.image)).getLayoutParams().width = photoGallery.isw;

                                                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                                                imgreq.aviOfView = PhotoGalleryCustomAdapter.this.photoGallery.avi;
                                                imgreq.height = photoGallery.ish;
                                                imgreq.width = photoGallery.isw;
                                                // The item map is passed as both maps, so "i" is
                                                // read from the item alone, with an empty string as
                                                // the default.
                                                imgreq.url = GenericViewController.getVarValueString(cellItemContents, cellItemContents, "i", "");
                                                imgreq.activity = photoGallery.imageShowActivity;
                                                imgreq.fadein = photoGallery.imageFadeIn;
                                                // Unlike the other keys, the content mode uses the
                                                // controller's imageContentMode as its default.
                                                imgreq.contentMode = GenericViewController.getVarValueString(cellItemContents, configs, "icm", photoGallery.imageContentMode);
                                                imgreq.radius = GenericViewController.getVarValueIntegerRatio(cellItemContents, configs, "icr", 0);
                                                imgreq.backgroundLayout = (RelativeLayout) cell.findViewById(R.id.mainRelativeLayout);
                                                imgreq.imageView = (RoundedImageView) cell.findViewById(R.id.image);
                                                PhotoGalleryCustomAdapter.this.photoGallery.imgsToLoad.put(imgreq.imageView, imgreq);
                                                ImageManager.getInstance().getImage(imgreq);

                                            }


                                }
                            }
                        return true;
                    }
                });
                // The column count and the three settings below are applied only on creation; a
                // recycled grid keeps whatever it was given then.
                gridView.setNumColumns(photoGallery.cols);

                // The fading edge stays off unless "hsi" is exactly "yes".
                String hsi=GenericViewController.getVarValueString(configs, configs, "hsi", "no");
                if (hsi.equals("yes"))
                    gridView.setHorizontalFadingEdgeEnabled(true);
                else
                    gridView.setHorizontalFadingEdgeEnabled(false);

                // The scroll bar is on by default and turned off by any "vsi" value other than
                // "yes".
                String vsi=GenericViewController.getVarValueString(configs, configs, "vsi", "yes");
                if (vsi.equals("yes"))
                    gridView.setVerticalScrollBarEnabled(true);
                else
                    gridView.setVerticalScrollBarEnabled(false);

                // Only the exact value "no" disables the grid; any other value leaves it as
                // created.
                String scroll=GenericViewController.getVarValueString(configs, configs, "scroll", "yes");
                if (scroll.equals("no"))
                    gridView.setEnabled(false);

                // here's the part where we set up our inner list
                // we simply create a new adapter and pass it over
                PhotoGalleryViewCustomAdapter adapter = new PhotoGalleryViewCustomAdapter(this.photoGallery,this.itemLists.get(position),this.configs, gridView);
                // The inner adapter receives the grid itself, along with this page's items and the
                // configs.
                gridView.setAdapter(adapter);
            } else {
                // reuse the recycled grid and give it a new adapter for this position
                gridView = (PhotoGalleryView) convertView;
                // A new adapter on every binding points the reused grid at this position's page.
                PhotoGalleryViewCustomAdapter adapter = new PhotoGalleryViewCustomAdapter(this.photoGallery,this.itemLists.get(position),this.configs, gridView);
                gridView.setAdapter(adapter);
            }
        } else {
            // Single-item mode: one RelativeLayout per item, built once and rebound on reuse.
            RelativeLayout mainRelativeLayout = null;
            if (convertView == null) {
                mainRelativeLayout = new RelativeLayout(this.photoGallery.parentActivity);
                mainRelativeLayout.setId(R.id.mainRelativeLayout);

                mainRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // Added first, so the full-size background image is child 0 and sits beneath the
                // other two views.
                RoundedImageView  cellImage = new RoundedImageView(this.photoGallery.parentActivity);
                cellImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                cellImage.setId(R.id.cellImage);
                mainRelativeLayout.addView(cellImage);

                // The zoomable main image is centered; its zoom setting comes from the controller
                // and is fixed at creation.
                TouchImageView image = new TouchImageView(this.photoGallery.parentActivity,photoGallery.zoom);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                image.setLayoutParams(params);
                image.setId(R.id.image);
                mainRelativeLayout.addView(image);

                // The caption view is only created here; its text, style and position are set on
                // every bind below.
                TextViewCustomFont textView = new TextViewCustomFont(this.photoGallery.parentActivity);
                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setId(R.id.text);
                textView.setEllipsize(TextUtils.TruncateAt.END);


                mainRelativeLayout.addView(textView);


                // The listener is attached once, but it reads the item from the view's listItem
                // tag, which every bind refreshes, so a recycled row acts on its current item.
                image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View vv) {

                        // The item's "listPosition" is stored as the controller's selection before
                        // the item's action is performed.
                        PhotoGalleryCustomAdapter.this.photoGallery.selectedItem = (Integer)GenericViewController.getInteger((HashMap<String, Object>) vv.getTag(R.id.listItem), "listPosition");

                        ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>) vv.getTag(R.id.listItem)), PhotoGalleryCustomAdapter.this.photoGallery, PhotoGalleryCustomAdapter.this.photoGallery.genericAction);
                    }
                });
            } else {
                mainRelativeLayout = (RelativeLayout) convertView;
            }


            // Everything from here runs on every bind, for new and recycled rows alike.
            HashMap<String, Object> contentsOfItem = this.elements.get(position);

            RoundedImageView cellImage = (RoundedImageView) mainRelativeLayout.findViewById(R.id.cellImage);
            TouchImageView image = (TouchImageView) mainRelativeLayout.findViewById(R.id.image);
            TextViewCustomFont textView = (TextViewCustomFont) mainRelativeLayout.findViewById(R.id.text);


            image.setTag(R.id.listItem, contentsOfItem);
            // Both images are reset to unprocessed and cleared, so a recycled row does not keep
            // showing the previous item's pictures while the new ones load.
            image.setTag(R.id.imageProcessed, "0");
            cellImage.setTag(R.id.imageProcessed, "0");
            cellImage.setImageDrawable(null);
            image.setImageDrawable(null);


            // Background image for the whole cell; unlike in grid mode, this request also carries
            // ish and isw.
            if (GenericViewController.getVarValueStringLandscape(contentsOfItem, this.configs, "ci", null) != null) {
                if (mainRelativeLayout.getChildAt(0) instanceof TableLayout)
                    mainRelativeLayout.removeViewAt(0);

                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                imgreq.aviOfView = this.photoGallery.avi;
                imgreq.url = GenericViewController.getVarValueStringLandscape(contentsOfItem,this.configs,"ci","empty");
                imgreq.height = this.photoGallery.ish;
                imgreq.width = this.photoGallery.isw;
                imgreq.activity = false;
                imgreq.fadein = false;
                imgreq.imageView = cellImage;

                // Same cap rule as in grid mode: caps only when both "cilcw" and "citcw" are
                // non-zero, otherwise the "cicm" content mode.
                if(GenericViewController.getVarValueInteger(contentsOfItem,this.configs,"cilcw",0)!=0 && GenericViewController.getVarValueInteger(contentsOfItem,this.configs,"citcw",0)!=0){
                    imgreq.leftCap = GenericViewController.getVarValueInteger(contentsOfItem,this.configs,"cilcw",0);
                    imgreq.topCap = GenericViewController.getVarValueInteger(contentsOfItem,this.configs,"citcw",0);
                } else{
                    imgreq.contentMode = GenericViewController.getVarValueString(contentsOfItem,this.configs,"cicm","stf");
                }

                this.photoGallery.imgsToLoad.put(imgreq.imageView, imgreq);
                ImageManager.getInstance().getImage(imgreq);

            } else {
                // Even without a background, a TableLayout at index 0 is still removed.
                if (mainRelativeLayout.getChildAt(0) instanceof TableLayout)
                    mainRelativeLayout.removeViewAt(0);
            }

            // Main image: the view's layout size is set to ish by isw, and the request is sent
            // with the same size.
            if (contentsOfItem.get("i") != null) {

                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                imgreq.aviOfView = this.photoGallery.avi;
                imgreq.height = this.photoGallery.ish;
                imgreq.width = this.photoGallery.isw;
                // The item map is passed as both maps, so "i" comes only from the item, with an
                // empty string as the default.
                imgreq.url = GenericViewController.getVarValueString(contentsOfItem, contentsOfItem, "i", "");
                image.getLayoutParams().height = imgreq.height;
                image.getLayoutParams().width = imgreq.width;
                imgreq.activity = this.photoGallery.imageShowActivity;
                imgreq.fadein = this.photoGallery.imageFadeIn;
                imgreq.contentMode = GenericViewController.getVarValueString(contentsOfItem, this.configs, "icm", this.photoGallery.imageContentMode);
                imgreq.radius = GenericViewController.getVarValueIntegerRatio(contentsOfItem, this.configs, "icr", 0);
                // The row layout itself goes to the request as its background layout, since its id
                // is mainRelativeLayout.
                imgreq.backgroundLayout = (RelativeLayout) mainRelativeLayout.findViewById(R.id.mainRelativeLayout);
                imgreq.imageView = (TouchImageView) mainRelativeLayout.findViewById(R.id.image);
                this.photoGallery.imgsToLoad.put(imgreq.imageView, imgreq);
                ImageManager.getInstance().getImage(imgreq);

            }



            // A caption is shown only if the controller's sl flag is set and the item has an "n"
            // value; each style key below is read from the item and the configs, with the default
            // shown in its call.
            if (this.photoGallery.sl && contentsOfItem.get("n") != null) {
                textView.setVisibility(View.VISIBLE);
                //n
                textView.setCustomText(contentsOfItem.get("n").toString());
                //nl
                textView.setMaxLines(GenericViewController.getVarValueInteger(contentsOfItem, this.configs, "nl", 2));
                //nf
                textView.setTypeface(GenericViewController.getVarValueString(contentsOfItem, this.configs, "nf", "default"));
                //ns
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(this.photoGallery, (Integer) GenericViewController.getVarValueInteger(contentsOfItem, this.configs, "ns", 10)));
                //nc
                textView.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(contentsOfItem, this.configs, "nc", "000000")));
                //nbc
                textView.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(contentsOfItem, this.configs, "nbc", "transparent")));
                //nsh
                textView.setShadowLayer(1.5f, 1, 1, UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(contentsOfItem, this.configs, "nsh", "transparent")));
                //na
                textView.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(contentsOfItem, this.configs, "na", "c")));
                //nlp
                textView.setPadding(GenericViewController.getVarValueIntegerRatio(contentsOfItem, this.configs, "nlp", 0), 0, 0, 0);
                //npo
                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The caption spans the image's left and right edges; "npo" then sets its vertical
                // place.
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.image);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.image);

                String npo = GenericViewController.getVarValueString(contentsOfItem, this.configs, "npo", "no");

                // With "no" (the default), the caption sits below the image, pushed down by "np"
                // (default 10); "yes" overlays it on the image's bottom edge; any other value is
                // turned into a rule by getAlignmentList.
                if (npo.equals("no")) {
                    relativeLayoutParams.addRule(RelativeLayout.BELOW, R.id.image);
                    //np
                    relativeLayoutParams.setMargins(0, GenericViewController.getVarValueInteger(contentsOfItem, this.configs,"np",10), 0, 0);
                } else if (npo.equals("yes")) {
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
                } else {
                    relativeLayoutParams.addRule(UtilitiesClass.getAlignmentList(npo));
                }
                textView.setLayoutParams(relativeLayoutParams);
                // The width is copied from the image, which is isw wide only after the "i" branch
                // has run on this row; a fresh row without "i" still has MATCH_PARENT.
                textView.getLayoutParams().width=image.getLayoutParams().width;

            } else {
                // The text is cleared and the view made INVISIBLE rather than GONE, so the caption
                // keeps its layout space.
                textView.setCustomText("");
                textView.setVisibility(View.INVISIBLE);
            }


            return mainRelativeLayout;

        }


        // Grid mode returns here: convertView is either the new grid or the recycled one.
        return convertView;
    }

    /**
     * True only when the view with this id has the imageProcessed tag "1"; binding in single-item
     * mode sets it to "0". A RoundedImageView is tested as such, and any other view is cast to
     * TouchImageView, so the view must exist and carry a String tag.
     */
    public boolean checkImageProcessed(View cell,int elementID){
        if(cell.findViewById(elementID) instanceof RoundedImageView)
            return ((String) ((RoundedImageView)cell.findViewById(elementID)).getTag(R.id.imageProcessed)).equals("1");
        else
            return ((String) ((TouchImageView)cell.findViewById(elementID)).getTag(R.id.imageProcessed)).equals("1");

    }
}
