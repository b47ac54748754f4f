/*
 * A WebView that, given a parent widget controller, decides once per touch gesture whether it or
 * its ancestors should handle the drag. ACTION_DOWN records the start point and blocks parent
 * interception. The first later event with a changed Y checks whether the content can still scroll
 * in the drag's direction. It then either keeps blocking and broadcasts "touchEnablerWidget" with
 * touchState false, or releases interception and broadcasts touchState true.
 */
package com.minevel.Views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.minevel.GenericViews.WidgetViewController;

public class WebViewCustom extends WebView{


    /**
     * Only checked for null; the one-argument constructor leaves it null, which turns the gesture
     * handling off.
     */
    private WidgetViewController widgetParent;
    private boolean touched;
    private float touchedX;
    private float touchedY;

    public WebViewCustom(Context context) {
        super(context);
    }

    public WebViewCustom(Context context, WidgetViewController inWidgetParent) {
        super(context);
        widgetParent = inWidgetParent;
    }

    public boolean onTouchEvent(MotionEvent event){
        if(widgetParent != null){
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                requestDisallowInterceptTouchEvent(true);
                touched = true;
                touchedX = event.getX();
                touchedY = event.getY();
            }else if(touched && event.getY() != touchedY) {
                float scrollX = event.getX() - touchedX;
                float scrollY = event.getY() - touchedY;

                int horizontal_position = getScrollX();
                int vertical_position = getScrollY();

                // && binds tighter than ||, so the view keeps the touch if it can scroll further
                // horizontally or vertically in the drag's direction. Example: the finger moves up
                // (scrollY -30) at vertical scroll 0 with range 2000 and height 800; 0 < 1200, so
                // the touch is kept.
                if(Math.abs(scrollX) > 0 && (scrollX > 0.0F ? horizontal_position > 0 : horizontal_position < computeHorizontalScrollRange() - getWidth()) || Math.abs(scrollY) > 0 && (scrollY > 0.0F ? vertical_position > 0 : vertical_position < computeVerticalScrollRange() - getHeight())){
                    try {
                        requestDisallowInterceptTouchEvent(true);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
                    } catch (Exception e){}
                }else{
                    try {
                        requestDisallowInterceptTouchEvent(false);
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));
                    } catch (Exception e){}
                }
                // Cleared so later moves in this gesture skip the check until the next
                // ACTION_DOWN.
                touched = false;
            }
        }
        // Every event still reaches the WebView whatever was decided above.
        return super.onTouchEvent(event);
    }
}
