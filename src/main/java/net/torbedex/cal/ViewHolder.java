/*
 * Holds one row's views and the EventBase shown in it as public fields, with no behaviour of its
 * own; the code that binds the row sets and reads them.
 */
package net.torbedex.cal;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {
	public EventBase event;
	public RelativeLayout sectionView;
	public TextView dateView;
	public RelativeLayout bodyView;
	public ImageView colorPatchView;
	public TextView startTimeView;
	public TextView endTimeView;
	public TextView titleView;
	public LinearLayout addressFrameView;
	public TextView addressView;
	public ImageView alarmIconView;
	public CheckBox checkBox;
}
