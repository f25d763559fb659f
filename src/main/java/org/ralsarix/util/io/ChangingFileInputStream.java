package org.ralsarix.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Diese Klasse stellt die Funktionalit&auml;t eines {@link InputStream}s
 * bereit, bei dem die Daten von einer sich &auml;ndernden Datei geliefert. Dies
 * bedeutet, da&szlig; der Stream beliebig lange geoeffnet bleiben kann. Sobald
 * in die Datei geschrieben wird, kann der neue Inhalt aus diesem Stream
 * gelesen werden.
 * 
 */
public class ChangingFileInputStream extends InputStream implements Runnable {

	/**
	 * Semaphor, um den parallelen Zugriff zue verhindern.
	 */
	private Object readSemaphore = new Object();

	/**
	 * Klass-Thread.
	 */
	private Thread thread;

	/**
	 * Indikator, ob der Stream geschlossen wurde.
	 */
	private boolean stopped;

	/**
	 * Fehler, mit dem die Ueberwachung abbrach.
	 */
	private volatile IOException failure;

	/**
	 * Datei-Objekt.
	 */
	private File file;

	/**
	 * Bereits verarbeitete Byte-Menge.
	 */
	private long size;

	/**
	 * Liste der zu verarbeitenden Pakete (Byte-Arrays).
	 */
	private Vector<byte[]> byteArrays;

	/**
	 * Aktuelles Byte-Paket.
	 */
	private byte[] curByteArray;

	/**
	 * Aktuelle Position.
	 */
	private int curPos;

	/**
	 * @param file
	 *            Datei, aus der der Stream gespeist werden soll.
	 */
	public ChangingFileInputStream(File file) {
		this.file = file;
		size = 0;
		byteArrays = new Vector<byte[]>();
		stopped = false;
		// The polling thread starts in the constructor, so the file is read from the moment the
		// object exists.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Uberwacht die Datei und liest ggf. neue Daten.
	 */
	@Override
	public void run() {
		try {
			while (!stopped) {
				// A missing file counts as length 0, so nothing is read until it appears.
				long beforeSize = 0;
				if (file.exists()) {
					beforeSize = file.length();
				}
				// size counts bytes already queued, so only growth beyond it is read and a
				// shrinking file is not read again.
				if (size < beforeSize) {
					FileInputStream fis = new FileInputStream(file);
					fis.skip(size);
					while (size < beforeSize) {
						long bufferSize = beforeSize - size;
						// Packets hold at most 2048 bytes; e.g. 5000 new bytes become packets of
						// 2048, 2048 and 904.
						if (bufferSize > 2048) {
							bufferSize = 2048;
						}
						byte[] byteArray = new byte[(int) bufferSize];
						int n = fis.read(byteArray);
						if (n <= 0) {
							break;
						}
						size += n;
						if (n < byteArray.length) {
							byteArray = Arrays.copyOf(byteArray, n);
						}
						byteArrays.add(byteArray);
					}
					fis.close();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			failure = e;
		}
	}

	/**
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() {
		// Sets the flag and waits for the poll thread, which can take up to one sleep period.
		stopped = true;
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		if (stopped) {
			return -1;
		}
		synchronized (readSemaphore) {
			if (curByteArray == null || curPos == curByteArray.length) {
				// Blocks, checking every 500 ms, until a packet is queued, the stream is closed or
				// polling failed.
				while (!stopped && failure == null && byteArrays.isEmpty()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new InterruptedIOException(e.getMessage());
					}
				}
				if (stopped) {
					return -1;
				}
				if (byteArrays.isEmpty()) {
					throw new IOException(failure);
				}
				curByteArray = byteArrays.remove(0);
				curPos = 0;
			}
			int c = curByteArray[curPos++];
			// Maps the signed byte to 0..255 so that -1 stays reserved for end of stream; e.g.
			// byte -1 becomes 255.
			return (c < 0) ? 256 + c : c;
		}
	}

}
