/*
 * Draws a label widget configured from a key/value element map: a filled rounded background, an
 * optional image loaded through ImageManager, and text that is laid out by an off-screen
 * TextViewCustomFont but painted straight onto the canvas in onDraw. The constructor reads fixed
 * settings and may register local broadcast receivers. initialize then reads sizing and
 * interaction settings, installs a click, drag or swipe handler and, unless told not to, calls
 * replaceImage, which loads colours, text, padding and the image. relayoutView converts the stored
 * x, y, width and height through UtilitiesClass and applies them to the RelativeLayout params,
 * either at once or animated. Auto-sized drawing, dragging and media-player updates all write
 * their results back into the same element map.
 */
package com.minevel.WidgetPrimitives;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.OnSwipeTouchListener;
import com.minevel.Views.ResizeAnimation;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.minevel.media.APSMediaPlayer;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Extends RoundedImageView, so the image, its border and corner rounding come from the superclass
 * while the fill and text are drawn here; the public position, size and alpha fields are the
 * inputs relayoutView reads to place the view.
 */
public class LabelPrimitive extends RoundedImageView
{
    /**
     * Set from "na" in replaceImage; onDraw treats "l" as left, "r" as right and any other value
     * as centred.
     */
    private String horizontalAlignment;
    /**
     * Set from "nva" in replaceImage; onDraw treats "t" as top, "b" as bottom and any other value
     * as centred.
     */
    private String verticalAlignment;
    private int fontSize;
    /**
     * Held in configuration units: onDraw converts them to pixels with getIntegerRatio, but the
     * auto-size sums add them unconverted.
     */
    private int leftPadding, rightPadding, topPadding, bottomPadding;

    /**
     * Orientation seen at the last image load; relayoutView compares it with GlobalSettings and
     * reloads the image when the two differ.
     */
    private boolean currentOrientationIsLandscape;

    /**
     * Its colour comes from "bc" or "abc" in replaceImage, and onDraw skips the fill while that
     * colour int is 0.
     */
    private Paint paintBackground;

    /**
     * Selects the alternate keys "aa", "abc", "an" and "ai"; each click flips it, and initialize
     * sets it when a stored favourite matches this element.
     */
    private boolean backgroundToggled = false;

    private boolean autoHeight = false;

    /**
     * Extra line-break count computed in replaceImage; any value above 0 sends onDraw down the
     * per-line path even when the text would fit on one line.
     */
    private int forceNewLines;
    private float textX, textY;

    private boolean autoWidth = false;

    /**
     * When false, borderWidth stays 0, so relayoutView adds nothing around the content size.
     */
    private boolean border = false;

    private int borderWidth = 0;

    private int cornerRadius = 0;
    /**
     * Created on the first draw and then resized in place to the measured size on later draws.
     */
    private RectF rectCorner = null;

    private WidgetViewController widgetViewController;

    /**
     * The text actually painted; null or empty means onDraw draws no text at all.
     */
    private String textLabel = null;
    private TextViewCustomFont textView;

    /**
     * Holds the chosen image reference only while replaceImage builds a request; it is reset to
     * null afterwards, and the view tag keeps the reference instead.
     */
    private String selectedImage = null;

    public String avi;

    public String zn;
    public String bz;

    /**
     * Target alpha; oldalpha is where the next fade starts, and bzad is multiplied by 1000 to give
     * the fade duration in milliseconds (0.5 gives 500).
     */
    public float alpha = 1.0f;
    public float oldalpha = 1.0f;
    public float bzad = 0.5f;

    /**
     * Size and position in the units that iPhoneXToAndroid takes and androidXToiPhone returns;
     * width and height exclude the border.
     */
    public int height;
    public int width;
    public int x;
    public int y;

    /**
     * The map passed in by the caller; size, position and text are written back into it, so any
     * other holder of the same map sees those changes.
     */
    private HashMap<String, Object> element;

    // true means scale with the screen size
    public boolean scaleVertically = true;
    public boolean scaleHorizontally = true;

    /**
     * Passed to iPhoneXToAndroid and iPhoneYToAndroid only when converting margins, never when
     * converting sizes.
     */
    public String scaleHorizontallyAlignment = "c";
    public String scaleVerticallyAlignment = "c";

    public boolean drag;
    public boolean dragx;
    public boolean dragy;
    /**
     * Snap animation duration in milliseconds, taken from "snapd" times 1000, so 0.25 gives 250.
     */
    public int snapd;
    public int minx;
    public int miny;
    /**
     * A value of -1 for maxx or maxy means the drag bound is UtilitiesClass.getWidth() or
     * getHeight().
     */
    public int maxx;
    public int maxy;
    /**
     * Raw screen coordinates of the previous touch event; each ACTION_MOVE step uses the
     * difference from these.
     */
    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * When set, mediaPlayerUpdated rewrites the label text; "pd", "td" and "rd" choose which time
     * is shown.
     */
    public String mp;
    /**
     * Degrees passed to canvas.rotate, which turns the content about the view's top-left corner.
     */
    public int angle;

    /**
     * Initializes only the superclass; no element-based setting is read and every field keeps its
     * default.
     */
    public LabelPrimitive(Context context){super(context);}


