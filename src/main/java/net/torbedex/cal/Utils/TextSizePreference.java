/*
 * Preference holding a text scale factor as a persisted float, shown as a sample text and a seek
 * bar. Progress runs 0 to 200 with 100 meaning scale 1, and the ends reach 1 minus or plus
 * maxDeviation. The seek bar, setScale and restored state all write the shared scale field, and
 * the bound views are refreshed from it.
 */
package net.torbedex.cal.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.torbedex.cal.R;

public class TextSizePreference extends Preference {
    /**
     * Initialized after the superclass constructor runs, so it holds the key from the XML
     * attributes.
     */
    final String key = getKey();
    int baseSize;
    float maxDeviation;
    String sampleText;
    float scale = 1; //will be overwritten in inflate/persist ops
    TextView previewView;
    SeekBar deviationBar;

    public void setScale(float newScale) {
        scale = newScale;
        persistFloat(scale);
        if(previewView != null) {
            previewView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSize * scale);
        }
        if(deviationBar != null) {
           // Inverse of the seek bar mapping: with maxDeviation 0.7, scale 1.35 gives 0.35 / 0.7 =
           // 0.5, times 100 plus 100 = 150; the int cast truncates.
           deviationBar.setProgress( ((int)(100 * ((scale-1) / maxDeviation))) + 100 );

        }
    }

    public TextSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.text_size_preference);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextSizePreference, 0, 0);


        try {
            // Read by position within the TextSizePreference styleable, with defaults of 14 sp and
            // 0.7.
            maxDeviation = a.getFloat(1, 0.7f);
            sampleText = a.getString(2);
            baseSize = a.getInt(0, 14);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        float defaultScale = 1.0f;
        // Restore existing state
        if (restoreValue) {
            defaultScale = getPersistedFloat(defaultScale);
        } else {
            // Set default state from the XML attribute
            defaultScale = (float) defaultValue;
        }
        // defaultValue is the Float from onGetDefaultValue, unboxed by the cast; a missing
        // persisted value falls back to 1.
        scale = defaultScale;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 1);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        view.setClickable(false);

        previewView = (TextView) view.findViewById(R.id.sampleText);
        if(sampleText != null)
            previewView.setText(sampleText);
        previewView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSize *scale);

        deviationBar = (SeekBar) view.findViewById(R.id.deviation);
        // Set before setProgress, so values up to 200 are not clamped to the SeekBar default max
        // of 100.
        deviationBar.setMax(200);
        deviationBar.setProgress( ((int)(100 * ((scale-1) / maxDeviation))) + 100 );
        deviationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example with maxDeviation 0.7: progress 200 gives 1.7, 0 gives 0.3, 150 gives
                // 1.35, so a base of 14 sp shows at 18.9 sp. fromUser is not checked, so
                // setProgress from setScale also lands here and persists again.
                scale = 1+ ((progress-100) / 100.0f) * maxDeviation ;
                persistFloat(scale);
                if(previewView != null) {
                    previewView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSize * scale);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Scale is saved only for persistent preferences; otherwise the plain superclass state is
        // returned.
        if (isPersistent()) {
            final SavedState myState = new SavedState(superState);
            myState.scale = scale;
            return myState;
        }

        return superState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Needs the exact class, since any other state was not written by onSaveInstanceState.
        if (!state.getClass().equals(SavedState.class)) {
            // Didn't save state for us.
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        scale = myState.scale;
        // Makes the views bind again with the restored scale.
        notifyChanged();
    }

    private static class SavedState extends BaseSavedState {
        float scale;

        public SavedState(Parcel source) {
            super(source);
            scale = source.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The float follows the superclass fields and is read back in that order by the Parcel
            // constructor.
            super.writeToParcel(dest, flags);
            dest.writeFloat(scale);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
