package org.ralsarix.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

/**
 * Diese KLasse bietet generelle IO-Methoden an.
 * 
 */
public class IoUtils {

	/**
	 * Kopiert die Eigenschaften einer Properties-Datei in eine andere. Wenn
	 * <code>destFile</code> ungleich <code>null</code> ist, so ist dies die
	 * Ziel-Datei, sonst die Quelldatei.
	 * 
	 * @param srcFile
	 *            Quelldatei
	 * @param destFile
	 *            Zieldatei
	 * @param addInt
	 *            zu verwendende Properties
	 * @param comment
	 *            Kommentar
	 * @throws IOException
	 */
	public static void copyProperties(File srcFile, File destFile,
			Properties addInt, String comment) throws IOException {
		Properties newInt = new Properties();
		// Without a source file only the properties of addInt are written.
		if (srcFile != null && srcFile.exists()) {
			InputStream in = new FileInputStream(srcFile);
			try {
				newInt.load(in);
			} finally {
				in.close();
			}
		}
		if (addInt != null)
			for (Enumeration<Object> it = addInt.keys(); it.hasMoreElements();) {
				String key = (String) it.nextElement();
				newInt.setProperty(key, addInt.getProperty(key));
			}
		File targetFile;
		if (destFile != null) {
			targetFile = destFile;
		} else {
			// With destFile null the source file is overwritten.
			targetFile = srcFile;
		}
		OutputStream out = new FileOutputStream(targetFile);
		newInt.store(out, comment == null ? "" : comment);
		out.flush();
		out.close();
	}

	/**
	 * Lädt die Properties einer Datei. Bei Existenz von <code>parentFile</code> wird diese
	 * zuerst geladen und mit den Properties dieser Datei überladen.
	 * 
	 * @param file
	 * @return Properties, die geladen wurden.
	 * @throws IOException 
	 */
	public static Properties loadProperties(File file) throws IOException {
		Properties properties = new Properties();
		if (file != null && file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			String parentFile = properties.getProperty("parentfile");
			if (parentFile != null) {
				// The parent chain is loaded recursively as defaults, then this file is loaded
				// again on top, so getProperty falls back to the parent. A relative parentfile
				// path is resolved against the working directory.
				properties = new Properties(loadProperties(new File(parentFile)));
				in = new FileInputStream(file);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			}
		}
		return properties;
	}

	/**
	 * Ermöglicht das Runterladen einer Datei.
	 * 
	 * @param url
	 * @param dest
	 * @throws IOException
	 */
	public static void download(URL url, OutputStream dest) throws IOException {
		copyStream(url.openStream(), dest);
	}
	
	/**
	 * Ermöglicht das Kopieren eines Streams.
	 * 
	 * @param src
	 * @param dest
	 * @throws IOException
	 */
	public static void copyStream(InputStream src, OutputStream dest) throws IOException {
		// Uses a 1024-byte buffer and closes dest.
		copyStream(src, dest, 1024, true);
	}
	
	/**
	 * Ermöglicht das Kopieren eines Streams.
	 * 
	 * @param src
	 * @param dest
	 * @param bufferSize
	 * @throws IOException
	 */
	public static void copyStream(InputStream src, OutputStream dest, int bufferSize) throws IOException {
		copyStream(src, dest, bufferSize, true);
	}
	
	/**
	 * Ermöglicht das Kopieren eines Streams.
	 * 
	 * @param src
	 * @param dest
	 * @param bufferSize
	 * @param close
	 * @throws IOException
	 */
	public static void copyStream(InputStream src, OutputStream dest, int bufferSize, boolean close) throws IOException {
		BufferedInputStream in;
		if (src instanceof BufferedInputStream) in = (BufferedInputStream)src;
		else in = new BufferedInputStream(src);

		BufferedOutputStream out;
		if (dest instanceof BufferedOutputStream) out = (BufferedOutputStream)dest;
		else out = new BufferedOutputStream(dest);
		
		byte[] buffer = new byte[bufferSize];
		int n;
		try {
			while ((n = in.read(buffer, 0, bufferSize)) >= 0) {
				out.write(buffer, 0, n);
			}
			// src is always closed; dest is flushed after a complete copy and closed only when close is true.
			out.flush();
		} finally {
			try {
				in.close();
			} finally {
				if (close) out.close();
			}
		}
	}
	
	public static boolean diffStream(InputStream stream1, InputStream stream2) throws IOException {
		return diffStream(stream1, stream2, 4096);
	}
	