    /**
     * Reads the settings that do not depend on initialize, registers receivers for
     * "navControllerNavigated" when "bz" or "zn" is set and for media updates when "mp" is set,
     * and prepares the paint and the off-screen text view.
     */
    public LabelPrimitive(HashMap<String, Object> elem, final WidgetViewController vc)
    {
        super(vc.parentActivity);

        element = elem;
        avi = GenericViewController.getVarValueString(element,element,"avi","");

        widgetViewController = vc;

        currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;

        zn = GenericViewController.getVarValueString(element, element, "zn", null);

        bz = GenericViewController.getVarValueString(element, element, "bz", null);
        bzad = GenericViewController.getVarValueFloat(element, element, "bzad", 0.5f);

        // One receiver serves both keys: "bz" drives fading, and "zn" drives the title text.
        if (bz != null || zn != null)
        {
            try
            {
                LocalBroadcastManager.getInstance(vc.parentActivity).registerReceiver(navControllerNavigated,
                        new IntentFilter("navControllerNavigated"));
            }catch (Exception e){}

            // If the view named by "zn" is already active, its title ("title" from its configs,
            // falling back to this element's "znd") is broadcast right away. LocalBroadcastManager
            // queues the delivery, so this label's own receiver, registered just above, also gets
            // it.
            final GenericViewController view = GlobalSettings.activeViews.get(zn);
            if (view != null)
            {
                LocalBroadcastManager.getInstance(vc.parentActivity).sendBroadcast(new Intent("navControllerNavigated").
                        putExtra("navz", zn).
                        putExtra("title", GenericViewController.getVarValueLocalizedString(view.configs, view.configs, "title", GenericViewController.getVarValueString(element, element, "znd", ""))));
            }
        }

        // The receiver is registered only when "mp" is present; onDestroy unregisters it inside
        // the same try block as the navigation receiver.
        mp = GenericViewController.getVarValueString(element,element,"mp",null);
        if (mp != null)
        {
            try
            {
                LocalBroadcastManager.getInstance(vc.parentActivity).registerReceiver(mediaPlayerUpdated,
                    new IntentFilter("com.minevel.mp.notifications.update"));
            }catch (Exception e){}
        }
        // default is no
        drag = GenericViewController.getVarValueString(element, element, "drag", "no").equals("yes");

        // default is yes
        dragx = GenericViewController.getVarValueString(element, element, "dragx", "yes").equals("yes");

        // default is yes
        dragy = GenericViewController.getVarValueString(element, element, "dragy", "yes").equals("yes");

        // default 0.0
        snapd = (int)(GenericViewController.getVarValueFloat(element,element,"snapd",0.0f)*1000.f);

        //0,0,-1,-1 is full frame screen
        minx = GenericViewController.getVarValueInteger(element, element, "minx", 0);

        miny = GenericViewController.getVarValueInteger(element, element, "miny", 0);

        maxx = GenericViewController.getVarValueInteger(element, element, "maxx", -1);

        maxy = GenericViewController.getVarValueInteger(element, element, "maxy", -1);

        angle = GenericViewController.getVarValueInteger(element, element, "angle", 0);

        // Anti-aliased fill paint for the rounded background; replaceImage sets its colour.
        paintBackground = new Paint();
        paintBackground.setStyle(Paint.Style.FILL);
        paintBackground.setAntiAlias(true);
        paintBackground.setDither(true);
        paintBackground.setFilterBitmap(true);

        // The text view is not attached here: onDraw measures and lays it out by hand to get line
        // breaks and font metrics, and draws with its Paint.
        textView = new TextViewCustomFont(vc.parentActivity);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        textView.setLayoutParams(layoutParams);
    }

