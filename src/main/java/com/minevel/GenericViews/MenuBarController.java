/*
 * Builds a horizontally scrolling row of tab buttons above a frame that shows one child view
 * controller at a time. initializeChild creates the view tree from configs and must run before
 * configureChild, which fills buttonsContainer and mainFrame. configureChild makes one Intent per
 * element in menuBarElements, plus one button view with a matching index and id. It then creates
 * the selected child and posts a measure step that sets maxScroll for the scroll-indicator touch
 * logic. A button's ACTION_UP calls setSelected, which restyles the old and new buttons and swaps
 * the child shown in mainFrame, updating GlobalSettings.currentView and
 * GlobalSettings.activeViews.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageManager.ImageRequest;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class MenuBarController extends GenericViewController
{

    /**
     * Image URLs read from configs in initializeChild; mbsi is loaded for the selected button and
     * mbui for every other button, and either may be null.
     */
    private String mbsi;
    private String mbui;

    private LinearLayout linearLayout;
    private RelativeLayout mainMenuBar;
    private HorizontalScrollView hsv;
    private RoundedImageView leftIndicator = null;
    private RoundedImageView rightIndicator = null;

    private RelativeLayout buttonsContainer;
    private FrameLayout mainFrame;

    /**
     * Index i holds the Intent for button i in buttonsContainer, so the selected index picks both
     * the highlighted button and the child to show.
     */
    private ArrayList<Intent> menuBarElements;

    /**
     * Bar height from "mbh" (default 44 passed through getVarValueIntegerRatio), shared by the
     * scroll view and both indicator images.
     */
    private int height;

    /**
     * Content width minus visible width, set by the runnable posted in configureChild; at zero or
     * below the content fits and the touch listener changes nothing.
     */
    private int maxScroll;

    private int scrollFadingEdge;

    /**
     * Index of the highlighted button; configureChild resets it to 0 when it is past the end of
     * elements.
     */
    private int selected = 0;
    /**
     * View id of the last button added, or -1 before any; the next button and the trailing
     * separator are placed RIGHT_OF it, and it keeps its value between configureChild calls.
     */
    private int lastElem = -1;


    public MenuBarController(Context context)
    {
        super(context);
    }

    public MenuBarController(MainActivity activity, Intent intent)
    {
        super(activity, intent);
    }

    @Override
    public View initializeChild()
    {
        linearLayout = new LinearLayout(parentActivity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        mainMenuBar = new RelativeLayout(parentActivity);
        hsv = new HorizontalScrollView(parentActivity);

        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setFadingEdgeLength(scrollFadingEdge);


        // The colour from "mbbc" stays as the background unless a "mbbi" image loads below and
        // replaces it.
        hsv.setBackgroundColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "mbbc", "e1e5e8")));
        height = getVarValueIntegerRatio(configs, configs, "mbh", 44);
        hsv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        mainMenuBar.addView(hsv);
        if (configs.get("mbbi") != null)
        {
            try {
                // The image task is executed and then blocked on with get(), so loading happens
                // before the method goes on; a null result or any exception leaves the colour
                // background in place.
                Bitmap img = (new ImageUtilities().new imageNamed()).execute(new ImageRequest[] {new ImageRequest(configs.get("mbbi").toString())}).get();

                if (img != null)
                    hsv.setBackgroundDrawable(new BitmapDrawable(Resources.getSystem(), img));
            } catch (Exception e){

            }
        }

        // Each indicator exists only when its config key is present, starts hidden, and is pinned
        // to its edge of mainMenuBar; it is added after the scroll view, so RelativeLayout draws
        // it on top.
        if (configs.get("lsi") != null)
        {
            leftIndicator = new RoundedImageView(parentActivity);
            leftIndicator.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            leftIndicator.setLayoutParams(params);
            leftIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
            try {
                // A failed or interrupted load is only logged, and the indicator is still added
                // without an image.
                leftIndicator.setImageBitmap((new ImageUtilities().new imageNamed()).execute(new ImageRequest[] {new ImageRequest(configs.get("lsi").toString())}).get());

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            mainMenuBar.addView(leftIndicator);
        }

        if (configs.get("rsi") != null)
        {
            rightIndicator = new RoundedImageView(parentActivity);
            rightIndicator.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightIndicator.setLayoutParams(params);
            rightIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
            try {
                rightIndicator.setImageBitmap((new ImageUtilities().new imageNamed()).execute(new ImageRequest[] {new ImageRequest(configs.get("rsi").toString())}).get());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            mainMenuBar.addView(rightIndicator);
        }

        // This container is the scroll view's only child, which the posted runnable in
        // configureChild reads as hsv.getChildAt(0) to measure the content width; its left padding
        // comes from "bp".
        buttonsContainer = new RelativeLayout(parentActivity);
        buttonsContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        buttonsContainer.setPadding(MenuBarController.getVarValueIntegerRatio(configs, configs, "bp", 0), 0, 0, 0);
        hsv.addView(buttonsContainer);

        mainFrame = new FrameLayout(parentActivity);
        mainFrame.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mainFrame.setId(R.id.menuBarElement);

        // The vertical LinearLayout stacks the bar above the frame that receives the child view.
        linearLayout.addView(mainMenuBar);
        linearLayout.addView(mainFrame);

        // Both values are cast to String, so these config keys must hold strings or be absent.
        mbui = (String)configs.get("mbui");
        mbsi = (String)configs.get("mbsi");

        // Worked case with maxScroll 300: scrollX 0 hides the left indicator, scrollX 150 shows
        // both (only when both exist), scrollX 300 hides the right one. Returning false leaves the
        // touch to the scroll view.
        hsv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (maxScroll > 0)
                {
                    int scrollVal = hsv.getScrollX();
                    if ( scrollVal == 0 && leftIndicator != null )
                        leftIndicator.setVisibility(View.GONE);
                    else if ( hsv.getScrollX() < maxScroll && leftIndicator != null && rightIndicator != null )
                    {
                        leftIndicator.setVisibility(View.VISIBLE);
                        rightIndicator.setVisibility(View.VISIBLE);

                    }
                    else if ( hsv.getScrollX() == maxScroll && rightIndicator != null )
                        rightIndicator.setVisibility(View.GONE);
                }

                return false;
            }
        });

        return linearLayout;
    }

    /**
     * With null elements the buttons and child are left as they are, but the measure runnable is
     * still posted.
     */
    @Override
    public void configureChild() 
    {
        if (elements != null)
        {
            // Old buttons are removed so repeated calls rebuild the row instead of appending to
            // it.
            if (buttonsContainer.getChildCount() > 0)
                buttonsContainer.removeAllViews();

            // For example, selected 4 with three elements becomes 0, which keeps
            // menuBarElements.get(selected) in range.
            if (selected >= elements.size())
                selected = 0;

            menuBarElements = new ArrayList<Intent>();
            for (int i = 0; i < elements.size(); i++)
            {
                HashMap<String, Object> currentTab = elements.get(i);
                String paramXml = UtilitiesClass.grabValue(currentTab, "px");
                String viewType = UtilitiesClass.grabValue(currentTab, "vt");
                // The child is described by "vt" and "px", optional "data", and location flags set
                // only when "loc" is "yes" (accuracy from "loca", default "4"); dispatch is passed
                // through unchanged.
                Intent intent = new Intent(parentActivity, MainActivity.class);
                intent.putExtra("viewType", viewType);
                intent.putExtra("paramXml", paramXml);
                if (currentTab.get("data") != null)
                    intent.putExtra("attachedRequestData", UtilitiesClass.grabValue(currentTab, "data"));
                if (getVarValueString(currentTab, currentTab, "loc", "no").equals("yes"))
                {
                    intent.putExtra("locationRequestData", true);
                    intent.putExtra("locationRequestAccuracy", getVarValueString(currentTab, currentTab, "loca", "4"));
                }
                intent.putExtra("menuBarChild", true);
                intent.putExtra("hudlessLoad", true);
                intent.putExtra("dispatch", dispatch);

                menuBarElements.add(intent);
                RelativeLayout buttonLayout = new RelativeLayout(parentActivity);
                // The touch handler recovers the index as id minus R.id.menuBarID, so ids must
                // stay contiguous in element order.
                buttonLayout.setId(R.id.menuBarID + i);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                // The first button has no anchor rule and sits at the container's left; each later
                // one is placed RIGHT_OF the previous id.
                if (i > 0)
                {
                    if (lastElem != -1)
                    params.addRule(RelativeLayout.RIGHT_OF, lastElem);
                }

                buttonLayout.setLayoutParams(params);

                // The image view is created only when some button image is configured, and it is
                // added before the text so the label draws over it.
                if (mbui != null || mbsi != null)
                {
                    RoundedImageView buttonImg = new RoundedImageView(parentActivity);
                    buttonImg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    buttonImg.setId(android.R.id.icon);
                    // The selected button gets the selected image and colours when it is built.
                    if (i == selected)
                    {
                        if (mbsi != null) {
                            ImageRequest imgreq = new ImageRequest();
                            imgreq.aviOfView = avi;
                            imgreq.url = mbsi;
                            imgreq.activity = false;
                            imgreq.fadein = false;
                            imgreq.backgroundLayout = buttonLayout;
                            imgreq.imageView = buttonImg;
                            // A nonzero "mbsilc" is set as leftCap; otherwise contentMode "stf" is
                            // used, so a request carries one of the two.
                            if (getVarValueIntegerRatio(configs, configs, "mbsilc", 0) != 0)
                                imgreq.leftCap = getVarValueIntegerRatio(configs, configs, "mbsilc", 0);
                            else
                                imgreq.contentMode = "stf";
                            // The request goes through ImageManager with this controller's avi,
                            // the button as background layout and the image view as target.
                            ImageManager.getInstance().getImage(imgreq);
                        }
                    }
                    else
                    {
                        if (mbui != null) {
                            ImageRequest imgreq = new ImageRequest();
                            imgreq.aviOfView = avi;
                            imgreq.url = mbui;
                            imgreq.activity = false;
                            imgreq.fadein = false;
                            imgreq.backgroundLayout = buttonLayout;
                            imgreq.imageView = buttonImg;
                            // The unselected image follows the same leftCap or "stf" choice, keyed
                            // on "mbuilc".
                            if (getVarValueIntegerRatio(configs, configs, "mbuilc", 0) != 0)
                                imgreq.leftCap = getVarValueIntegerRatio(configs, configs, "mbuilc", 0);
                            else
                                imgreq.contentMode = "stf";
                            ImageManager.getInstance().getImage(imgreq);
                        }
                    }
                    buttonLayout.addView(buttonImg);
                }



                TextViewCustomFont buttonTxt = new TextViewCustomFont(parentActivity);
                buttonTxt.setId(android.R.id.text1);
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                buttonTxt.setLayoutParams(params1);
                // The label comes from "n" (empty by default), with the font from "mbf" and the
                // size from "mbfs" (default 14) converted by getFontSize and applied in pixels.
                buttonTxt.setCustomText(getVarValueString(currentTab, currentTab, "n", ""));
                buttonTxt.setTypeface(getVarValueString(configs, configs, "mbf", "default"));
                buttonTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, UtilitiesClass.getFontSize(this, getVarValueInteger(configs, configs, "mbfs", 14)));

                // Selected buttons use "mbsc"/"mbssc" and the others "mbuc"/"mbusc"; setSelected
                // applies the same pairs, so the two places must stay in step.
                if (i == selected) {
                    buttonTxt.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "mbsc", "ffffff")));
                    buttonTxt.setShadowLayer(6, 6, 6, UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "mbssc", "ffffff")));
                }
                else
                {
                    buttonTxt.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "mbuc", "4e565c")));
                    buttonTxt.setShadowLayer(6, 6, 6, UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "mbusc", "ffffff")));
                }

                buttonTxt.setGravity(Gravity.CENTER);
                buttonTxt.setPadding(10, 0, 10, 0);
                buttonLayout.addView(buttonTxt);

                buttonLayout.setTag(R.id.listItem, currentTab);
                // Only ACTION_UP changes the selection; returning true consumes every event this
                // button receives.
                buttonLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                setSelected(v.getId() - R.id.menuBarID);
                                break;
                        }

                        return true;
                    }
                });

                buttonsContainer.addView(buttonLayout);

                // This is recorded after the button is added so the next iteration can anchor to
                // it.
                lastElem = R.id.menuBarID + i;
            }

            // A 10-pixel spacer follows the last button; it is added after all buttons, so child
            // indexes 0 to n-1 are still the buttons that setSelected looks up.
            View separator = new View(parentActivity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(10, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.RIGHT_OF, lastElem);
            separator.setLayoutParams(params);
            buttonsContainer.addView(separator);

            // The previous child's avi is dropped from activeViews before the frame is cleared;
            // the cast assumes the frame's only child is a GenericViewController.
            if (mainFrame.getChildCount() > 0)
            {
                String oldAvi = ((GenericViewController)mainFrame.getChildAt(0)).avi;
                if (oldAvi != null)
                    GlobalSettings.activeViews.remove(oldAvi);
                mainFrame.removeAllViews();
            }
            // The selected Intent's viewType picks the controller class; it is initialized, given
            // this bar as parent, and becomes GlobalSettings.currentView.
            Intent intent = menuBarElements.get(selected);
            GlobalSettings.currentView = UtilitiesClass.getViewControllerOfType(parentActivity, intent.getStringExtra("viewType"), intent);
            GlobalSettings.currentView.initialize();

            GlobalSettings.currentView.parent = this;

            mainFrame.addView(GlobalSettings.currentView);
        }

        // Posting defers the check until after layout, when measured widths exist. For example,
        // content 900 wide in a 600 view shows the right indicator and sets maxScroll to 300;
        // content 500 wide hides both indicators and gives -100.
        hsv.post(new Runnable() {
            @Override
            public void run() {
                if(hsv.getChildAt(0).getMeasuredWidth() > hsv.getWidth())
                {
                    if (rightIndicator != null)
                        rightIndicator.setVisibility(View.VISIBLE);
                }
                else if (leftIndicator != null && rightIndicator != null)
                {
                    leftIndicator.setVisibility(View.GONE);
                    rightIndicator.setVisibility(View.GONE);
                }

                maxScroll = hsv.getChildAt(0).getMeasuredWidth() - hsv.getWidth();
            }
        });

    }

    /**
     * Nothing happens when position already equals selected; otherwise the old button is restyled
     * first, then selected is updated and the new button and child are set up.
     */
    public void setSelected(int position)
    {
        if (selected != position)
        {
            // Pending image requests are cleared through ImageManager before new button images are
            // queued.
            ImageManager.getInstance().ClearPending();
            //Previous Selected Element
            RelativeLayout buttonLayout = (RelativeLayout)buttonsContainer.getChildAt(selected);

            // The old button returns to the unselected text colour and shadow.
            TextViewCustomFont buttonTxt = (TextViewCustomFont)buttonLayout.findViewById(android.R.id.text1);

            buttonTxt.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "mbuc", "4e565c")));
            buttonTxt.setShadowLayer(6, 6, 6, UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "mbusc", "ffffff")));

            // A TableLayout at index 0 of the button is removed before the image is requested.
            if (buttonLayout.getChildAt(0) instanceof TableLayout)
                buttonLayout.removeViewAt(0);

            // With an mbui URL the old button gets the unselected image; with only mbsi configured
            // its icon is cleared, so unselected buttons show no image, as configureChild builds
            // them.
            if (mbui != null) {
                ImageRequest imgreq = new ImageRequest();
                imgreq.aviOfView = avi;
                imgreq.url = mbui;
                imgreq.backgroundLayout = buttonLayout;
                imgreq.imageView = (RoundedImageView)buttonLayout.findViewById(android.R.id.icon);
                if (getVarValueIntegerRatio(configs, configs, "mbuilc", 0) != 0)
                    imgreq.leftCap = getVarValueIntegerRatio(configs, configs, "mbuilc", 0);
                else
                    imgreq.contentMode = "stf";
                ImageManager.getInstance().getImage(imgreq);
            }
            else if (mbsi != null)
                ((RoundedImageView)buttonLayout.findViewById(android.R.id.icon)).setImageDrawable(null);

            // The index is updated before the new button is looked up, since getChildAt(selected)
            // now has to return the new one.
            selected = position;

            //New selected View
            buttonLayout = (RelativeLayout)buttonsContainer.getChildAt(selected);

            buttonTxt = (TextViewCustomFont)buttonLayout.findViewById(android.R.id.text1);

            buttonTxt.setTextColor(UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "mbsc", "ffffff")));
            buttonTxt.setShadowLayer(6, 6, 6, UtilitiesClass.getColorFromString(getVarValueString(configs, configs, "mbssc", "ffffff")));

            if (buttonLayout.getChildAt(0) instanceof TableLayout)
                buttonLayout.removeViewAt(0);

            // The new button gets the selected image and the leftCap or "stf" choice from
            // "mbsilc".
            if (mbsi != null) {
                ImageRequest imgreq = new ImageRequest();
                imgreq.aviOfView = avi;
                imgreq.url = mbsi;
                imgreq.backgroundLayout = buttonLayout;
                imgreq.imageView = (RoundedImageView)buttonLayout.findViewById(android.R.id.icon);
                if (getVarValueIntegerRatio(configs, configs, "mbsilc", 0) != 0)
                    imgreq.leftCap = getVarValueIntegerRatio(configs, configs, "mbsilc", 0);
                else
                    imgreq.contentMode = "stf";
                ImageManager.getInstance().getImage(imgreq);
            }

            // The current child's avi is removed from activeViews, then a new controller is built
            // from the Intent at the new index and replaces the frame's content.
            Intent intent = menuBarElements.get(selected);
            GlobalSettings.activeViews.remove(GlobalSettings.currentView.avi);
            GlobalSettings.currentView = UtilitiesClass.getViewControllerOfType(parentActivity, intent.getStringExtra("viewType"), intent);
            GlobalSettings.currentView.initialize();

            GlobalSettings.currentView.parent = this;

            mainFrame.removeAllViews();
            mainFrame.addView(GlobalSettings.currentView);
        }

    }

}
