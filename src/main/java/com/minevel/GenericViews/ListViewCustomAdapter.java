/*
 * Builds and binds the rows of a configurable Android list from a list of HashMap items and a
 * shared configs map, and turns touches on those rows into selection changes, actions and, on
 * favourites screens, long-press deletion. getView inflates a row once, caches its child views in
 * a ViewHolder and attaches two touch listeners; on every bind it reads the row's keys to set
 * text, layout, colours and images, queues image loads with ImageManager and records each request
 * in the controller's imgsToLoad. The listeners find their item through the position tag written
 * at bind time, so a row must be bound before it is touched. A long press is found by a
 * short-lived thread that polls a shared flag; when it succeeds it posts to FavDelHandler, whose
 * confirmation dialog removes the entry from shared preferences and refreshes the controller.
 */
package com.minevel.GenericViews;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.Dolphin.R;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.ImageViewWithText;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One adapter instance serves every row, so the touch fields below are shared by all rows and
 * describe only the gesture in progress, not a per-row state.
 */
public class ListViewCustomAdapter extends BaseAdapter {

    /**
     * Controller that owns the list; its selection set, flags such as selectable, keepSelected,
     * listGrouped and drag, and its imgsToLoad map are read and written on almost every bind and
     * touch.
     */
    private ListViewController listView;
    /**
     * Rows of the list; each map holds the row's display keys plus "listPosition", which selection
     * uses instead of the adapter position.
     */
    private ArrayList<HashMap<String,Object>> itemList;
    private HashMap<String,Object> configs;
    private LayoutInflater inflater;
    /**
     * Keys are adapter positions of section rows; isEnabled disables any position found here.
     */
    private SparseIntArray sectionPositions;
    /**
     * Flag the long-press polling loop waits on; touch events clear it to stop the loop early.
     */
    private boolean isPotentialLongPress;
    /**
     * Set by the polling thread once a long press fires, so the following ACTION_UP knows to skip
     * the tap action and only resets it.
     */
    private boolean longPress = false;
    /**
     * Receives the long-press message from the polling thread and shows the delete dialog on the
     * handler's own thread.
     */
    private FavDelHandler favDel;
    /**
     * Raw screen coordinates saved at ACTION_DOWN; ACTION_MOVE measures the drag from these.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Set by a rightward horizontal move while drag is on; while true, ACTION_UP and ACTION_CANCEL
     * skip the tap and highlight handling.
     */
    private boolean dragged;
    /**
     * Gesture counter bumped when a gesture ends or becomes a drag; each polling thread captures
     * it at ACTION_DOWN and only fires if it has not changed, so a thread left over from an
     * earlier touch cannot fire during a later one.
     */
    private volatile int touchGeneration;

    /**
     * Stores the data references as given and prepares the helpers that getView and the touch
     * listeners need.
     */
    public ListViewCustomAdapter(ListViewController listView, ArrayList<HashMap<String, Object>> itemList, SparseIntArray sectionPositions, HashMap<String, Object> configs) {

        this.listView = listView;
        this.itemList = itemList;
        this.sectionPositions = sectionPositions;
        this.configs = configs;

        // The no-argument Handler constructor binds to the looper of the thread running this
        // constructor, so delete dialogs appear on that thread.
        favDel = new FavDelHandler(listView);
        // The inflater comes from the controller's parent activity, which must already be set when
        // the adapter is built.
        inflater = (LayoutInflater)this.listView.parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


    }

    /**
     * Swaps in new data only; it does not call notifyDataSetChanged, so the list shows the new
     * items once the caller triggers a refresh.
     */
    public void updateAdapter(ArrayList<HashMap<String, Object>> itemList, SparseIntArray sectionPositions, HashMap<String, Object> configs) {
        this.itemList = itemList;
        this.sectionPositions = sectionPositions;
        this.configs = configs;
    }

