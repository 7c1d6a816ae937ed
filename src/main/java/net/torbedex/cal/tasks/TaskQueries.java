package net.torbedex.cal.tasks;

import android.content.Context;
import android.net.Uri;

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
     * Open tasks due in [startMs, endMs]; with showCompleted also the tasks done in that range.
     * The last argument is unused.
     */
    public static String buildWhereClause(Context context, boolean showCompleted, long startMs, long endMs, Object unused) {
        String open = "(status=0 AND due>=" + startMs + " AND due<=" + endMs + ")";
        if (!showCompleted) return open;
        return open + " OR (status=1 AND completed>=" + startMs + " AND completed<=" + endMs + ")";
    }

    public static String buildOrderClause(boolean showCompleted) {
        return showCompleted ? "status ASC, due ASC" : "due ASC";
    }
}
