/*
 * Preference that lets the user pick a color in a dialog and stores it as an int under its key,
 * showing the stored color in a thumbnail widget. getCurrentColor and updateThumbnail decide what
 * is shown: a persisted value wins, otherwise the optional default, and null means no color, which
 * hides the thumbnail and shows the unset summary. In the dialog, the positive button persists the
 * picker's color and the optional neutral button removes the key, and each then refreshes the
 * thumbnail.
 */
package net.torbedex.cal.SpecialViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.rarepebble.colorpicker.ColorPickerView;

import net.torbedex.cal.R;

public class ColorPreference extends DialogPreference {
    private View thumbnailView;
    private final String neutralButtonText;
    private final boolean showAlpha;
    private final boolean showHex;
    private final String unsetSummary;
    private Integer defaultColor;

    public ColorPreference(Context context) {
        this(context, null);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The widget layout is chosen once, from the enabled state at construction time; later
        // enable changes do not swap it.
        setWidgetLayoutResource(isEnabled() ? R.layout.color_preference_thumbnail : R.layout.color_preference_thumbnail_disabled);
        if (attrs != null) {
            // indices follow the attribute order of the ColorPicker styleable
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColorPicker, 0, 0);
            neutralButtonText = a.getString(0);
            unsetSummary = a.getString(1);
            // defaultColor stays null when attribute 2 is absent, and getCurrentColor then reports
            // no color until one is stored.
            defaultColor = a.hasValue(2) ? Integer.valueOf(a.getColor(2, Color.GRAY)) : null;
            showAlpha = a.getBoolean(3, true);
            showHex = a.getBoolean(4, true);
        } else {
            neutralButtonText = null;
            defaultColor = null;
            unsetSummary = null;
            showAlpha = true;
            showHex = true;
        }
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        updateThumbnail(getCurrentColor());
    }

    @Override
    protected void onBindView(View view) {
        // The thumbnail is only known after binding, so updateThumbnail calls made before this
        // only touch the summary.
        thumbnailView = view.findViewById(R.id.thumbnail);
        updateThumbnail(getCurrentColor());
        super.onBindView(view);
    }

    private Integer getCurrentColor() {
        // A stored key takes priority over defaultColor, so this returns null only when the key is
        // absent and no default was set.
        return getSharedPreferences().contains(getKey()) ? Integer.valueOf(getPersistedInt(Color.GRAY)) : defaultColor;
    }

    private void updateThumbnail(Integer color) {
        if (thumbnailView != null) {
            thumbnailView.setVisibility(color == null ? View.GONE : View.VISIBLE);
            thumbnailView.findViewById(R.id.colorPreview).setBackgroundColor(color == null ? 0 : color);
        }
        // The summary is managed only when an unset summary was configured: it shows that text for
        // null and is cleared otherwise.
        if (unsetSummary != null) setSummary(color == null ? unsetSummary : null);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        final ColorPickerView picker = new ColorPickerView(getContext());
        // The picker opens on the persisted color, falling back to the default and then to gray.
        picker.setColor(getPersistedInt(defaultColor == null ? Color.GRAY : defaultColor));
        picker.showAlpha(showAlpha);
        picker.showHex(showHex);
        builder
                .setTitle(null)
                .setView(picker)
                .setPositiveButton(getPositiveButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int color = picker.getColor();
                        persistInt(color);
                        updateThumbnail(color);
                    }
                });
        // The neutral button exists only when its text was configured; it removes the key rather
        // than storing a value, so the preference reads as unset again.
        if (neutralButtonText != null)
            builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearPersistedColor();
                    updateThumbnail(null);
                }
            });
    }

    private void clearPersistedColor() {
        getSharedPreferences().edit().remove(getKey()).commit();
    }
}
