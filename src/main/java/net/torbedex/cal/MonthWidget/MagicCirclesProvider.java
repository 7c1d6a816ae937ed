/*
 * Writes day-circle bitmaps as PNG files in the app cache directory and serves them back through
 * content URIs, so widget image views can load them by Uri. saveCircle names each file only after
 * its integer key, so a later save with the same key overwrites the earlier image. query and
 * openFile both resolve the URI's last path segment to a file in that directory. cacheDir is a
 * static field set only in onCreate, so the static saveCircle depends on the provider having been
 * created first.
 */
package net.torbedex.cal.MonthWidget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MagicCirclesProvider extends ContentProvider {
    /**
     * Shared by every caller because it is static, and read by both file-lookup helpers.
     */
    private static File cacheDir;
    final static Uri circlesUri = Uri.parse("content://net.torbedex.provider.MonthWidget/circles");

    public boolean onCreate() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        cacheDir = context.getCacheDir();
        return true;
    }

    /**
     * The key maps directly to the file name: d = 5 gives "mwdgt-5.png".
     */
    private static File getCircleFile(int d) {
        return new File(cacheDir, "mwdgt-"+String.valueOf(d)+".png");
    }

    private static File getFileByName(String fName) {
        // only the plain file name is used, so the result always stays inside the cache directory
        return new File(cacheDir, new File(fName).getName());
    }

    /**
     * Opens the file read-only whatever mode is requested; a missing file makes
     * ParcelFileDescriptor.open throw FileNotFoundException.
     */
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFileByName(uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Expects encoded image bytes under "bm" and an integer under "day"; the bitmap is decoded
     * here and re-encoded as PNG by saveCircle.
     */
    public Uri insert(Uri uri, ContentValues values) {
        byte[] b = values.getAsByteArray("bm");
        Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
        return saveCircle(values.getAsInteger("day"), bm);
    }

    /**
     * Returns circlesUri plus the file name, or null when writing throws an IOException.
     */
    public static Uri saveCircle(int d, Bitmap bm) {
        File f = MagicCirclesProvider.getCircleFile(d);
        Uri result = null;
        try {
            OutputStream out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();
            result = Uri.withAppendedPath(MagicCirclesProvider.circlesUri, "/" + f.getName());
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Builds a one-row cursor whose _data column holds the File object and whose datetaken is the
     * current time; the file's existence is not checked.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long ts = System.currentTimeMillis();
        File f = getFileByName(uri.getLastPathSegment());
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "orientation", "mime_type", "datetaken", "_display_name"});
        c.addRow(new Object[]{0, f, 0, "image/png", ts, f.getName()});
        return c;
    }

    public String getType(Uri uri) {
        return "vnd.android.cursor.item/circles";
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
