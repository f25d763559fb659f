package org.ralsarix.util.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Diese Klasse stellt einen Funktionsaufruf via Datenaustausch &uuml;ber
 * Dateien bereit.
 * 
 */
public class FileCaller {

	/**
	 * Datei, in die die Ref-Werte geschrieben werden.
	 */
	private File outWriting;
	
	/**
	 * Datei, in die die Ref-Werte übertragen werden.
	 */
	private File outFile;

	/**
	 * Stream, aus dem die Transfer-Werte gelesen werden.
	 */
	private InputStream in;

	/**
	 * @param outPath
	 *            Datei, in die die Ref-Werte geschreiben werden sollen.
	 * @param inPath
	 *            Datei, in die die Transfer-Werte geschreiben werden sollen.
	 * @throws IOException
	 */
	public FileCaller(String outPath, String inPath) throws IOException {
		File inFile = new File(inPath);
		// Files left from an earlier run are removed so no stale request or response is picked up.
		if (inFile.exists())
			inFile.delete();
		outFile = new File(outPath);
		// Requests are written to a .tmp file and renamed, so outPath only appears complete.
		outWriting = new File(outPath + ".tmp");
		if (outFile.exists())
			outFile.delete();
		in = new ChangingFileInputStream(inFile);
	}

	/**
	 * Methode, um den FileCaller zu schließen. Hierbei wird der Stream zu {@link #in} geschlossen.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		in.close();
	}

	/**
	 * Ruft eine Funktion der verbundenen Klasse auf.
	 * 
	 * @param request
	 *            anzufrgender Wert-Parameter.
	 * @return der verarbeitete Wert-Parameter.
	 * @throws IOException
	 */
	public String call(String request) throws IOException {
		if (outWriting.exists())
			outWriting.delete();
		BufferedWriter writer = new BufferedWriter(new FileWriter(outWriting));
		try {
			writer.write(request);
			writer.flush();
		} finally {
			writer.close();
		}
		// Waits, polling every second and without limit, until the other side has removed the
		// previous request.
		while (outFile.exists())
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException(e.getMessage());
			}
		outWriting.renameTo(outFile);
		StringBuffer response = new StringBuffer();
		int c = 0;
		// The response is one line up to '\n' or end of stream, without the '\n'; each byte
		// becomes one char.
		while (c != -1 && c != '\n') {
			c = in.read();
			if (c != -1 && c != '\n') {
				response.append((char) c);
			}
		}
		String strRes = response.toString();
		if (strRes.startsWith("error")) {
			// Cuts the first six characters, e.g. "error:disk full" gives "disk full".
			throw new IOException(strRes.substring(Math.min(6, strRes.length())));
		} else {
			return strRes;
		}
	}

}