    /**
     * Returning false makes the list ask isEnabled per position, which lets section rows be
     * skipped.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        if (this.sectionPositions != null) {

            // SparseIntArray.get returns the given -1 for a missing key, so any position stored in
            // sectionPositions with a value other than -1 is disabled; BaseAdapter.isEnabled
            // returns true for the rest.
            if (this.sectionPositions.get(position, -1) != -1) {
                return false;
            }
            else {
                return super.isEnabled(position);
            }
        }

        else {
            return super.isEnabled(position);
        }
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    /**
     * Every row reports id 0; nothing here relies on stable ids.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Binds one row: a new view is inflated and wired with listeners only when convertView is
     * null, while recycled views reuse their ViewHolder. Every bind first resets state a recycled
     * view may carry, then takes one of two paths: section rows (those with "elementsCount") get a
     * header or a zero-height row, and ordinary rows get logo, texts, detail block, badge,
     * accessory and background. Each visible part is shown or hidden, and resized, on every bind,
     * because a recycled view keeps whatever the previous row set.
     */
    @SuppressLint("CutPasteId")
    @TargetApi(11)
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Listeners are attached only here, once per inflated view; they must not capture
        // position, because the same view is later rebound to other rows and reads its item from
        // the tag instead.
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listitem, parent, false);

            //Main Views
            holder.mainLayout = (RelativeLayout)convertView.findViewById(R.id.mainRelativeLayout);
            holder.mainBackgroundImage = (RoundedImageView)convertView.findViewById(R.id.mainBackgroundImage);
            holder.imgViewLogo = (ImageViewWithText)convertView.findViewById(R.id.imgViewLogo);
            holder.contentLayout = (RelativeLayout)convertView.findViewById(R.id.contentRelativeLayout);

            //Description Views
            holder.txtViewName = (TextViewCustomFont)convertView.findViewById(R.id.txtViewName);
            holder.txtViewSubtitle = (TextViewCustomFont)convertView.findViewById(R.id.txtViewSubtitle);
            holder.txtViewDescription = (TextViewCustomFont)convertView.findViewById(R.id.txtViewDescription);

            //Detail Views
            holder.detailLayout = (RelativeLayout)convertView.findViewById(R.id.contentSecondaryRelativeLayout);
            holder.imgViewDetailLogo = (RoundedImageView)convertView.findViewById(R.id.imgViewDetailLogo);
            holder.txtViewDetailName = (TextViewCustomFont)convertView.findViewById(R.id.txtViewDetailName);
            holder.txtViewDetailDescription = (TextViewCustomFont)convertView.findViewById(R.id.txtViewDetailDescription);

            //Badge Views
            holder.badgeLayout = (RelativeLayout)convertView.findViewById(R.id.badgeRelativeLayout);
            holder.txtViewBadge = (TextViewCustomFont)convertView.findViewById(R.id.txtViewBadge);

            //Accessory Views
            holder.imgViewAccessory = (ImageViewWithText)convertView.findViewById(R.id.imgViewAccessory);

            // One GradientDrawable per row, reused by setSelectedCellProperty for grouped-table
            // colours and corners on every bind and touch.
            holder.background = new GradientDrawable();

            // A final copy is needed for the anonymous listeners and threads below; it stays valid
            // because holder and view stay paired for the view's life.
            final ViewHolder capturedHolder = holder;
            // Touches on the accessory image run the row's alternative action instead of the row's
            // main one, and can also start a long press on favourites screens. The item is found
            // through the listItem tag written on the accessory during bind.
            holder.imgViewAccessory.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, MotionEvent event) {

                    switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        if (listView instanceof FavouritesViewController) {
                            // The counter is read on the UI thread before the thread starts; the
                            // thread compares against it after polling.
                            final int seq = touchGeneration;
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    // isLongPressDetected blocks this background thread for about
                                    // 500 ms (50 sleeps of 10 ms); the message carries the row's
                                    // name text and its "listPosition" as a string, which
                                    // FavDelHandler parses back into an index.
                                    if (isLongPressDetected() && seq == touchGeneration) {
                                        longPress = true;
                                        Message msg = favDel.obtainMessage();
                                        String[] content = { capturedHolder.txtViewName.getText().toString(),
                                                GenericViewController
                                                        .getString(itemList.get((Integer) v.getTag(R.id.listItem)), "listPosition") };
                                        msg.obj = content;
                                        favDel.sendMessage(msg);
                                    }
                                }
                            });
                            t.start();
                        }
                        // keep the long press check running while the finger is down
                        return true;
                    }
                    // If the long press already fired, the lift only resets the flag; otherwise
                    // the poller is told to stop and the tap runs an action.
                    case MotionEvent.ACTION_UP: {
                        if (longPress) {
                            longPress = false;
                        } else {
                            isPotentialLongPress = false;

                            listView.selectedItem = GenericViewController.getInteger(
                                    itemList.get((Integer) v.getTag(R.id.listItem)), "listPosition");
                            // The action built from keys with the "a" prefix wins; only when it is
                            // null does the row's plain action run, so the accessory and the row
                            // can do different things.
                            Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(
                                    itemList.get((Integer) v.getTag(R.id.listItem)), "a");
                            if (action == null)
                                action = ActionManager.actionFromDictionary(
                                        itemList.get((Integer) v.getTag(R.id.listItem)));
                            ActionManager.getInstance().performAction(action, listView, listView.genericAction);
                        }
                        break;
                    }
                    }

                    // Every event that is not ACTION_DOWN reaches here, including ACTION_MOVE, so
                    // any move over the accessory ends the long-press check and advances the
                    // counter.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL)
                        longPress = false;
                    isPotentialLongPress = false;
                    touchGeneration++;
                    return true;
                }
            });

            // The ViewHolder goes in the view's plain tag; keyed tags such as the listItem
            // position are stored separately and do not replace it.
            convertView.setTag(holder);

            // Row touch handling: highlights on press, runs selection or the row action on lift,
            // restores colours on cancel, and detects a horizontal drag. Returning true for every
            // event means the row consumes all its touches, so the list's own item-click handling
            // does not run for them.
            convertView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(final View v, MotionEvent event) {

                    // When the controller is in drag mode it also sees every raw event, before the
                    // row reacts.
                    if (listView.drag) {
                        listView.onTouchEvent(event);
                    }

                    // The position tag is rewritten on each bind, so this lookup always finds the
                    // item currently shown in the recycled view.
                    HashMap<String, Object> listItem = itemList.get((Integer) v.getTag(R.id.listItem));
                    Action action = ActionManager.actionFromDictionary(listItem);

                    switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {

                        // Raw coordinates are screen-based, so the later drag distance is
                        // unaffected by the row itself moving.
                        mLastTouchX = event.getRawX();
                        mLastTouchY = event.getRawY();

                        // Rows marked "separator" at bind time and rows without an action get no
                        // highlight and no long press. In grouped mode a row without "groupedType"
                        // is marked as a separator, so setSelectedCellProperty, which needs the
                        // groupedType tag, is never reached for it from here.
                        if (!v.getContentDescription().equals("separator") && action != null) {

                            // The press colour is applied only when no "sci" value resolves; the
                            // final true also hides the background image while pressed. An even
                            // "listPosition" picks the cc colour, an odd one the acc colour,
                            // matching the bind-time choice.
                            if (GenericViewController.getVarValueString(listItem, configs, "sci", null) == null) {

                                setSelectedCellProperty(v, capturedHolder, true,
                                        (GenericViewController.getInteger(listItem, "listPosition") % 2 == 0),
                                        true);
                            }
                            // Favourites screens get the same long-press poll as the accessory,
                            // sending the name text and "listPosition".
                            if (listView instanceof FavouritesViewController) {
                                final int seq = touchGeneration;
                                Thread t = new Thread(new Runnable() {
                                    public void run() {
                                        if (isLongPressDetected() && seq == touchGeneration) {
                                            longPress = true;
                                            Message msg = favDel.obtainMessage();
                                            String[] content = { capturedHolder.txtViewName.getText().toString(),
                                                    GenericViewController.getString(listItem, "listPosition") };
                                            msg.obj = content;
                                            favDel.sendMessage(msg);
                                        }
                                    }
                                });
                                t.start();
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP: {

                        if (!v.getContentDescription().equals("separator")) {
                            // A drag in progress suppresses both un-highlighting and the tap; the
                            // drag flag itself is cleared further down.
                            if (!dragged) {

                                // The un-highlight uses the same parity rule as the press:
                                // "listPosition" 4 gives aci true and the cc colour, 5 gives the
                                // acc colour.
                                boolean aci = false;
                                if (GenericViewController.getInteger(listItem, "listPosition") % 2 == 0) {
                                    aci = true;
                                }
                                setSelectedCellProperty(v, capturedHolder, false, aci, true);

                                // A fired long press eats this lift: the delete dialog is already
                                // on its way, so no selection or action follows.
                                if (longPress) {
                                    longPress = false;
                                } else {
                                    isPotentialLongPress = false;
                                    listView.selectedItem = GenericViewController.getInteger(listItem,
                                            "listPosition");
                                    // Selectable lists toggle membership of "listPosition" in
                                    // selectedCells. Example with uniquelySelectable off and {1,
                                    // 4}: tapping 4 leaves {1}, tapping 7 gives {1, 7}. With it on
                                    // and {1}: tapping 7 clears and adds, giving {7}; tapping 7
                                    // again clears the set, so the remove finds nothing.
                                    if (listView.selectable) {
                                        boolean needsAdd = false;

                                        if (!listView.selectedCells.contains(listView.selectedItem)) {
                                            needsAdd = true;
                                        }

                                        if (listView.uniquelySelectable) {
                                            listView.selectedCells.clear();
                                        }
                                        if (!needsAdd) {
                                            try {
                                                // The boxed value makes remove match by value; an
                                                // int argument to a List would be taken as an index
                                                // instead.
                                                listView.selectedCells
                                                        .remove(Integer.valueOf(listView.selectedItem));
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            listView.selectedCells.add(listView.selectedItem);
                                        }
                                        // Rebinding repaints every visible row, which is how
                                        // selection colours and selected images appear; no action
                                        // runs on selectable lists.
                                        notifyDataSetChanged();
                                    } else {
                                        // keepSelected lists hold exactly one selected item,
                                        // repaint, then run the row action; other lists only run
                                        // the action.
                                        if (listView.keepSelected) {
                                            listView.selectedCells.clear();
                                            listView.selectedCells.add(listView.selectedItem);
                                            notifyDataSetChanged();
                                            ActionManager.getInstance().performAction(action, listView,
                                                    listView.genericAction);

                                        } else {
                                            ActionManager.getInstance().performAction(action, listView,
                                                    listView.genericAction);
                                        }
                                    }
                                }
                            }
                        }

                        // Ending the gesture invalidates any polling thread still waiting from
                        // this touch.
                        touchGeneration++;
                        dragged = false;
                        // Undoes the request made when a drag started, so the parent list can
                        // scroll again on the next gesture.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }

                    // The system took the gesture away, so every long-press flag is cleared and
                    // the counter advances before colours are restored.
                    case MotionEvent.ACTION_CANCEL: {

                        isPotentialLongPress = false;
                        longPress = false;
                        touchGeneration++;
                        if (!v.getContentDescription().equals("separator")) {
                            if (!dragged) {
                                boolean aci = false;
                                if (GenericViewController.getInteger(listItem, "listPosition") % 2 == 0) {
                                    aci = true;
                                }
                                // Under keepSelected the row that is the current selection keeps
                                // its highlight; any other row gets its normal colour back.
                                if (!listView.keepSelected
                                        || listView.selectedItem != GenericViewController
                                                .getInteger(listItem, "listPosition")) {
                                    setSelectedCellProperty(v, capturedHolder, false, aci, true);
                                }
                            }
                        }
                        dragged = false;
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }

                    // Movement only matters in drag mode; outside it the row ignores moves and the
                    // long-press poll keeps running.
                    case MotionEvent.ACTION_MOVE: {
                        if (listView.drag) {

                            final int dx = (int) (event.getRawX() - mLastTouchX);
                            final int dy = (int) (event.getRawY() - mLastTouchY);

                            // The drag threshold is more than 5 px to the right with dy under 5.
                            // dy is compared by magnitude, so a large upward move does not count:
                            // dx = 8, dy = -40 leaves dragged unset.
                            if (dx > 5 && Math.abs(dy) < 5) {
                                dragged = true;
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                isPotentialLongPress = false;
                                touchGeneration++;
                            }
                        }
                        break;
                    }
                    }

                    return true;
                }
            });

        } else {
            // A recycled view brings its holder back; its listeners are already attached.
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String,Object> listItem = (HashMap<String,Object>)itemList.get(position);
        // This is the tag both touch listeners read to find their item, so it must be set on every
        // bind.
        convertView.setTag(R.id.listItem, position);

        /********************************************************CLEAN***********************************************************************/
        holder.imgViewLogo.setTag(R.id.imageProcessed, "0");
        holder.imgViewAccessory.setTag(R.id.imageProcessed, "0");
        holder.mainBackgroundImage.setTag(R.id.imageProcessed, "0");

        holder.mainLayout.setTag(R.id.imageProcessed, "0");
        // Minimum height and padding are zeroed because only some paths below set them; without
        // this a recycled view would keep the previous row's values.
        holder.mainLayout.setMinimumHeight(0);

        holder.imgViewDetailLogo.setTag(R.id.imageProcessed, "0");

        holder.detailLayout.setPadding(0, 0,0, 0);

        holder.mainLayout.setPadding(0, 0,0, 0);

        // The logo background comes from "ibc", transparent by default, and is set for section
        // rows too.
        holder.imgViewLogo.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "ibc", "transparent")));
        holder.imgViewAccessory.setBackgroundColor(Color.TRANSPARENT);

        // Items with "elementsCount" are section rows: marked "separator" so touches ignore them,
        // and drawn either as a header from "sn" or as a zero-height row.
        if (listItem.get("elementsCount") != null) {

            convertView.setContentDescription("separator");

            // A child with the tableImage id is removed if the layout has one, so a header row
            // shows only its text.
            if (holder.mainLayout.findViewById(R.id.tableImage) != null) {
                holder.mainLayout.removeView(holder.mainLayout.findViewById(R.id.tableImage));
            }

            if (listItem.get("sn") != null) {
                holder.txtViewName.setVisibility(View.VISIBLE);
                holder.txtViewName.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "sn", ""));

                // Styled headers are used when the configs value for "scs" is anything but "no";
                // otherwise a fixed default style follows.
                if (!GenericViewController.getVarValueString(configs, configs, "scs", "no").equals("no")) {

                    if (GenericViewController.getVarValueInteger(listItem, configs, "sh", -1) != -1) {
                        // A header height from "sh" goes through iPhoneYToAndroid with the
                        // controller's vertical scaling; without it the header wraps its content.
                        holder.mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, UtilitiesClass.iPhoneYToAndroid(GenericViewController.getVarValueInteger(listItem, configs, "sh", -1), listView.scaleVertically)));
                    }else
                        holder.mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


                    // "sl" 0 means unlimited lines with no ellipsis; any other value, default 1,
                    // caps the lines and ends with an ellipsis.
                    if (GenericViewController.getVarValueInteger(listItem, configs, "sl", 1) != 0) {
                        holder.txtViewName.setMaxLines(GenericViewController.getVarValueInteger(listItem, configs, "sl", 1));
                        holder.txtViewName.setEllipsize(TextUtils.TruncateAt.END);
                    }else{
                        holder.txtViewName.setMaxLines(Integer.MAX_VALUE);
                        holder.txtViewName.setEllipsize(null);
                    }
                    holder.txtViewName.setTypeface(GenericViewController.getVarValueString(listItem, configs, "sf", "defaultBold"));
                    holder.txtViewName.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "sc", "999999")));
                    holder.txtViewName.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(listView, GenericViewController.getVarValueInteger(listItem, configs, "ss", 12)));

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.txtViewName.getLayoutParams();
                    params.setMargins(5, GenericViewController.getVarValueInteger(listItem, configs, "stp", 0), 0, 0);
                    holder.txtViewName.setLayoutParams(params);

                    holder.txtViewName.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "sa", "l")));

                    params = null;

                    holder.mainLayout.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "sbc", "transparent")));

                }else {

                    holder.txtViewName.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.txtViewName.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(listView, 16));


                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(5, 0, 0, 0);
                    holder.txtViewName.setLayoutParams(params);

                    holder.txtViewName.setGravity(UtilitiesClass.getTextAlignment("l"));

                    params = null;


                    holder.mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                    // The unstyled header is white on grey in plain lists and grey on transparent
                    // in grouped lists.
                    if (!listView.listGrouped) {
                        holder.txtViewName.setTextColor(Color.WHITE);
                        holder.mainLayout.setBackgroundColor(Color.GRAY);

                    }else{
                        holder.txtViewName.setTextColor(Color.GRAY);
                        holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                    }
                }

                holder.imgViewLogo.setVisibility(View.GONE);

                holder.txtViewSubtitle.setVisibility(View.GONE);
                holder.txtViewDescription.setVisibility(View.GONE);

                holder.imgViewDetailLogo.setVisibility(View.GONE);
                holder.txtViewDetailName.setVisibility(View.GONE);
                holder.txtViewDetailDescription.setVisibility(View.GONE);
                holder.detailLayout.setVisibility(View.GONE);

                holder.txtViewBadge.setVisibility(View.GONE);

                holder.mainBackgroundImage.setVisibility(View.GONE);

            }
            else{

                // A section row without "sn" is kept but collapsed to zero height, with every
                // child hidden.
                holder.mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));

                holder.imgViewLogo.setVisibility(View.GONE);

                holder.txtViewName.setVisibility(View.GONE);
                holder.txtViewSubtitle.setVisibility(View.GONE);
                holder.txtViewDescription.setVisibility(View.GONE);

                holder.imgViewDetailLogo.setVisibility(View.GONE);
                holder.txtViewDetailName.setVisibility(View.GONE);
                holder.txtViewDetailDescription.setVisibility(View.GONE);
                holder.detailLayout.setVisibility(View.GONE);

                holder.txtViewBadge.setVisibility(View.GONE);

                holder.mainBackgroundImage.setVisibility(View.GONE);
            }

            // Both kinds of section row drop the bitmaps and backgrounds of all four image views,
            // so no image from a previous row stays visible.
            cleanImage(holder.mainBackgroundImage);
            cleanImage(holder.imgViewLogo);
            cleanImage(holder.imgViewDetailLogo);
            cleanImage(holder.imgViewAccessory);


        }else{



            // The background colour is reset before the cell colour logic further down paints this
            // row.
            holder.mainLayout.setBackgroundColor(UtilitiesClass.getColorFromString("transparent"));
            // These three colour strings are stored on the row view because
            // setSelectedCellProperty reads them from view tags, both at the end of this bind and
            // later from the touch listener. "acc" falls back to the "cc" value, and "scc"
            // defaults to "0000ff".
            convertView.setTag(R.id.cc, GenericViewController.getVarValueString(listItem, configs, "cc", "transparent"));
            convertView.setTag(R.id.acc, GenericViewController.getVarValueString(listItem, configs, "acc", GenericViewController.getVarValueString(listItem, configs, "cc", "transparent")));
            convertView.setTag(R.id.scc, GenericViewController.getVarValueString(listItem, configs, "scc", "0000ff"));


            // Clearing the marker makes a recycled section view touchable again as an ordinary
            // row.
            convertView.setContentDescription("");

            // A fixed cell height from "ch" has the list's divider height subtracted and is then
            // converted by iPhoneYToAndroid. Both the background image and the main layout get
            // that height; only horizontal padding is applied here.
            if (GenericViewController.getVarValueInteger(listItem, configs, "ch", -1) != -1) {

                holder.mainBackgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UtilitiesClass.iPhoneYToAndroid(GenericViewController.getVarValueInteger(listItem, configs, "ch", -1) - listView.listView.getRefreshableView().getDividerHeight(), listView.scaleVertically)));
                RelativeLayout.LayoutParams temp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, UtilitiesClass.iPhoneYToAndroid(GenericViewController.getVarValueInteger(listItem, configs, "ch", -1) - listView.listView.getRefreshableView().getDividerHeight(), listView.scaleVertically));
                temp.leftMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "clm", 0);
                temp.rightMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "crm", 0);
                holder.mainLayout.setLayoutParams(temp);

                holder.mainLayout.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "clp", 0),0, GenericViewController.getVarValueIntegerRatio(listItem, configs, "crp", 0), 0);


            }else{

                holder.mainBackgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                RelativeLayout.LayoutParams temp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                temp.leftMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "clm", 0);
                temp.rightMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "crm", 0);
                holder.mainLayout.setLayoutParams(temp);
                // Without "ch" the row wraps its content but is at least the configs value of
                // "minch", default 44 through the ratio helper, and "cp" becomes top and bottom
                // padding.
                holder.mainLayout.setMinimumHeight(GenericViewController.getVarValueIntegerRatio(configs, configs, "minch", 44));

                holder.mainLayout.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "clp", 0),GenericViewController.getVarValueIntegerRatio(listItem, configs, "cp", 0), GenericViewController.getVarValueIntegerRatio(listItem, configs, "crp", 0), GenericViewController.getVarValueIntegerRatio(listItem, configs, "cp", 0));


            }


            /**************************LOGO*********************************/

            cleanImage(holder.imgViewLogo);

            // Selectable or keepSelected lists whose row has "si" use a selection-aware logo;
            // otherwise the plain "i" logo, or none, is used.
            if ((listView.selectable || listView.keepSelected) && GenericViewController.getVarValueString(listItem, configs, "si", null) != null) {

                String image;

                // The "asi" image replaces "si" only while this row's "listPosition" is in
                // selectedCells and "asi" resolves; a missing "listPosition" gives -1.
                if (listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)) && GenericViewController.getVarValueString(listItem, configs, "asi", null) != null) {

                    image = GenericViewController.getVarValueString(listItem, configs, "asi", null);

                }else {

                    image = GenericViewController.getVarValueString(listItem, configs, "si", null);

                }

                holder.imgViewLogo.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.imgViewLogo.getLayoutParams();
                params.leftMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "silp", 5, true);
                params.topMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "sitp", 0);
                params.height = GenericViewController.getVarValueIntegerRatio(listItem, configs, "sish", 50);
                params.width =  GenericViewController.getVarValueIntegerRatio(listItem, configs, "sisw", 50);

                // With a zero top margin the logo is centred vertically for "siva" "c" and
                // bottom-aligned for "b"; any other value adds no rule. A non-zero "sitp"
                // positions it from the top instead.
                if (params.topMargin == 0) {
                    String siva = GenericViewController.getVarValueString(listItem, configs, "siva", "c");
                    if (siva.equals("c"))
                        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    else if (siva.equals("b"))
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                }
                holder.imgViewLogo.setLayoutParams(params);

                params = null;

                DebugClass.Log("selectableImage: "+image);

                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                // The request records size, overlay, content mode and radius for ImageManager; it
                // is also stored in imgsToLoad keyed by the target view before loading starts.
                imgreq.aviOfView = listView.avi;
                imgreq.url = image;
                imgreq.overlayurl = GenericViewController.stringForKeyWithFavoriteAlternative(listItem, configs, "oi", null);
                imgreq.height = GenericViewController.getVarValueIntegerRatio(listItem, configs, "sish", 50);
                imgreq.width = GenericViewController.getVarValueIntegerRatio(listItem, configs, "sisw", 50);
                imgreq.activity = listView.imageShowActivity;
                imgreq.fadein = listView.imageFadeIn;
                imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "sicm", listView.imageContentMode);
                imgreq.radius = GenericViewController.getVarValueIntegerRatio(listItem, configs, "sicr", 0);
                imgreq.imageView = holder.imgViewLogo;


                listView.imgsToLoad.put(imgreq.imageView, imgreq);
                ImageManager.getInstance().getImage(imgreq);


            }else{

                // The plain logo path: "i" gives the image and "ilp", "itp", "ish" and "isw" its
                // placement and size; without "i" the logo collapses to zero size.
                if (GenericViewController.getVarValueString(listItem, configs, "i", null) != null) {

                    holder.imgViewLogo.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.imgViewLogo.getLayoutParams();
                    params.leftMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "ilp", 5, true);
                    params.topMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "itp", 0);
                    params.height = GenericViewController.getVarValueIntegerRatio(listItem, configs, "ish", 50);
                    params.width = GenericViewController.getVarValueIntegerRatio(listItem, configs, "isw", 50);

                    if (params.topMargin == 0) {
                        String iva = GenericViewController.getVarValueString(listItem, configs, "iva", "m");
                        // With a zero top margin "iva" picks the rule: "t" top, "b" bottom, any
                        // other value, default "m", centred vertically.
                        params.addRule(iva.equals("t") ? RelativeLayout.ALIGN_PARENT_TOP: (iva.equals("b") ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.CENTER_VERTICAL), RelativeLayout.TRUE);
                    }
                    params = null;

                    /*TEXT*/

                    if (listItem.get("it") != null) {

                        holder.imgViewLogo.textView.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "itbc", "transparent")));

                        holder.imgViewLogo.textView.setCustomText(listItem.get("it").toString());

                        // "itl" drives both ellipsizing and the line count passed to setup; a
                        // positive value ellipsizes at the end, zero or less turns ellipsis off.
                        int rows = GenericViewController.getVarValueInteger(listItem, configs, "itl", 1);
                        if (rows > 0)
                            holder.imgViewLogo.textView.setEllipsize(TextUtils.TruncateAt.END);
                        else
                            holder.imgViewLogo.textView.setEllipsize(null);

                        holder.imgViewLogo.textView.setMaxLines(rows);
                        holder.imgViewLogo.setup(GenericViewController.getVarValueString(listItem, configs, "ita", "l"), GenericViewController.getVarValueString(listItem, configs, "fnl", "no"), GenericViewController.getVarValueIntegerRatio(listItem, configs, "itlm", 0), GenericViewController.getVarValueIntegerRatio(listItem, configs, "ittm", 0), rows);


                        holder.imgViewLogo.textView.setTypeface(GenericViewController.getVarValueString(listItem, configs, "itf", "default"));
                        holder.imgViewLogo.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(listView, GenericViewController.getVarValueInteger(listItem, configs, "its", 10)));
                        holder.imgViewLogo.textView.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "itc", "000000")));

                    }else
                        holder.imgViewLogo.textView.setCustomText(null);


                    ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                    imgreq.aviOfView = listView.avi;
                    imgreq.url = GenericViewController.stringForKeyWithFavoriteAlternative(listItem, configs, "i", null);
                    imgreq.overlayurl = GenericViewController.stringForKeyWithFavoriteAlternative(listItem, configs, "oi", null);
                    imgreq.height = GenericViewController.getVarValueIntegerRatio(listItem, configs, "ish", 50);
                    imgreq.width = GenericViewController.getVarValueIntegerRatio(listItem, configs, "isw", 50);
                    imgreq.activity = listView.imageShowActivity;
                    imgreq.fadein = listView.imageFadeIn;
                    imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "icm", listView.imageContentMode);
                    imgreq.radius = GenericViewController.getVarValueIntegerRatio(listItem, configs, "icr", 0);
                    imgreq.imageView = holder.imgViewLogo;

                    listView.imgsToLoad.put(imgreq.imageView, imgreq);
                    ImageManager.getInstance().getImage(imgreq);


                }else{

                    // Shrinking the layout params as well as hiding keeps a later visible state
                    // from reusing this row's old logo size.
                    holder.imgViewLogo.getLayoutParams().height = 0;
                    holder.imgViewLogo.getLayoutParams().width = 0;
                    holder.imgViewLogo.setVisibility(View.GONE);
                    holder.imgViewLogo.textView.setCustomText(null);
                }

            }

            /**************************NAME*********************************/

            if (listItem.get("n") != null) {
                // Name text is localized and styled from the "n" group of keys; its line cap "nl"
                // defaults to 1, and zero or less means unlimited.
                holder.txtViewName.setVisibility(View.VISIBLE);
                holder.txtViewName.setCustomText(GenericViewController.getVarValueLocalizedString(listItem, listItem, "n", ""));
                if (GenericViewController.getVarValueInteger(listItem, configs, "nl", 1) > 0)
                    holder.txtViewName.setMaxLines(GenericViewController.getVarValueInteger(listItem, configs, "nl", 1));
                else
                    holder.txtViewName.setMaxLines(Integer.MAX_VALUE);

                holder.txtViewName.setTypeface(GenericViewController.getVarValueString(listItem, configs, "nf", "default"));

                holder.txtViewName.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(listView, GenericViewController.getVarValueInteger(listItem, configs, "ns", 10)));

                // Every text colour below has a selected variant ("snc", "sn2c", "sdc", "sdvnc",
                // "sdvdc", default white) used while "listPosition" is in selectedCells, and a
                // normal one (default black) otherwise.
                if (listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)))
                    holder.txtViewName.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "snc", "ffffff")));
                else
                    holder.txtViewName.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "nc", "000000")));

                holder.txtViewName.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "na", "l")));
                holder.txtViewName.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "lnp", 0), 0,GenericViewController.getVarValueIntegerRatio(listItem, configs, "rnp", 0), 0);


            }else
                holder.txtViewName.setVisibility(View.GONE);



            /**************************NAME2********************************/
            if (listItem.get("n2") != null) {

                holder.txtViewSubtitle.setVisibility(View.VISIBLE);
                holder.txtViewSubtitle.setCustomText(listItem.get("n2").toString());


                // As with the header, a line count of 0 means unlimited without ellipsis; other
                // values cap the lines and ellipsize at the end.
                if (GenericViewController.getVarValueInteger(listItem, configs, "n2l", 1) != 0) {
                    holder.txtViewSubtitle.setMaxLines(GenericViewController.getVarValueInteger(listItem, configs, "n2l", 1));
                    holder.txtViewSubtitle.setEllipsize(TextUtils.TruncateAt.END);
                }else{
                    holder.txtViewSubtitle.setMaxLines(Integer.MAX_VALUE);
                    holder.txtViewSubtitle.setEllipsize(null);
                }

                holder.txtViewSubtitle.setTypeface(GenericViewController.getVarValueString(listItem, configs, "n2f", "default"));

                holder.txtViewSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(listView, GenericViewController.getVarValueInteger(listItem, configs, "n2s", 10)));

                if (listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)))
                    holder.txtViewSubtitle.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "sn2c", "ffffff")));
                else
                    holder.txtViewSubtitle.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "n2c", "000000")));


                holder.txtViewSubtitle.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "n2a", "l")));
                holder.txtViewSubtitle.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "ln2p", 0), 0, GenericViewController.getVarValueIntegerRatio(listItem, configs, "rn2p", 0), 0);

            }else
                holder.txtViewSubtitle.setVisibility(View.GONE);


            /**************************DESCRIPTION**********************************/
            if (listItem.get("d") != null) {

                holder.txtViewDescription.setVisibility(View.VISIBLE);
                holder.txtViewDescription.setCustomText(listItem.get("d").toString());

                if (GenericViewController.getVarValueInteger(listItem, configs, "dl", 2) != 0) {
                    holder.txtViewDescription.setMaxLines(GenericViewController.getVarValueInteger(listItem, configs, "dl", 2));
                    holder.txtViewDescription.setEllipsize(TextUtils.TruncateAt.END);
                }else{
                    holder.txtViewDescription.setMaxLines(Integer.MAX_VALUE);
                    holder.txtViewDescription.setEllipsize(null);
                }

                holder.txtViewDescription.setTypeface(GenericViewController.getVarValueString(listItem, configs, "df", "default"));

                holder.txtViewDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(listView, GenericViewController.getVarValueInteger(listItem, configs, "ds", 12)));

                if (listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)))
                    holder.txtViewDescription.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "sdc", "ffffff")));
                else
                    holder.txtViewDescription.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dc", "000000")));

                holder.txtViewDescription.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "da", "l")));
                holder.txtViewDescription.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "ldp", 0),0, GenericViewController.getVarValueIntegerRatio(listItem, configs, "rdp", 0), 0);

            }else
                holder.txtViewDescription.setVisibility(View.GONE);



            /**************************DETAIL LOGO**********************************/
            cleanImage(holder.imgViewDetailLogo);

            // The detail image is placed from the "dvi" keys and defaults to 20 by 20 through the
            // ratio helper.
            if (listItem.get("dvi") != null) {

                holder.imgViewDetailLogo.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.imgViewDetailLogo.getLayoutParams();
                params.topMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "dvitp", 0);
                params.leftMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "dvilp", 0);
                params.height = GenericViewController.getVarValueIntegerRatio(listItem, configs, "dvish", 20);
                params.width = GenericViewController.getVarValueIntegerRatio(listItem, configs, "dvisw", 20);


                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                imgreq.aviOfView = listView.avi;
                imgreq.url = listItem.get("dvi").toString();
                imgreq.height = GenericViewController.getVarValueIntegerRatio(listItem, configs, "dvish", 20);
                imgreq.width = GenericViewController.getVarValueIntegerRatio(listItem, configs, "dvisw", 20);
                imgreq.activity = listView.imageShowActivity;
                imgreq.fadein = listView.imageFadeIn;
                imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "dvicm", listView.imageContentMode);
                imgreq.radius = GenericViewController.getVarValueIntegerRatio(listItem, configs, "dvicr", 0);
                imgreq.imageView = holder.imgViewDetailLogo;


                listView.imgsToLoad.put(imgreq.imageView, imgreq);
                ImageManager.getInstance().getImage(imgreq);
            }
            else{

                holder.imgViewDetailLogo.setVisibility(View.GONE);

                // Zeroing margins and size in the existing params object keeps a hidden detail
                // image from taking space in the detail layout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.imgViewDetailLogo.getLayoutParams();
                params.topMargin = 0;
                params.leftMargin = 0;
                params.height = 0;
                params.width = 0;

            }

            /**************************DETAIL NAME**********************************/
            if (listItem.get("dvn") != null) {

                holder.txtViewDetailName.setVisibility(View.VISIBLE);
                holder.txtViewDetailName.setCustomText(listItem.get("dvn").toString());

                if (GenericViewController.getVarValueInteger(listItem, configs, "dvnl", 1) != 0) {
                    holder.txtViewDetailName.setMaxLines(GenericViewController.getVarValueInteger(listItem, configs, "dvnl", 1));
                    holder.txtViewDetailName.setEllipsize(TextUtils.TruncateAt.END);
                }else{
                    holder.txtViewDetailName.setMaxLines(Integer.MAX_VALUE);
                    holder.txtViewDetailName.setEllipsize(null);
                }

                holder.txtViewDetailName.setTypeface(GenericViewController.getVarValueString(listItem, configs, "dvnf", "default"));

                holder.txtViewDetailName.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(listView, GenericViewController.getVarValueInteger(listItem, configs, "dvns", 10)));

                if (listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)))
                    holder.txtViewDetailName.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "sdvnc", "ffffff")));
                else
                    holder.txtViewDetailName.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dvnc", "000000")));


                holder.txtViewDetailName.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "dvna", "l")));
                holder.txtViewDetailName.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "ldvnp", 0),0, GenericViewController.getVarValueIntegerRatio(listItem, configs, "rdvnp", 0), 0);


            }
            else
                holder.txtViewDetailName.setVisibility(View.GONE);


            /**************************DETAIL DESCRIPTION**********************************/
            if (listItem.get("dvd") != null) {

                holder.txtViewDetailDescription.setVisibility(View.VISIBLE);
                holder.txtViewDetailDescription.setCustomText(listItem.get("dvd").toString());

                if (GenericViewController.getVarValueInteger(listItem, configs, "dvdl", 1) != 0) {
                    holder.txtViewDetailDescription.setMaxLines(GenericViewController.getVarValueInteger(listItem, configs, "dvdl", 1));
                    holder.txtViewDetailDescription.setEllipsize(TextUtils.TruncateAt.END);
                }else{
                    holder.txtViewDetailDescription.setMaxLines(Integer.MAX_VALUE);
                    holder.txtViewDetailDescription.setEllipsize(null);
                }

                holder.txtViewDetailDescription.setTypeface(GenericViewController.getVarValueString(listItem, configs, "dvdf", "default"));

                holder.txtViewDetailDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(listView, GenericViewController.getVarValueInteger(listItem, configs, "dvds", 10)));

                if (listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)))
                    holder.txtViewDetailDescription.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "sdvdc", "ffffff")));
                else
                    holder.txtViewDetailDescription.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dvdc", "000000")));

                holder.txtViewDetailDescription.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(listItem, configs, "dvda", "l")));
                holder.txtViewDetailDescription.setPadding(GenericViewController.getVarValueIntegerRatio(listItem, configs, "ldvdp", 0),0, GenericViewController.getVarValueIntegerRatio(listItem, configs, "rdvdp", 0), 0);

            }
            else
                holder.txtViewDetailDescription.setVisibility(View.GONE);



            /********************************SECONDARY LAYOUT***************************************/
            if ((listItem.get("dvi") == null && listItem.get("dvn") == null && listItem.get("dvd") == null))
                holder.detailLayout.setVisibility(View.GONE);
            else{

                // The detail background takes one of three forms: "dvbc" with "dvr" gives a
                // coloured shape with rounded path corners, "dvr" alone a transparent one, and
                // "dvbc" alone a plain colour. With neither, the background is left as it was.
                if (GenericViewController.getVarValueString(listItem, configs, "dvbc", null) != null &&  GenericViewController.getVarValueString(listItem, configs, "dvr", null) != null) {

                    ShapeDrawable sd = new ShapeDrawable(new RectShape());
                    sd.getPaint().setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem,  configs, "dvbc", "transparent")));
                    sd.getPaint().setPathEffect(new CornerPathEffect(GenericViewController.getVarValueIntegerRatio(listItem,  configs, "dvr", 0)));

                    holder.detailLayout.setBackgroundDrawable(sd);
                }
                else  if (GenericViewController.getVarValueString(listItem, configs, "dvr", null) != null) {

                    ShapeDrawable sd = new ShapeDrawable(new RectShape());
                    sd.getPaint().setColor(Color.TRANSPARENT);
                    sd.getPaint().setPathEffect(new CornerPathEffect(GenericViewController.getVarValueIntegerRatio(listItem,  configs, "dvr", 0)));

                    holder.detailLayout.setBackgroundDrawable(sd);
                }
                else if (GenericViewController.getVarValueString(listItem, configs, "dvbc", null) != null) {

                    holder.detailLayout.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "dvbc", "transparent")));
                }

                // In grouped lists a visible detail block also resets the main padding: top "cp"
                // and bottom "cp" plus 2, taken directly rather than through the ratio helper.
                if (listView.listGrouped)
                    holder.mainLayout.setPadding(0, GenericViewController.getVarValueInteger(listItem, configs, "cp", 0)  , 0,  GenericViewController.getVarValueInteger(listItem, configs, "cp", 0) + 2  );


                RelativeLayout.LayoutParams temp = (RelativeLayout.LayoutParams)holder.detailLayout.getLayoutParams();
                // Each side margin adds two ratio values: for example "dvsp" 10 and "dvlm" 5 give
                // a left margin of 15 after scaling.
                temp.leftMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "dvsp", 0) + GenericViewController.getVarValueIntegerRatio(listItem, configs, "dvlm", 0);
                temp.rightMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "dvtp", 0) + GenericViewController.getVarValueIntegerRatio(listItem, configs, "dvrm", 0);
                holder.detailLayout.setLayoutParams(temp);



                holder.detailLayout.setVisibility(View.VISIBLE);
            }


            //If there is a detail name but no detail description
            if (listItem.get("dvn") != null && listItem.get("dvd") == null) {

                // When only one detail text is present it gets fresh params centred vertically, so
                // it sits in the middle of the detail block instead of where the layout places it
                // beside the other text.
                RelativeLayout.LayoutParams temp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                temp.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.txtViewDetailName.setLayoutParams(temp);
                temp = null;
            }


            if (listItem.get("dvn") == null && listItem.get("dvd") != null) {

                RelativeLayout.LayoutParams temp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                temp.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.txtViewDetailDescription.setLayoutParams(temp);
                temp = null;
            }



            /**************************BADGE**********************************/
            if (listItem.get("bdg") != null) {

                holder.txtViewBadge.setVisibility(View.VISIBLE);
                holder.txtViewBadge.setCustomText(listItem.get("bdg").toString());
                holder.txtViewBadge.setTypeface(GenericViewController.getVarValueString(listItem, configs, "bdgf", "default"));
                holder.txtViewBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(listView, GenericViewController.getVarValueInteger(listItem, configs, "bdgs", 12)));
                holder.txtViewBadge.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "bdgc", "000000")));

                // The badge background is a shape from "bdgbc" with 8 px side padding and 10 px
                // rounded path corners.
                ShapeDrawable sd = new ShapeDrawable(new RectShape());
                sd.getPaint().setColor((UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "bdgbc", "transparent"))));
                sd.setPadding(8, 0, 8, 0);
                sd.getPaint().setPathEffect(new CornerPathEffect(10f));
                holder.badgeLayout.setBackgroundDrawable(sd);


            }else
                holder.txtViewBadge.setVisibility(View.GONE);

            /**********************ACCESSORY*********************************/

            cleanImage(holder.imgViewAccessory);

            // Selectable or keepSelected lists whose row has "sai" get an accessory image that
            // follows selection; other rows fall through to "ai", then to "aa", then to "a".
            if ((listView.selectable || listView.keepSelected) && GenericViewController.getVarValueString(listItem, configs, "sai", null) != null) {

                String image;

                // Here the selected state shows "sai" and the unselected state "asai", the reverse
                // of the logo's "asi" rule; "saisw" and "saish" default to 20.
                if (listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)) && GenericViewController.getVarValueString(listItem, configs, "sai", null) != null) {
                    image = GenericViewController.getVarValueString(listItem, configs, "sai", null);
                }else {
                    image = GenericViewController.getVarValueString(listItem, configs, "asai", null);
                }

                //ACCESSORY IMAGE LAYOUT
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(GenericViewController.getVarValueIntegerRatio(listItem, configs, "saisw", 20), GenericViewController.getVarValueIntegerRatio(listItem, configs, "saish", 20));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                holder.imgViewAccessory.setLayoutParams(params);
                params = null;

                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                imgreq.aviOfView = listView.avi;
                imgreq.url = image;
                imgreq.height = GenericViewController.getVarValueIntegerRatio(listItem, configs, "saish", 20);
                imgreq.width = GenericViewController.getVarValueIntegerRatio(listItem, configs, "saisw", 20);
                imgreq.activity = listView.imageShowActivity;
                imgreq.fadein = listView.imageFadeIn;
                imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "saicm", listView.imageContentMode);
                imgreq.radius = GenericViewController.getVarValueIntegerRatio(listItem, configs, "saicr", 0);
                imgreq.imageView = holder.imgViewAccessory;
                listView.imgsToLoad.put(imgreq.imageView, imgreq);
                ImageManager.getInstance().getImage(imgreq);


            }else{

                //If Accessory image defined
                if (GenericViewController.getVarValueString(listItem, configs, "ai", null) != null) {

                    // A non-zero "avo" becomes the accessory's top margin; either way the
                    // accessory is aligned right and centred.
                    if (GenericViewController.getVarValueIntegerRatio(listItem, configs, "avo", 0) != 0) {

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(GenericViewController.getVarValueIntegerRatio(listItem, configs, "aisw", 20), GenericViewController.getVarValueIntegerRatio(listItem, configs, "aish", 20));
                        params.topMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "avo", 0);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        holder.imgViewAccessory.setLayoutParams(params);
                        params = null;
                    }else{
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(GenericViewController.getVarValueIntegerRatio(listItem, configs, "aisw", 20), GenericViewController.getVarValueIntegerRatio(listItem, configs, "aish", 20));
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                        holder.imgViewAccessory.setLayoutParams(params);
                        params = null;
                    }


                    //ACCESSORY TEXT
                    if (listItem.get("at") != null) {
                        holder.imgViewAccessory.textView.setCustomText(listItem.get("at").toString());

                        // Accessory text follows the same "rows" rule as the logo text, with
                        // alignment from "ata" and no text offsets.
                        int rows = GenericViewController.getVarValueInteger(listItem, configs, "atl", 1);
                        if (rows > 0)
                            holder.imgViewAccessory.textView.setEllipsize(TextUtils.TruncateAt.END);
                        else
                            holder.imgViewAccessory.textView.setEllipsize(null);

                        holder.imgViewAccessory.textView.setMaxLines(rows);
                        holder.imgViewAccessory.setup(GenericViewController.getVarValueString(listItem, configs, "ata", "l"), GenericViewController.getVarValueString(listItem, configs, "fnl", "no"), 0, 0, rows);

                        holder.imgViewAccessory.textView.setTypeface(GenericViewController.getVarValueString(listItem, configs, "atf", "default"));
                        holder.imgViewAccessory.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(listView, GenericViewController.getVarValueInteger(listItem, configs, "ats", 10)));
                        holder.imgViewAccessory.textView.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(listItem, configs, "atc", "000000")));


                    }else
                        holder.imgViewAccessory.textView.setCustomText(null);

                    ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                    imgreq.aviOfView = listView.avi;
                    imgreq.url = GenericViewController.stringForKeyWithFavoriteAlternative(listItem, configs, "ai", null);
                    imgreq.height = GenericViewController.getVarValueIntegerRatio(listItem, configs, "aish", 20);
                    imgreq.width = GenericViewController.getVarValueIntegerRatio(listItem, configs, "aisw", 20);
                    imgreq.activity = listView.imageShowActivity;
                    imgreq.fadein = listView.imageFadeIn;
                    imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "aicm", listView.imageContentMode);
                    imgreq.radius = GenericViewController.getVarValueIntegerRatio(listItem, configs, "aicr", 0);
                    imgreq.imageView = holder.imgViewAccessory;
                    listView.imgsToLoad.put(imgreq.imageView, imgreq);
                    ImageManager.getInstance().getImage(imgreq);


                }else

                    //If Accessory image NOT defined and aa specified
                    if (listItem.get("aa") != null) {


                        // With no accessory image but an "aa" key, a fixed image name is loaded
                        // without activity indicator or fade, sized by "aisw" and "aish".
                        ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                        imgreq.aviOfView = listView.avi;
                        imgreq.height = GenericViewController.getVarValueIntegerRatio(listItem, configs, "aish", 20);
                        imgreq.width = GenericViewController.getVarValueIntegerRatio(listItem, configs, "aisw", 20);
                        imgreq.url = "UITableNextButton.png";

                        imgreq.activity = false;
                        imgreq.fadein = false;


                        imgreq.imageView = holder.imgViewAccessory;

                        listView.imgsToLoad.put(imgreq.imageView, imgreq);
                        ImageManager.getInstance().getImage(imgreq);


                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgreq.width, imgreq.height);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                        holder.imgViewAccessory.setLayoutParams(params);
                        params = null;


                    }else
                        //If Accessory image NOT defined and a specified
                        if (listItem.get("a")!= null) {


                            // The "a" fallback does the same with a different fixed image name.
                            ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                            imgreq.aviOfView = listView.avi;
                            imgreq.height = GenericViewController.getVarValueIntegerRatio(listItem, configs, "aish", 20);
                            imgreq.width = GenericViewController.getVarValueIntegerRatio(listItem, configs, "aisw", 20);
                            imgreq.url = "UITableNext.png";

                            imgreq.activity = false;
                            imgreq.fadein = false;


                            imgreq.imageView = holder.imgViewAccessory;

                            listView.imgsToLoad.put(imgreq.imageView, imgreq);
                            ImageManager.getInstance().getImage(imgreq);


                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imgreq.width, imgreq.height);
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                            holder.imgViewAccessory.setLayoutParams(params);
                            params = null;


                    }else{

                        // With no accessory source at all the accessory keeps its visibility but
                        // shrinks to zero size and loses its text.
                        holder.imgViewAccessory.getLayoutParams().height = 0;
                        holder.imgViewAccessory.getLayoutParams().width = 0;
                        holder.imgViewAccessory.textView.setCustomText(null);
                }
            }

            // In plain lists a row with "sectionIndexPadding" pushes its right-hand content away
            // from the section index. The first test is true exactly when the accessory is
            // visible, so the badge is moved only when the accessory is not. Example: padding 15
            // gives a raw right margin of 20.
            if (listItem.get("sectionIndexPadding") != null && !listView.listGrouped) {

                if ((holder.txtViewBadge.getVisibility() == View.VISIBLE  && holder.imgViewAccessory.getVisibility() == View.VISIBLE) || holder.imgViewAccessory.getVisibility() == View.VISIBLE) {


                    RelativeLayout.LayoutParams temp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    temp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    temp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    temp.setMargins(0, 0, GenericViewController.getInteger(listItem, "sectionIndexPadding") + 5, 0);
                    holder.imgViewAccessory.setLayoutParams(temp);
                    temp = null;

                }else if (holder.txtViewBadge.getVisibility() == View.VISIBLE) {

                    RelativeLayout.LayoutParams temp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    temp.addRule(RelativeLayout.LEFT_OF, R.id.imgViewAccessory);
                    temp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    temp.setMargins(0, 0, GenericViewController.getInteger(listItem, "sectionIndexPadding") + 5, 0);
                    holder.badgeLayout.setLayoutParams(temp);
                    temp = null;

                }


            }


            /******************************CELL COLOR*************************************/
            if (GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1) % 2 != 0 && (!GenericViewController.getVarValueString(listItem, configs, "aci", "empty").equals("empty") || !GenericViewController.getVarValueString(listItem, configs, "acc", "empty").equals("empty")) ) {
                //ODD

                if ((listView.selectable || listView.keepSelected) && listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)) && GenericViewController.getVarValueString(listItem, configs, "saci", null) != null) {
                    // This block runs for an odd "listPosition" when "aci" or "acc" resolves; an
                    // even one, or no alternate style, goes to the even block. A missing
                    // "listPosition" reads -1, and -1 % 2 is -1 in Java, so such a row counts as
                    // odd. The selected image "saci" is used only for selectable or keepSelected
                    // lists with the row selected, and only reloaded when propertyHasChanged
                    // reports a different URL.
                    if (propertyHasChanged(holder.mainBackgroundImage, listItem, "saci")) {


                        // A TableLayout at index 0 of the main layout is removed before the
                        // background image is shown.
                        if (holder.mainLayout.getChildAt(0) instanceof TableLayout) {
                            holder.mainLayout.removeViewAt(0);
                        }

                        holder.mainBackgroundImage.setVisibility(View.VISIBLE);

                        ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                        imgreq.aviOfView = listView.avi;
                        imgreq.url = GenericViewController.getVarValueString(listItem, configs, "saci", "empty");
                        imgreq.activity = false;
                        imgreq.fadein = false;
                        imgreq.backgroundLayout = holder.mainLayout;
                        imgreq.imageView = holder.mainBackgroundImage;

                        // Cap widths are used only when both "sacilcw" and "sacitcw" are non-zero;
                        // otherwise the image is drawn with content mode "sacicm", default "stf".
                        if (GenericViewController.getVarValueInteger(listItem, configs, "sacilcw", 0) != 0 && GenericViewController.getVarValueInteger(listItem, configs, "sacitcw", 0) != 0) {
                            imgreq.leftCap = GenericViewController.getVarValueInteger(listItem, configs, "sacilcw", 0);
                            imgreq.topCap = GenericViewController.getVarValueInteger(listItem, configs, "sacitcw", 0);
                        }else
                            imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "sacicm", "stf");

                        listView.imgsToLoad.put(imgreq.imageView, imgreq);
                        ImageManager.getInstance().getImage(imgreq);

                        // Recording the URL lets propertyHasChanged skip the reload next time this
                        // view shows the same background.
                        holder.mainBackgroundImage.setTag(R.id.imageUrl, imgreq.url);


                    }


                }else{

                    if (GenericViewController.getVarValueString(listItem, configs, "aci", null) != null) {
                        if (propertyHasChanged(holder.mainBackgroundImage, listItem, "aci")) {


                            if (holder.mainLayout.getChildAt(0) instanceof TableLayout) {
                                holder.mainLayout.removeViewAt(0);
                            }

                            holder.mainBackgroundImage.setVisibility(View.VISIBLE);

                            ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                            imgreq.aviOfView = listView.avi;
                            imgreq.url = GenericViewController.getVarValueString(listItem, configs, "aci", "empty");
                            imgreq.activity = false;
                            imgreq.fadein = false;
                            imgreq.backgroundLayout = holder.mainLayout;
                            imgreq.imageView = holder.mainBackgroundImage;

                            if (GenericViewController.getVarValueInteger(listItem, configs, "acilcw", 0) != 0 && GenericViewController.getVarValueInteger(listItem, configs, "acitcw", 0) != 0) {
                                imgreq.leftCap = GenericViewController.getVarValueInteger(listItem, configs, "acilcw", 0);
                                imgreq.topCap = GenericViewController.getVarValueInteger(listItem, configs, "acitcw", 0);
                            }else
                                imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "acicm", "stf");

                            listView.imgsToLoad.put(imgreq.imageView, imgreq);
                            ImageManager.getInstance().getImage(imgreq);

                            holder.mainBackgroundImage.setTag(R.id.imageUrl, imgreq.url);


                        }

                    }else{
                        // No background image: the stored URL is cleared so a later image is
                        // always loaded, and INVISIBLE hides the view while keeping its space in
                        // the layout.
                        holder.mainBackgroundImage.setTag(R.id.imageUrl, "");
                        holder.mainBackgroundImage.setVisibility(View.INVISIBLE);

                        if (holder.mainLayout.getChildAt(0) instanceof TableLayout) {
                            holder.mainLayout.removeViewAt(0);
                        }

                    }
                }



                // The accessory's listener reads this tag to find its item; it is set in both
                // parity branches.
                holder.imgViewAccessory.setTag(R.id.listItem, position);



                // Grouped rows need "groupedType" because setSelectedCellProperty reads it for
                // corners. A row without one becomes a transparent, untouchable separator.
                if (listView.listGrouped) {

                    if (listItem.get("groupedType")!= null) {


                        convertView.setTag(R.id.groupedType, listItem.get("groupedType"));
                        // The row is painted selected only when it is in selectedCells and the
                        // list is not uniquelySelectable. cc false picks the acc colour for odd
                        // rows, and sci false leaves the background image's visibility alone.
                        setSelectedCellProperty(convertView, holder, (listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)) && !listView.uniquelySelectable), false, false);


                    }else {

                        holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                        convertView.setContentDescription("separator");
                    }

                }else {

                    setSelectedCellProperty(convertView, holder, (listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)) && !listView.uniquelySelectable), false, false);
                }


            } else { //EVEN, or no alternate cell style

                // The even branch repeats the odd one with the "sci", "ci" and "cc" keys, and
                // passes cc true so setSelectedCellProperty paints with the cc colour.
                if ((listView.selectable || listView.keepSelected) && listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)) && GenericViewController.getVarValueString(listItem, configs, "sci", null) != null) {
                    if (propertyHasChanged(holder.mainBackgroundImage, listItem, "sci")) {


                        if (holder.mainLayout.getChildAt(0) instanceof TableLayout) {
                            holder.mainLayout.removeViewAt(0);
                        }

                        holder.mainBackgroundImage.setVisibility(View.VISIBLE);

                        ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                        imgreq.aviOfView = listView.avi;
                        imgreq.url = GenericViewController.getVarValueString(listItem, configs, "sci", "empty");
                        imgreq.activity = false;
                        imgreq.fadein = false;
                        imgreq.backgroundLayout = holder.mainLayout;
                        imgreq.imageView = holder.mainBackgroundImage;

                        if (GenericViewController.getVarValueInteger(listItem, configs, "scilcw", 0) != 0 && GenericViewController.getVarValueInteger(listItem, configs, "scitcw", 0) != 0) {
                            imgreq.leftCap = GenericViewController.getVarValueInteger(listItem, configs, "scilcw", 0);
                            imgreq.topCap = GenericViewController.getVarValueInteger(listItem, configs, "scitcw", 0);
                        }else
                            imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "scicm", "stf");

                        listView.imgsToLoad.put(imgreq.imageView, imgreq);
                        ImageManager.getInstance().getImage(imgreq);

                        holder.mainBackgroundImage.setTag(R.id.imageUrl, imgreq.url);


                    }


                }else{

                    if (GenericViewController.getVarValueString(listItem, configs, "ci", null) != null) {
                        if (propertyHasChanged(holder.mainBackgroundImage, listItem, "ci")) {


                            if (holder.mainLayout.getChildAt(0) instanceof TableLayout) {
                                holder.mainLayout.removeViewAt(0);
                            }

                            holder.mainBackgroundImage.setVisibility(View.VISIBLE);

                            ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                            imgreq.aviOfView = listView.avi;
                            imgreq.url = GenericViewController.getVarValueString(listItem, configs, "ci", "empty");
                            imgreq.activity = false;
                            imgreq.fadein = false;
                            imgreq.backgroundLayout = holder.mainLayout;
                            imgreq.imageView = holder.mainBackgroundImage;

                            if (GenericViewController.getVarValueInteger(listItem, configs, "cilcw", 0) != 0 && GenericViewController.getVarValueInteger(listItem, configs, "citcw", 0) != 0) {
                                imgreq.leftCap = GenericViewController.getVarValueInteger(listItem, configs, "cilcw", 0);
                                imgreq.topCap = GenericViewController.getVarValueInteger(listItem, configs, "citcw", 0);
                            }else
                                imgreq.contentMode = GenericViewController.getVarValueString(listItem, configs, "cicm", "stf");

                            listView.imgsToLoad.put(imgreq.imageView, imgreq);
                            ImageManager.getInstance().getImage(imgreq);

                            holder.mainBackgroundImage.setTag(R.id.imageUrl, imgreq.url);

                        }

                    }else{

                        holder.mainBackgroundImage.setTag(R.id.imageUrl, "");
                        holder.mainBackgroundImage.setVisibility(View.INVISIBLE);

                        if (holder.mainLayout.getChildAt(0) instanceof TableLayout) {
                            holder.mainLayout.removeViewAt(0);
                        }


                    }

                }

                // As in the odd branch, the accessory tag points its listener at this row.
                holder.imgViewAccessory.setTag(R.id.listItem, position);


                if (listView.listGrouped) {

                    if (listItem.get("groupedType")!= null)  {

                        convertView.setTag(R.id.groupedType, listItem.get("groupedType"));

                        // Same rule as the odd branch: a row in selectedCells shows the scc colour
                        // only when the list is not uniquelySelectable.
                        setSelectedCellProperty(convertView, holder, (listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)) && !listView.uniquelySelectable), true, false );

                    }else{

                        holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                        convertView.setContentDescription("separator");

                    }

                }else {
                    setSelectedCellProperty(convertView, holder, (listView.selectedCells.contains(GenericViewController.getVarValueInteger(listItem, listItem, "listPosition", -1)) && !listView.uniquelySelectable), true, false);
                }

            }

        }


        // Grouped rows are inset by 10 on each side through getIntegerRatio, plus any
        // "sectionIndexPadding" on the right; "single" and "last" rows also get 20 px at the
        // bottom to separate groups. Plain lists clear the padding, since a recycled view may
        // carry grouped insets.
        if (listView.listGrouped) {

            if (listItem.get("elementsCount")== null && listItem.get("groupedType") != null) {


                if (listItem.get("groupedType").equals("single") || listItem.get("groupedType").equals("last")) {
                    ((RelativeLayout) holder.mainLayout.getParent()).setPadding(GenericViewController.getIntegerRatio(10), 0, GenericViewController.getIntegerRatio(10) + GenericViewController.getVarValueIntegerRatio(listItem,listItem,"sectionIndexPadding", 0), 20);

                } else {
                    ((RelativeLayout) holder.mainLayout.getParent()).setPadding(GenericViewController.getIntegerRatio(10), 0, GenericViewController.getIntegerRatio(10) + GenericViewController.getVarValueIntegerRatio(listItem,listItem,"sectionIndexPadding", 0), 0);

                }
            }
        }else{

            ((RelativeLayout) holder.mainLayout.getParent()).setPadding(0, 0, 0, 0);

        }



        Rect bounds = new Rect();

        // Get the required text bounds
        holder.txtViewBadge.getPaint().getTextBounds(holder.txtViewBadge.getText().toString(), 0, holder.txtViewBadge.getText().length(), bounds);

        // The accessory's right margin is set from "crm" by changing the params object in place.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.imgViewAccessory.getLayoutParams();
        params.rightMargin = GenericViewController.getVarValueIntegerRatio(listItem, configs, "crm", 0);



        //Table alpha
        AlphaAnimation aa = new AlphaAnimation(1.0f, GenericViewController.getVarValueFloat(listItem, configs, "ca", 1f));
        // set the definition for end of transition
        aa.setFillAfter(true);
        // A zero-length AlphaAnimation with fillAfter applies the "ca" alpha at once and keeps it:
        // "ca" 0.5 draws the whole row at half opacity, while the default 1 leaves it opaque.
        aa.setDuration(0);
        // apply the transition to the row view
        convertView.startAnimation(aa);

        // The same view returns to the list for recycling, with its holder and listeners still
        // attached.
        return convertView;
    }

    /**
     * GradientDrawable.setCornerRadii takes eight values, an x and y radius for top-left,
     * top-right, bottom-right and bottom-left in turn. "first" rounds the top two corners by 10,
     * "last" the bottom two, "middle" none, and any other type, such as "single", all four.
     */
    public float[] getGroupedCornerType(String type) {

        if (type.equals("first"))
            return new float[] {10,10,10,10,0,0,0,0};
        else if (type.equals("middle"))
            return  new float[] {0,0,0,0,0,0,0,0};
        else if (type.equals("last"))
            return  new float[] {0,0,0,0,10,10,10,10};
        else
            return new float[] {10,10,10,10,10,10,10,10};
    }


    /**
     * The configs value of "csc" wins; otherwise UtilitiesClass.ContrastColor is applied to the
     * list background "bc", which defaults to transparent.
     */
    public int getCellSeparatorColor() {

        if (configs.get("csc") != null) {

            return UtilitiesClass.getColorFromString(configs.get("csc").toString());

        }else
            return UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(configs, configs, "bc", "transparent")));

    }

    /**
     * Shows the delete confirmation for a long-pressed favourite and performs the deletion when
     * confirmed; it keeps only the controller.
     */
    private static class FavDelHandler extends Handler {

        private final ListViewController listView;

        public FavDelHandler(ListViewController listView) {
            this.listView = listView;
        }

        /**
         * Runs on the handler's looper thread, which builds and shows the dialog; msg.obj is the
         * two-string array sent by the polling thread.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {

            // content[0] is the row's name text and content[1] its "listPosition" as a string,
            // which is also its index in the controller's elements.
            final String[] content = (String[]) msg.obj;

            AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(listView.parentActivity);

            alertDialog.setMessage(GenericViewController.localizedString("Delete entry?"));
            // Any exception inside the Yes handler, such as a bad index or an unparsable number,
            // stops the deletion with nothing saved and nothing shown.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, GenericViewController.localizedString("Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    try {

                        // The row at listPosition names its category and its index in that
                        // category's stored list; a header row names none and throws before
                        // anything is saved.
                        HashMap<String, Object> row = listView.elements.get(Integer.parseInt(content[1]));
                        String categoryName = "appc_favs" + row.get("appc_favs_cat");
                        // The stored list for the row's category is loaded with an empty list as
                        // default, so a missing key yields an empty list here.
                        ArrayList<HashMap<String, Object>> parsedElements = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String, Object>>());

                        // parseInt yields an int, so this is the remove(int) overload and deletes
                        // by position within the category list; an index outside the list throws
                        // and nothing is saved.
                        parsedElements.remove(Integer.parseInt(row.get("appc_favs_index").toString()));

                        ACoreServices.addToSharedPreferences(categoryName, parsedElements);

                        // Other listeners learn of the change through the broadcast, and the
                        // controller reloads its own rows.
                        LocalBroadcastManager.getInstance(listView.parentActivity).sendBroadcast(new Intent("favoritesChangedNotifications"));
                        listView.refresh(null);
                    } catch (Exception e) {

                    }

                }
            });

            // No does nothing beyond closing the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, GenericViewController.localizedString("No"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            // The fonts are set after show, because the dialog's message and button views are
            // looked up from the shown dialog.
            alertDialog.show();

            ((TextView) alertDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
            ((TextView) alertDialog.findViewById(android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));
            ((TextView) alertDialog.findViewById(android.R.id.button2)).setTypeface(ACoreServices.fontNamed("default"));


        }
    }

    /**
     * Blocks the calling thread, so it is only called from the polling threads. It raises the
     * shared flag, then checks it every 10 ms for 50 rounds, about 500 ms at least. Any touch
     * handler that clears the flag in that time makes it return false; surviving all rounds
     * returns true. Either way the flag ends false.
     */
    public boolean isLongPressDetected() {

        isPotentialLongPress = true;

        for (int i = 0; i < 50; i++) {

            try {
                Thread.sleep(10);

                // Another thread cleared the flag, meaning the finger lifted, moved into a drag or
                // the gesture was cancelled.
                if (!isPotentialLongPress) {
                    isPotentialLongPress = false;
                    return false;
                }

            } catch (InterruptedException ex) {

                // An interrupt is treated as no long press.
                isPotentialLongPress = false;
                return false;

            }
        }

        isPotentialLongPress = false;
        return true;

    }

    /**
     * Caches the row's child views so a rebind avoids findViewById; one holder is created per
     * inflated view and stored in its plain tag.
     */
    public static class ViewHolder {

        //Main Views
        RelativeLayout mainLayout = null;
        RoundedImageView mainBackgroundImage = null;
        ImageViewWithText imgViewLogo = null;
        RelativeLayout contentLayout = null;

        //Description Views
        TextViewCustomFont txtViewName = null;
        TextViewCustomFont txtViewSubtitle = null;
        TextViewCustomFont txtViewDescription = null;

        //Detail Views
        RelativeLayout detailLayout = null;
        RoundedImageView imgViewDetailLogo = null;
        TextViewCustomFont txtViewDetailName = null;
        TextViewCustomFont txtViewDetailDescription = null;

        //Badge Views
        RelativeLayout badgeLayout = null;
        TextViewCustomFont txtViewBadge = null;

        //Accessory Views
        ImageViewWithText imgViewAccessory = null;

        /**
         * Created once per holder and reused for every grouped-table repaint of that row.
         */
        GradientDrawable background = null;

    }

    /**
     * Drops both the background drawable, after detaching its callback, and the bitmap, so a
     * recycled image view shows nothing until its next load.
     */
    public void cleanImage(RoundedImageView clean) {

        if (clean.getBackground() != null) {

            clean.getBackground().setCallback(null);
            clean.setBackgroundDrawable(null);
        }

        clean.setImageBitmap(null);

    }

    /**
     * Paints a row normal or selected. The view must carry the scc, cc and acc tags, and in
     * grouped mode the groupedType tag; a missing tag throws a NullPointerException from toString.
     * cc picks the cc colour when true and the acc colour when false; sci, when true, hides the
     * background image while selected and shows it again otherwise.
     */
    public void setSelectedCellProperty(View v, ViewHolder holder, boolean selected, boolean cc, boolean sci) {

        /***********************GROUPED TABLE VIEW********************************/
        if (listView.listGrouped) {

            // Grouped rows get the shared GradientDrawable with the selected colour, corners for
            // their groupedType and a 1 px separator stroke.
            if (selected) {

                holder.background.setColor(UtilitiesClass.getColorFromString(v.getTag(R.id.scc).toString()));
                holder.background.setCornerRadii(getGroupedCornerType(v.getTag(R.id.groupedType).toString()));
                holder.background.setStroke(1, getCellSeparatorColor());
                holder.mainLayout.setBackgroundDrawable(holder.background);

                if (sci)
                    holder.mainBackgroundImage.setVisibility(View.INVISIBLE);

            } else {

                // Both the selected and normal states set colour, corners and stroke, so switching
                // between them always leaves a complete drawable.
                holder.background.setColor((cc) ? UtilitiesClass.getColorFromString(v.getTag(R.id.cc).toString()) : UtilitiesClass.getColorFromString(v.getTag(R.id.acc).toString()));
                holder.background.setCornerRadii(getGroupedCornerType(v.getTag(R.id.groupedType).toString()));
                holder.background.setStroke(1, getCellSeparatorColor());
                holder.mainLayout.setBackgroundDrawable(holder.background);

                if (sci)
                    holder.mainBackgroundImage.setVisibility(View.VISIBLE);

            }

            /***********************PLAIN TABLE VIEW********************************/
        }else{

            // Plain rows colour the main layout's parent rather than the main layout itself, which
            // keeps its own background.
            if (selected) {

                ((RelativeLayout) holder.mainLayout.getParent()).setBackgroundColor(UtilitiesClass.getColorFromString(v.getTag(R.id.scc).toString()));

                if (sci)
                    holder.mainBackgroundImage.setVisibility(View.INVISIBLE);

            } else {

                ((RelativeLayout) holder.mainLayout.getParent()).setBackgroundColor((cc) ? UtilitiesClass.getColorFromString(v.getTag(R.id.cc).toString()) : UtilitiesClass.getColorFromString(v.getTag(R.id.acc).toString()));
                if (sci)
                    holder.mainBackgroundImage.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Decides whether a background image must be reloaded for property on this image view.
     */
    public boolean propertyHasChanged(RoundedImageView imageView, HashMap<String, Object> listItem, String property) {

        // True when the view's plain tag is null; otherwise true only when the imageUrl tag is set
        // and differs from the resolved property (default "empty"). Example: plain tag set,
        // imageUrl "x.png" and property "x.png" gives false, so the load is skipped; an imageUrl
        // of "" after a hidden background gives true for any image.
        return (imageView.getTag() == null || (imageView.getTag() != null && imageView.getTag(R.id.imageUrl) != null && !((String)imageView.getTag(R.id.imageUrl)).equals(GenericViewController.getVarValueString(listItem, configs, property, "empty"))));

    }

}
