/*
 * Lets the user pick a reminder and reports it as a minute count, a CalendarContract reminder
 * method and a readable text. Three modes come from allowDays and allowMinutes: both set means a
 * span before the event in minutes, hours, days or weeks; days only means days or weeks before, at
 * a time of day; neither means a time of each day. initFromMinutes splits the incoming minute
 * count into quantity, unit and hour:minute, the pickers edit those fields, and the done button
 * joins them back into minutes. describe and buildDescription turn a stored value into text
 * without showing the dialog.
 */
package net.torbedex.cal.SpecialViews;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.TimeZone;

import net.torbedex.cal.R;
import net.torbedex.cal.Utils.ColorUtils;
import net.torbedex.cal.Utils.ThemedActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ReminderPickerDialog extends DialogFragment {

    NumberPicker quantityPicker;
    NumberPicker unitPicker;
    NumberPicker methodPicker;
    TimePicker timePicker;
    TextView summaryText;
    /**
     * Not kept in a bundle; a recreated dialog has it null until setListener is called, and the
     * done button then just dismisses.
     */
    private ReminderPickerDialog.OnReminderSetListener listener;


    private int minute;
    private int hour;
    private int quantity; //Interpretation depends on allowDays and allowMinutes in which case quantity is minutes before event
    private int unitType; //eg minutes plural
    /**
     * Holds a Reminders method constant on entry; initFromMinutes turns it into a string resource
     * id for the picker, and the done button turns it back before reporting.
     */
    private int method;
    /**
     * Top value of the quantity picker for the current unit: 90 minutes, 24 hours, 31 days or 4
     * weeks.
     */
    private int maxQuantity;
    private int methodFlags;
    /**
     * String ids of the methods the flags enable, in the order the method picker shows them.
     */
    private int methodValues[];

    private boolean allowDays; //If true allow days and weeks to be selected
    private boolean allowMinutes; //if true allow minutes and hours
    /**
     * String ids for the unit picker; null in each-day mode, where no unit is shown. unitType
     * holds one of these ids, not an index.
     */
    private int[] unitValues;
    private String[] unitLabels;

    public static ReminderPickerDialog newInstance(Context context, ReminderPickerDialog.OnReminderSetListener listener, int quantity, int method, boolean allowDays, boolean allowMinutes, int methodFlags) {
        ReminderPickerDialog dialog = new ReminderPickerDialog();
        dialog.listener = listener;
        dialog.quantity = quantity;
		dialog.method = method;
        dialog.allowDays = allowDays;
        dialog.allowMinutes = allowMinutes;
		dialog.methodFlags = methodFlags;

        dialog.setStyle(0, ThemedActivity.isDarkTheme(context) ? R.style.PselisDlgThemeDark : R.style.PselisDlgTheme);
        return dialog;
    }

    public void setListener(ReminderPickerDialog.OnReminderSetListener listener) {
        this.listener = listener;
    }

    @Override
	public void onPause() {
		super.onPause();
		dismissAllowingStateLoss();
	}



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        int res;

        View v;

        // The landscape layout is used only in days-only mode.
        if (allowDays && !allowMinutes
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            v = inflater.inflate(R.layout.reminder_picker_dialog_land, container);
        } else {
            v = inflater.inflate(R.layout.reminder_picker_dialog, container);
        }

        getDialog().setTitle(R.string.widget_reminder_title);
		
		initMethodValues(methodFlags);

        if (allowMinutes) {
            unitValues = new int[]{
                    R.string.minutes_plural,
                    R.string.hours_plural,
                    R.string.days_plural,
                    R.string.weeks_plural
            };
        } else if (allowDays) {
            unitValues = new int[] {
                    R.string.days_plural,
                    R.string.weeks_plural
            };
        } else {
            unitValues = null;
        }

        if (unitValues != null) {
            unitLabels = new String[unitValues.length];

            for (int i = 0; i < unitValues.length; i++) {
                unitLabels[i] = getString(unitValues[i]);
            }
        }

        initFromMinutes();

        methodPicker = (NumberPicker)v.findViewById(R.id.method);
        quantityPicker = (NumberPicker)v.findViewById(R.id.quantity);
        unitPicker = (NumberPicker)v.findViewById(R.id.unit);
        timePicker = (TimePicker) v.findViewById(R.id.time);
        summaryText = (TextView) v.findViewById(R.id.text);
		
		// With one method or none the picker is hidden and method keeps the value set by
		// initFromMinutes.
		if (methodValues.length > 1) {
			methodPicker.setMinValue(0);
			methodPicker.setMaxValue(methodValues.length - 1);
			String vals[] = new String[methodValues.length];
			
			for(int i =0 ; i < methodValues.length; i++) {
				vals[i] = getString(methodValues[i]);
			}
			
			methodPicker.setDisplayedValues(vals);
			// Selects the row matching the incoming method; if none matches, the picker stays on
			// row 0.
			for(int i =0 ; i < methodValues.length; i++) {
				if (method == methodValues[i])
					methodPicker.setValue(i);
			}
			methodPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					method = methodValues[newVal];
				}
			});
		} else {
			methodPicker.setVisibility(View.GONE);
		}



        quantityPicker.setMinValue(0);
        quantityPicker.setMaxValue(maxQuantity);
        quantityPicker.setValue(quantity);
        quantityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                quantity = i1;
            }
        });

        if (unitValues != null) {
            unitPicker.setMinValue(0);
            unitPicker.setMaxValue(unitValues.length - 1);
            unitPicker.setDisplayedValues(unitLabels);

            for (int i = 0; i < unitValues.length; i++) {
                if (unitValues[i] == unitType) {
                    unitPicker.setValue(i);
                    break;
                }
            }

            unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int i, int i1) {

                    // Switching unit resets the range and pulls quantity down if needed, e.g. 30
                    // minutes switched to hours becomes 24 hours.
                    unitType = unitValues[i1];
                    switch (unitType) {
                        case R.string.minutes_plural:
                            maxQuantity = 60 + 30;
                            break;
                        case R.string.hours_plural:
                            maxQuantity = 24;
                            break;
                        case R.string.days_plural:
                            maxQuantity = 31;
                            break;
                        case R.string.weeks_plural:
                            maxQuantity = 4;
                            break;
                    }

                    quantityPicker.setMaxValue(maxQuantity);
                    if (quantity > maxQuantity) {
                        quantity = maxQuantity;
                        quantityPicker.setValue(quantity);
                    }
                }
            });
        }

        timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        // Before mode hides the time picker; each-day mode hides the quantity and unit pickers,
        // leaving only the time.
        if (allowDays) {
            if (allowMinutes) {
                res = R.string.widget_reminder_before;
                timePicker.setVisibility(View.GONE);
            } else
                res = R.string.widget_reminder_beforeat;
        } else {
            res = R.string.widget_reminder_eachday;
            quantityPicker.setVisibility(View.GONE);
            unitPicker.setVisibility(View.GONE);

        }

        summaryText.setText(res);

        View button = v.findViewById(R.id.done_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The time picker is read here rather than through a change listener, so only
                    // its values at the moment of pressing done count.
                    hour = timePicker.getCurrentHour();
                    minute = timePicker.getCurrentMinute();

                    int minutes = 0;

                    if (allowDays) {
                        int unitMinutes;
                        switch (unitType) {
                            default:
                            case R.string.minutes_plural:
                                unitMinutes = 1;
                                break;
                            case R.string.hours_plural:
                                unitMinutes = 60;
                                break;
                            case R.string.days_plural:
                                unitMinutes = 1440;
                                break;
                            case R.string.weeks_plural:
                                unitMinutes = 10080;
                                break;
                        }
                        // Example, days-only: 1 day at 09:00 gives 1440 - 540 = 900, the minutes
                        // before the event's midnight; 0 days at 09:00 gives -540. In before mode,
                        // 2 hours gives 120.
                        minutes = unitMinutes * quantity;

                        if (!allowMinutes) {
                            minutes -= (hour * 60 + minute);
                        }
                    } else {
                        minutes = (hour * 60 + minute);
                    }
					
					// Turns the string id back into the Reminders constant, which is what the
					// listener and buildDescription expect.
					switch(method) {
					case R.string.eventedit_notification_method_alert:
						method = Reminders.METHOD_ALERT;
						break;
					case R.string.eventedit_notification_method_email:
						method = Reminders.METHOD_EMAIL;
						break;
					case R.string.eventedit_notification_method_sms:
						method = Reminders.METHOD_SMS;
						break;
			        case R.string.eventedit_notification_method_alarm:
			        	method = Reminders.METHOD_ALARM;
						break;
					}

                    listener.onReminderSet(ReminderPickerDialog.this, minutes,
							method, buildDescription(getActivity(), quantity, unitType, method, allowDays, allowMinutes, hour, minute));
                }

                dismiss();
            }
        });



        return v;
    }

    /**
     * Converts the incoming minute count and method into the picker fields; it must run before the
     * pickers are set up in onCreateView. A quantity of -1 is treated as 0.
     */
    void initFromMinutes() {
		switch (method) {
		case Reminders.METHOD_DEFAULT:
		case Reminders.METHOD_ALERT:
			method = R.string.eventedit_notification_method_alert;
			break;
	    case Reminders.METHOD_EMAIL:
	    	method = R.string.eventedit_notification_method_email;
			break;
		case Reminders.METHOD_SMS:
			method = R.string.eventedit_notification_method_sms;
			break;
        case Reminders.METHOD_ALARM:
        	method = R.string.eventedit_notification_method_alarm;
			break;
		}
		
        if (quantity == -1)
            quantity = 0;

        if (!allowDays) {
            hour = quantity / 60;
            minute = quantity % 60;
        } else if (!allowMinutes) {
            // Example: 900 becomes 2340, giving 1 day with 900 left over; the time is 1440 - 900 =
            // 540 minutes, 09:00 on the day before. -540 gives 0 days at 09:00.
            quantity += 60 * 24; //Shift up into positive domain to aid calculations
            int days = quantity / (60 * 24);
            int reminderMinutes = quantity % (60 * 24);
            // A whole-day value is midnight of the day before: 1440 is one day before at 00:00.
            if (reminderMinutes == 0) {
                days--;
                reminderMinutes = 60 * 24;
            }

            // Nonzero multiples of 7 days are shown as weeks: 14 days becomes 2 weeks, while 0
            // stays 0 days.
            if (days == 0 || days % 7 != 0) {
                unitType = R.string.days_plural;
                maxQuantity = 31;
                quantity = days;
            } else {
                unitType = R.string.weeks_plural;
                maxQuantity = 4;
                quantity = days / 7;
            }

            hour = (1440 - reminderMinutes) / 60;
            minute = (1440 - reminderMinutes) % 60;
        } else {

            // Picks the largest unit that divides evenly: 10080 is 1 week, 2880 is 2 days, 120 is
            // 2 hours, and 45 stays 45 minutes. Zero or less shows as minutes.
            if (quantity <= 0) {
                unitType = R.string.minutes_plural;
                maxQuantity = 60 + 30;
            } else if (quantity % (60 * 24 * 7) == 0) {
                quantity = quantity / (60 * 24 * 7);
                unitType = R.string.weeks_plural;
                maxQuantity = 4;
            } else if (quantity % (60 * 24) == 0) {
                quantity = quantity / (60 * 24);
                unitType = R.string.days_plural;
                maxQuantity = 31;
            } else if (quantity % 60 == 0) {
                quantity = quantity / 60;
                unitType = R.string.hours_plural;
                maxQuantity = 24;
            } else {
                unitType = R.string.minutes_plural;
                maxQuantity = 60 + 30;
            }
        }
    }

    /**
     * Builds text for a stored minute count without a dialog; -1 means no reminder. Here method is
     * a Reminders constant. The split mirrors initFromMinutes, except that hour and minute are
     * taken as the time of day directly.
     */
    public static String describe(Context c, int minutes, int method, boolean allowDays, boolean allowMinutes) {
        String ret;
        int hour, minute, quantity, unitType;

        if (minutes == -1) {
            ret = c.getString(R.string.pref_reminder_time_no);
        } else {

        if (!allowDays) {
            quantity = 0;
            unitType = 0;
            hour = minutes / 60;
            minute = minutes % 60;

        } else {
            if (!allowMinutes) {
                hour = 0;
                minute = 0;


                minutes += 60 * 24; //Shift up into positive domain to aid calculations
                int days = minutes / (60 * 24);
                // The remainder becomes the time of day at once: 900 turns into 2340, which is 1
                // day, and 1440 - 900 = 540 gives 09:00.
                int reminderMinutes = (60 * 24) - (minutes % (60 * 24));
                // A whole-day value is midnight of the day before: 1440 is one day before at 00:00.
                if (reminderMinutes == 60 * 24) {
                    days--;
                    reminderMinutes = 0;
                }

                if (days == 0|| days % 7 != 0) {
                    unitType = R.string.days_plural;
                    quantity = days;
                } else {
                    unitType = R.string.weeks_plural;
                    quantity = days / 7;
                }

                hour = reminderMinutes / 60;
                minute = reminderMinutes % 60;
            } else {
                // Zero or negative passes quantity 0, which buildDescription writes as the
                // zero-time text.
                if (minutes <= 0) {
                    quantity = 0;
                    hour = 0;
                    minute = 0;
                    unitType = 0;
                } else if (minutes % (60 * 24 * 7) == 0) {
                    quantity = minutes / (60 * 24 * 7);
                    unitType = R.string.weeks_plural;
                    hour = 0;
                    minute = 0;
                } else if (minutes % (60 * 24) == 0) {
                    quantity = minutes / (60 * 24);
                    unitType = R.string.days_plural;
                    hour = 0;
                    minute = 0;
                } else if (minutes % 60 == 0) {
                    quantity = minutes / 60;
                    unitType = R.string.hours_plural;
                    hour = 0;
                    minute = 0;
                } else {
                    quantity = minutes;
                    hour = 0;
                    minute = 0;
                    unitType = R.string.minutes_plural;
                }
            }
        }

        ret = buildDescription(c, quantity, unitType, method, allowDays, allowMinutes, hour, minute);

        }
        
        return ret;
    }



    /**
     * Assembles the optional method name, then in the day modes the count with its singular or
     * plural unit, then the before or before-at word, then a time of day for the non-before modes.
     * method must be a Reminders constant; METHOD_DEFAULT adds no prefix.
     */
    static String buildDescription(Context c, int quantity, int unitType, int method, boolean allowDays, boolean allowMinutes, int hour, int minute) {
		String ret;
        StringBuilder sb = new StringBuilder();
		if (method != Reminders.METHOD_DEFAULT) {
			switch(method) {
			case Reminders.METHOD_ALERT:
				sb.append(c.getString(R.string.eventedit_notification_method_alert) + " ");
				break;
			case Reminders.METHOD_EMAIL:
				sb.append(c.getString(R.string.eventedit_notification_method_email) + " ");
				break;
			case Reminders.METHOD_SMS:
				sb.append(c.getString(R.string.eventedit_notification_method_sms) + " ");
				break;
			case Reminders.METHOD_ALARM:
				sb.append(c.getString(R.string.eventedit_notification_method_alarm) + " ");
				break;
			}
		}
		
        if (allowDays) {

            if (quantity != 0 || !allowMinutes) {
                sb.append(String.valueOf(quantity));
				sb.append(" ");

				if (quantity != 1)
					sb.append(c.getString(unitType));
				else {
					switch(unitType) {
					case R.string.days_plural:
						sb.append(c.getString(R.string.day_singular));
						break;
					case R.string.hours_plural:
						sb.append(c.getString(R.string.hour_singular));
						break;
					case R.string.minutes_plural:
						sb.append(c.getString(R.string.minute_singular));
						break;
					case R.string.weeks_plural:
						sb.append(c.getString(R.string.week_singular));
						break;
					}
				}
            } else {
				// Reached in before mode when quantity is 0.
				sb.append(c.getString(R.string.pref_reminder_time_0).toLowerCase());
			}

            sb.append(" ");
        }

        if (allowDays) {
            if (quantity > 0 && allowMinutes) {
                sb.append(c.getString(R.string.widget_reminder_before));
            } else if (quantity >= 0 && !allowMinutes) {
                sb.append(c.getString(R.string.widget_reminder_beforeat));
            }
        } else {
            sb.append(c.getString(R.string.widget_reminder_eachday));
        }

        if (!allowMinutes || !allowDays) {

            sb.append(" ");

            // Joda's withHourOfDay rejects hours over 23, which each-day values of 1440 or more
            // would produce; those are shown as hour 0.
            if (hour > 23)
                hour = 0;

            // Only the hour and minute matter: the millis of day, formatted in UTC, print as that
            // wall-clock time with no zone shift. The seconds of the current time stay in the
            // value.
            DateTime time = new DateTime().withZoneRetainFields(DateTimeZone.UTC).withHourOfDay(
                    hour).withMinuteOfHour(minute);

            java.text.DateFormat formatter = android.text.format.DateFormat
                    .getTimeFormat(c);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            sb.append(formatter.format(time.getMillisOfDay()));
        }
		
		ret = sb.toString();
        return ret;
    }
	
	// Bit (1 << method) of the flags enables that reminder method
	private void initMethodValues(int methodFlags) {
		// The array size starts from the set-bit count, less one for alarm below Jelly Bean and
		// one for the default bit, since neither gets an entry. Example: flags with the default,
		// alert and email bits give 2 entries.
		int count = ColorUtils.countSetBits(methodFlags);

        //Deal with Android versions that cant handle alarms :(
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && (methodFlags & (1 << Reminders.METHOD_ALARM)) != 0) {
            count--;
        }
		
		methodValues = new int[(methodFlags & (1 << Reminders.METHOD_DEFAULT)) != 0 ? count - 1 : count];
		int i =0;
		// The fill order is email, alert, sms, alarm, and the method picker lists them in that
		// order.
		if ((methodFlags & (1 << Reminders.METHOD_EMAIL)) != 0)
			methodValues[i++] = R.string.eventedit_notification_method_email;
		if ((methodFlags & (1 << Reminders.METHOD_ALERT)) != 0)
			methodValues[i++] = R.string.eventedit_notification_method_alert;
		if ((methodFlags & (1 << Reminders.METHOD_SMS)) != 0)
			methodValues[i++] = R.string.eventedit_notification_method_sms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (methodFlags & (1 << Reminders.METHOD_ALARM)) != 0)
            methodValues[i++] = R.string.eventedit_notification_method_alarm;
		
	}


    public interface OnReminderSetListener {

        /**
         * minutes has the same meaning per mode as the value given to newInstance; method is a
         * Reminders constant.
         */
        void onReminderSet(ReminderPickerDialog dialog, int minutes, int method, String description);

    }


	
}
