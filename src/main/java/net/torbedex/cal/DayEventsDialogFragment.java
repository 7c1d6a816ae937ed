/*
 * Popup listing one day's entries next to a tapped anchor. The caller passes the anchor, screen
 * width, header texts and entries through setContent before showing it. The view is created only
 * when entries were set. The first width estimate comes from the header text and fixes the popup's
 * position; the adapter then widens the window whenever a row turns out wider. Tapping a row opens
 * the event editor for it through the activity and closes the popup.
 */
package net.torbedex.cal;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DayEventsDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    ArrayList<DayEntry> items;
    int screenWidth;
    int anchorHeight;
    int anchorX;
    int anchorY;
    String title;
    String subtitle;
    /**
     * Widest width seen so far, in pixels; it sets both the window width and the left shift in
     * positionWindow.
     */
    int maxItemWidth=0;
    /**
     * Holds the previous maximum or the largest width below it; no layout uses it.
     */
    int minItemWidth=0;

    /**
     * Must run before the dialog is shown. These fields are not saved, so after the dialog is
     * recreated items is null and no content view is made.
     */
    public void setContent(int w, int h, int x, int y, CharSequence t1, CharSequence t2, ArrayList<DayEntry> d) {
        screenWidth = w;
        anchorHeight = h;
        anchorX=x;
        anchorY=y;
        title = t1.toString();
        if(title ==null)
            title="";
        subtitle = t2.toString();
        if(subtitle ==null)
            subtitle="";
        items=d;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Without entries the dialog has no content view.
        if(items==null) {
            rootView = null;
        } else {
            rootView = inflater.inflate(R.layout.day_dialog_fragment, container, false);
            ((TextView) rootView.findViewById(R.id.title1)).setText(title);
            ((TextView) rootView.findViewById(R.id.title2)).setText(subtitle);
            ListView lv = (ListView) rootView.findViewById(R.id.day_list);
            lv.setOnItemClickListener(this);
            lv.setAdapter(new DayEventAdapter(getActivity(), items));

            // Estimates the starting width from the joined title and subtitle at a size of 15
            // times CalActivity.density, plus 40%. For example, 200 px of text bounds gives a
            // width of 280.
            Paint st = new Paint();
            st.setTextSize(15 * CalActivity.density);
            Rect bounds = new Rect();
            String bt = title+subtitle;
            st.getTextBounds(bt, 0, bt.length(), bounds);
            maxItemWidth=(int)(bounds.width()*1.4);
            // Runs after maxItemWidth is set, because the left shift in positionWindow depends on
            // it.
            positionWindow();
            getDialog().setCanceledOnTouchOutside(true);

        }
        return rootView;
    }

    public class DayEventAdapter extends ArrayAdapter<DayEntry> {

        public DayEventAdapter(Context context, ArrayList<DayEntry> users) {
            super(context,  0, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            DayEntry day = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.day_dialog_fragment_row, parent, false);
            }
            // Lookup view for data population
            TextView tvName = (TextView) convertView.findViewById(R.id.row);
            // Populate the data into the template view using the data object
            tvName.setText(day.text);
            tvName.setTextColor(day.textColor);
            tvName.setBackgroundColor(day.backgroundColor);
            // A freshly inflated row is not measured yet and reports 0; a reused row reports its
            // last measured width.
            int m=tvName.getMeasuredWidth();
            // Example: with max 280 and a row measuring 320, min becomes 280 and max becomes 320.
            // A row measuring 250 only replaces a smaller min.
            if(m > maxItemWidth) {
                minItemWidth = maxItemWidth;
                maxItemWidth = m;
            } else if (m > minItemWidth && m < maxItemWidth) {
                minItemWidth = m;
            }
            // Resize the dialog window to the widest item
            Dialog dlg = DayEventsDialogFragment.this.getDialog();
            if(dlg!=null) {
                Window window = dlg.getWindow();
                if(window!=null) {
                    // The width only ever grows to the widest row seen; it never shrinks back.
                    window.setLayout(maxItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }

            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent i = new Intent(getActivity(), EventEditActivity.class);
        i.putExtra("id", items.get(position).id);
        i.putExtra("dfrom", items.get(position).begin);
        i.putExtra("mode", 0);
        // Request code 3 identifies this result to the host activity.
        getActivity().startActivityForResult(i,3);
        getActivity().overridePendingTransition(R.anim.slide_down, R.anim.fade_out);
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window w = getDialog().getWindow();
        WindowManager.LayoutParams wlp = w.getAttributes();
        // Dims the screen behind the popup to 40%.
        wlp.dimAmount=0.4f;
        w.setAttributes(wlp);
        wlp.windowAnimations = R.style.AppDlgTheme;
    }

    // Places the dialog next to the anchor, shifted left when the anchor is in the right half of the screen
    private void positionWindow() {
        Window w = getDialog().getWindow();
        // An anchor in the left half opens the popup at anchorX. In the right half the popup moves
        // left by its width. For example, with screen width 1080, anchor x 800 and width 280, x
        // becomes 520.
        int left =anchorX<(screenWidth/2)?0:-maxItemWidth;
        w.setGravity(Gravity.TOP|Gravity.START);
        WindowManager.LayoutParams params = w.getAttributes();
        params.x = left+anchorX;
        // Places the popup 80 dp below the anchor's y.
        params.y = anchorY+(int)(80*CalActivity.density);
        w.setAttributes(params);
    }

}
