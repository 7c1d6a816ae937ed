/*
 * An abstract week page that the week pager moves to a date and refreshes.
 */
package net.torbedex.cal;

import android.support.v4.app.Fragment;

abstract public class WeekBaseFragment extends Fragment {

    abstract void setDate(long millis);

    abstract void refresh();
}
