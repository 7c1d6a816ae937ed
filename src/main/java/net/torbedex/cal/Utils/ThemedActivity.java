/*
 * Base activity that takes its theme from an integer preference stored under the key "29"; other
 * code can ask which style that is and whether it is dark.
 */
package net.torbedex.cal.Utils;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import net.torbedex.cal.R;

public class ThemedActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied after super.onCreate, so subclasses that call super.onCreate before
        // setContentView inflate their layout with this theme.
        setTheme(getThemeId(this));
    }

    public static int getThemeId(Context context)
    {
        int theme = R.style.PselisAppTheme;
        int defaultTheme = -1;
        // -1 marks a missing preference and, like 0 or any value above 15, falls to the default
        // branch.
        int appTheme = PreferenceManager.getDefaultSharedPreferences(context).getInt("29", defaultTheme);
        switch (appTheme) {
            // Odd values select a Dark style and even values a light one; for example 5 gives
            // PselisAppThemeDark3 and 6 gives PselisAppTheme4.
            case 1:
                theme = R.style.PselisAppThemeDark;
                break;
            case 2:
                theme = R.style.PselisAppTheme2;
                break;
            case 3:
                theme = R.style.PselisAppThemeDark2;
                break;
            case 4:
                theme = R.style.PselisAppTheme3;
                break;
            case 5:
                theme = R.style.PselisAppThemeDark3;
                break;
            case 6:
                theme = R.style.PselisAppTheme4;
                break;
            case 7:
                theme = R.style.PselisAppThemeDark4;
                break;
            case 8:
                theme = R.style.PselisAppTheme5;
                break;
            case 9:
                theme = R.style.PselisAppThemeDark5;
                break;
            case 10:
                theme = R.style.PselisAppTheme6;
                break;
            case 11:
                theme = R.style.PselisAppThemeDark6;
                break;
            case 12:
                theme = R.style.PselisAppTheme7;
                break;
            case 13:
                theme = R.style.PselisAppThemeDark7;
                break;
            case 14:
                theme = R.style.PselisAppTheme8;
                break;
            case 15:
                theme = R.style.PselisAppThemeDark8;
                break;
            default:
                theme = R.style.PselisAppTheme;
                break;
        }
        return theme;
    }

    /**
     * Must stay in step with getThemeId: true exactly for the odd values 1 to 15, which map to
     * Dark styles there, and false otherwise, including a missing preference.
     */
    public static boolean isDarkTheme(Context context) {
        boolean isDark = false;

        // Same key and -1 default as getThemeId.
        int appTheme = PreferenceManager.getDefaultSharedPreferences(context).getInt("29", -1);
        switch (appTheme) {
            case 1:
                isDark = true;
                break;
            case 3:
                isDark = true;
                break;
            case 5:
                isDark = true;
                break;
            case 7:
                isDark = true;
                break;
            case 9:
                isDark = true;
                break;
            case 11:
                isDark = true;
                break;
            case 13:
                isDark = true;
                break;
            case 15:
                isDark = true;
                break;
        }
        return isDark;
    }
}
