/*
 * Holds a block of bytes that can be written to and read back from internal storage through an
 * InternalStorageHandler, keeping the file name it was stored under. Text is converted to and from
 * UTF-8 on the way in and out. An instance built from a file name loads its bytes at once. store
 * writes the current bytes to a new file after removing the previous one, and delete removes the
 * stored file and forgets its name.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type;

import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.ralsarix.util.StringUtil;

public class BigData {

    private byte[] data;
    private String fileName;
    private boolean stored;
    private InternalStorageHandler internalStorageHandler;

    public BigData(InternalStorageHandler internalStorageHandler, String value) {
        try {
            this.data = value == null ? null : value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        this.internalStorageHandler = internalStorageHandler;
        this.stored = false;
    }

    public BigData(InternalStorageHandler internalStorageHandler, byte[] value) {
        this.data = value;
        this.internalStorageHandler = internalStorageHandler;
        this.stored = false;
    }

    public BigData(String fileName, InternalStorageHandler internalStorageHandler) {
        this.fileName = fileName;
        this.internalStorageHandler = internalStorageHandler;
        // A null or blank name means nothing is stored, so no data is loaded and data stays null.
        stored = !StringUtil.isBlank(fileName);

        if (stored) {
            try {
                this.data = internalStorageHandler.getData(fileName);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public String store() throws IOException {
        // The earlier file is removed first so it is not left behind. With null data no new file
        // is written and the returned name is null, yet stored still becomes true.
        if (stored && !StringUtil.isBlank(fileName)) {
            internalStorageHandler.removeData(fileName);
        }
        fileName = data == null ? null : internalStorageHandler.storeData(data);
        stored = true;
        return fileName;
    }

    public String getDataAsString() {
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] getDataAsByteArray() {
        return data;
    }

    public void setDataAsString(String data) {
        try {
            this.data = data == null ? null : data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void setDataAsByteArray(byte[] data) {
        this.data = data;
    }

    public void delete() {
        if (stored && !StringUtil.isBlank(fileName)) {
            internalStorageHandler.removeData(fileName);
            fileName = null;
            stored = false;
        }
    }
}
