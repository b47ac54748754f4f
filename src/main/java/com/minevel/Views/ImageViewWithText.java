/*
 * Paints a text label on top of a rounded image, keeping an internal TextViewCustomFont only for
 * its text, paint, color and line breaking. setup() stores the alignment, left margin, top offset
 * and row limit, and counts forced line breaks. onDraw() sizes that text view to the image, fits
 * as many rows as the height allows, cuts the last row with "..." when text is left over, and
 * positions each line by alignment. setup() must run before a non-empty label is drawn, because
 * onDraw() calls equals on the stored alignment.
 */
package com.minevel.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.StringTokenizer;

public class ImageViewWithText extends RoundedImageView{

	private String textLabel;
	private int backgroundColor;
	private Paint textBackgroundColor;
	public TextViewCustomFont textView;
	
	/**
	 * Row limit from setup(), where zero or less means no limit; onDraw() overwrites it with the
	 * rows that actually fit, so later draws are capped by the earlier result.
	 */
	private int rows;
	private int ittm;
	private float vaValue;
	private String alignment;
	private float naValue;
	private int textLeftMargin;
	/**
	 * Only zero versus positive matters: a positive count forces the multi-line path even when the
	 * label fits on one line.
	 */
	private int forceNewLines;
	
	public void setBackgroundColor(int color) {
        // lets hang on to a copy of our background color
        super.setBackgroundColor(color);
        backgroundColor = color;
    }
	
	protected void onDraw(Canvas canvas) {
		
    	// lets draw our background - first
		if(backgroundColor != 0)
        {
            canvas.drawColor(backgroundColor);
        }
		
		// continue drawing our view
        super.onDraw(canvas);
        
        // The label is re-read from textView on every draw, and setup() counts line breaks in the
        // text captured by the most recent draw, or in textView's text before the first draw.
        textLabel = textView.getText().toString();
        
    	if(!textLabel.equals(""))
        {
			// Measuring and laying out the hidden text view at the image's exact size is what
			// builds the Layout whose line starts and ends are read below.
			textView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), 
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
					MeasureSpec.EXACTLY));
			
			textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
			
			TextPaint textPaint = textView.getPaint(); 
			int textColor = textView.getTextColors().getDefaultColor();
			textPaint.setColor(textColor);
			
			int textHeight = Math.round(Math.abs(textPaint.ascent())+ Math.abs(textPaint.descent()));
			
			int maximumLines = rows <= 0 ? Integer.MAX_VALUE : rows;
			int ll = Math.min(maximumLines, textView.getLineCount());
			
			vaValue = (getMeasuredHeight() - ittm);
			// Example: height 100, ittm 10, textHeight 20 and 6 wrapped lines with no limit give
			// floor(90/20) = 4 rows, then (100-10-80)/2 = 5 px of centering space, so the first
			// baseline is 10+5+20 = 35.
			rows = Math.min(ll, (int)Math.floor(vaValue /(float)textHeight));
			int additionalVerticalSpace = (getMeasuredHeight() - ittm - rows*textHeight)/2;
			
			vaValue = ittm + additionalVerticalSpace + textHeight;
			
			float textMeasuredWidth = textPaint.measureText(textLabel);
			// Single-line mode strips the line breaks and draws the whole label at once, so it is
			// used only when the label is no wider than the view and no forced breaks were
			// counted.
			boolean singleLine = !(textMeasuredWidth > getMeasuredWidth())&& forceNewLines <= 0;
			
			if (singleLine) {
				
				if(alignment.equals("l"))
				{
		            naValue = textLeftMargin;
				}
                else if(alignment.equals("r"))
                {
                
                	// Right alignment puts the text flush with the right edge and then shifts it
                	// by the margin; centering instead takes the margin out of the width first.
                	naValue = (getMeasuredWidth()-textMeasuredWidth)+textLeftMargin;
                }
                else
                {
                	naValue = (getMeasuredWidth()-textLeftMargin-textMeasuredWidth)/2.0f + textLeftMargin;
                }

                canvas.drawText(textLabel.replace("\r\n","").replace("\n",""), naValue, vaValue,textPaint);
            }
			else {
				for (int i = 0; i < rows; i++) {
					
					int start = textView.getLayout().getLineStart(i);
					int end = textView.getLayout().getLineEnd(i);
					String str = textLabel.substring(start,end).replace("\r\n","").replace("\n","");
					
					// The last drawn row gets an ellipsis when wrapped lines remain below it, or
					// when every line fits but the label as a whole is wider than the view.
					if (i == rows - 1 && (i != textView.getLineCount() - 1 || (rows ==
							textView.getLineCount() && textMeasuredWidth > getMeasuredWidth())))
					{
						if (str.length() > 4) {
							// breakText gives how many characters fit in the width minus the
							// margin; four are dropped to make room, so if 30 fit, 26 are kept
							// plus "...".
							int adj = textPaint.breakText(str, true, getMeasuredWidth() - textLeftMargin, null) - 4;
							str = str.substring(0, adj) + "...";
						} 
						else 
						{
								str = "...";
						}
					}
					
					textMeasuredWidth = textPaint.measureText(str);
					
					if(alignment.equals("l"))
					{
						naValue = textLeftMargin;
					}
                	else if(alignment.equals("r"))
                	{
                		naValue = (getMeasuredWidth()-textMeasuredWidth)+textLeftMargin;
                	}
                	else
                	{
                		naValue = (getMeasuredWidth()-textLeftMargin-textMeasuredWidth)/2.0f + textLeftMargin;
                	}
	                
	                canvas.drawText(str, naValue, vaValue,textPaint);
					vaValue += textHeight;
				}
			}
		}			
    }
	
	public ImageViewWithText(Context context) {
	  super(context);
	  setupView(context);
	}
	
	public ImageViewWithText(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  setupView(context);
	}
	
	public ImageViewWithText(Context context, AttributeSet attrs, int defStyle) {
	  super(context, attrs, defStyle);
	  setupView(context);
	}

	
	private void setupView(Context ctx)
	{
		textView = new TextViewCustomFont(ctx);
		textView.setLayoutParams(new RelativeLayout.LayoutParams
	    			(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        
        textBackgroundColor = new Paint();
        textBackgroundColor.setStyle(Paint.Style.FILL);
        textBackgroundColor.setAntiAlias(true);
	
        backgroundColor = 0;
	}
	
	public void setup(String alignment,String fnl,int textLeftMargin,int ittm,int rows)
	{
		this.alignment = alignment;
		this.textLeftMargin = textLeftMargin;
		this.ittm = ittm;
		this.rows = rows;
		
		forceNewLines = 0;
		if(textLabel == null)
			textLabel = textView.getText().toString();
		// StringTokenizer treats each character of the delimiter string as a separator, so
		// "a\nb\nc" gives three tokens and two breaks; a "\r\n" label passes both checks, which
		// only makes the count larger.
		if(fnl.equals("yes") && (textLabel.contains("\r\n") || textLabel.contains("\n")))
		{
			if(textLabel.contains("\r\n"))
				forceNewLines += new StringTokenizer(textLabel,"\r\n").countTokens()-1;
			
			if(textLabel.contains("\n"))
				forceNewLines += new StringTokenizer(textLabel,"\n").countTokens()-1;
		}
	}
}
