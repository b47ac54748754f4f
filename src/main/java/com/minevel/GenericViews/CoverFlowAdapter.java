/*
 * Feeds a list of item maps into the cover-flow widget, building one recycled item view per
 * position with an image and an optional label. Sizes, reflection and the label switch come from
 * the owning CoverFlowController's fields. Per-item values are looked up first in the item map and
 * then in the shared configs through GenericViewController helpers. Images load through
 * ImageManager, and the requested URL is kept as a tag on the image view so that a recycled view
 * reloads only when its item's image differs. Each returned view also carries its item map under
 * R.id.listItem, which the controller's click listener reads back.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Dolphin.R;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class CoverFlowAdapter extends BaseAdapter {

	/**
	 * Owning controller, read for image size, reflection and the label switch, and passed to
	 * UtilitiesClass for font sizing.
	 */
	private CoverFlowController	coverFlow;
	/**
	 * Item maps keyed by short codes: "i" holds the image URL and "n" the label text. Replaced by
	 * updateAdapter.
	 */
	private ArrayList<HashMap<String, Object>>	elements;
	private HashMap<String, Object>	configs;
	private LayoutInflater	inflater;

	public CoverFlowAdapter(CoverFlowController coverFlow, ArrayList<HashMap<String, Object>> elements, HashMap<String, Object> configs)	{

		this.coverFlow = coverFlow;
		this.elements = elements;
		this.configs = configs;

		inflater = (LayoutInflater) ACoreServices.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public Object	getItem(int position)	{
		return elements.get(position);
	}

	public long	getItemId(int position)	{
		// Every item reports id 0, so only positions tell items apart.
		return 0;
	}

	public int	getCount()	{
		return elements.size();
	}

	public View	getView(int position, View parentView, ViewGroup parent)	{
		ViewHolder	holder;
		
		// Holder pattern: the child views are inflated and looked up once, then reused through the
		// view tag whenever the widget hands back a recycled view.
		if (parentView == null)	{
			holder = new ViewHolder();
			parentView = inflater.inflate(R.layout.coverflowitem, parent, false);

			holder.mainLayout = (RelativeLayout)parentView.findViewById(R.id.mainLayout);
			holder.image = (RoundedImageView)parentView.findViewById(R.id.ImageView);
			holder.text = (TextViewCustomFont)parentView.findViewById(R.id.TextView);

			parentView.setTag(holder);
		} else	{
			holder = (ViewHolder)parentView.getTag();
		}

		HashMap<String, Object> coverFlowItem = elements.get(position);

				//////////////////
				//-----IMAGE----//
				/////////////////

		if (coverFlowItem.get("i") != null)	{
			// Skips the request when a recycled view already shows this URL, which avoids
			// reloading the same image.
			if (propertyHasChanged(holder.image,coverFlowItem,"i"))	{
				ImageManager.ImageRequest	imgreq = new ImageManager.ImageRequest();

				imgreq.aviOfView = coverFlow.avi;
				imgreq.url = coverFlowItem.get("i").toString();
				imgreq.width = coverFlow.iWidth;
				imgreq.height = coverFlow.iHeight;
				imgreq.activity = coverFlow.imageShowActivity;
				imgreq.fadein = coverFlow.imageFadeIn;
				imgreq.contentMode = GenericViewController.getVarValueString(coverFlowItem, configs, "icm", coverFlow.imageContentMode);
				imgreq.radius = GenericViewController.getVarValueIntegerRatio(coverFlowItem, configs, "icr", 0);
				imgreq.reflection = coverFlow.reflection;
				imgreq.imageView = holder.image;
				imgreq.eraseable = true;

				ImageManager.getInstance().getImage(imgreq);

				// Remembers the URL so that the next getView for this view can compare against it
				// in propertyHasChanged.
				holder.image.setTag(R.id.imageUrl,imgreq.url);
			}
		}	else	{
			// The item has no image. The background drawable's callback is detached before the
			// drawable is dropped, so it keeps no reference to the view. The bitmap and URL tag
			// are then cleared, so a later item with any image counts as changed.
			if (holder.image.getBackground() != null)	{
				holder.image.getBackground().setCallback(null);
				holder.image.setBackgroundDrawable(null);
			}
			holder.image.setImageBitmap(null);

			holder.image.setTag(R.id.imageUrl, "");
		}

				//////////////////
				//-----TEXT-----//
				/////////////////

		if ((coverFlow.showLabels) && (coverFlowItem.get("n") != null))	{
			// a recycled view may have had its label hidden
			holder.text.setVisibility(android.view.View.VISIBLE);
			holder.text.setCustomText(coverFlowItem.get("n").toString());

			// The line count is read from configs only, so it is the same for every item.
			holder.text.setMaxLines(GenericViewController.getVarValueInteger(configs, configs, "nl", 1));
			holder.text.setTypeface(GenericViewController.getVarValueString(coverFlowItem, configs, "nf", "default"));
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX,UtilitiesClass.getFontSize(coverFlow,GenericViewController.getVarValueInteger(coverFlowItem, configs, "ns", 13)));
			holder.text.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(coverFlowItem, configs, "nc", "000000")));
			// A shadow is drawn only when a colour other than "transparent" is given, with a fixed
			// radius and offsets of 6.
			if (!GenericViewController.getVarValueString(coverFlowItem, configs, "nsh", "transparent").equals("transparent"))	{
				holder.text.setShadowLayer(6,6,6,UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(coverFlowItem, configs, "nsh", "transparent")));
			}

			RelativeLayout.LayoutParams	relativeLayoutParams = (RelativeLayout.LayoutParams)holder.text.getLayoutParams();
			
			// Places the label under the image, leaving room for the reflection. With iHeight 224
			// and "no" 0, k is 224, so the top margin is 56+224=280 and the image height is set to
			// 336. With "no" -300, k is -76, which gives a bottom margin of 76, an item height of
			// 224+112+76=412 and an image top margin of 76.
			if (GenericViewController.getVarValueString(configs, configs, "ref", "yes").equals("yes"))	{
				int k = GenericViewController.getVarValueIntegerRatio(configs, configs, "no", 0)+coverFlow.iHeight;
				if (k>=0)	{
					relativeLayoutParams.setMargins(0,coverFlow.iHeight/4+k,0,0);
					holder.image.getLayoutParams().height = coverFlow.iHeight+(coverFlow.iHeight/2);
				}	else	{
					relativeLayoutParams.setMargins(0,0,0,Math.abs(k));
					holder.mainLayout.getLayoutParams().height = coverFlow.iHeight+(coverFlow.iHeight/2)+Math.abs(k);
					((RelativeLayout.LayoutParams)holder.image.getLayoutParams()).topMargin = Math.abs(k);
				}
			}	else	{
				// Without reflection the label sits right after the image: with iHeight 224 and
				// "no" 0 its top margin is 224. A negative k moves the image down by |k| instead.
				int k = GenericViewController.getVarValueIntegerRatio(configs, configs, "no", 0)+coverFlow.iHeight;
				if (k>=0)	{
					relativeLayoutParams.setMargins(0,k,0,0);
					holder.image.getLayoutParams().height = coverFlow.iHeight;
				}	else	{
					relativeLayoutParams.setMargins(0,0,0,Math.abs(k));
					holder.mainLayout.getLayoutParams().height = coverFlow.iHeight+Math.abs(k);
					((RelativeLayout.LayoutParams)holder.image.getLayoutParams()).topMargin = Math.abs(k);
				}
			}
			holder.text.setLayoutParams(relativeLayoutParams);

			// Whichever branch ran, the image view ends up sized to exactly the configured item
			// size.
			holder.image.getLayoutParams().height = coverFlow.iHeight;
			holder.image.getLayoutParams().width = coverFlow.iWidth;

			int pad = GenericViewController.getVarValueInteger(configs, configs, "np", 0);
			holder.text.setPadding(pad,pad,pad,pad);
			holder.text.setEllipsize(TextUtils.TruncateAt.END);
			
			holder.text.setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(coverFlowItem, configs, "na", "c")));
			holder.text.setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(coverFlowItem, configs, "nbc", "transparent")));
		}	else	{
			// Labels are off or the item has no "n": the label view is hidden, not cleared.
			holder.text.setVisibility(android.view.View.GONE);
		}

		// The controller's click listener reads the item's action and "listPosition" from this
		// tag.
		parentView.setTag(R.id.listItem,coverFlowItem);

		return	parentView;
	}

	/**
	 * Only swaps the references, so the caller must call notifyDataSetChanged afterwards, as
	 * configureChild does.
	 */
	public void	updateAdapter(ArrayList<HashMap<String, Object>> elements,HashMap<String, Object> configs)	{
		this.elements = elements;
		this.configs = configs;
	}

	 /**
	  * Returns true when the view has no plain tag, or when its stored URL is set and differs from
	  * the item's value for the property. That value is looked up with the configs as fallback and
	  * defaults to "empty". The empty string stored for an image-less item therefore differs from
	  * any real URL.
	  */
	 public boolean propertyHasChanged(RoundedImageView imageView, HashMap<String, Object> listItem, String property)	{
		return (imageView.getTag() == null || (imageView.getTag() != null && imageView.getTag(R.id.imageUrl) != null &&!((String)imageView.getTag(R.id.imageUrl)).equals(GenericViewController.getVarValueString(listItem, configs, property, "empty"))));
	 }
	
	/**
	 * Child views of one item, cached in the item view's tag.
	 */
	public static class ViewHolder	{
		RelativeLayout	mainLayout = null;
		RoundedImageView	image = null;
		TextViewCustomFont text = null;
	 }
}
