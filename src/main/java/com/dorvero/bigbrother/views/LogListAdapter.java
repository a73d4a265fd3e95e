/*
 * Fills each row of a list from a LogItem. The row layout given to the constructor is inflated
 * only when no recycled view is passed in, and the number, channel, date-time and log text are
 * then copied into their TextViews. A row whose layout lacks one of these views, or whose item is
 * null, keeps what that view held before, which for a recycled row is an earlier item's text.
 */
package com.dorvero.bigbrother.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorvero.bigbrother.common.LogItem;
import com.samsung.smartviewer.light.activities.R;

import java.util.ArrayList;

public class LogListAdapter extends ArrayAdapter<LogItem> {
	private Context context;
	private ArrayList<LogItem> logList;
	private int resId;
	
	public LogListAdapter(Context context, int textViewResourceId, ArrayList<LogItem> objects) {
		super(context, textViewResourceId, objects);
		logList = objects;
		this.context = context;
		resId = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout parameters declared on the row's root in XML
            // are not applied.
            v = li.inflate(resId, null);
        }
        // position indexes the same list that was handed to the ArrayAdapter superclass.
        LogItem logItem = logList.get(position);
        if (logItem != null) {
                TextView mNo = (TextView)v.findViewById(R.id.log_view_log_no);
                TextView mCh = (TextView)v.findViewById(R.id.log_view_log_ch);
                TextView mDateTime = (TextView)v.findViewById(R.id.log_view_log_datetime);
                TextView mLogData = (TextView)v.findViewById(R.id.log_view_log_data);
                
                if (mNo != null) {
                	mNo.setText(String.valueOf(logItem.getNo()));
                }
                if (mCh != null) {
                	mCh.setText(logItem.getCh());
                }
                if(mDateTime != null) {
                	mDateTime.setText(logItem.getDateTime());
                }
                if(mLogData != null) {
                	mLogData.setText(logItem.getLogData());
                }
        }
        return v;
	}
}
