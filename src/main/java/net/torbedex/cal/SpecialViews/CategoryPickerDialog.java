/*
 * A single-choice dialog that offers either the colour palette (mode 2) or the named colour
 * categories (any other mode), and passes the chosen row index to an OnColorSelectedListener.
 * create() stores the mode and listener on a new fragment and writes the default colour into the
 * static userColors row 0, so that row is shared by every instance. onCreateDialog reloads the
 * category names, builds a fixed ListAdapter over the static tables, and maps each click back to a
 * table index before calling the listener. The public static helpers turn colour ids into colours
 * and category names without needing a dialog instance.
 */
package net.torbedex.cal.SpecialViews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import net.torbedex.cal.CalActivity;
import net.torbedex.cal.R;

public class CategoryPickerDialog extends DialogFragment {

    // by event color id: color and its index in colorDefinitions
    public static final int[][] colorsById = {{0, 0}, {0xff785447, 22}, {0xffe57b72, 21}, {0xffd40000, 1}, {0xfff3501d, 2},
            {0xffee6b00, 3}, {0xffffad46, 4}, {0xff009587, 10}, {0xff0a7f42, 9}, {0xff7bb241, 8}, {0xffbfc932, 7}, {0xffe2cb4c, 6},
            {0xfff5be25, 5}, {0xff33b679, 11}, {0xff029ae4, 12}, {0xff4184f3, 13}, {0xff3f5ca9, 14}, {0xff9a9cff, 15},
            {0xffb29cda, 16}, {0xff636363, 23}, {0xffa79b8e, 24}, {0xffac1356, 19}, {0xffd71a5f, 20}, {0xff8d23a9, 18},
            {0xff9e69af, 17}};
    // by color id 1..11: color and its category index
    public static final int[][] colorsBySlot = {{0, 0}, {0xff7885ca, 8}, {0xff33b679, 5}, {0xff8d23a9, 9}, {0xffe57b72, 10},
            {0xfff6be25, 3}, {0xfff3501d, 2}, {0xff029ae4, 6}, {0xff636363, 11}, {0xff3f5ca9, 7}, {0xff0a7f42, 4}, {0xffd40000, 1}};
    // row 0 holds the default color passed to create()
    private static final int[][] userColors = {{0, 0}, {0xffd40000, 11}, {0xfff3501d, 6}, {0xfff5be25, 5}, {0xff0a7f42, 10},
            {0xff33b679, 2}, {0xff029ae4, 7}, {0xff3f5ca9, 9}, {0xff9a9cff, 1}, {0xff8d23a9, 3}, {0xffe57b72, 4}, {0xff636363, 8}};
    /**
     * Indexed like the userColors rows: 0 is the no-category label and 1..11 are the user's names.
     * Every entry stays null until loadCategoryNames has run.
     */
    private static final String[] categoryNames = new String[CategoryPickerDialog.userColors.length];

    // color, label and index in colorsById
    private static final int[][] colorDefinitions = {{0, R.string.color_default}, {0xffd40000, R.string.color_tomato, 3},
            {0xfff3501d, R.string.color_tangerine, 4}, {0xffee6b00, R.string.color_pumpkin, 5},
            {0xffffad46, R.string.color_mango, 6}, {0xfff5be25, R.string.color_banana, 12},
            {0xffe2cb4c, R.string.color_citron, 11}, {0xffbfc932, R.string.color_avocado, 10},
            {0xff7bb241, R.string.color_pistachio, 9}, {0xff0a7f42, R.string.color_basil, 8},
            {0xff009587, R.string.color_eucalyptus, 7}, {0xff33b679, R.string.color_sage, 13},
            {0xff029ae4, R.string.color_peacock, 14}, {0xff4184f3, R.string.color_cobalt, 15},
            {0xff3f5ca9, R.string.color_blueberry, 16}, {0xff9a9cff, R.string.color_lavender, 17},
            {0xffb29cda, R.string.color_wisteria, 18}, {0xff9e69af, R.string.color_amethyst, 24},
            {0xff8d23a9, R.string.color_grape, 23}, {0xffac1356, R.string.color_radicchio, 21},
            {0xffd71a5f, R.string.color_cherryblossom, 22}, {0xffe57b72, R.string.color_flamingo, 2},
            {0xff785447, R.string.color_cocoa, 1}, {0xff636363, R.string.color_graphite, 19},
            {0xffa79b8e, R.string.color_birch, 20}};
    /**
     * True only in palette mode with a non-zero default colour. It adds a leading default row and
     * shifts every position by one.
     */
    private boolean defaultColorSet = false;
    /**
     * 2 shows the palette. Any other value shows the categories, but only mode 1 opens the editor
     * from the trailing row.
     */
    private int mode;
    /**
     * May be null, in which case a click only dismisses the dialog.
     */
    private OnColorSelectedListener listener;

