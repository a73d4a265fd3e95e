/*
 * Builds a fixed table with one row per DVR channel, ITX.infoDVRChannel rows in all, under a blank
 * first row that only adds 7 pixels of top padding. Each channel row pairs a channel-number image
 * with a status image. The status images go into the static mStatus array, so each construction
 * replaces the array that every user of that field sees.
 */
package com.dorvero.bigbrother.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.dorvero.bigbrother.common.ITX;
import com.samsung.smartviewer.light.activities.R;

public class TimelineLayout extends TableLayout{

	public static ImageView[] mStatus;
	private ImageView[] mChannel;
	
	public TimelineLayout(Context context){
		super(context);
		initTimelineLayout(context);
	}

	/**
	 * The attributes are not read, so inflating from XML builds the same rows as the code
	 * constructor.
	 */
	public TimelineLayout(Context context, AttributeSet attrs){
		this(context);
	}
	
	private void initTimelineLayout(Context context){
		TableLayout tabLayout = new TableLayout(context);
		TableLayout.LayoutParams tabParams = 
			new TableLayout.LayoutParams
			(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f);
		tabParams.setMargins(5, 0, 5, 0);
		tabLayout.setLayoutParams(tabParams);
		// Column 1 holds the status image, so it takes the row's spare width while the channel
		// image keeps its own size.
		tabLayout.setColumnStretchable(1, true);
		
		TableRow tabRow = new TableRow(context);
		TableRow.LayoutParams tabRowParams = 
			new TableRow.LayoutParams
			(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tabRow.setLayoutParams(tabRowParams);
		tabRow.setPadding(0, 7, 0, 0);
		tabLayout.addView(tabRow);
		
		mChannel = new ImageView[ITX.infoDVRChannel];
		mStatus = new ImageView[ITX.infoDVRChannel];
		
		for (int i = 0; i < ITX.infoDVRChannel; i ++){
			TableRow l_tabRow = new TableRow(context);
			TableRow.LayoutParams l_tabRowParams = 
				new TableRow.LayoutParams
				(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			l_tabRow.setLayoutParams(l_tabRowParams);
			
			String rscName;
			
			// Pads the channel number to two digits: i 0 gives search_timeline_ch01, and i 9 gives
			// search_timeline_ch10.
			if (i < 9)
				rscName = "search_timeline_ch0" + (i + 1);
			else
				rscName = "search_timeline_ch" + (i + 1);
			
			// Finds the drawable by name at run time, so each channel needs a drawable with that
			// name in the app package; Resources.getIdentifier returns 0 when none matches.
			int id = context.getResources().getIdentifier(rscName, "drawable", context.getPackageName());

			mChannel[i] = new ImageView(context);
			mChannel[i].setImageResource(id);
			mChannel[i].setPadding(0, 0, 5, 1);
			
			mStatus[i] = new ImageView(context);
			mStatus[i].setBackgroundResource(R.drawable.search_timeline_status_0);
			mStatus[i].setPadding(0, 0, 0, 1);
			
			l_tabRow.addView(mChannel[i]);
			l_tabRow.addView(mStatus[i]);
			tabLayout.addView(l_tabRow);
		}
		addView(tabLayout);
	}
}
