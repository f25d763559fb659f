/*
 * Wraps an input stream and XORs each byte read with the next byte of a repeating phrase, cycling
 * phrasePosition through it. Applying the same phrase from the same position twice gives back the
 * input, so this reverses ScrambledOutputStream when both use one phrase and start together.
 * mark/reset and skip keep phrasePosition in step with the delegate's byte position.
 */
package org.ralsarix.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ScrambledInputStream extends InputStream {
    private InputStream delegate;
    private int[] phrase;
    private int phrasePosition;
    private int markedPhrasePosition;

    public ScrambledInputStream(InputStream delegate, byte[] phrase) {
        this.delegate = delegate;
        // A null or empty phrase, which is also the result when UTF-8 encoding fails, becomes a
        // single entry so the modulo in scramble never divides by zero.
        if (phrase == null || phrase.length == 0) {
            this.phrase = new int[] { 0 };
        }
        else {
            this.phrase = new int[phrase.length];
            for (int i = 0; i < phrase.length; i++) {
                // Stored as 0..255 ints so the XOR works on unsigned values.
                this.phrase[i] = byteToInt(phrase[i]);
            }
        }
        this.phrasePosition = 0;
    }

    public ScrambledInputStream(InputStream delegate, String password) {
        this(delegate, decodeUtf8WithoutWarning(password));
    }

    private static byte[] decodeUtf8WithoutWarning(String input) {
        try {
            return input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            return null;
        }
    }

    public int available() throws IOException {
        return delegate.available();
    }

    public void close() throws IOException {
        delegate.close();
    }

    public void mark(int readlimit) {
        delegate.mark(readlimit);
        // reset restores this position so re-read bytes meet the same phrase bytes as the first
        // time.
        markedPhrasePosition = phrasePosition;
    }

    public boolean markSupported() {
        return delegate.markSupported();
    }

    private byte scramble(byte input) {
        int i = byteToInt(input);
        int p = phrase[phrasePosition];
        phrasePosition = (phrasePosition + 1) % phrase.length;
        return intToByte(i ^ p);
    }

    public int read() throws IOException {
        int i = delegate.read();
        if (i != -1) {
            byte b = intToByte(i);
            b = scramble(b);
            i = byteToInt(b);
        }
        return i;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int len = delegate.read(buffer, offset, length);
        // When the delegate returns -1 at end of stream, m is -1 and the loop does nothing.
        int m = len < length ? len : length;
        for (int i = offset; i < offset + m; i++) {
            buffer[i] = scramble(buffer[i]);
        }
        return len;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public void reset() throws IOException {
        delegate.reset();
        phrasePosition = markedPhrasePosition;
    }

    public long skip(long count) throws IOException {
        long skipped = delegate.skip(count);
        if (skipped > 0) {
            // Advances the phrase by the bytes actually skipped; e.g. phrase length 3, position 2
            // and 5 skipped gives (2 + 2) % 3 = 1.
            phrasePosition = (int) ((phrasePosition + skipped % phrase.length) % phrase.length);
        }
        return skipped;
    }

    private static int byteToInt(byte b) {
        int i = b;
        if (i < 0) {
            // Maps signed bytes to 0..255, e.g. -1 becomes 255.
            i += 0x100;
        }
        return i;
    }

    private static byte intToByte(int i) {
        if (i >= 0x80) {
            // Reverses byteToInt: 200 becomes -56 before the cast.
            i -= 0x100;
        }
        return (byte) i;
    }

}
