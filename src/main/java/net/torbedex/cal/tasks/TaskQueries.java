package net.torbedex.cal.tasks;

import android.content.Context;
import android.net.Uri;

import net.torbedex.cal.CalActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Where the tasks app's provider keeps its tasks and their instances, and how the views select
 * them. Rows follow CalActivity.taskProjection: status 1 is done, "completed" the time it was done.
 */
public class TaskQueries {
    public static final String AUTHORITY = "net.torbedex.tasks.tasks.provider";

    public static class InstancesContract {
        public static final Uri instancesUri = Uri.parse("content://" + AUTHORITY + "/instances");
    }

    public static class TasksContract {
        public static final Uri tasksUri = Uri.parse("content://" + AUTHORITY + "/tasks");
    }

    /**
     * Open tasks due in [startMs, endMs]; when the range holds today and overdue tasks move to
     * today (CalActivity.overdueTasksOnToday), also the open tasks due before it; with showCompleted
     * also the tasks done in the range. Times are wall-clock times labelled UTC. The context and
     * the last argument are unused.
     */
    public static String buildWhereClause(Context context, boolean showCompleted, long startMs, long endMs, Object unused) {
        long now = new DateTime().withZoneRetainFields(DateTimeZone.UTC).getMillis();
        boolean withOverdue = CalActivity.overdueTasksOnToday && startMs <= now && now <= endMs;
        String open = "(status=0 AND due<=" + endMs + (withOverdue ? ")" : " AND due>=" + startMs + ")");
        if (!showCompleted) return open;
        return open + " OR (status=1 AND completed>=" + startMs + " AND completed<=" + endMs + ")";
    }

    public static String buildOrderClause(boolean showCompleted) {
        return showCompleted ? "status ASC, due ASC" : "due ASC";
    }
}