    /**
     * Draws, in order, the fill, the superclass image and border, and then the text. In auto-size
     * mode it can end early after publishing a new size, and the draw that follows the relayout
     * paints the text.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Keeps the layer and fill bounds equal to the current measured size.
        if (rectCorner == null)
            rectCorner = new RectF(0, 0, super.getMeasuredWidth(), super.getMeasuredHeight());
        else
        {
            rectCorner.right = super.getMeasuredWidth();
            rectCorner.bottom = super.getMeasuredHeight();
        }

        // Everything drawn until restoreToCount, the superclass image included, goes through a
        // layer at this alpha; for example, alpha 0.5 rounds to 128 of 255. Every return path
        // restores to saveCount.
        int saveCount = canvas.saveLayerAlpha(rectCorner, Math.round(alpha * 255.0f), Canvas.ALL_SAVE_FLAG);
        canvas.rotate(angle);
        this.setVisibility(VISIBLE);

        // A colour int of 0 has zero alpha, so the fill is skipped rather than drawn invisibly.
        if (paintBackground.getColor() != 0)
        {
           canvas.drawRoundRect(rectCorner, cornerRadius, cornerRadius, paintBackground);
        }

        // Drawn after the fill and before the text, so the image sits between them.
        super.onDraw(canvas);

        if (textLabel != null && !textLabel.equals(""))
        {
            // Fixed size: measuring exactly to the view box makes the text view's Layout break
            // lines at the same width the text is later drawn into.
            if(!autoWidth && !autoHeight)
            {
                textView.measure(View.MeasureSpec.makeMeasureSpec(super.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(super.getMeasuredHeight(),View.MeasureSpec.EXACTLY));

                // Lay out the text view
                textView.layout(0, 0, textView.getMeasuredWidth(),
                        textView.getMeasuredHeight());
            }
            else if (autoHeight)
            {
                // When both "aw" and "ah" are set, this auto-height branch wins. The width stays
                // fixed and the height is unbounded, so getLineCount gives every wrapped line.
                textView.setSingleLine(false);

                textView.measure(View.MeasureSpec.makeMeasureSpec(super.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                // Lay out the text view
                textView.layout(0, 0, textView.getMeasuredWidth(),
                        textView.getMeasuredHeight());

                Paint.FontMetrics fm = textView.getPaint().getFontMetrics();
                // Includes leading here; for example, ascent -12, descent 3 and leading 1 give 16
                // pixels.
                int lineHeight = Math.round(Math.abs(fm.ascent) + Math.abs(fm.descent) + Math.abs(fm.leading) );

                // A missing, zero or negative "nl" means no limit; it is then capped at the real
                // line count.
                int nl = GenericViewController.getVarValueInteger(element, element, "nl", Integer.MAX_VALUE);
                if (nl <= 0)
                    nl = Integer.MAX_VALUE;

                nl = Math.min(nl,textView.getLineCount());

                // Pixel height passed to the conversion is lineHeight times (lines + 1); with a
                // line height of 16 and 3 lines that is 64, and the raw top and bottom paddings
                // are added after conversion.
                int temph = UtilitiesClass.androidYToiPhone(lineHeight + lineHeight*Math.min(nl, textView.getLineCount()), scaleVertically)+topPadding+bottomPadding;
                // A changed height, or the first auto pass, is stored under the tablet or phone
                // keys, reported to the controller and laid out again, and this draw is abandoned.
                // The invalidate in relayoutView brings another draw, which reaches the text once
                // temph equals height.
                if (temph != height || firstRun)
                {
                    firstRun = false;
                    height = temph;
                    element.put(GlobalSettings.deviceIsTablet ? "padh" : "h", height);
                    element.put(GlobalSettings.deviceIsTablet ? "padlh" : "lh", height);
                    widgetViewController.widgetSizeChanged(LabelPrimitive.this);
                    relayoutView(0);
                    canvas.restoreToCount(saveCount);
                    return;
                }
            }
            else if(autoWidth)
            {
                // Auto width keeps the measured height fixed and lets the width grow on one line.
                textView.setSingleLine(true);

                textView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(super.getMeasuredHeight(),View.MeasureSpec.EXACTLY));
                // Lay out the text view
                textView.layout(0, 0, textView.getMeasuredWidth(),
                        textView.getMeasuredHeight());

                // The width comes from the full label's measured length, converted with
                // androidXToiPhone, plus the raw left and right paddings.
                int tempw =UtilitiesClass.androidXToiPhone((int) textView.getPaint().measureText(textLabel),scaleHorizontally) +leftPadding+rightPadding;
                if (tempw != width || firstRun)
                {
                    firstRun = false;
                    width = tempw;
                    element.put(GlobalSettings.deviceIsTablet ? "padw" : "w", width);
                    element.put(GlobalSettings.deviceIsTablet ? "padlw" : "lw", width);
                    widgetViewController.widgetSizeChanged(LabelPrimitive.this);
                    relayoutView(0);
                    canvas.restoreToCount(saveCount);
                    return;
                }
            }

            // Leading is left out here; the per-line loop adds it between baselines instead.
            Paint.FontMetrics fm = textView.getPaint().getFontMetrics();
            int lineHeight = Math.round(Math.abs(fm.ascent) + Math.abs(fm.descent));

            // keep the line height within the view height
            if (lineHeight>super.getMeasuredHeight())
                lineHeight=super.getMeasuredHeight()-1;

            // The same "nl" rule as above: zero or less means unlimited, capped at the lines the
            // Layout produced.
            int nl = GenericViewController.getVarValueInteger(element, element, "nl", Integer.MAX_VALUE);
            if (nl <= 0)
                nl = Integer.MAX_VALUE;

            nl = Math.min(nl,textView.getLineCount());

            // textY first holds the usable height in pixels. For example, a height of 100 with
            // padding of 10 at the top and bottom leaves 80, and a line height of 16 allows
            // floor(80/16) = 5 lines.
            textY = super.getMeasuredHeight() - GenericViewController.getIntegerRatio(topPadding) - GenericViewController.getIntegerRatio(bottomPadding);
            // limit the line count to the lines that fit into the available height
            nl = Math.min(nl, autoHeight?textView.getLineCount():(int)Math.floor(textY/lineHeight));


            // Top alignment puts the first baseline one line height below the top padding.
            if (verticalAlignment.equals("t"))
            {
                textY = GenericViewController.getIntegerRatio(topPadding)+lineHeight;
            }
            else         // bottom alignment: start so that the last line ends at the bottom padding
            if (verticalAlignment.equals("b"))
            {
                // Example: height 100, line height 16, bottom padding 10, 2 lines and descent 3
                // give a first baseline at 100 + 16 - 10 - 32 - 3 = 71.
                textY = super.getMeasuredHeight() +lineHeight - GenericViewController.getIntegerRatio(bottomPadding)  - nl*lineHeight - Math.abs(fm.descent);
            }
            else // otherwise center the lines vertically
            {
                // Example: height 100, padding 10 and 10, 2 lines of 16 give (100 - 20 - 32) / 2 +
                // 16 + 10 = 50 for the first baseline.
                textY = (super.getMeasuredHeight() - GenericViewController.getIntegerRatio(topPadding) - GenericViewController.getIntegerRatio(bottomPadding) - nl*lineHeight)/2+lineHeight + GenericViewController.getIntegerRatio(topPadding);
            }

            // Width of the whole label, which decides between the single-line and per-line paths
            // below.
            float fWidth = textView.getPaint().measureText(textLabel);

            // The per-line path runs when the label is wider than the padded box or when forced
            // line breaks were counted.
            if(fWidth>super.getMeasuredWidth() - GenericViewController.getIntegerRatio(leftPadding) - GenericViewController.getIntegerRatio(rightPadding) || forceNewLines>0)
            {
                // The baseline for each line, truncated to a whole pixel.
                int iOffset = (int)textY;

                for (int i = 0; i < nl; i++)
                {
                    // The line's character range comes from the text view's Layout, which matches
                    // textLabel because replaceImage read textLabel back from the view.
                    String pszString = textLabel.substring(textView.getLayout().getLineStart(i), textView.getLayout().getLineEnd(i));

                    fWidth = textView.getPaint().measureText(pszString);

                    // Only the last drawn line can get "..." — either when more lines exist beyond
                    // nl, or when every line is shown but the last is still wider than the view.
                    if (i== nl-1 && (i!=textView.getLineCount()-1 || (nl==textView.getLineCount() && fWidth>super.getMeasuredWidth() && super.getMeasuredWidth()>0)))
                    {
                        if (pszString.length()>4)
                        {
                            try
                            {
                                // breakText counts the characters that fit in the padded width;
                                // four are dropped and "..." is appended, so 20 fitting characters
                                // keep 16. If the cut index would be negative, substring throws,
                                // the exception is caught, and the line stays as it was.
                                pszString = pszString.substring(0, textView.getPaint().breakText(pszString, true, super.getMeasuredWidth() - GenericViewController.getIntegerRatio(leftPadding) - GenericViewController.getIntegerRatio(rightPadding), null) - 4) + "...";
                            }catch (Exception e){}
                        }
                        else
                            pszString = "...";
                    }

                    // Position the line according to the horizontal alignment
                    if (horizontalAlignment.equals("l"))
                    {
                        // Left alignment starts each line at the converted left padding.
                        textX = GenericViewController.getIntegerRatio(leftPadding);
                    }
                    else
                    if (horizontalAlignment.equals("r"))
                    {
                        // Right alignment ends the line at the right padding.
                        textX = super.getMeasuredWidth() - fWidth - GenericViewController.getIntegerRatio(rightPadding);
                    }
                    else
                    {
                        // Example: width 200, padding 10 and 10, line width 80 give (200 - 20 -
                        // 80) / 2 + 10 = 60.
                        textX = (super.getMeasuredWidth() - GenericViewController.getIntegerRatio(leftPadding) - GenericViewController.getIntegerRatio(rightPadding) - fWidth) / 2 + GenericViewController.getIntegerRatio(leftPadding);
                    }


                    // drawText draws a single line, so line-break characters are removed; the line
                    // breaks themselves come from the Layout ranges.
                    canvas.drawText(pszString.replace("\r\n","").replace("\n",""), textX, iOffset, textView.getPaint());

                    // The compound assignment narrows the float sum back to an int, so any
                    // fractional leading is dropped on each step.
                    iOffset += lineHeight + Math.abs(fm.leading);
                }
            }
            else
            {
                if (horizontalAlignment.equals("l"))
                {
                    textX = GenericViewController.getIntegerRatio(leftPadding);
                }
                else
                if (horizontalAlignment.equals("r"))
                {
                    textX = super.getMeasuredWidth() - fWidth - GenericViewController.getIntegerRatio(rightPadding);
                }
                else
                {
                    textX = (super.getMeasuredWidth() - GenericViewController.getIntegerRatio(leftPadding) - GenericViewController.getIntegerRatio(rightPadding) - fWidth) / 2f + GenericViewController.getIntegerRatio(leftPadding);
                }

                // The single-line case draws the whole label at the aligned baseline computed
                // above.
                canvas.drawText(textLabel.replace("\r\n","").replace("\n",""), textX, textY , textView.getPaint());
            }
        }
        // Closes the alpha layer opened at the start of this draw.
        canvas.restoreToCount(saveCount);
    }

    /**
     * Makes the first auto-size pass publish its size even if it equals the stored value. One flag
     * serves both auto modes and is cleared once.
     */
    boolean firstRun = true;

