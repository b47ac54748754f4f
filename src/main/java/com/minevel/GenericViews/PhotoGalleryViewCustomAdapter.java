/*
 * Adapts a list of item maps into gallery cells inflated from the griditem layout, reusing each
 * cell's child lookups through ViewHolder tags. getView sets each cell's margins from its position
 * and the controller's column count. It then asks ImageManager for the cell background and main
 * image, registering each request in the controller's imgsToLoad, and styles an optional caption.
 * Clicks read the item map stored on the cell and hand it to ActionManager with the controller. In
 * a paged gallery outside slideshow mode, item 0's image is loaded only when position 1 is bound,
 * through the galleryView given to the four-argument constructor.
 */
package com.minevel.GenericViews;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.minevel.Dolphin.R;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.PhotoGalleryView;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.HashMap;
import java.util.List;

public class PhotoGalleryViewCustomAdapter extends BaseAdapter
{
    /**
     * Controller that supplies the parent activity, grid geometry, image sizes, mode flags and the
     * imgsToLoad map, and receives the selected position on click.
     */
    private PhotoGalleryViewController gridView;
    private Activity activity;

    private LayoutInflater inflater;

    private List<HashMap<String,Object>> itemGrid;
    private HashMap <String,Object> configs;

    /**
     * Only set by the four-argument constructor; getView reads its first child when binding
     * position 1 in a paged, non-slideshow gallery.
     */
    private PhotoGalleryView galleryView;

