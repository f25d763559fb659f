/*
 * Shows a PDF by writing its bytes to a temporary file in the external cache. It then starts a
 * viewer for a content URI that points at that file. If the bytes hold text starting with a data
 * URL header for a PDF with base64 content, they are first decoded to raw bytes; any other input
 * is written as it is. Any IOException is rethrown unchecked as a RuntimeException.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import de.alrevio.peppergis.mobile.peppergismobile2.provider.PdfProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PdfUtil {

    private PdfUtil() {
    }

    public static void showPdf(byte[] pdf, Context context) {
        try {
            pdf = PdfUtil.cleanFromBase64(pdf);
            File f = File.createTempFile("image", "image", context.getExternalCacheDir());
            f.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(pdf);
                fos.flush();
            } finally {
                fos.close();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(
                    Uri.parse("content://" + PdfProvider.class.getName() + f.getAbsolutePath()),
                    "application/pdf");
            // setFlags replaces any flags already set. NO_HISTORY keeps the viewer out of the back
            // stack once the user leaves it, and the grant flags give the receiving app access to
            // the URI.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] cleanFromBase64(byte[] data) {
        // Only an ASCII prefix is inspected, so decoding with the platform default charset is
        // enough for the check.
        String str = new String(data);
        if (str.startsWith("data:application/pdf")) {
            // The header must contain a ';' after the media type, and only the text after the
            // first ';' is tested for "base64,".
            int indexOfSep = str.indexOf(';');
            if (indexOfSep >= 0) {
                str = str.substring(indexOfSep + 1);
                if (str.startsWith("base64,")) {
                    str = str.substring("base64,".length());
                    try {
                        // If the text is not valid Base64, the decode error is ignored and the
                        // original bytes are returned unchanged.
                        data = Base64.decode(str, Base64.DEFAULT);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        return data;
    }

}
