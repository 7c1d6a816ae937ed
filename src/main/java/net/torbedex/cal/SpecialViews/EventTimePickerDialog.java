/*
 * Shows a dialog offering six start times at 15-minute steps around a given minute of day, an
 * all-day choice, and buttons that change an event length in minutes. Picking an option turns it
 * into a start instant of dayStartUtc plus minutes and opens EventEditActivity through the host
 * activity. minutes, dayStartUtc and duration survive recreation through the saved bundle, while
 * startMinutes is worked out again in onCreateView. The dialog closes itself on pause.
 */
package net.torbedex.cal.SpecialViews;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.TimeZone;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.EventEditActivity;
import net.torbedex.cal.R;
import net.torbedex.cal.Utils.ThemedActivity;

public class EventTimePickerDialog extends DialogFragment {
	/**
	 * Minute of the day the choices are built around; onTimeSelected overwrites it with the picked
	 * time.
	 */
	private int minutes;
	private long dayStartUtc;
	private int duration;
    /**
     * Minute of day shown on the first time button; button n stands for startMinutes + 15 * n.
     */
    private int startMinutes;
	private TextView durationView;
	

	public EventTimePickerDialog() {

	}

	/**
	 * minutes counts from the day start and dayStartUtc is in epoch millis. The style follows the
	 * theme reported for the context.
	 */
	public static EventTimePickerDialog newInstance(Context context,
			long dayStartUtc, int minutes) {
		EventTimePickerDialog dialog = new EventTimePickerDialog();
        dialog.minutes = minutes;
		dialog.dayStartUtc = dayStartUtc;
		
		dialog.setStyle(0, ThemedActivity.isDarkTheme(context) ? R.style.PselisDlgThemeDark : R.style.PselisDlgTheme);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// These keys must match the ones read back in onCreateView.
		out.putInt("minutes", minutes);
		out.putLong("dayStartUTC", dayStartUtc);
		out.putInt("duration", duration);
	}

	@Override
	public void onPause() {
		super.onPause();
		dismissAllowingStateLoss();
	}

	@Override
	public void onResume() {
		super.onResume();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;

		// The dialog takes 90% of the screen width, e.g. 1080 px becomes 972; the height follows
		// the content.
		width *= 0.9;

		Window window = getDialog().getWindow();
		window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.event_time_picker_dialog, container);
		getDialog().getWindow()
				.requestFeature(Window.FEATURE_NO_TITLE);
		getDialog()
				.setCanceledOnTouchOutside(true);

		// A new dialog starts from CalActivity.defaultDurationMinutes; a recreated one gets back
		// the duration the user had adjusted.
		if (savedInstanceState != null) {
			minutes = savedInstanceState.getInt("minutes");
			dayStartUtc = savedInstanceState.getLong("dayStartUTC");
			duration = savedInstanceState.getInt("duration");
		} else
			duration = CalActivity.defaultDurationMinutes;
		
		Button allDay = (Button)v.findViewById(R.id.allday);
		allDay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				// -1 marks all day; onTimeSelected then sets duration to 0 and keeps minutes as
				// given.
				onTimeSelected(-1);				
			}
			
		});
		
		int time = minutes;
		
		// Rounds down to a quarter hour and starts half an hour earlier: minutes 605 (10:05) gives
		// 600, then 570, so the buttons read 9:30 through 10:45. Below 30 minutes the start is
		// negative, the labels wrap to the previous evening and the chosen time falls before
		// dayStartUtc.
		int rounded = time - time % 15;
		
		startMinutes = rounded - 30;
		time = startMinutes;
		
		java.text.DateFormat f = android.text.format.DateFormat.getTimeFormat(getActivity());
		// Minutes of day become millis since the epoch and are formatted in UTC, so each label
		// shows the plain hour and minute with no zone offset, in the device's 12 or 24 hour
		// style.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Button button = ((Button)v.findViewById(R.id.button1));
		button.setText(f.format(time * DateUtils.MINUTE_IN_MILLIS));
		time += 15;
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onTimeSelected(0);
			}
		});

		button = ((Button)v.findViewById(R.id.button2));
		button.setText(f.format(time * DateUtils.MINUTE_IN_MILLIS));
		time += 15;
		

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onTimeSelected(1);
			}
		});
		
		button = ((Button)v.findViewById(R.id.button3));
		button.setText(f.format(time * DateUtils.MINUTE_IN_MILLIS));
		time += 15;
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onTimeSelected(2);
			}
		});
		
		button = ((Button)v.findViewById(R.id.button4));
		button.setText(f.format(time * DateUtils.MINUTE_IN_MILLIS));
		time += 15;
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onTimeSelected(3);
			}
		});
		
		button = ((Button)v.findViewById(R.id.button5));
		button.setText(f.format(time * DateUtils.MINUTE_IN_MILLIS));
		time += 15;
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onTimeSelected(4);
			}
		});
		
		button = ((Button)v.findViewById(R.id.button6));
		button.setText(f.format(time * DateUtils.MINUTE_IN_MILLIS));
		time += 15;
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onTimeSelected(5);
			}
		});

		durationView = (TextView)v.findViewById(R.id.duration);
		updateDurationText();
		
		ImageButton plusHour = (ImageButton)v.findViewById(R.id.plus_hour);
		plusHour.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				adjustDuration(60);
			}
		});
		
		ImageButton plusQuarter = (ImageButton)v.findViewById(R.id.plus_quarter);
		plusQuarter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				adjustDuration(15);
			}
		});
		
		ImageButton minusQuarter = (ImageButton)v.findViewById(R.id.minus_quarter);
		minusQuarter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				adjustDuration(-15);				
			}
		});
		
		ImageButton minusHour = (ImageButton)v.findViewById(R.id.minus_hour);
		minusHour.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				adjustDuration(-60);					
			}
		});
		
		TextView cancel = (TextView)v.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					dismiss();
			}
		});
		
		cancel.setTextColor(CalActivity.accentColor);

		return v;
	}
	
	void updateDurationText() {
		int hours = duration / 60;
		int minutes = duration - hours * 60;
		
		// Example: 95 minutes gives 1 hour and 35 minutes, shown as 1:35h.
		durationView.setText(String.format("%d:%02dh", hours, minutes));
	}
	
	/**
	 * Changes the length by the given minutes, never below 0, and refreshes the label.
	 */
	void adjustDuration(int amount) {
		duration += amount;
		if (duration < 0)
			duration = 0;
		
		updateDurationText();
	}

	void onTimeSelected(int which) {
		switch(which) {
		case -1:
			duration = 0;
			break;
		default:
            // which is the button's place, 0 to 5; e.g. startMinutes 570 and which 2 give 600.
            minutes = startMinutes + which * 15;
			break;
		}

        // minutes is an int but MINUTE_IN_MILLIS is a long, so the product is taken in long
        // arithmetic.
        long time = dayStartUtc + minutes * DateUtils.MINUTE_IN_MILLIS;
		

		Intent intent = new Intent(getActivity(),
				EventEditActivity.class);

		// Extras for EventEditActivity: id -1, the start instant in dfrom, the length in minutes,
		// and mode 1.
		intent.putExtra("id", (long) -1);
		intent.putExtra("dfrom",
				time);
		intent.putExtra("duration", duration);
		intent.putExtra("mode", 1);

		  // Started from the host activity rather than the fragment, so request code 3 comes back
		  // to the activity's onActivityResult.
		  getActivity().startActivityForResult(intent, 3);
		  getActivity().overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
	}

	

}
