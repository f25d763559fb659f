/*
 * Mirrors ScrambledInputStream for writing. Each byte is XORed with the next phrase byte before it
 * reaches the delegate. The phrase position carries on across calls, so a reader gets the bytes
 * back only if it starts at the same phrase position. Close and flush pass straight through.
 */
package org.ralsarix.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ScrambledOutputStream extends OutputStream {
    private OutputStream delegate;
    private int[] phrase;
    private int phrasePosition;

    public ScrambledOutputStream(OutputStream delegate, byte[] phrase) {
        this.delegate = delegate;
        // Same fallback as the input side: a null or empty phrase, including a failed UTF-8
        // encoding, becomes one entry so the modulo stays defined.
        if (phrase == null || phrase.length == 0) {
            this.phrase = new int[] { 0 };
        }
        else {
            this.phrase = new int[phrase.length];
            for (int i = 0; i < phrase.length; i++) {
                this.phrase[i] = byteToInt(phrase[i]);
            }
        }
        this.phrasePosition = 0;
    }

    public ScrambledOutputStream(OutputStream delegate, String password) {
        this(delegate, decodeUtf8WithoutWarning(password));
    }

    private static byte[] decodeUtf8WithoutWarning(String input) {
        try {
            return input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            return null;
        }
    }

    private byte scramble(byte input) {
        int i = byteToInt(input);
        int p = phrase[phrasePosition];
        phrasePosition = (phrasePosition + 1) % phrase.length;
        return intToByte(i ^ p);
    }

    public void close() throws IOException {
        delegate.close();
    }

    public void flush() throws IOException {
        delegate.flush();
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        // Scrambles into a fresh array so the caller's buffer is left as it was.
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = scramble(buffer[offset + i]);
        }
        delegate.write(data, 0, data.length);
    }

    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    public void write(int i) throws IOException {
        if (i != -1) {
            // intToByte expects 0..255; e.g. 200 becomes -56, is XORed, and comes back in 0..255
            // for delegate.write.
            byte b = intToByte(i);
            b = scramble(b);
            i = byteToInt(b);
        }
        delegate.write(i);
    }

    private static int byteToInt(byte b) {
        int i = b;
        if (i < 0) {
            i += 0x100;
        }
        return i;
    }

    private static byte intToByte(int i) {
        if (i >= 0x80) {
            i -= 0x100;
        }
        return (byte) i;
    }

}
