package org.ralsarix.util;

import java.io.IOException;
import java.io.Writer;

/**
 * {@link Writer}, der auf mehrere andere Writer hin ausschreibt.
 */
public class ForkingWriter extends Writer {
  private Writer[] writers;

  /**
   * @param writers
   *            zu verwendende Writer
   */
  public ForkingWriter(Writer... writers) {
    this.writers = writers;
  }

  @Override
  public void close() throws IOException {
    IOException first = null;
    for (Writer w : writers) {
      try {
        w.close();
      } catch (IOException e) {
        if (first == null) {
          first = e;
        } else {
          first.addSuppressed(e);
        }
      }
    }
    if (first != null) {
      throw first;
    }
  }

  @Override
  public void flush() throws IOException {
    for (Writer w : writers) {
      w.flush();
    }
  }

  @Override
  public void write(char[] cbuf, int offset, int length) throws IOException {
    // Writers receive the data in order. An IOException from one stops the later ones from getting
    // it; the same holds for flush.
    for (Writer w : writers) {
      w.write(cbuf, offset, length);
    }
  }

  /**
   * neuen {@link Writer} zur Liste hinzufügen
   * 
   * @param writer
   *            der neue Writer
   */
  public synchronized void addWriter(Writer writer) {
    Writer[] neu = new Writer[writers.length + 1];
    System.arraycopy(writers, 0, neu, 0, writers.length);
    neu[writers.length] = writer;
    // The array is replaced rather than changed, so a write loop already running keeps iterating
    // the old array.
    this.writers = neu;
  }
}