    /**
     * mode and listener live only in fields, not in fragment arguments. defaultColor lands in
     * static state, so the latest call sets row 0 for every picker.
     */
    public static CategoryPickerDialog create(final int mode, final int defaultColor,
                                              OnColorSelectedListener listener) {
        final CategoryPickerDialog categoryPickerDialog = new CategoryPickerDialog();
        categoryPickerDialog.mode = mode;
        userColors[0][0] = defaultColor;
        if (mode == 2 && defaultColor != 0) {
            categoryPickerDialog.defaultColorSet = true;
        }
        categoryPickerDialog.listener = listener;
        return categoryPickerDialog;
    }

    /**
     * Slot 0 comes from a resource. Slots 1..11 read the keys category1..category11 that
     * EditColorCategories saves, and fall back to the built-in names only while a key is absent. A
     * saved empty string therefore stays empty.
     */
    public static void loadCategoryNames(final Context context) {
        categoryNames[0] = context.getString(R.string.no_category);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        categoryNames[1] = prefs.getString("category1", context.getString(R.string.category_1));
        categoryNames[2] = prefs.getString("category2", context.getString(R.string.category_2));
        categoryNames[3] = prefs.getString("category3", context.getString(R.string.category_3));
        categoryNames[4] = prefs.getString("category4", context.getString(R.string.category_4));
        categoryNames[5] = prefs.getString("category5", context.getString(R.string.category_5));
        categoryNames[6] = prefs.getString("category6", context.getString(R.string.category_6));
        categoryNames[7] = prefs.getString("category7", context.getString(R.string.category_7));
        categoryNames[8] = prefs.getString("category8", context.getString(R.string.category_8));
        categoryNames[9] = prefs.getString("category9", context.getString(R.string.category_9));
        categoryNames[10] = prefs.getString("category10", context.getString(R.string.category_10));
        categoryNames[11] = prefs.getString("category11", context.getString(R.string.category_11));
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reloaded on each creation so that names edited since the last showing appear.
        loadCategoryNames(getContext());
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ListAdapter adapter = new ListAdapter() {
            // No observers are kept because the static tables behind the list never change while
            // it is shown.
            @Override
            public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            }

            @Override
            public int getCount() {
                // Palette mode lists colorDefinitions rows 1..24, plus the default row 0 when a
                // default is set. Category mode has rows 0..11 from userColors plus the edit row,
                // giving 13.
                if (CategoryPickerDialog.this.mode == 2)
                    return CategoryPickerDialog.this.defaultColorSet ? colorDefinitions.length : colorDefinitions.length - 1;
                return userColors.length + 1;
            }

            @Override
            public Object getItem(int i) {
                if (CategoryPickerDialog.this.mode == 2) {
                    return CategoryPickerDialog.getLabelRes(i + 1);
                } else {
                    if (i == userColors.length) {
                        return getResources().getString(R.string.edit_event_categories);
                    } else {
                        return getCategoryName(i);
                    }
                }
            }

            @Override
            public long getItemId(int i) {
                // Positions double as ids; hasStableIds holds because the list is fixed.
                return i;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                // Any recycled view is a TextView, since getView only creates TextViews and there
                // is a single view type.
                TextView tv = (TextView) convertView;
                if (convertView == null) {
                    tv = new TextView(getActivity());
                }

                if (CategoryPickerDialog.this.mode == 2) {
                    // With the default row present, position i is colorDefinitions row i. Position
                    // 0 shows the default colour from userColors[0][0] instead of row 0's zero
                    // colour.
                    if (CategoryPickerDialog.this.defaultColorSet) {
                        if (i == 0) {
                            tv.setText(R.string.color_default);        //set first item in list to default color.
                            tv.setBackgroundColor(userColors[0][0]);
                        } else {
                            tv.setText(CategoryPickerDialog.getLabelRes(i));
                            tv.setBackgroundColor(CategoryPickerDialog.getColor(i));
                        }
                    } else {
                        // Without the default row, position 0 is colorDefinitions row 1, so every
                        // index is shifted by one.
                        tv.setText(CategoryPickerDialog.getLabelRes(i + 1));
                        tv.setBackgroundColor(CategoryPickerDialog.getColor(i + 1));
                    }
                } else {
                    if (i == userColors.length) {
                        SpannableString ss = new SpannableString(getResources().getString(R.string.edit_event_categories));
                        StyleSpan ss2 = new StyleSpan(Typeface.ITALIC);
                        ss.setSpan(ss2, 0, ss.length(), 0);
                        tv.setText(ss);
                        // The edit row borrows the last colorDefinitions colour as its background.
                        tv.setBackgroundColor(getColor(colorDefinitions.length - 1));
                    } else {
                        // Rows 0..11 pair categoryNames[i] with userColors[i][0], so row 0 shows
                        // the no-category label in the default colour.
                        tv.setText(getCategoryName(i));
                        tv.setBackgroundColor(getUserColor(i));
                    }
                }
                // Styling is reapplied on every call because recycled views arrive with another
                // row's state.
                tv.setTextSize(18);
                tv.setHeight((int) (40 * CalActivity.density));
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                return tv;
            }

            @Override
            public int getItemViewType(int i) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return true;
            }