    /**
     * Reads sizing and interaction settings and installs at most one touch handler. When
     * doNotInitialize is true, replaceImage is not called, so text, colours and image stay unset
     * until it runs.
     */
    public void initialize(boolean doNotInitialize)
    {
        border = GenericViewController.getVarValueString(element, element, "border","no").equals("yes");
        if (border)
        {
            // "borders" is read only when "border" is "yes", with 1 as the default.
            borderWidth = GenericViewController.getVarValueInteger(element, element, "borders", 1);
        }

        cornerRadius = GenericViewController.getVarValueInteger(element, element, "cr", 0);

        // These flags choose the branch in onDraw that writes measured sizes back into the
        // element.
        autoWidth = GenericViewController.getVarValueString(element,element,"aw","no").equals("yes");
        autoHeight = GenericViewController.getVarValueString(element,element,"ah","no").equals("yes");

        // A click listener is installed only when "a" has a value.
        if (GenericViewController.getVarValueString(element,element,"a",null) != null)
        {
            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // While toggled, "aa" selects the alternative action; otherwise, or when "aa"
                    // is absent, the primary action runs.
                    if (backgroundToggled && element.get("aa")!=null)
                    {
                        ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "a"), widgetViewController);
                    }
                    else
                    if (element.get("a")!=null)
                    {
                        ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(element), widgetViewController);
                    }

                    // Flipped after the action runs, so each action sees the state from before the
                    // click.
                    toggleBackground();
                }
            });
        }

        // Drag takes precedence over swipe; both use setOnTouchListener, so only one of them can
        // be installed.
        if (drag)
        {
            setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // The cast requires the view's parent to be a RelativeLayout, and the same
                    // params object is changed and then set back.
                    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) LabelPrimitive.this.getLayoutParams();

                    switch (event.getAction())
                    {
                        // Global touch handling is switched off for the duration of the drag and
                        // switched back on at ACTION_UP or ACTION_CANCEL.
                        case MotionEvent.ACTION_DOWN:
                            // disable global touch when pressing label that is dragged
                            LocalBroadcastManager.getInstance(widgetViewController.parentActivity).sendBroadcast(new Intent("touchEnablerWidget")
                                    .putExtra("touchState", false));

                            // Raw screen coordinates keep the deltas correct while the view itself
                            // moves under the finger.
                            mLastTouchX = event.getRawX();
                            mLastTouchY = event.getRawY();
                        break;

                        case MotionEvent.ACTION_MOVE:
                        {
                            final float x = event.getRawX();
                            final float y = event.getRawY();
                            final int dx = (int) (x - mLastTouchX);
                            final int dy = (int) (y - mLastTouchY);

                            if (dragx)
                            {
                                // The step is applied and then fully undone if it leaves the
                                // bounds, so the view stops at its last position inside them; for
                                // example, a margin of 3 with a bound of 0 and dx -5 goes to -2
                                // and back to 3.
                                layoutParams.leftMargin += dx;

                                // keep within the horizontal bounds
                                if (layoutParams.leftMargin < UtilitiesClass.iPhoneXToAndroid(minx, scaleHorizontally, scaleHorizontallyAlignment)
                                    ||
                                    layoutParams.leftMargin > UtilitiesClass.iPhoneXToAndroid(maxx == -1?UtilitiesClass.getWidth():maxx, scaleHorizontally, scaleHorizontallyAlignment))
                                {
                                    layoutParams.leftMargin -= dx;
                                }

                                // The dragged position is stored in converted units under the
                                // tablet or phone keys.
                                element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", UtilitiesClass.androidXToiPhone(layoutParams.leftMargin, scaleHorizontally));
                                element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", UtilitiesClass.androidXToiPhone(layoutParams.leftMargin, scaleHorizontally));
                            }

                            if (dragy)
                            {
                                layoutParams.topMargin += dy;

                                // keep within the vertical bounds
                                if (layoutParams.topMargin < UtilitiesClass.iPhoneYToAndroid(miny, scaleVertically, scaleVerticallyAlignment)
                                    ||
                                    layoutParams.topMargin > UtilitiesClass.iPhoneYToAndroid(maxy == -1?UtilitiesClass.getHeight():maxy, scaleVertically, scaleVerticallyAlignment))
                                {
                                    layoutParams.topMargin -= dy;
                                }

                                element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", UtilitiesClass.androidYToiPhone(layoutParams.topMargin, scaleVertically));
                                element.put(GlobalSettings.deviceIsTablet ? "padly" : "ly", UtilitiesClass.androidYToiPhone(layoutParams.topMargin, scaleVertically));
                            }

                            // Setting the params again makes the parent lay the view out at the
                            // new margins.
                            LabelPrimitive.this.setLayoutParams(layoutParams);

                            mLastTouchX = x;
                            mLastTouchY = y;

                        }
                        break;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:

                            // re-enable global touch
                            LocalBroadcastManager.getInstance(widgetViewController.parentActivity).sendBroadcast(new Intent("touchEnablerWidget")
                                    .putExtra("touchState", true));

                            // Snap lists are read per orientation. Sorting matters for ties: the
                            // loop below replaces only on a strictly closer value, so a tie goes
                            // to the smaller point.
                            ArrayList<Integer> snaplx = GenericViewController.getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape?"snaplx":"snapx", null);
                            if (snaplx!=null)
                            {
                                Collections.sort(snaplx);
                            }

                            ArrayList<Integer> snaply;
                            snaply = GenericViewController.getVarArrayInteger(element, element,  GlobalSettings.currentOrientationIsLandscape?"snaply":"snapy", null);

                            if (snaply!=null)
                            {
                                Collections.sort(snaply);
                            }

                            // snap to the nearest value
                            if (snaplx!=null)
                            {
                                // With a single snap point, the view always goes there, however
                                // far away it is.
                                if (snaplx.size()==1)
                                {
                                    x = snaplx.get(0);

                                    element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", x);
                                    element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", x);
                                }
                                else
                                {
                                    int x1 = snaplx.get(0);
                                    // x and y here are the public fields, because the locals with
                                    // those names exist only inside the ACTION_MOVE block.
                                    x = UtilitiesClass.androidXToiPhone(layoutParams.leftMargin, scaleHorizontally);
                                    for (int x2 : snaplx)
                                    {
                                        // Nearest-point search; for example, points 0, 100 and 200
                                        // with x at 140 select 100, since 40 is less than 60.
                                        if (Math.abs(x-x1) > Math.abs(x2-x))
                                            x1 = x2;
                                    }

                                    x = x1;
                                    element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", x);
                                    element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", x);
                                }
                            }

                            if (snaply!=null)
                            {
                                if (snaply.size()==1)
                                {
                                    y = snaply.get(0);

                                    element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", y);
                                    element.put(GlobalSettings.deviceIsTablet ? "padly" : "ly", y);
                                }
                                else
                                {
                                    int y1 = snaply.get(0);
                                    y = UtilitiesClass.androidYToiPhone(layoutParams.topMargin, scaleVertically);

                                    for (int y2 : snaply)
                                    {
                                        if (Math.abs(y-y1) > Math.abs(y2-y))
                                            y1 = y2;
                                    }

                                    y = y1;
                                    element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", y);
                                    element.put(GlobalSettings.deviceIsTablet ? "padly" : "ly", y);
                                }
                            }

                            // An axis without a snap list animates from and to its current margin,
                            // and x or y is refreshed from that margin.
                            if (snaplx!=null || snaply!=null)
                            {
                                if (snaplx == null)
                                    x = UtilitiesClass.androidXToiPhone(layoutParams.leftMargin, scaleHorizontally);
                                if (snaply == null)
                                    y = UtilitiesClass.androidYToiPhone(layoutParams.topMargin, scaleVertically);
                                ResizeAnimation ra = new ResizeAnimation(LabelPrimitive.this, layoutParams.leftMargin, layoutParams.topMargin,
                                        snaplx != null ? UtilitiesClass.iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment) : layoutParams.leftMargin,
                                        snaply != null ? UtilitiesClass.iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment) : layoutParams.topMargin);
                                // snapd is in milliseconds; 0 makes the move effectively
                                // immediate.
                                ra.setDuration(snapd);

                                LabelPrimitive.this.startAnimation(ra);
                            }

                            mLastTouchX = event.getRawX();
                            mLastTouchY = event.getRawY();
                        break;
                    }

                    // Returning true consumes every event, so the standard click handling in View
                    // never sees these touches.
                    return true;
                }
            });
        }
        else
        if (GenericViewController.getVarValueString(element, element, "swipe", "no").equals("yes"))
        {
            // Each swipe direction runs the action found under its own key prefix.
            setOnTouchListener(new OnSwipeTouchListener(widgetViewController.parentActivity)
            {
                @Override
                public boolean onSwipeLeft()
                {
                    ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swl"), widgetViewController);
                    return true;
                }

                @Override
                public boolean onSwipeRight()
                {
                    ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swr"), widgetViewController);
                    return true;
                }

                @Override
                public boolean onSwipeTop()
                {
                    ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swt"), widgetViewController);
                    return true;
                }

                @Override
                public boolean onSwipeBottom()
                {
                    ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swb"), widgetViewController);
                    return true;
                }
            });
        }

        // Load favorites toggle states
        if (element.get("afavcat")!=null)
        {
            // Favourites are stored in shared preferences under "appc_favs" followed by the
            // "afavcat" value.
            String favoritesCategory = "appc_favs" + GenericViewController.getString(element, "afavcat");

            // Retrieve array
            ArrayList<HashMap<String, Object>> faves = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(favoritesCategory, new ArrayList<HashMap<String, Object>>());

            for (int i = 0; i < faves.size(); i++)
            {
                HashMap<String, Object> fv = faves.get(i);

                // Matches when "itm" equals "afavitm", and either both keys are present and equal
                // or the stored entry has no "appc_favs_key" at all.
                if (fv.get("itm")!=null && element.get("afavitm")!=null &&
                        GenericViewController.getString(fv,"itm").equals(GenericViewController.getString(element,"afavitm")) &&
                        ((fv.get("appc_favs_key")!=null && element.get("afavkey")!=null && GenericViewController.getString(fv,"appc_favs_key").equals(GenericViewController.getString(element,"afavkey"))) ||
                        fv.get("appc_favs_key")==null)
                        )
                {
                    // Starts the label in its alternate look once replaceImage runs.
                    backgroundToggled = true;
                }
            }
        }

        // replaceImage is called only after backgroundToggled has been settled above, so the first
        // load already uses the right keys.
        if (!doNotInitialize)
            replaceImage();
    }

    /**
     * runOnUiThread runs the block at once when called on the UI thread and posts it otherwise. A
     * duration of 0 applies the layout directly; any other value animates over that many
     * milliseconds.
     */
    @TargetApi(11)
    public void relayoutView(int duration)
    {
        widgetViewController.parentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) LabelPrimitive.this.getLayoutParams();

                // The border is added on both sides of the laid out size. For example, width 100
                // with border 2 becomes 104; the stored size stays 100.
                int w = width + borderWidth * 2;
                int h = height + borderWidth * 2;

                // Image keys can have landscape variants, so a change in orientation since the
                // last load triggers a reload.
                if (currentOrientationIsLandscape != GlobalSettings.currentOrientationIsLandscape)
                {
                    currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
                    replaceImage();
                }

                if (duration == 0)
                {
                    // Sizes are converted without the alignment argument, and margins with it.
                    layoutParams.width = UtilitiesClass.iPhoneXToAndroid(w, scaleHorizontally);
                    layoutParams.height = UtilitiesClass.iPhoneYToAndroid(h, scaleVertically);
                    layoutParams.leftMargin = UtilitiesClass.iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment);
                    layoutParams.topMargin = UtilitiesClass.iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment);

                    LabelPrimitive.this.setLayoutParams(layoutParams);

                    // A zero-length alpha animation moves from oldalpha to alpha; on API 18 and
                    // higher, setFillAfter keeps the final alpha after it ends.
                    AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
                    if (Build.VERSION.SDK_INT >= 18)
                        aa.setFillAfter(true);
                    aa.setDuration(0);
                    LabelPrimitive.this.startAnimation(aa);
                }
                else
                {
                    AnimationSet anims = new AnimationSet(true);                // share the interpolator between the animations
                    if (Build.VERSION.SDK_INT >= 18)
                        anims.setFillAfter(true);
                    anims.setInterpolator(new LinearInterpolator());            // for steady animation
                    // Animates from the params' current size and margins to the converted targets.
                    ResizeAnimation ra = new ResizeAnimation(
                        LabelPrimitive.this,
                        layoutParams.width,
                        layoutParams.height,
                        UtilitiesClass.iPhoneXToAndroid(w, scaleHorizontally),
                        UtilitiesClass.iPhoneYToAndroid(h, scaleVertically),
                        layoutParams.leftMargin,
                        layoutParams.topMargin,
                        UtilitiesClass.iPhoneXToAndroid(x, scaleHorizontally, scaleHorizontallyAlignment),
                        UtilitiesClass.iPhoneYToAndroid(y, scaleVertically, scaleVerticallyAlignment)
                    );

                    AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);

                    anims.addAnimation(ra);
                    anims.addAnimation(aa);
                    // Set on the AnimationSet, so both the resize and the fade use this duration.
                    anims.setDuration(duration);

                    LabelPrimitive.this.startAnimation(anims);
                }

                // disable touches if hiding
                if (alpha == 0f)
                {
                    // Visibility and clickability change at once, while the animation plays.
                    setVisibility(View.GONE);
                    LabelPrimitive.this.setClickable(false);
                }
                else
                {
                    LabelPrimitive.this.setVisibility(View.VISIBLE);

                    // Any "td" value other than "no" leaves the label unclickable while it is
                    // visible.
                    if (GenericViewController.getVarValueString(element,element,"td","no").equals("no"))
                        LabelPrimitive.this.setClickable(true);
                    else
                        LabelPrimitive.this.setClickable(false);
                }

                // Forces a new draw, which auto-size mode needs to check its size again.
                invalidate();
            }
        });
    }

    /**
     * Reloads the colours, text, text styling, padding and image from the element, choosing
     * alternate keys while toggled, then recomputes clickability and forced line breaks and
     * requests a redraw.
     */
    public void replaceImage()
    {
        String bc;

        if (backgroundToggled && element.get("abc")!=null)
            bc = GenericViewController.getString(element,"abc");
        else
            bc = GenericViewController.getVarValueString(element,element,"bc","transparent");

        if (border)
        {
            setBorderWidth(borderWidth);

            setBorderColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element, element,"borderc","000000")));
        }

        paintBackground.setColor(UtilitiesClass.getColorFromString(bc));

        // The alternate text "an" is used only while toggled and present; otherwise it is "n",
        // which may be null.
        String labelWithExternalParameterSubstituted = backgroundToggled && element.get("an") != null ? GenericViewController.getString(element,"an") : GenericViewController.getVarValueString(element,element,"n",null);

        this.textLabel = GenericViewController.localizedString(labelWithExternalParameterSubstituted);

        if (textView != null && textLabel != null)
        {
            // setCustomText may change the text, so textLabel is read back; the Layout line
            // offsets used in onDraw index into this exact string.
            textView.setCustomText(textLabel);
            textLabel = textView.getText().toString(); // get custom text as text

            horizontalAlignment = GenericViewController.getVarValueString(element,element, "na", "l");
            verticalAlignment = GenericViewController.getVarValueString(element,element,"nva","c");

            int nl = GenericViewController.getVarValueInteger(element, element, "nl", 0);
            // Only a positive "nl" limits the text view's lines; onDraw applies its own "nl" cap
            // when drawing.
            if (nl > 0)
                textView.setMaxLines(GenericViewController.getInteger(element, "nl"));

            textView.setTypeface(GenericViewController.getVarValueString(element,element, "nf", "default"));

            fontSize = GenericViewController.getVarValueInteger(element,element,"ns",13);

            // Scales the font by the horizontal conversion ratio in integer arithmetic; for
            // example, size 13 with width 100 mapping to 150 pixels gives 1950 / 100 = 19. With
            // width 0, the size is not set.
            if (width != 0)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize*UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally)/width);

            textView.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element,element,"nc","000000")));
            // onDraw draws with this Paint directly, so its colour has to match the text colour.
            textView.getPaint().setColor(textView.getTextColors().getDefaultColor());

            if (element.get("np") != null)
            {
                // Formats are "all", "vertical::horizontal" or "top::right::bottom::left"; for
                // example, "4::8" gives 4 at the top and bottom and 8 at left and right. Three
                // parts change nothing, and parseInt throws on text that is not a number.
                String[] pos = GenericViewController.getString(element, "np").split("::", -1);

                if (pos.length ==1)
                {
                    leftPadding = topPadding = rightPadding = bottomPadding  = Integer.parseInt(pos[0]);
                }
                else
                if (pos.length ==2)
                {
                    topPadding = bottomPadding = Integer.parseInt(pos[0]);
                    leftPadding = rightPadding = Integer.parseInt(pos[1]);
                }
                else
                if (pos.length == 4)
                {
                    topPadding = Integer.parseInt(pos[0]);
                    leftPadding = Integer.parseInt(pos[3]);
                    rightPadding = Integer.parseInt(pos[1]);
                    bottomPadding = Integer.parseInt(pos[2]);
                }
            }
            else
            {
                leftPadding = GenericViewController.getVarValueInteger(element,element,"lnp", 0);
                rightPadding = GenericViewController.getVarValueInteger(element,element,"rnp", 0);
                topPadding = GenericViewController.getVarValueInteger(element,element,"tnp", 0);
                bottomPadding = GenericViewController.getVarValueInteger(element,element,"bnp", 0);
            }

            // Pixel padding on the text view narrows the width used for line breaking.
            textView.setPadding(GenericViewController.getIntegerRatio(leftPadding),
                    GenericViewController.getIntegerRatio(topPadding),
                    GenericViewController.getIntegerRatio(rightPadding),
                    GenericViewController.getIntegerRatio(bottomPadding));
        }

        // While toggled, "ai" is used with "i" as the fallback; landscape variants are chosen by
        // getVarValueStringLandscape.
        selectedImage = backgroundToggled ? GenericViewController.getVarValueStringLandscape(element,element,"ai",GenericViewController.getVarValueStringLandscape(element,element,"i",null)) : GenericViewController.getVarValueStringLandscape(element,element,"i",null);

        if (selectedImage != null)
        {
            // The tag remembers the last image requested, so the same reference is not requested
            // twice; the cast expects only string tags on this view.
            if (this.getTag()==null || (this.getTag()!=null && !(((String) this.getTag()).equals(selectedImage))))
            {
                ImageManager.ImageRequest imgreq=new ImageManager.ImageRequest();

                imgreq.aviOfView = widgetViewController.avi;

                // Size hints are sent only when both dimensions are known.
                if (width!=0 && height!=0)
                {
                    imgreq.width = UtilitiesClass.iPhoneXToAndroid(width, scaleHorizontally);
                    imgreq.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
                }

                imgreq.url=selectedImage;
                imgreq.labelPrimitive = true;

                imgreq.radius=GenericViewController.getVarValueInteger(element,element,"cr",0);

                imgreq.imageView=LabelPrimitive.this;

                // Cap insets are used only when both "ilc" and "itc" are nonzero; otherwise the
                // request carries the "icm" content mode, defaulting to "stf".
                if (GenericViewController.getVarValueInteger(element,element,"ilc",0)!=0 && GenericViewController.getVarValueInteger(element,element,"itc",0)!=0)
                {
                    imgreq.leftCap = GenericViewController.getVarValueInteger(element,element,"ilc",0);
                    imgreq.topCap = GenericViewController.getVarValueInteger(element,element,"itc",0);
                }
                else
                    imgreq.contentMode=GenericViewController.getVarValueString(element, element, "icm", "stf");

                // The request is recorded in the controller's map, keyed by this view, before it
                // is issued.
                widgetViewController.imgsToLoad.put(imgreq.imageView, imgreq);
                ImageManager.getInstance().getImage(imgreq);

                setTag(selectedImage);
                selectedImage = null;
            }
        }
        else
        {
            // With no image, the background and bitmap are cleared and the tag reset, so a later
            // image is always requested.
            if (getBackground() != null)
            {
                getBackground().setCallback(null);//stop circular reference and allow eligible drop
                setBackgroundDrawable(null);
            }

            setImageBitmap(null);
            setTag(null);
        }

        if (alpha==0f || !GenericViewController.getVarValueString(element,element,"td","no").equals("no"))
            LabelPrimitive.this.setClickable(false);
        else
            LabelPrimitive.this.setClickable(true);

        forceNewLines = 0;
        // Each StringTokenizer treats every delimiter character alone and merges runs of them;
        // "a\r\nb\nc" counts 3 - 1 = 2 with "\r\n" and 2 with "\n", giving 4.
        if (GenericViewController.getVarValueString(element,element,"fnl","no").equals("yes") && textLabel != null && (textLabel.contains(("\r\n"))||textLabel.contains(("\n"))))
        {
            if (textLabel.contains(("\r\n")))
            {
                forceNewLines += new StringTokenizer(textLabel,"\r\n").countTokens()-1;
            }

            if (textLabel.contains(("\n")))
            {
                forceNewLines += new StringTokenizer(textLabel,"\n").countTokens()-1;
            }
        }

        postInvalidate();
    }

    /**
     * Height in iPhone units, without the border that relayout adds around it.
     */
    public int contentHeight()
    {
        return height;
    }


    /**
     * Flips the toggle and reloads only when both "i" and "ai" exist; alternate text and colours
     * otherwise wait for the next replaceImage.
     */
    public void toggleBackground()
    {
        backgroundToggled = !backgroundToggled;

        if (element.get("i")!=null && element.get("ai")!=null)
        {
            replaceImage();
        }
    }

    /**
     * Clears the image and the tag, so the next replaceImage requests the image again.
     */
    public void recycleImages()
    {
        if (getBackground() != null)
        {
            getBackground().setCallback(null);//stop circular reference and allow eligible drop
            setBackgroundDrawable(null);
        }

        setImageBitmap(null);
        setTag(null);
    }

    /**
     * Releases the image and unregisters both receivers, ignoring any exception, then drops the
     * controller. Unlike recycleImages, it leaves the tag set.
     */
    public void onDestroy()
    {
        if (getBackground() != null)
        {
            getBackground().setCallback(null);//stop circular reference and allow eligible drop
            setBackgroundDrawable(null);
        }

        setImageBitmap(null);

        // unregister broadcasts
        try
        {
            LocalBroadcastManager.getInstance(widgetViewController.parentActivity).unregisterReceiver(navControllerNavigated);
            LocalBroadcastManager.getInstance(widgetViewController.parentActivity).unregisterReceiver(mediaPlayerUpdated);
        }
        catch (Exception e)
        {
        }

        widgetViewController = null;
    }

    /**
     * Reacts to "navz" groups: a match with "bz" fades the label in or out, and a match with "zn"
     * replaces its text with the broadcast title.
     */
    private BroadcastReceiver navControllerNavigated = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String group=intent.getStringExtra("navz");
            String title=intent.getStringExtra("title");
            boolean show=intent.getBooleanExtra("show", true);

            if(group!=null)
            {
                if (bz!=null && group.equals(bz))
                {
                    if (show)
                    {
                        // Showing fades from 0 to the alpha the controller gives for this element;
                        // hiding fades from the current alpha to 0.
                        oldalpha=0;
                        alpha=widgetViewController.getAlphaForElement(element);
                    }
                    else
                    {
                        oldalpha=alpha;
                        alpha = 0;
                    }

                    // "bzad" seconds become milliseconds for the fade.
                    LabelPrimitive.this.relayoutView((int)(bzad*1000));
                }

                if (zn!=null && group.equals(zn) && title != null)
                {
                    // The title replaces the drawn text and the text view's text. The next
                    // replaceImage restores "n".
                    textView.setCustomText(title);
                    LabelPrimitive.this.textLabel = textView.getText().toString();
                    LabelPrimitive.this.postInvalidate();
                }
            }
        }
    };

    // update text from media player
    private BroadcastReceiver mediaPlayerUpdated = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (LabelPrimitive.this.mp!=null)
            {
                if (LabelPrimitive.this.mp.equals("pd"))
                {
                    String temp = stringFromTimeInterval(APSMediaPlayer.getInstance().currentPlaybackTime());
                    element.put("n", temp);
                    element.put("an", temp);
                }
                else if (LabelPrimitive.this.mp.equals("td"))
                {
                    String temp = stringFromTimeInterval(APSMediaPlayer.getInstance().duration());
                    element.put("n", temp);
                    element.put("an", temp);
                }
                else if (LabelPrimitive.this.mp.equals("rd"))
                {
                    String temp = stringFromTimeInterval(APSMediaPlayer.getInstance().duration() -  APSMediaPlayer.getInstance().currentPlaybackTime());
                    element.put("n", temp);
                    element.put("an", temp);
                }

                // Runs for any non-null "mp" value, including values other than these three.
                replaceImage();
            }
        }
    };

    /**
     * Takes milliseconds; for example, 3725000 is 3725 seconds, which is 1 hour, 2 minutes and 5
     * seconds, giving "01:02:05", while 125000 gives "02:05". Locale.US keeps the digits ASCII.
     */
    public String stringFromTimeInterval(int interval)
    {
        int seconds = (interval / 1000) % 60;
        int minutes = ((interval / 1000) / 60) % 60;
        int hours = (interval / 1000) / 3600;

        if (hours > 0)
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        else
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
