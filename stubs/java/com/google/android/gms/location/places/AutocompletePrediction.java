package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

/** Stand-in for the Places SDK's prediction: a title and a subtitle. */
public interface AutocompletePrediction {
    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);
}
