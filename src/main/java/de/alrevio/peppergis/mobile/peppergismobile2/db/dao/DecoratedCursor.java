/*
 * Wraps an Android Cursor so values are read by column name instead of index. SQL NULL comes back
 * as null, where the plain Cursor getters would give 0 or a default. Each getter resolves the
 * column first, so a misspelled name throws IllegalArgumentException rather than reading the wrong
 * column.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.dao;

import android.database.Cursor;

import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Date;

import org.ralsarix.util.StringUtil;

public class DecoratedCursor {

    private Cursor cursor;

    public DecoratedCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public Long getLong(String pColumn) {
        int lColumnIndex = cursor.getColumnIndexOrThrow(pColumn);
        return cursor.isNull(lColumnIndex) ? null : cursor.getLong(lColumnIndex);
    }

    public String getString(String pColumn) {
        int lColumnIndex = cursor.getColumnIndexOrThrow(pColumn);
        return cursor.isNull(lColumnIndex) ? null : cursor.getString(lColumnIndex);
    }

    public byte[] getBlob(String pColumn) {
        int lColumnIndex = cursor.getColumnIndexOrThrow(pColumn);
        return cursor.isNull(lColumnIndex) ? null : cursor.getBlob(lColumnIndex);
    }

    public Integer getInteger(String pColumn) {
        int lColumnIndex = cursor.getColumnIndexOrThrow(pColumn);
        return cursor.isNull(lColumnIndex) ? null : cursor.getInt(lColumnIndex);
    }

    public Boolean getBoolean(String pColumn) {
        int lColumnIndex = cursor.getColumnIndexOrThrow(pColumn);
        // Any nonzero integer is true, so a stored 2 reads as true and 0 reads as false.
        return cursor.isNull(lColumnIndex) ? null : cursor.getInt(lColumnIndex) != 0;
    }

    public Date getDate(String pColumn) {
        int lColumnIndex = cursor.getColumnIndexOrThrow(pColumn);
        // The column holds epoch milliseconds; a stored 0 reads as the epoch, not as null.
        return cursor.isNull(lColumnIndex) ? null : new Date(cursor.getLong(lColumnIndex));
    }

    public <T extends Enum<T>> T getEnum(Class<T> pEnumClass, String pColumn) {
        String lString = getString(pColumn);
        // Empty or blank text yields null. Other text must match a constant name exactly,
        // otherwise Enum.valueOf throws IllegalArgumentException.
        return StringUtil.isBlank(lString) ? null : Enum.valueOf(pEnumClass, lString);

    }

    public Double getDouble(String pColumn) {
        int lColumnIndex = cursor.getColumnIndexOrThrow(pColumn);
        return cursor.isNull(lColumnIndex) ? null : cursor.getDouble(lColumnIndex);
    }

    public BigData getBigdata(String pColumn, InternalStorageHandler pInternalStorageHandler) {
        String lHash = getString(pColumn);
        // Never returns null: a BigData is built even when the column is NULL, and it then carries
        // a null hash.
        return new BigData(lHash, pInternalStorageHandler);
    }

}
