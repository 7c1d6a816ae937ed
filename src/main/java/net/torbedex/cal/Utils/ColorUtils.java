/*
 * Gathers independent static helpers for storage detection, text and stream handling,
 * content-provider URIs, time display and colour maths. None of them keeps state between calls.
 * The only shared data is the fixed path table, which the mount scan falls back to after its
 * pattern check.
 */
package net.torbedex.cal.Utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Patterns;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorUtils {
    /**
     * Known mount points of external storage, checked after the pattern for
     * newer devices
     */
    private static String[] externalStoragePaths = new String[]{
            "/mnt/external_sd", "/mnt/extSdCard", "/mnt/extsd",
            "/storage/extSdCard", "/storage/extsd", "/storage/external_sd",
            "/mnt/sdcard/_ExternalSD", "/mnt/sdcard/external_sd",
            "/mnt/external1",

            "/mnt/usb_storage", "/mnt/UsbDriveA", "/mnt/UsbDriveB",

            "/Removable/MicroSD", "/removable/microsd", "/sdcard/sd",

            "/storage/ext_sd", "/storage/external_SD",
            "/storage/extsdcard", "/storage/removable/sdcard1",
            "/storage/sdcard0/external_sdcard", "/storage/sdcard0", "/storage/sdcard1",
            "/storage/microsd",

            "/mnt/media_rw/sdcard1", "/mnt/Removable/MicroSD",
            "/mnt/sdcard-ext" ,

            "/data/sdext", "/data/sdext2", "/data/sdext3", "/data/sdext4",

            "/emmc", "/mnt/emmc",

            "/sdcard1", "/sdcard2",
    };

    /**
     * Parse /proc/mounts and return the external storage base path. This
     * method's approach to detect external SD card in multiple phases to cover
     * all devices. Note that finding one symbolic link pattern does not really
     * the existence of only external storage on the device. Access to external
     * storage path must be checked for read/write permissions.
     *
     * @return Returns the based path to external storage and null if not found
     */
    public static String findExternalSdPath(Context mContext) {
        try {
            // Lines are appended with no separator between them. The searches below only look for
            // contained substrings, so the line breaks are not needed.
            FileInputStream fstream = new FileInputStream("/proc/mounts");
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in));

            StringBuilder b = new StringBuilder();

            String inputLine;

            while ((inputLine = reader.readLine()) != null) {
                // first phase of reading the file
                b.append(inputLine);
            }

            in.close();

            String s = b.toString();

            // From API 23 the first /storage/ path made of hex digits, a dash and more hex digits,
            // such as /storage/1A2B-3C4D, is returned before the fixed table is tried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Pattern p = Pattern.compile("/storage/[a-fA-F0-9]+-[a-fA-F0-9]+");
                Matcher m = p.matcher(s);
                if (m.find())
                    return m.group(0);
            }

            // second phase of reading
            for (String path : externalStoragePaths) {
                // Table order decides ties: the first listed path found anywhere in the mount text
                // is returned, even if a later one is also present.
                if (s.contains(path))
                    return path;
            }

        } catch (Exception e) {
        }

        // Reached when nothing matched, or when any exception was thrown while reading, since the
        // catch block swallows it.
        return null;
    }

    /**
     * Returns the text with the characters covered by every image span removed and surrounding
     * whitespace trimmed, and an empty string for null. It works on a copy, so the caller's
     * Editable is left untouched.
     */
    public static String getPlainText(Editable spanned) {
        if (spanned == null)
            return "";

        SpannableStringBuilder sb = new SpannableStringBuilder(spanned);

        ImageSpan[] lastImageSpans = sb.getSpans(0, sb.length(), ImageSpan.class);
        for (int i = 0; i < lastImageSpans.length; i++) {
            // Start and end are read from the builder just before each delete, so offsets already
            // shifted by earlier deletions are still right.
            sb.delete(sb.getSpanStart(lastImageSpans[i]), sb.getSpanEnd(lastImageSpans[i]));
            sb.removeSpan(lastImageSpans[i]);
        }
        return sb.toString().trim();
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1. Neither stream is closed or
     * flushed, so the caller owns both.
     */
    public static void copyStream(InputStream from, OutputStream to)
            throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while (true) {
            len = from.read(buffer);
            if (len == -1)
                break;
            to.write(buffer, 0, len);
        }
    }

    /**
     * Upper-cases only the first character. s must be non-null and non-empty, as substring(0, 1)
     * throws on an empty string.
     */
    public static String capitalize(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Adds one to a string of decimal digits and keeps its length. From the right, each '9' (or
     * any higher char) rolls to '0' until a character can be raised. Example: "0129" becomes
     * "0130", as the 9 turns to 0 and the 2 to 3. When every character rolls over, a fixed string
     * is returned instead.
     */
    public static String incrementNumericString(String s) {
        StringBuilder sb = new StringBuilder(s);
        boolean overflow = true;
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (s.charAt(i) >= '9') {
                sb.setCharAt(i, '0');
            } else {
                char c = sb.charAt(i);
                if (c < 0)
                    c = '0';
                sb.setCharAt(i, (char) (c + 1));
                overflow = false;
                break;
            }
        }
        if (overflow)
            return "00000000001000000000";
        else
            return sb.toString();
    }

    public static Uri addSyncAdapterParams(Uri uri, String name, String type) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                        "true")
                .appendQueryParameter(ContactsContract.Groups.ACCOUNT_NAME,
                        name)
                .appendQueryParameter(ContactsContract.Groups.ACCOUNT_TYPE,
                        type).build();
    }

    /**
     * Counts set bits only in the low 16 bits and ignores higher ones, so 0x10003 gives 2, not 3.
     */
    public static int countSetBits(int bits) {
        int count = 0;
        for (int i = 0; i < 16; i++) {
            if ((bits & (1 << i)) != 0)
                ++count;
        }
        return count;
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Loads the blob in column DATA15 of the ContactsContract Data row with this id and decodes
     * it. It returns null when there is no row, no blob, or the bytes do not decode, and the
     * cursor is closed in every case.
     */
    public static final Bitmap getContactPhoto(int id, Context context) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
        Bitmap bitmap = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Data.DATA15}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                byte[] byteArray = cursor.getBlob(0);
                if (byteArray != null)
                    bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return bitmap;
    }

    public static boolean equalsNullSafe(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * Turns a Joda day of the week (Monday 1 .. Sunday 7) into a Calendar one (Sunday 1 ..
     * Saturday 7): Joda's Sunday, 7, is Calendar.SATURDAY's value and wraps to SUNDAY.
     */
    public static int toCalendarDayOfWeek(int day) {
        // Example: Joda Monday, 1, becomes 2, which is Calendar.MONDAY.
        if (day == Calendar.SATURDAY)
            return Calendar.SUNDAY;
        else
            return day + 1;
    }

    /**
     * Maps 0, 12 and 24 to 12 and folds afternoon hours down, so 13 gives 1 and 23 gives 11, while
     * 1 to 11 pass through unchanged.
     */
    public static int to12Hour(int hour) {
        if (hour % 12 == 0) return 12;
        if (hour > 12) return hour % 12;
        return hour;
    }

    /**
     * Noon is checked before the greater-than-12 rule, and 0 and 24 both count as midnight.
     * Example: 12 gives pm, 0 gives am, 15 gives pm.
     */
    public static CharSequence getAmPm(int hour) {
        if (hour == 12) return "pm";
        if (hour == 24 || hour == 0) return "am";
        if (hour > 12) return "pm";
        return "am";
    }

    /**
     * Weights red, green and blue by the Rec. 709 luma coefficients. A colour is dark when that
     * value is at most 170 out of 255 and alpha is at least 120. Example: opaque yellow gives 54.2
     * + 182.4 = 236.6, so it is light, while opaque blue gives about 18.4, so it is dark.
     */
    public static boolean isDarkColor(int color) {
        double gLVL = 0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color);
        return !(gLVL > 170) && Color.alpha(color) >= 120;
    }

    /**
     * Converts to HSV and multiplies the value component, index 2. Alpha is not carried over,
     * because the one-argument HSVToColor gives an opaque colour.
     */
    public static int scaleBrightness(int color, float multiplier) {
        float[] hsl = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsl);
        hsl[2] *= multiplier;
        return Color.HSVToColor(hsl);
    }

    /**
     * Works like scaleBrightness but multiplies saturation, index 1, and the result is again
     * opaque.
     */
    public static int scaleSaturation(int color, float multiplier) {
        float[] hsl = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsl);
        hsl[1] *= multiplier;
        return Color.HSVToColor(hsl);
    }

    /**
     * Bounds are inclusive: latitude in -90..90 and longitude in -180..180 pass, and null fails.
     */
    public static boolean isValidLatLng(LatLng latLng) {
        return !((latLng == null) || (latLng.latitude > 90 || latLng.longitude > 180) ||
                (latLng.latitude < -90 || latLng.longitude < -180));
    }

}
