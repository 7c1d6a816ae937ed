/*
 * Dialog for editing a name and a colour for a numbered item, reporting the result through
 * OnSaveListener. newInstance sets the fields directly, and onSaveInstanceState and onCreate carry
 * them across recreation. The listener is not saved: after recreation it comes from the host
 * activity in onAttach. The colour row opens CategoryPickerDialog; the chosen colour updates
 * colorIndex, colorValue, the swatch and the label. OK reports the id, the trimmed-free typed name
 * and colorIndex, discard reports id 0 with a null name, and cancel reports nothing.
 */
package net.torbedex.cal;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.torbedex.cal.SpecialViews.CategoryPickerDialog;
import net.torbedex.cal.Utils.ThemedActivity;

public class NameColorEditFragment extends DialogFragment {
    String name;
    String title;
    int defaultColor;
    int colorValue;
    OnSaveListener listener;
    int calendarId;
    int colorIndex;
    ImageView colorImage;
    TextView colorLabel;

    /**
     * The dialog theme is chosen here from the context's dark-theme setting.
     */
    public static NameColorEditFragment newInstance(Context ctx, int id, String title, String name, int defaultColor, int color, int colorIndex, OnSaveListener listener) {
        NameColorEditFragment f = new NameColorEditFragment();
        f.listener = listener;
        f.calendarId = id;
        f.title = title;
        f.name = name;
        f.defaultColor=defaultColor;
        f.colorValue =color;
        f.colorIndex = colorIndex;
        int resStyle = ThemedActivity.isDarkTheme(ctx) ? R.style.PselisDlgThemeDark : R.style.PselisDlgTheme;
        f.setStyle(0, resStyle);
        return f;
    }

    public interface OnSaveListener {
        /**
         * Receives the colour index as color, not an ARGB value. A discard arrives as id 0 with a
         * null name.
         */
        void onSave(NameColorEditFragment dlg, int id, String name, int color);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Key "color" stores colorIndex and key "tasklist" stores calendarId.
        if(savedInstanceState!=null) {
            title = savedInstanceState.getString("title");
            name = savedInstanceState.getString("name");
            colorIndex = savedInstanceState.getInt("color");
            calendarId = savedInstanceState.getInt("tasklist");
            colorValue = savedInstanceState.getInt("colorValue");
            defaultColor = savedInstanceState.getInt("defaultColor");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Recreated by the system, the dialog gets its listener from the activity that shows it.
        if (listener == null && context instanceof OnSaveListener)
            listener = (OnSaveListener) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("name", name);
        outState.putInt("color", colorIndex);
        outState.putInt("tasklist", calendarId);
        outState.putInt("colorValue", colorValue);
        outState.putInt("defaultColor", defaultColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_name_color_edit, container);
        getDialog().setTitle(title);
        final NameColorEditFragment fragment = this;

        View accountsList = view.findViewById(R.id.accounts_list) ;
        accountsList.setVisibility(View.GONE);
        // An id of -1 hides the discard button.
        if(calendarId ==-1) {
            view.findViewById(R.id.discard).setVisibility(View.GONE);
        }
        ((EditText)view.findViewById(R.id.title)).setText(name);
        // A nonzero index is turned into a label index through colorsById[index][1]. Index 0 is
        // used as it stands.
        int defColorIdx = (colorIndex != 0) ? CategoryPickerDialog.colorsById[colorIndex][1] : colorIndex;
        this.colorImage = (ImageView)view.findViewById(R.id.img_color);
        this.colorLabel = (TextView)view.findViewById(R.id.color);
        colorImage.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        colorLabel.setText(CategoryPickerDialog.getLabelRes(defColorIdx));
        view.findViewById(R.id.color_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens in mode 2 with defaultColor as its default.
                DialogFragment dialog = CategoryPickerDialog.create(2,
                        defaultColor, new CategoryPickerDialog.OnColorSelectedListener() {

                            @Override
                            public void onColorPicked(int pickedColor) {
                                // A picked value of 0 resets the colour: index 0 and the default
                                // colour.
                                if(pickedColor==0) {
                                    colorIndex=0;
                                    colorValue=defaultColor;
                                    colorImage.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
                                } else {
                                    colorIndex =  CategoryPickerDialog.getColorId(pickedColor);
                                    colorValue = CategoryPickerDialog.getColor(pickedColor);
                                    colorImage.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
                                }
                                colorLabel.setText(CategoryPickerDialog.getLabelRes(pickedColor));
                            }
                        });
                dialog.show(getActivity().getSupportFragmentManager(), "color");
            }
        });

        Button okButton = ((Button) view.findViewById(R.id.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = ((EditText)view.findViewById(R.id.title)).getText().toString();
                // An empty name leaves the dialog open and calls nothing.
                if(newName.isEmpty()) {
                    return;
                }
                if(listener!=null)
                    listener.onSave(fragment, calendarId, newName, colorIndex);
                // Allows state loss, so a click after the host has saved its state does not throw.
                dismissAllowingStateLoss();
            }
        });
        ImageButton discardButton = ((ImageButton) view.findViewById(R.id.discard));
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.onSave(fragment, 0, null, 0);
                dismissAllowingStateLoss();
            }
        });
        Button cancelButton = ((Button) view.findViewById(R.id.cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without calling the listener.
                dismissAllowingStateLoss();
            }
        });
        return view;
    }


}