            @Override
            public boolean isEnabled(int i) {
                return true;
            }
        };

        // -1 leaves no row preselected.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissed first, so every click closes the dialog whatever follows.
                CategoryPickerDialog.this.dismissAllowingStateLoss();
                if ((mode == 1) && (which == userColors.length)) {
                    // The fragment can already be detached after dismissal, and then getActivity
                    // would return null.
                    if (isAdded()) {
                        getActivity().startActivity(new Intent(getActivity(), EditColorCategories.class));
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                } else if (listener != null) {
                    if (mode == 2) {
                        // The listener always gets a colorDefinitions index. Example: without a
                        // default row, tapping the first row (which 0) reports 1, and with one,
                        // which 0 reports 0 for the default.
                        if (defaultColorSet) {
                            listener.onColorPicked(which);
                        } else {
                            listener.onColorPicked(which + 1);
                        }
                    } else {
                        // In category mode, which is the userColors / categoryNames index 0..11.
                        listener.onColorPicked(which); //call the listener to decide what to do
                    }
                }
            }
        });
        final Dialog categoryListDialog = builder.create();
        categoryListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        categoryListDialog.setCancelable(true);
        categoryListDialog.setCanceledOnTouchOutside(true);

        return categoryListDialog;
    }


    /**
     * Closing on pause means the picker never outlives its host's pause and is never shown again
     * after recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissAllowingStateLoss();
    }


    /**
     * The dialog's window exists only once onCreateDialog has run, so the dim amount is set here.
     */
    @Override
    public void onStart() {
        super.onStart();
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.4f;
        window.setAttributes(params);
    }


    /**
     * The index is a colorDefinitions row: 0 is the default entry and 1..24 are palette colours.
     */
    public static int getColor(final int index) {
        return colorDefinitions[index][0];
    }


    public static int getLabelRes(final int index) {
        return colorDefinitions[index][1];
    }


    /**
     * Only rows 1..24 carry this third column; row 0 has two entries.
     */
    public static int getColorId(final int index) {
        return colorDefinitions[index][2];
    }


    public static int getUserColor(final int index) {
        return userColors[index][0];
    }


    /**
     * Returns null until loadCategoryNames has filled the array.
     */
    public static String getCategoryName(final int index) {
        return categoryNames[index];
    }


    /**
     * Returns the category name for an event's colour id. An id of 1..11 goes through
     * colorsBySlot's category column; for example, id 2 gives row {0xff33b679, 5} and so
     * categoryNames[5]. An id of -1 searches userColors rows 1..11 for an equal colour and takes
     * the first match. Any other case gives the no-category name.
     */
    public static String lookupCategoryName(final int color, final int colorId) {
        String val;

        if (colorId > 0 && colorId < colorsBySlot.length) {
            val = getCategoryName(colorsBySlot[colorId][1]);
        } else if (colorId == -1) {
            val = categoryNames[0];
            for (int i = 1; i < userColors.length; i++) {
                if (getUserColor(i) == color) {
                    val = getCategoryName(i);
                    break;
                }
            }
        } else {
            val = categoryNames[0];
        }

        return val;
    }


    /**
     * Second column of userColors; row 0 holds 0.
     */
    public static int getUserColorId(final int index) {
        return userColors[index][1];
    }


    /**
     * An id of -1 keeps currentColor as given. A positive id up to 11 takes the colorsBySlot
     * colour; for example, id 3 gives 0xff8d23a9. Otherwise the edit-event values decide: colour
     * id 0 means the raw editEventUserColor, and any other value indexes colorsById.
     */
    public static int resolveColor(final int currentColor, final int currentColorId, final int editEventColorId, final int editEventUserColor) {
        int val;

        if (currentColorId == -1) {
            val = currentColor;
        } else if (currentColorId != 0 && currentColorId <= 11) {
            val = colorsBySlot[currentColorId][0];
        } else if (editEventColorId == 0) {
            val = editEventUserColor;
        } else {
            val = colorsById[editEventColorId][0];
        }

        return val;
    }


    public interface OnColorSelectedListener {

        /**
         * Despite the parameter name, it receives a row index as described for the click handler,
         * not an ARGB colour.
         */
        void onColorPicked(int color);
    }
}
