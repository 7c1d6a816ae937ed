/*
 * onCreateDialog builds one label per available zone id in the same order, so a tapped index maps
 * straight back to ids. The offsets shown are those in effect when the dialog is created.
 */
package net.torbedex.cal.betterpickers.timezonepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.TimeZone;

/**
 * Lists every time zone by city and offset; a tap hands the chosen zone to the listener.
 */
public class TimeZonePickerDialog extends DialogFragment {
    private OnTimeZoneSetListener listener;

    public void setOnTimeZoneSetListener(OnTimeZoneSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the click listener can capture it and look up the tapped zone by index.
        final String[] ids = TimeZone.getAvailableIDs();
        String[] labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TimeZoneInfo info = new TimeZoneInfo(TimeZone.getTimeZone(ids[i]), null);
            labels[i] = info.city + " (" + info.getGmtOffsetString() + ")";
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onTimeZoneSet(new TimeZoneInfo(TimeZone.getTimeZone(ids[which]), null));
                    }
                })
                .create();
    }

    public interface OnTimeZoneSetListener {
        void onTimeZoneSet(TimeZoneInfo tzi);
    }
}
