package net.torbedex.cal.tasks;

import android.content.Context;

/**
 * A task in the all-day pane; the tag is a CursorTaskInstance.
 */
public class TaskRowView extends TaskCheckBox {
    public TaskRowView(Context context, boolean showTime, float scale) {
        super(context, showTime, scale, scale);
    }
}
