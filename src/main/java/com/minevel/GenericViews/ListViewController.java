/*
 * Builds a list widget whose look and behaviour come from short keys in the configs map, with
 * pull-to-refresh as an option. initializeChild must run first: it creates listView and
 * refreshableListView, and configureChild uses both without checking them. configureChild flattens
 * sections and elements into the single row list elementsSections, with each section row followed
 * by its elements, and records where the section rows sit. It then sets up the optional side
 * index, the dividers, the header view and the adapter, and can measure the list to report an
 * automatic height. The selection methods switch selection mode on or off, track the chosen rows
 * in selectedCells, and run each row's "s"-prefixed action.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.PullToRefreshListView;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.makeramen.RoundedImageView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The widget's root view is the pull-to-refresh wrapper, while most list settings go to the inner
 * ListView that the wrapper exposes.
 */
public class ListViewController extends GenericViewController {
    /**
     * Wrapper returned by initializeChild as the widget view; the side index is also attached to
     * its parent, which is cast to RelativeLayout.
     */
    PullToRefreshListView listView = null;
    /**
     * Inner ListView of listView, used for dividers, header views, scrolling and measuring.
     */
    private ListView refreshableListView = null;
    private ListViewCustomAdapter listViewCustomAdapter = null;
    private RelativeLayout headerContainer = null;
    private LinearLayout sectionindex = null;
    /**
     * Flattened rows given to the adapter: section maps and element maps mixed, or the elements
     * list itself when there are no sections.
     */
    private ArrayList<HashMap<String, Object>> elementsSections = null;
    /**
     * Maps each section row's index in elementsSections to the same index; it stays null until a
     * call flattens sections into rows.
     */
    private SparseIntArray sectionPositions = null;
    /**
     * Maps each index label text ("ssc") to its section's position in sections; if two sections
     * share a label, the later one wins.
     */
    private HashMap<String, Integer> indexSections = null;

    /**
     * Integers that select_ takes from the "listPosition" field of elements, and that execsel
     * passes back into elements.get.
     */
    ArrayList<Integer> selectedCells;
    /**
     * Toggled by tsel and set by tsel_; it is only stored and refreshed here, and this class never
     * reads it.
     */
    boolean selectable = false;
    boolean uniquelySelectable = false;
    boolean keepSelected = false;
    boolean listGrouped = false;

    public ListViewController(Context context) {
        super(context);
    }
    public ListViewController(MainActivity parentActivity, Intent intent) {
        super(parentActivity, intent);
    }

