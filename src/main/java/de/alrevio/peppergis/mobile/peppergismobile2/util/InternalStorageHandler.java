/*
 * Stores byte arrays as files in the app's private files directory under freshly generated
 * 32-letter names, and returns each name as the key for reading and deleting later. storeData
 * picks a name that no file has yet, writes the bytes and returns the name. getData reads the
 * whole file back as bytes or as text in a given charset, and returns null when no file has that
 * name. removeData deletes the file. Every file operation goes through the Context given to the
 * constructor.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.ralsarix.util.io.IoUtils;

public class InternalStorageHandler {

    private Context context;

    public InternalStorageHandler(Context context) {
        this.context = context;
    }

    public String storeData(byte[] data) throws IOException {
        File path = context.getFilesDir();

        // New names are drawn until no file with that name exists, so a new entry never overwrites
        // one stored earlier under the same key.
        String random = getRandomString();
        File entry = new File(path, random);
        while (entry.exists()) {
            random = getRandomString();
            entry = new File(path, random);
        }

        // openFileOutput resolves the bare name inside the same files directory that getFilesDir
        // returned, so the existence check and the write address the same file.
        FileOutputStream fos = context.openFileOutput(random, Context.MODE_PRIVATE);
        try {
            fos.write(data);
            fos.flush();
        } finally {
            fos.close();
        }

        return random;
    }

    public String storeData(String data, String charset) throws IOException {
        return storeData(data.getBytes(charset));
    }

    public String getData(String random, String charset) throws IOException {
        byte[] data = getData(random);
        // A missing entry stays null here instead of becoming an empty string.
        return data == null ? null : new String(data, charset);
    }

    public byte[] getData(String random) throws IOException {
        try {
            FileInputStream fis = context.openFileInput(random);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                IoUtils.copyStream(fis, baos);
            } finally {
                fis.close();
            }
            baos.flush();
            baos.close();

            return baos.toByteArray();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public void removeData(String random) {
        context.deleteFile(random);
    }

    private String getRandomString() {
        Random r = new Random();
        StringBuilder builder = new StringBuilder();
        int length = 32;
        for (int i = 0; i < length; i++) {
            // nextInt(26) yields 0 to 25, so each character is one of the lowercase letters a to
            // z.
            char c = (char) ('a' + r.nextInt('z' - 'a' + 1));
            builder.append(c);
        }
        return builder.toString();
    }

}
