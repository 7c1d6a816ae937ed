/*
 * newInstance stores the listener and the starting date in fields. onCreateDialog then builds a
 * platform DatePickerDialog preset to that date and forwards each pick to the listener.
 */
package net.torbedex.cal.betterpickers.calendardatepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import java.util.Calendar;

/**
 * Picks a date and hands it to the listener. Months are 0-based, as in Calendar.
 */
public class CalendarDatePickerDialog extends DialogFragment {
    private OnDateSetListener listener;
    private int year, monthOfYear, dayOfMonth;

    public static CalendarDatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        CalendarDatePickerDialog dialog = new CalendarDatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Adapts the platform callback: the DatePicker is swapped for this fragment, and year,
        // month and day pass through unchanged.
        return new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // With no listener set, choosing a date only closes the dialog.
                if (listener != null)
                    listener.onDateSet(CalendarDatePickerDialog.this, year, month, day);
            }
        }, year, monthOfYear, dayOfMonth);
    }

    public interface OnDateSetListener {
        void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }
}
