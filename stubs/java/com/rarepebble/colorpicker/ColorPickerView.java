package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stand-in for the colour picker library, which no registry serves: a plain working picker with
 * hue, saturation, value and (optionally) alpha sliders and a hex field.
 */
public class ColorPickerView extends LinearLayout {
    private final SeekBar hue, saturation, value, alpha;
    private final EditText hex;
    private boolean updating;

    /**
     * Only a code constructor: unlike the real view, which can be declared in layout XML, this one
     * cannot be inflated, since that needs a (Context, AttributeSet) constructor.
     */
    public ColorPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        hue = slider(360);
        saturation = slider(100);
        value = slider(100);
        alpha = slider(255);
        hex = new EditText(context);
        hex.setSingleLine();
        hex.setOnEditorActionListener((view, action, event) -> {
            try {
                setColor(Color.parseColor(hex.getText().toString()));
            } catch (IllegalArgumentException e) {
                showHexText();
            }
            return false;
        });
        addView(hex);
        setColor(Color.BLACK);
    }

    private SeekBar slider(int max) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!updating) showHexText();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(bar);
        return bar;
    }

    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        updating = true;
        hue.setProgress(Math.round(hsv[0]));
        saturation.setProgress(Math.round(hsv[1] * 100));
        value.setProgress(Math.round(hsv[2] * 100));
        alpha.setProgress(Color.alpha(color));
        updating = false;
        showHexText();
    }

    public int getColor() {
        return Color.HSVToColor(alpha.getProgress(),
                new float[]{hue.getProgress(), saturation.getProgress() / 100f, value.getProgress() / 100f});
    }

    public void showAlpha(boolean show) {
        alpha.setVisibility(show ? VISIBLE : GONE);
        if (!show) alpha.setProgress(255);
    }

    public void showHex(boolean show) {
        hex.setVisibility(show ? VISIBLE : GONE);
    }

    private void showHexText() {
        hex.setText(String.format("#%08X", getColor()));
    }
}
