/*
 * PreferenceCategory that uses the md_preference_category layout whether it is created in code or
 * inflated from XML.
 */
package net.torbedex.cal.Utils;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import net.torbedex.cal.R;

public class PselisPreferenceCategory extends PreferenceCategory {

    public PselisPreferenceCategory(Context context) {
        super(context);
        setLayoutResource(R.layout.md_preference_category);
    }

    public PselisPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.md_preference_category);
    }

}