    public PhotoGalleryViewCustomAdapter(PhotoGalleryViewController gridView, List<HashMap<String,Object>> itemGrid, HashMap <String, Object> configs)
    {
        this.gridView = gridView;
        this.activity = gridView.parentActivity;
        this.itemGrid = itemGrid;
        this.configs = configs;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public PhotoGalleryViewCustomAdapter(PhotoGalleryViewController gridView, List<HashMap<String,Object>> itemGrid, HashMap <String, Object> configs, PhotoGalleryView galleryView)
    {
        this.gridView = gridView;
        this.activity = gridView.parentActivity;
        this.itemGrid = itemGrid;
        this.configs = configs;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.galleryView = galleryView;
    }

    /**
     * Only swaps the data and config references; nothing here redraws the grid.
     */
    public void updateAdapter(List<HashMap<String,Object>> itemGrid, HashMap<String,Object> configs)
    {
        this.itemGrid = itemGrid;
        this.configs = configs;
    }

    @Override
    public int getCount()
    {
        return itemGrid.size();
    }

    @Override
    public Object getItem(int position)
    {
        return itemGrid.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position itself serves as the id, so ids are only stable while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if(convertView == null)
        {
            holder = new ViewHolder();

            // First use of this cell: inflate it, cache its children in a holder and attach a
            // click listener once; recycled cells skip all of this.
            convertView = inflater.inflate(R.layout.griditem, null);
            holder.cellLayout = (RelativeLayout)convertView.findViewById(R.id.cellLayout);
            holder.mainLayout = (RelativeLayout)convertView.findViewById(R.id.mainRelativeLayout);
            holder.cellImage = (RoundedImageView)convertView.findViewById(R.id.cellImage);
            // Both images start marked unprocessed with "0" so the first load is not skipped.
            holder.cellImage.setTag(R.id.imageProcessed,"0");
            holder.image = (RoundedImageView)convertView.findViewById(R.id.image);
            holder.image.setTag(R.id.imageProcessed,"0");
            holder.text = (TextViewCustomFont)convertView.findViewById(R.id.text);
            convertView.setTag(holder);

            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The item map is read from the view's tag at click time rather than captured
                    // here, because the tag is reassigned on every bind and the cell may since
                    // show another item.
                    gridView.selectedItem = GenericViewController.getInteger((HashMap<String,Object>)v.getTag(R.id.listItem), "listPosition");
                    ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String,Object>)v.getTag(R.id.listItem)), gridView, gridView.genericAction);
                }
            });
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        HashMap<String,Object> listItem = itemGrid.get(position);

        // Stored on every bind, even when binding is skipped below, so a click always resolves to
        // the current item.
        convertView.setTag(R.id.listItem, listItem);

        // Position 0 is rebound only when its image source looks changed; every other position is
        // rebound every time.
        if(!(position == 0) || propertyHasChanged(holder.image, listItem, "i"))
        {
            // Reduces to rows == 0, or position != 0, or slideshow mode; the processed flags are
            // reset in every case except position 0 of a paged gallery outside slideshow mode.
            if(gridView.rows == 0 || (!(gridView.rows == 0) && !(position == 0) || gridView.slideshowMode))
            {
                holder.cellImage.setTag(R.id.imageProcessed,"0");
                holder.image.setTag(R.id.imageProcessed,"0");

                // Binding position 1 of a paged gallery also resets the flag on the first child's
                // image, which is loaded further below.
                if ((position == 1) && (gridView.rows != 0) && !(gridView.slideshowMode)) {
                    View view = galleryView.getChildAt(0);

                    RoundedImageView imageView2 = (RoundedImageView) view.findViewById(R.id.image);
                    imageView2.setTag(R.id.imageProcessed, "0");
                }
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // Single-column layout: the first cell takes the "tp" config as top margin and its
            // "vp" value as bottom margin, the last cell keeps zero margins, and the rest take
            // "vp" on top only.
            if(gridView.cols == 1)
            {
                if(position == 0)
                {
                    params.setMargins(0, GenericViewController.getVarValueIntegerRatioLandscape(configs, configs, "tp", 0), 0, GenericViewController.getVarValueIntegerRatioLandscape(listItem, configs, "vp", 0));
                }
                else if (position == itemGrid.size() - 1)
                {
                    //Last element, no vertical padding
                }
                else
                {
                    params.setMargins(0, GenericViewController.getVarValueIntegerRatioLandscape(listItem, configs, "vp", 0), 0, 0);
                }
            }
            else
            {
                // Multi-column layout: a position below cols is in the first row. For example,
                // with cols 3, positions 0 to 2 take "tp" (or "vp" when "tp" is missing) on top.
                // Position 3 onward takes "vp" on top and bottom.
                if(position < gridView.cols)
                {
                    params.setMargins(0, (configs.get("tp") != null ? GenericViewController.getVarValueIntegerRatioLandscape(configs, configs, "tp", 0) : GenericViewController.getVarValueIntegerRatioLandscape(configs, configs, "vp", 0)), 0, GenericViewController.getVarValueIntegerRatioLandscape(listItem, configs, "vp", 0));
                }
                else
                {
                    params.setMargins(0, GenericViewController.getVarValueIntegerRatioLandscape(listItem, configs, "vp", 0), 0, GenericViewController.getVarValueIntegerRatioLandscape(listItem, configs, "vp", 0));
                }
            }
            holder.mainLayout.setLayoutParams(params);

            //CELL IMAGE
            holder.cellImage.setImageResource(android.R.color.transparent);
            if (GenericViewController.getVarValueStringLandscape(listItem, configs, "ci", null) != null) {
                // A TableLayout sitting at index 0 of the cell layout is removed whether or not
                // this item has a "ci" image.
                if (holder.cellLayout.getChildAt(0) instanceof TableLayout) {
                    holder.cellLayout.removeViewAt(0);
                }

                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                imgreq.aviOfView = gridView.avi;
                imgreq.url = GenericViewController.getVarValueStringLandscape(listItem, configs, "ci", "empty");
                imgreq.activity = false;
                imgreq.fadein = false;
                imgreq.imageView = holder.cellImage;
                imgreq.height = gridView.ish;
                imgreq.width = gridView.isw;
                // Cap widths are used only when both "cilcw" and "citcw" are nonzero; otherwise
                // the image is scaled by the "cicm" content mode, defaulting to "stf".
                if (!(GenericViewController.getVarValueInteger(listItem, configs, "cilcw", 0) == 0) && !(GenericViewController.getVarValueInteger(listItem, configs, "citcw", 0) == 0)) {
                    imgreq.leftCap = GenericViewController.getVarValueInteger(listItem, configs, "cilcw", 0);
                    imgreq.topCap = GenericViewController.getVarValueInteger(listItem, configs, "citcw", 0);
                } else {
                    imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "cicm", "stf");
                }
                // Registered in the controller's map keyed by the image view before the request is
                // issued.
                gridView.imgsToLoad.put(imgreq.imageView, imgreq);
                ImageManager.getInstance().getImage(imgreq);
            } else if (holder.cellLayout.getChildAt(0) instanceof TableLayout) {
                holder.cellLayout.removeViewAt(0);
            }

            //CELL BACKGROUND
            holder.mainLayout.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "cc", "transparent")));

            //IMAGE
            holder.image.setImageResource(android.R.color.transparent);
            if (listItem.get("i") != null) {
                holder.image.getLayoutParams().height = gridView.ish;
                holder.image.getLayoutParams().width = gridView.isw;

                // The caption is shown only when the controller's sl flag is on and the item has
                // an "n" value; otherwise it is emptied and hidden so a recycled cell drops the
                // old text.
                if (gridView.sl && !(listItem.get("n") == null)) {
                    //TEXT
                    holder.text.setVisibility(View.VISIBLE);
                    holder.text.setCustomText(listItem.get("n").toString());
                    holder.text.setMaxLines(GenericViewController.getVarValueInteger(listItem, configs, "nl", 2));
                    holder.text.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "default"));
                    holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(gridView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 10)));
                    holder.text.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));
                    holder.text.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nbc", "transparent")));
                    holder.text.setShadowLayer(1.5f, 1, 1, UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nsh", "transparent")));
                    holder.text.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "na", "c")));
                    holder.text.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "nlp", 0), 0, 0, 0);

                    RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.image);
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.image);

                    // With "no", the caption sits under the image: top margin is ish plus the "np"
                    // value (default 10). For example, ish 200 plus 10 gives 210. With "yes", it
                    // aligns with the image bottom. Any other value is turned into a layout rule
                    // by getAlignmentList.
                    String npo = GenericViewController.getVarValueString(listItem, configs, "npo", "no");

                    if (npo.equals("no")) {
                        relativeLayoutParams.setMargins(0, gridView.ish + GenericViewController.getVarValueIntegerRatio(listItem, configs, "np", 10), 0, 0);
                    } else if (npo.equals("yes")) {
                        relativeLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image);
                    } else {
                        relativeLayoutParams.addRule(UtilitiesClass.getAlignmentList(npo));
                    }

                    holder.text.setLayoutParams(relativeLayoutParams);

                } else {
                    holder.text.setCustomText("");
                    holder.text.setVisibility(View.GONE);
                }

                // Same test as above plus a single-item list. Item 0 of a paged gallery is
                // normally loaded by the position 1 bind, but with one item that bind never
                // happens.
                if (gridView.rows == 0 || (!(gridView.rows == 0) && !(position == 0) || gridView.slideshowMode) || (itemGrid.size() == 1)) {
                    ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                    imgreq.aviOfView = gridView.avi;
                    imgreq.height = gridView.ish;
                    imgreq.width = gridView.isw;
                    imgreq.url = GenericViewController.getVarValueString(listItem, listItem, "i", "");
                    imgreq.activity = gridView.imageShowActivity;
                    imgreq.fadein = gridView.imageFadeIn;
                    imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "icm", gridView.imageContentMode);
                    imgreq.radius = GenericViewController.getVarValueIntegerRatio(listItem, configs, "icr", 0);
                    imgreq.backgroundLayout = holder.mainLayout;
                    imgreq.imageView = holder.image;
                    gridView.imgsToLoad.put(imgreq.imageView, imgreq);
                    ImageManager.getInstance().getImage(imgreq);
                    // The URL is kept on the view so propertyHasChanged can later compare it with
                    // the item's "i" value.
                    holder.image.setTag(R.id.imageUrl, imgreq.url);

                    // Binding position 1 of a paged, non-slideshow gallery loads item 0's image
                    // into the first child of galleryView, using item 0's own settings.
                    if ((position == 1) && (gridView.rows != 0) && !(gridView.slideshowMode)) {
                        View view = galleryView.getChildAt(0);

                        HashMap<String, Object> listItem1 = itemGrid.get(0);

                        ImageManager.ImageRequest imgreq1 = new ImageManager.ImageRequest();
                        imgreq1.aviOfView = gridView.avi;
                        imgreq1.height = gridView.ish;
                        imgreq1.width = gridView.isw;
                        imgreq1.url = GenericViewController.getVarValueString(listItem1, listItem1, "i", "");
                        imgreq1.activity = gridView.imageShowActivity;
                        imgreq1.fadein = gridView.imageFadeIn;
                        imgreq1.contentMode = GenericViewController.getVarValueString(listItem1, configs, "icm", gridView.imageContentMode);
                        imgreq1.radius = GenericViewController.getVarValueIntegerRatio(listItem1, configs, "icr", 0);
                        imgreq1.backgroundLayout = (RelativeLayout) view.findViewById(R.id.mainRelativeLayout);
                        imgreq1.imageView = (RoundedImageView) view.findViewById(R.id.image);
                        gridView.imgsToLoad.put(imgreq1.imageView, imgreq1);
                        ImageManager.getInstance().getImage(imgreq1);
                    }

                }
            } else {
                // Items without an image still get the image sized to ish by isw, so cells keep a
                // uniform size; the caption is only emptied.
                holder.text.setCustomText("");

                holder.image.getLayoutParams().height = gridView.ish;
                holder.image.getLayoutParams().width = gridView.isw;
            }
        }

        return convertView;
    }

    /**
     * True when the view has no plain tag, or when it has a stored imageUrl that differs from the
     * item's property value (default "empty"). It is false when a plain tag exists but no URL has
     * been stored yet.
     */
    public boolean propertyHasChanged(RoundedImageView imageView, HashMap<String,Object> listItem, String property)
    {
        return (imageView.getTag() == null || (!(imageView.getTag() == null) && !(imageView.getTag(R.id.imageUrl) == null) && ((!(((String) imageView.getTag(R.id.imageUrl)).equals(GenericViewController.getVarValueString(listItem, configs, property, "empty")))))));
    }

    /**
     * Caches the cell's child views so recycled cells skip the findViewById lookups.
     */
    public static class ViewHolder
    {
        RelativeLayout cellLayout = null;
        RelativeLayout mainLayout = null;
        RoundedImageView cellImage = null;
        RoundedImageView image = null;
        TextViewCustomFont text = null;
    }
}
