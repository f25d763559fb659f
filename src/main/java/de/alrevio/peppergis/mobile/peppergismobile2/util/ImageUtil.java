/*
 * Decodes image bytes into a bitmap shrunk toward a target size, and opens image bytes in an
 * external viewer. getScaledBitmap first reads only the image bounds, derives one shrink factor
 * from the requested width and height, and decodes again with that factor as sample size.
 * showImage turns data-URI or plain base64 text into raw bytes when it can, writes them to a temp
 * file in the external cache, and starts a view intent with read access granted.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.FileProvider;

import de.alrevio.peppergis.mobile.peppergismobile2.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Decodes an image, downsampled by the larger of the factors between its size and
     * maxWidth and maxHeight.
     *
     * @param img
     *            The encoded image data.
     * @param maxWidth
     *            The width to scale towards, or null.
     * @param maxHeight
     *            The height to scale towards, or null.
     * @return The decoded bitmap, or null if there is no image data.
     */
    public static Bitmap getScaledBitmap(byte[] img, Integer maxWidth, Integer maxHeight) {
        Double widthFactor = null;
        Double heightFactor = null;

        if (img == null) {
            return null;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // decoded.
        BitmapFactory.decodeByteArray(img, 0, img.length, opts);

        // Both bounds are -1 when the bytes are not a decodable image.
        int w = opts.outWidth;
        int h = opts.outHeight;

        if (w <= 0 || w <= 0) {
            // Keine Daten
            return null;
        }

        if (maxWidth != null) {
            // A factor above 1 means the image is larger than the target: 4000 px against maxWidth
            // 1000 gives 4.0.
            widthFactor = ((double) w) / maxWidth;
            Logger.info(ImageUtil.class, "W-Factor: " + widthFactor);
        }

        if (maxHeight != null) {
            heightFactor = ((double) h) / maxHeight;
            Logger.info(ImageUtil.class, "H-Factor: " + heightFactor);
        }

        // When both factors exist the larger wins, so both dimensions fit. When only one exists it
        // is used. With neither, heightFactor stays null.
        if (heightFactor != null) {
            if (widthFactor != null) {
                heightFactor = Math.max(heightFactor, widthFactor);
            }
        }
        else {
            heightFactor = widthFactor;
        }

        // New options clear inJustDecodeBounds, so the second decode produces pixels.
        opts = new BitmapFactory.Options();
        // The factor is rounded and kept at least 1: 4.0 against 2.5 gives 4. The decoder rounds
        // sample sizes down to a power of two, so 3 acts as 2.
        opts.inSampleSize = (heightFactor == null) ? 1 : Math.max(1, (int) Math.round(heightFactor));

        return BitmapFactory.decodeByteArray(img, 0, img.length, opts);
    }

    public static void showImage(byte[] bytes, Context ctx) {
        try {

            // With alwaysConvertBase64 true, bytes that are not a data URI are also tried as plain
            // base64, and kept as they are if decoding fails.
            bytes = cleanFromBase64(bytes, true);

            // deleteOnExit only acts when the VM exits, so the file stays in the external cache
            // while the viewer reads it.
            File f = File.createTempFile("image", "image", ctx.getExternalCacheDir());
            f.deleteOnExit();
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(bytes);
                fos.flush();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // From API 24, file URIs cannot be handed to other apps, so a FileProvider URI under
            // the authority package name + ".provider" is used.
            Uri uri = (Build.VERSION.SDK_INT >= 24)
                    ? FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", f)
                    : Uri.fromFile(f);
            intent.setDataAndType(uri, "image/*");
            // Gives the receiving viewer temporary read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
        }
        catch (IOException e) {
            // I/O failures reach callers as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    private static byte[] cleanFromBase64(byte[] bytes, boolean alwaysConvertBase64) {
        byte[] ret = bytes;

        // The whole content is read as text in the platform default charset, so header holds the
        // full payload, not only a prefix.
        String header = new String(bytes);
        if (header.startsWith("data:image/")) {
            // For "data:image/png;base64,AAAA" the text after ';' is "base64,AAAA"; removing that
            // prefix leaves "AAAA" to decode.
            int semicolonIndex = header.indexOf(';');
            if (semicolonIndex >= 0) {
                header = header.substring(semicolonIndex + 1);
                if (header.startsWith("base64,")) {
                    header = header.substring("base64,".length());
                    try {
                        // Flag 0 is Base64.DEFAULT. Malformed input throws, falls through the
                        // empty catch, and the original bytes are returned.
                        return Base64.decode(header, 0);
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        else {
            try {
                if (alwaysConvertBase64) {
                    return Base64.decode(header, 0);
                }
            }
            catch (Exception e) {
            }
        }

        // Reached for a data URI without a base64 part, for a failed decode, or when plain-text
        // conversion is off.
        return ret;
    }
}
