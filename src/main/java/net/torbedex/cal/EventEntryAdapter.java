/*
 * Adapts an array of AutoSuggestion entries for a list of suggestions, drawing each one as a row
 * with an icon, a title and a subtitle. setEntries swaps the whole array and tells the view to
 * redraw. getCount and getView read only that array, not the ArrayAdapter's own item list.
 */
package net.torbedex.cal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.torbedex.cal.Utils.AutoSuggestion;

public class EventEntryAdapter extends ArrayAdapter  {

    Context context;
    int layoutResId;
    AutoSuggestion entries[] = null;
    /**
     * Returns the text built by formatEntry, not the AutoSuggestion object, so whoever reads an
     * item gets a display string.
     */
    @Override
    public Object getItem(int position) {
        return formatEntry(position);
    }

    public EventEntryAdapter(Context context, int editEventRowResid)
    {
        super(context, editEventRowResid);
        layoutResId = editEventRowResid;
        this.context = context;
    }

    /**
     * Replaces the array outright and notifies observers; passing null makes getCount report 0.
     */
    public void setEntries(AutoSuggestion[] result) {
        entries = result;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries == null? 0 : entries.length;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Entries with the person icon give only the subtitle. Any other entry gives
     * "title\nsubtitle", for example "Lunch\nCafe".
     */
    public String formatEntry(int position) {
        return entries[position].getIconRes() == R.drawable.ic_person_white? entries[position].getSubtitle() :
                entries[position].getTitle() + "\n" + entries[position].getSubtitle();
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        try {
            // A recycled row is reused as it is; only a missing row is inflated. This requires the
            // context to be an EventEditActivity, whose inflater is used.
            if (row == null) {
                EventEditActivity activity = (EventEditActivity) context;
                LayoutInflater inflater = activity.getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);
            }

            ImageView imageView = (ImageView) row.findViewById(R.id.icon);
            TextView textView = (TextView) row.findViewById(R.id.main);
            TextView subText = (TextView) row.findViewById(R.id.sub);

            imageView.setImageResource(entries[position].getIconRes());
            textView.setText(entries[position].getTitle());
            subText.setText(entries[position].getSubtitle());
        } catch (Exception e){
            e.printStackTrace();
        }

        return row;

    }

}