    /**
     * The returned listView is the widget's root view, and configureChild depends on the fields
     * set here.
     */
    public View initializeChild() {
        selectedCells = new ArrayList<Integer>();

        // "ks" set to "yes" makes select_ keep one chosen row in selectedCells.
        keepSelected = getVarValueString(configs, configs, "ks", "no").equals("yes");
        // "ls" set to "g" turns on grouped mode: rows are tagged first, middle, last or single,
        // dividers are removed and a 10 px spacer header is added.
        listGrouped = getVarValueString(configs, configs, "ls", "p").equals("g");

        // "dr" set to "yes" makes the list refreshable by pulling from the top, which calls
        // qrefresh(null) to reload.
        if (getVarValueString(configs, configs, "dr", "no").equals("yes")) {
            listView = new PullToRefreshListView(parentActivity, PullToRefreshBase.Mode.PULL_FROM_START, PullToRefreshBase.AnimationStyle.FLIP, widgetParent);
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    qrefresh(null);
                }
            });
        }
        else {
            // Without "dr", the same wrapper class is used with pulling disabled, so later calls
            // such as onRefreshComplete still have a target.
            listView = new PullToRefreshListView(parentActivity, PullToRefreshBase.Mode.DISABLED, widgetParent);
        } refreshableListView = listView.getRefreshableView();

        if (getVarValueString(configs, configs, "hvs", "no").equals("yes")) {
            refreshableListView.setVerticalScrollBarEnabled(false);
        }

        // "lsd" decides whether the list is disabled; when it is absent, "dvs" is used instead,
        // and either one defaults to "no".
        if (getVarValueString(configs, configs, "lsd", getVarValueString(configs, configs, "dvs", "no")).equals("yes")) {
            refreshableListView.setEnabled(false);
        }

        refreshableListView.setFocusable(true);
        refreshableListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        refreshableListView.setSmoothScrollbarEnabled(true);
        refreshableListView.setScrollingCacheEnabled(false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading for this widget (avi) is paused during a fling and resumed on any
                // other state, so images are not fetched for rows that scroll past quickly.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    ImageManager.getInstance().stopProcessingQueue(avi);
                }
                else {
                    ImageManager.getInstance().startProcessingQueue(avi);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });


        return listView;
    }

    /**
     * Can be called again when data changes. The first call creates the adapter, and later calls
     * update it and end a running refresh.
     */
    public void configureChild() {

        int i;

        // Empty lists stand in for null data, so the counting and flattening below run without
        // null checks.
        if (elements == null){elements = new ArrayList<HashMap<String, Object>>();}
        if (sections == null){sections = new ArrayList<HashMap<String, Object>>();}

        // Each element that has "sid" adds one to the "elementsCount" of the section at that
        // index, so every section learns how many rows follow it.
        for (i = 0; i < elements.size(); i++) {
            HashMap<String, Object> element = elements.get(i);
            if (element.get("sid") != null && sections.size() > 0){
                HashMap<String, Object> section = sections.get(getInteger(element, "sid"));
                section.put("elementsCount",getVarValueInteger(section, section, "elementsCount", 0) + 1);
            }
        }

        // A single section with no elements gets an explicit count of 0.
        if (elements.size() == 0 && sections.size() == 1){
            sections.get(0).put("elementsCount", 0);
        }

        // Flattening assumes elements are already ordered by section, in the same order as
        // sections, because each section takes the next elementsCount entries. Example: sections A
        // (2 elements) and B (1 element) with elements e0, e1, e2 give the rows [A, e0, e1, B, e2]
        // and sectionPositions {0:0, 3:3}.
        if (elements.size() > 0 && sections.size() > 0) {
            elementsSections = new ArrayList<HashMap<String, Object>>();
            sectionPositions = new SparseIntArray();

            int currentPositionInElements = 0;
            for (i = 0; i < sections.size(); i++) {
                HashMap<String, Object> temp = sections.get(i);
                int elementsCount = getVarValueInteger(temp, temp, "elementsCount", 0);

                // adding next position to list in which there is a section
                sectionPositions.put(elementsSections.size(), elementsSections.size());
                elementsSections.add(temp);

                // A section with exactly one element marks it "single" in grouped mode, so that
                // row is styled as both the start and the end of its group.
                if (elementsCount == 1) {
                    HashMap<String, Object> temp1 = elements.get(currentPositionInElements);
                    if (listGrouped == true) {
                        temp1.put("groupedType", "single");
                    }
                    elementsSections.add(temp1);
                }
                else {
                    // With 3 elements the tags are first, middle, last; with 2 they are first,
                    // last; a count of 0 adds nothing after the section row.
                    for (int j = currentPositionInElements; j < currentPositionInElements + elementsCount; j++) {
                        HashMap<String, Object> temp1 = elements.get(j);

                        if (listGrouped == true) {
                            if (j == currentPositionInElements) {
                                temp1.put("groupedType", "first");
                            } else if (j == currentPositionInElements + elementsCount - 1) {
                                temp1.put("groupedType", "last");
                            } else {
                                temp1.put("groupedType", "middle");
                            }
                        }

                        elementsSections.add(temp1);
                    }
                }

                // Moves the running offset into elements past the rows just used; in the example,
                // A's 2 rows move it from 0 to 2, so B starts at e2.
                currentPositionInElements = currentPositionInElements + elementsCount;
            }
        }
        else {
            // With no elements or no sections, the adapter gets the elements list itself, with no
            // section rows.
            elementsSections = elements;
        }

        // "sid" set to "yes" builds a vertical strip of section labels on the right, below the
        // title bar, for jumping between sections.
        if (getVarValueString(configs, configs, "sid", "no").equals("yes")) {
            // An index left from an earlier call is removed from the parent before a new one is
            // inflated, so the labels never appear twice.
            if (listView.getSectionIndex() != null){
                LinearLayout temp = (LinearLayout) ((RelativeLayout)listView.getParent()).findViewById(R.id.sectionIndex);
                temp.removeAllViews();
                ((RelativeLayout)listView.getParent()).removeView((LinearLayout) ((RelativeLayout)listView.getParent()).findViewById(R.id.sectionIndex));
                listView.setSectionIndex(null);
            }

            LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            sectionindex =  (LinearLayout) inflater.inflate(R.layout.sectionindex, null);
            RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
            par.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            par.addRule(RelativeLayout.BELOW,R.id.myTitleBarLayout);
            sectionindex.setLayoutParams(par);
            sectionindex.setPadding(10, 0, 10, 0);
            indexSections = new HashMap<String, Integer>();
            Rect bounds = new Rect();
            int indexSectionsWidth = 0;

            for (i  = 0; i <sections.size(); i++){
                HashMap<String, Object> temp = sections.get(i);

                if (temp.get("ssc") != null){
                    TextViewCustomFont index = new TextViewCustomFont(parentActivity);
                    // Only sections with an "ssc" label get an entry, so strip positions can
                    // differ from section positions; the map links each label back to its section.
                    indexSections.put(temp.get("ssc").toString(),i);
                    index.setCustomText(temp.get("ssc").toString());
                    index.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                    index.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(this, 20));
                    index.setTextColor(Color.GRAY);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    index.setLayoutParams(layoutParams);

                    // Measures each label's drawn text so the widest width is known.
                    index.getPaint().getTextBounds(index.getText().toString(), 0, index.getText().length(), bounds);

                    if (indexSectionsWidth < bounds.width()){
                        indexSectionsWidth = bounds.width();
                    }

                    sectionindex.addView(index);
                }
            }
            // The widest label plus 20, matching the 10 px left and right padding set on the
            // strip, is stored in every row map as "sectionIndexPadding".
            for (int j = 0; j < elementsSections.size(); j++){
                elementsSections.get(j).put("sectionIndexPadding", indexSectionsWidth + 20);
            }
        }

        // Dividers, pull-to-refresh colours and the header are set up only on the first
        // configuration.
        if (firstRun == true) {
            if (listGrouped == false) {
                ShapeDrawable sd = new ShapeDrawable(new RectShape());
                // The divider takes the "csc" colour when it is given, or else a colour that
                // contrasts with the background "bc", which defaults to "ffffff".
                if (configs.get("csc") != null) {
                    sd.getPaint().setColor(UtilitiesClass.getColorFromString(configs.get("csc").toString()));
                }
                else {
                    sd.getPaint().setColor(UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"))));
                }
                if (configs.get("csc") != null) {
                    String separatorColor = configs.get("csc").toString();
                    // An 8-character "csc" whose last two characters are "00" turns the divider
                    // off entirely instead of drawing it.
                    if (separatorColor.length() == 8 && separatorColor.substring(6, 8).equalsIgnoreCase("00")) {
                        refreshableListView.setDivider(null);
                        refreshableListView.setDividerHeight(0);
                    }
                    else {
                        refreshableListView.setDivider(sd);
                        refreshableListView.setDividerHeight(1);
                    }
                }
                else {
                    refreshableListView.setDivider(sd);
                    refreshableListView.setDividerHeight(1);
                }
            }
            else {
                // Grouped lists have no dividers.
                refreshableListView.setDivider(null);
                refreshableListView.setDividerHeight(0);
            }

            // This checks that "dr" is not "no", unlike initializeChild, which checks that it
            // equals "yes".
            if (!getVarValueString(configs, configs, "dr", "no").equals("no")) {
                if (configs.get("dri") != null){
                    listView.setLoadingImage(ImageUtilities.getBitmap(new ImageManager.ImageRequest(configs.get("dri").toString())));
                }
                // The "dric" colour is used only when there is no "dri" image; in every other case
                // the image colour contrasts with the background.
                if (configs.get("dric") != null && configs.get("dri") == null) {
                    listView.setColor("image", UtilitiesClass.getColorFromString(configs.get("dric").toString()));
                }
                else {
                    listView.setColor("image", UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"))));
                }
                if (configs.get("drnc") != null) {
                    listView.setColor("name", UtilitiesClass.getColorFromString(configs.get("drnc").toString()));
                }
                else {
                    listView.setColor("name", UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"))));
                }
                if (configs.get("drdc") != null) {
                    listView.setColor("description", UtilitiesClass.getColorFromString(configs.get("drdc").toString()));
                }
                else {
                    listView.setColor("description", UtilitiesClass.ContrastColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff"))));
                }
            }

            // add header image to list
            if (configs.get("thi") != null) {
                // Only one header kind is added, in this order of priority: image ("thi"), text
                // ("tht"), plain spacer ("thh"), then the grouped 10 px spacer.
                if (headerContainer != null) {
                    refreshableListView.removeHeaderView(headerContainer);
                }
                headerContainer = new RelativeLayout(parentActivity);
                headerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

                if (configs.get("thh") != null) {
                    headerContainer.getLayoutParams().height = getVarValueIntegerRatio(configs, configs, "thh",0);
                }

                if (configs.get("thbc") != null) {
                    headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "thbc","000000")));
                }

                RoundedImageView headImage = new RoundedImageView(parentActivity);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                headImage.setLayoutParams(lp);

                ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
                imgreq.aviOfView = avi;
                imgreq.url = configs.get("thi").toString();
                // The image loads asynchronously through ImageManager, tied to this widget's avi
                // and drawn with content mode "thicm", which defaults to "aft".
                imgreq.contentMode = getVarValueString(configs, configs, "thicm", "aft");
                imgreq.backgroundLayout = headerContainer;
                imgreq.imageView = headImage;
                ImageManager.getInstance().getImage(imgreq);

                headerContainer.addView(headImage);
                // This header is added with the one-argument overload, which leaves it selectable;
                // the other header kinds pass false.
                refreshableListView.addHeaderView(headerContainer);
                headerContainer = null;
            }
            // add header text to list
            else if (configs.get("tht") != null) {
                if (headerContainer != null) {
                    refreshableListView.removeHeaderView(headerContainer);
                }
                headerContainer = new RelativeLayout(parentActivity);
                headerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

                // On phones the "thh" height is scaled by getIntegerRatio; on tablets the raw
                // value is used.
                if (configs.get("thh") != null) {
                    if (GlobalSettings.deviceIsTablet == false) {
                        headerContainer.getLayoutParams().height = getIntegerRatio(getInteger(configs, "thh"));
                    } else {
                        headerContainer.getLayoutParams().height = getInteger(configs, "thh");
                    }
                }

                headerContainer.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "thbc", "transparent")));

                TextViewCustomFont header = new TextViewCustomFont(parentActivity);
                header.setMaxLines(getVarValueInteger(configs, configs, "thnl", 1));
                header.setCustomText(configs.get("tht").toString());
                header.setTypeface(getVarValueString(configs, configs, "thf", "default"));
                header.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(this, getVarValueInteger(configs, configs, "ths", 12)));
                header.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "thc", "999999")));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                header.setGravity(UtilitiesClass.getTextAlignment(getVarValueString(configs, configs, "tha", "c")));

                String thva = getVarValueString(configs, configs, "thva", "t");
                // "thva" sets the vertical placement: "t" is top, "b" is bottom, and any other
                // value centres it.
                headerContainer.setGravity(thva.equals("t") ? Gravity.TOP : (thva.equals("b") ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL));
                header.setLayoutParams(lp);
                headerContainer.addView(header);
                // Added as non-selectable, so tapping the text header does not select a row.
                refreshableListView.addHeaderView(headerContainer,null,false);
                headerContainer = null;
            }
            else if (configs.get("thh") != null) {
                if (headerContainer != null) {
                    refreshableListView.removeHeaderView(headerContainer);
                }
                headerContainer = new RelativeLayout(parentActivity);
                headerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

                if (configs.get("thh") != null) {
                    if (GlobalSettings.deviceIsTablet == false) {
                        // This branch scales by GlobalSettings.ratioForImages directly, while the
                        // text header uses getIntegerRatio.
                        headerContainer.getLayoutParams().height = (int)(getInteger(configs, "thh") * GlobalSettings.ratioForImages);
                    } else {
                        headerContainer.getLayoutParams().height = getInteger(configs, "thh");
                    }
                }
                refreshableListView.addHeaderView(headerContainer,null,false);
                headerContainer = null;
            }
            else if (listGrouped) {
                if (headerContainer != null) {
                    refreshableListView.removeHeaderView(headerContainer);
                }
                headerContainer = new RelativeLayout(parentActivity);
                headerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                // The spacer is a fixed 10 px gap above the first group.
                headerContainer.getLayoutParams().height =  10;
                refreshableListView.addHeaderView(headerContainer, null, false);
                headerContainer = null;
            }
        }

        // The adapter is created only once; later calls reuse it with the new rows and positions.
        if (listViewCustomAdapter == null) {
            listViewCustomAdapter = new ListViewCustomAdapter(this, elementsSections, sectionPositions, configs);
            // The cache colour hint matches the list background "bc".
            refreshableListView.setCacheColorHint(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "bc", "ffffff")));
            listView.setAdapter(listViewCustomAdapter);
        }
        else {
            listViewCustomAdapter.updateAdapter(elementsSections, sectionPositions, configs);
            listViewCustomAdapter.notifyDataSetChanged();
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            final Date now_date = new Date();
            String refresh = "Last updated: " + dateFormat.format(now_date);
            // Ends the refresh indicator with a "Last updated" label, for example "Last updated:
            // 05-03-2021 14:07:09", using a fixed US locale so the digits are always Western.
            listView.onRefreshComplete(refresh);
        }

        if ((getVarValueString(configs, configs, "sid", "no").equals("yes"))) {
            // Posted so the strip is attached to the list's parent after the current layout pass,
            // when the parent exists and has a size.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout) listView.getParent()).addView(sectionindex);

                    sectionindex.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // An empty strip consumes the touch without doing anything, and this
                            // return also avoids dividing by zero below.
                            if (sectionindex.getChildCount() == 0) {
                                return true;
                            }
                            // The label under the finger is y divided by the label height, rounded
                            // down. Example: a 500 px strip with 10 labels gives 50 px each, so y
                            // = 137 gives 2.74, which selects the third label. A y past the bottom
                            // gives an index with no child, so nothing scrolls.
                            BigDecimal bd = new BigDecimal(event.getY() / (sectionindex.getHeight() / sectionindex.getChildCount()));
                            View temp = sectionindex.getChildAt((bd.setScale(0, BigDecimal.ROUND_DOWN)).intValue());

                            if (temp != null) {
                                String selectedIndex = ((TextViewCustomFont) temp).getText().toString();
                                // Finds the section row by identity in the flattened list, so the
                                // label leads to that section's exact row.
                                HashMap<String, Object> sectionWanted = sections.get(indexSections.get(selectedIndex));
                                for (int i = 0; i < elementsSections.size(); i++) {
                                    if (elementsSections.get(i) == sectionWanted) {
                                        // setSelection counts header views, so the header count is
                                        // added to the row index.
                                        i += refreshableListView.getHeaderViewsCount();
                                        refreshableListView.setSelection(i);
                                        break;
                                    }
                                }
                            }
                            // Labels turn white while the finger is down and back to gray when it
                            // lifts, to show the strip is active.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                for (int j = 0; j < sectionindex.getChildCount(); j++) {
                                    ((TextViewCustomFont) sectionindex.getChildAt(j)).setTextColor(Color.WHITE);
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                for (int j = 0; j < sectionindex.getChildCount(); j++) {
                                    ((TextViewCustomFont) sectionindex.getChildAt(j)).setTextColor(Color.GRAY);
                                }
                            }
                            return true;
                        }
                    });
                    listView.setSectionIndex(sectionindex);
                }
            });
        }

        // With auto height ("ah"), the list is measured after layout and the parent widget is told
        // its new height.
        if (widgetParent != null && ah == true) {
            listView.post(new Runnable() {
                public void run() {
                    if (widgetParent != null) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        parentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        // The width is fixed to the screen width, and the height may be at most
                        // the screen height, so the measured height is the content height capped
                        // at the screen.
                        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY);
                        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);

                        refreshableListView.measure(widthMeasureSpec, heightMeasureSpec);
                        // Converts the measured pixel height into the widget coordinate units,
                        // taking scaleVertically into account; contentHeight returns this value.
                        height = UtilitiesClass.androidYToiPhone(refreshableListView.getMeasuredHeight(), scaleVertically);

                        if (widgetParent != null) {
                            widgetParent.widgetSizeChanged(ListViewController.this);
                        }
                    }
                }
            });
        }

    }
    @Override
    public int contentHeight (){
        // Holds the value computed in the auto-height pass, or whatever height held before that
        // pass ran.
        return height;
    }
    @Override
    public void reloadData(){
        // Redraws rows from the current data without flattening it again; nothing happens before
        // the adapter exists.
        if (listViewCustomAdapter != null){
            listViewCustomAdapter.notifyDataSetChanged();
        }
    }

    public void tsel(ArrayList<String> values){
        // Each call flips selection mode and drops any chosen rows; the values argument is
        // ignored.
        selectable = !selectable;
        selectedCells.clear();
        listViewCustomAdapter.notifyDataSetChanged();
    }

    public void tsel_(ArrayList<String> values){

        // Only "1" turns selection on; any other first value turns it off, and an empty list
        // throws IndexOutOfBoundsException.
        if (values.get(0).equals("1")) {
            selectable = true;
        }
        else {
            selectable = false;
        }

        selectedCells.clear();
        listViewCustomAdapter.notifyDataSetChanged();
    }

    public void tselu(ArrayList<String> values){
        // Sets single-selection mode and then flips selection mode; nothing in this class sets
        // uniquelySelectable back to false.
        uniquelySelectable = true;
        tsel(null);
    }

    /**
     * selectedCells holds listPositions, i.e. indexes in elements (without section rows). Each
     * selected row runs its "s"-prefixed action.
     */
    public void execsel(ArrayList<String> values){
        // Actions run in the order the cells were selected.
        for (int i = 0; i < selectedCells.size(); i ++){
            ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(elements.get(selectedCells.get(i)), "s"), this);
        }
    }

    public void execasel(ArrayList<String> values){
        // Runs the "s" action of every element, selected or not, then flips selection mode and
        // clears the selection.
        for (int i = 0; i < elements.size(); i ++){
            ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(elements.get(i), "s"), this);
        }
        tsel(null);
    }

    public void networkUnavailable(){
        super.networkUnavailable();
        // Ends any running pull-to-refresh, so the indicator does not keep spinning when the
        // network is down.
        if (listView != null){
            listView.onRefreshComplete();
        }
    }

    @Override
    public void select_(ArrayList<String> values){
        // The first value must parse as an int, or NumberFormatException is thrown before any
        // range check.
        int element = Integer.parseInt(values.get(0));
        // An out-of-range or missing element index is ignored, so the base selection never runs
        // for it.
        if (elements != null && element >= 0 && element < elements.size()){
            super.select_(values);
        }
        // With "ks" set, the selection is replaced by this element's "listPosition", so at most
        // one cell stays marked.
        if (keepSelected == true && elements != null && element >= 0 && element < elements.size()){
            selectedCells.clear();
            selectedCells.add(getInteger(elements.get(element), "listPosition"));
            listViewCustomAdapter.notifyDataSetChanged();
        }
    }
}
