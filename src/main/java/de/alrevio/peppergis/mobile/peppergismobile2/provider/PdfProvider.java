/*
 * Serves local files as PDF content through a content provider. The path part of the URI is opened
 * as a file on the device, read-only, and returned as a descriptor that covers the whole file.
 * query answers with a one-row cursor holding the display name and size columns the caller asked
 * for. getType always answers application/pdf, and the insert, update and delete methods change
 * nothing.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class PdfProvider extends ContentProvider {

    private static final String[] COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, };

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        getContext().getAssets();
        String filename = stripFilename(uri);
        if (filename == null) {
            // A URI with no path part ends here as a missing file, before any File is built from
            // null.
            throw new FileNotFoundException();
        }
        File asset = new File(filename);
        if (asset.exists()) {
            Log.i("PEPPER", "Length" + asset.length());
        }
        // The descriptor spans offset 0 to the file length measured on this line; open throws
        // FileNotFoundException if the file cannot be opened.
        ParcelFileDescriptor pd = ParcelFileDescriptor.open(asset, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pd, 0, asset.length());
    }

    private String stripFilename(Uri uri) {
        String filepath = uri.getPath();
        Log.i("PEPPER", "Path: " + filepath);
        return filepath;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection asks for every column, so both supported columns are returned.
        if (projection == null) {
            projection = COLUMNS;
        }

        // Filter available columns
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        // Unknown column names are skipped and i counts the columns kept, so cols and values stay
        // packed in request order; {SIZE, "_data", DISPLAY_NAME} yields {SIZE, DISPLAY_NAME} with
        // i = 2.
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = stripFilename(uri);
            }
            else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                // The size is reported as -1 whatever the file holds.
                values[i++] = -1L;
            }
        }
        cols = copyOf(cols, i);
        values = copyOf(values, i);

        // Capacity 1 matches the single row added next.
        final MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    /**
     * newLength must not exceed original.length; here it is i, which is at most the projection
     * length.
     */
    private static String[] copyOf(String[] original, int newLength) {
        final String[] result = new String[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

    private static Object[] copyOf(Object[] original, int newLength) {
        final Object[] result = new Object[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