	/**
	 * Vergleicht den Inhalt zweier Streams.
	 * 
	 * @return <code>true</code>, wenn beide Streams gleich sind.
	 */
	public static boolean diffStream(InputStream stream1, InputStream stream2, int bufferSize) throws IOException {
		BufferedInputStream in1;
		if (stream1 instanceof BufferedInputStream) in1 = (BufferedInputStream)stream1;
		else in1 = new BufferedInputStream(stream1);

		BufferedInputStream in2;
		if (stream2 instanceof BufferedInputStream) in2 = (BufferedInputStream)stream2;
		else in2 = new BufferedInputStream(stream2);

		byte[] buffer1 = new byte[bufferSize];
		byte[] buffer2 = new byte[bufferSize];
		int n1A;
		boolean diff = false;
		while ((n1A = in1.read(buffer1, 0, bufferSize)) >= 0) {
			int n2A = 0;
			int n2R;
			while (n2A < n1A && (n2R = in2.read(buffer2, n2A, n1A - n2A)) >= 0) {
				n2A += n2R;
			}
			if (n1A != n2A || !Arrays.equals(buffer1, buffer2)) {
				diff = true;
				break;
			}
		}
		if (!diff) {
			// Once stream1 ends, any remaining byte in stream2 counts as a difference.
			diff = in2.read() != -1;
		}
		// Both streams are closed whatever the result.
		in1.close();
		in2.close();
		return !diff;
	}
	
	/**
	 * Methode, um eine Datei relativ zu einem anderen Ziel zu berechnen.
	 * 
	 * @param src
	 * @param dest
	 * @return
	 */
	public static String makeRelative(File src, File dest) {
		// src is treated as a directory; e.g. src /a/b and dest /a/c/f.txt give ../c/f.txt.
		// Segments are always joined with "/".
		File srcFile = src.getAbsoluteFile();
		File destFile = dest.getAbsoluteFile().getParentFile();
		List<String> srcFileList = new LinkedList<String>();
		List<String> destFileList = new LinkedList<String>();
		
		while (srcFile != null) {
			srcFileList.add(0, srcFile.getName());
			srcFile = srcFile.getParentFile();
		}
		
		while (destFile != null) {
			destFileList.add(0, destFile.getName());
			destFile = destFile.getParentFile();
		}
		
		// Drops the common leading segments. When dest's directories run out first, "." is added
		// to end the loop, e.g. ../.././f.txt.
		while (srcFileList.size() > 0 
				&& (destFileList.size() == 0
						|| destFileList.get(0).equals(srcFileList.get(0)))) {
			if (destFileList.size() == 0) {
				destFileList.add(".");
				break;
			}
			destFileList.remove(0);
			srcFileList.remove(0);
		}
		
		StringBuilder result = new StringBuilder();
		for (String s : srcFileList) {
			result.append("../");
		}
		for (String s : destFileList) {
			result.append(s + "/");
		}
		result.append(dest.getName());
		
		return result.toString();
	}
	
	/**
	 * Sucht nach Dateien in Verzeichnissen.
	 * 
	 * @param searchFile
	 *            zu durchsuchendes Verzeichnis
	 * @param filefilter
	 *            Filter, welche Datei-Typen zu ber&uuml;cksichtigen sind
	 * @return Liste gefundener Dateien.
	 */
	public static List<File> find(File searchFile, FileFilter filefilter) {
		List<File> result = new LinkedList<File>();
		// The list is both work queue and result, starting with the root.
		result.add(searchFile);
		find(result, filefilter);
		return result;
	}

	private static void find(List<File> result, FileFilter filefilter) {
		ListIterator<File> it = result.listIterator();
		while (it.hasNext()) {
			File searchFile = it.next();
			// Without a filter only regular files are kept. Directories are still descended into
			// even when dropped.
			if (filefilter == null ? !searchFile.isFile() : !filefilter
					.accept(searchFile))
				it.remove();
			if (searchFile.isDirectory()) {
				File[] subfiles = searchFile.listFiles();
				for (File subfile : subfiles == null ? new File[0] : subfiles) {
					// Each entry is inserted at the cursor and stepped back over, so next() visits
					// it at once. Entries of one directory end up in reverse listFiles order.
					it.add(subfile);
					it.previous();
				}
			}
		}
	}

	/**
	 * Sucht nach Dateien in Verzeichnissen.
	 * 
	 * @param searchFile
	 *            zu durchsuchendes Verzeichnis
	 * @return Liste gefundener Dateien.
	 */
	public static List<File> find(File searchFile) {
		return find(searchFile, null);
	}
	
	public static void deleteRecursive(File file) {
		if (file.isDirectory()) {
			// Children are deleted first because File.delete only removes empty directories.
			File[] subFiles = file.listFiles();
			for (File subFile : subFiles == null ? new File[0] : subFiles) {
				deleteRecursive(subFile);
			}
		}
		file.delete();
	}

}
