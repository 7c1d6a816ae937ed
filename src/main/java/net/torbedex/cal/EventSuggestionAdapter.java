/*
 * Backs a list of contact suggestions. setItems replaces the array and notifies observers, and
 * getView draws each item's icon, its name, and the first available address, phone or email into
 * the layout given at construction. getItem returns the name string, not the contact.
 */
package net.torbedex.cal;

import android.content.Context;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.torbedex.cal.Utils.ContactItem;

public class EventSuggestionAdapter extends ArrayAdapter {

    static final String[] columns = {ContactsContract.CommonDataKinds.Email.DATA4};
    ContactItem[] items = null;
    int layoutRes;
    Context context;

    public EventSuggestionAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        // The id passed as a text view resource is used as the whole row layout to inflate.
        this.layoutRes = textViewResourceId;
        this.context = context;
    }

    public void setItems(ContactItem[] suggestions) {
        items = suggestions;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before setItems is called, or after it is given null, the list counts as empty.
        return (items == null) ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        return getTitle(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getTitle(int position) {
        return items[position].getName();
    }

    public String getSubtitle(int position) {
        return items[position].getAddress();
    }

    public String getDescription(int position) {
        String description = "";
        if (items[position].getPhone() != null) {
            description += items[position].getPhone() + '\n';
        }
        if (items[position].getEmail() != null) {
            description += items[position].getEmail() + '\n';
        }
        description += '\n';
        // Example: name "Ann", phone "555" and no email give "✳ Ann ✳\n555\n\n".
        return "✳ " + items[position].getName() + " ✳\n" + description;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        try {
            if (view == null) {
                // Inflation goes through the context cast to EventEditActivity, so the adapter
                // must be built with that activity.
                view = ((EventEditActivity) context).getLayoutInflater().inflate(layoutRes, parent, false);
            }
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView main = (TextView) view.findViewById(R.id.main);
            TextView sub = (TextView) view.findViewById(R.id.sub);
            icon.setImageResource(items[position].getIcon());

            main.setText(items[position].getName());
            // The subtitle takes the address first, then the phone, then the email.
            if (items[position].getAddress() != null) {
                sub.setText(items[position].getAddress());
            } else if (items[position].getPhone() != null) {
                sub.setText(items[position].getPhone());
            } else if (items[position].getEmail() != null) {
                sub.setText(items[position].getEmail());
            }

        } catch (Exception e) {
            // Any failure, such as a failed cast or a missing view, is printed, and the view is
            // still returned, possibly unfilled or null.
            e.printStackTrace();
        }


        return view;
    }

}
