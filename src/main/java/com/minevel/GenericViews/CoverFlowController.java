/*
 * Builds a cover-flow screen from configuration values and drives it with CoverFlowAdapter.
 * initializeChild reads sizes, reflection, the label switch and spacing into public fields,
 * creates the CoverFlow widget and sends item taps to ActionManager. configureChild must run after
 * it, because it attaches the adapter to that widget. The adapter reads iWidth, iHeight,
 * reflection and showLabels back from this controller when it builds each item view.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CoverFlow;

import java.util.ArrayList;
import java.util.HashMap;

public class CoverFlowController extends GenericViewController {

			///////////
			//AppXML//
			//////
	public boolean	reflection;
	public int	iWidth;
	public int	iHeight;
	public boolean	showLabels;
	public int	cs;

			//////////
			//UI//
			/////
	private CoverFlow	coverFlow;
	private CoverFlowAdapter	coverFlowAdapter = null;

	public	CoverFlowController(Context context)	{
		super(context);
	}
	public	CoverFlowController(MainActivity aParent, Intent intent)	{
		super(aParent,intent);
	}

	// * * * * * * //

	@Override
	public View	initializeChild()	{
		reflection = getVarValueString(configs,configs, "ref", "yes").equals("yes");
		
		// On tablets the sizes are taken as raw values. Elsewhere getVarValueIntegerRatio scales
		// them, and both default to 224.
		if (GlobalSettings.deviceIsTablet)	{
			iWidth = getVarValueInteger(configs,configs, "isw", 224);
			iHeight	= getVarValueInteger(configs,configs, "ish", 224);
		} else	{
			iWidth = getVarValueIntegerRatio(configs, configs, "isw", 224);
			iHeight	= getVarValueIntegerRatio(configs, configs, "ish", 224);
		}

		coverFlow = new CoverFlow(parentActivity);
		coverFlow.childWidth = iWidth;
		coverFlow.setMaxRotationAngle(getVarValueInteger(configs,configs, "ca", 45));
		showLabels = getVarValueString(configs,configs, "sl", "no").equals("yes");

		cs = getVarValueIntegerRatio(configs, configs, "cs", 0);
		// Negative spacing makes neighbours overlap. With iWidth 224 and cs 0 it is -37-112=-149
		// pixels, about two thirds of an item. A positive "cs" opens the gap again.
		coverFlow.setSpacing(-iWidth/6-iWidth/2+cs);
		coverFlow.setAnimationDuration(500);
		
		// A square screen counts as portrait.
		if (UtilitiesClass.getHeight() < UtilitiesClass.getWidth())	{
			GlobalSettings.currentOrientationIsLandscape = true;
		}	else	{
			GlobalSettings.currentOrientationIsLandscape = false;
		}
	
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener()	{
			public void	onItemClick(AdapterView<?> parent,View v,int position, long id) {
				// Only a tap on the currently selected item runs its action; taps on other items
				// do nothing here. The item map comes from the tag the adapter sets on each view.
				if (coverFlow.getSelectedItemPosition() == position)	{
					selectedItem = getInteger((HashMap<String, Object>)v.getTag(R.id.listItem), "listPosition");
					ActionManager.getInstance().performAction(ActionManager.actionFromDictionary((HashMap<String, Object>)v.getTag(R.id.listItem)),CoverFlowController.this, genericAction);
				}
			}
		});

		return	coverFlow;
	}

	// * * * * * * //

	@Override
	public void	configureChild()	{
		// The first call creates and attaches the adapter. Later calls reuse it with fresh data
		// and notify it so that visible items rebuild.
		if (coverFlowAdapter == null)	{
			coverFlowAdapter = new CoverFlowAdapter(this,elements,configs);
			coverFlow.setAdapter(coverFlowAdapter);
		}	else	{
			coverFlowAdapter.updateAdapter(elements,configs);
			coverFlowAdapter.notifyDataSetChanged();
		}
	}

	// * * * * * * //

	public void 	changePage(int page)	{
    	coverFlow.setSelection(page, true);
    }

	public void 	scrollx_y_(ArrayList<String> AAP)	{
		// Turns the offset in the first argument into an item index by dividing it by cs.
		coverFlow.setSelection(Math.round(GenericViewController.getIntegerRatio(AAP.get(0))/cs),true);
	}
}
