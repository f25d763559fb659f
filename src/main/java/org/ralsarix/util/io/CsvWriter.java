package org.ralsarix.util.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

import org.ralsarix.util.StringUtil;

/**
 * Diese Klasse erzeugt eine csv-Datei.
 * <p>
 * Das Format kann &uuml;ber f&uuml;nf Parameter bestimmt werden: 1) Delimeter - das
 * Zeichen, das ein Feld begrenzt ({@link #getDelim()} und {@link #setDelim(char)}; 2) Delimeter-Mask - das Zeichen, das den Delimeter
 * maskiert ({@link #getDelimMask()} und {@link #setDelimMask(char)}; 3) Text
 * - das Zeichen, das eine Zeichenkette begrenzt ({@link #getText()} und {@link #setText(Character)}; 4) Text-Mask - das Zeichen, das den Wert des Text-Delimeters
 * maskiert ({@link #getTextMask()} und {@link #setTextMask(char)}; 5) Text-Mask-Mask - das Zeichen, das den Text-Delimeter
 * maskiert ({@link #getTextMaskMask()} und {@link #setTextMaskMask(char)}.
 * <p>
 * Standardm&auml;&szlig;ig gilt:
 * <ul>
 * <li>Delimeter: ','</li>
 * <li>Delimeter-Mask: '\000'</li>
 * <li>Text-Delimeter: '"'</li>
 * <li>Text-Text-Mask: '"'</li>
 * <li>Text-Text-Mask-Mask: '\000'</li>
 * </ul>
 */
public class CsvWriter {
	private char delim = ',';
	/**
	 * '\000' switches delimiter masking off; isMaskDelims then never reports a match.
	 */
	private char delimMask = '\000';
	private Character text = '"';
	private char textMask = '"';
	private char textMaskMask = '\000';
	private String lineSeparator = "\n";

	private BufferedWriter writer;

	/**
	 * @param writer
	 */
	public CsvWriter(BufferedWriter writer) {
		this.writer = writer;
	}

	/**
	 * @param fileName
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public CsvWriter(String fileName) throws FileNotFoundException,
			UnsupportedEncodingException {
		this(fileName, false);
	}

	/**
	 * @param fileName
	 * @param append
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public CsvWriter(String fileName, boolean append) throws FileNotFoundException,
			UnsupportedEncodingException {
		this(new FileOutputStream(fileName, append), "UTF-8");
	}

	/**
	 * @param file
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public CsvWriter(File file) throws FileNotFoundException,
			UnsupportedEncodingException {
		this(new FileOutputStream(file), "UTF-8");
	}

	/**
	 * @param fileName
	 * @param enc
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public CsvWriter(String fileName, String enc)
			throws FileNotFoundException, UnsupportedEncodingException {
		this(openWriter(new FileOutputStream(fileName), enc));
	}

	/**
	 * @param file
	 * @param enc
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public CsvWriter(File file, String enc) throws FileNotFoundException,
			UnsupportedEncodingException {
		this(openWriter(new FileOutputStream(file), enc));
	}

	/**
	 * @param writer
	 */
	public CsvWriter(Writer writer) {
		this(new BufferedWriter(writer));
	}

	/**
	 * @param stream
	 * @throws UnsupportedEncodingException
	 */
	public CsvWriter(OutputStream stream) throws UnsupportedEncodingException {
		this(new BufferedWriter(new OutputStreamWriter(stream, "UTF-8")));
	}

	/**
	 * @param stream
	 * @param charsetName
	 * @throws UnsupportedEncodingException
	 */
	public CsvWriter(OutputStream stream, String charsetName)
			throws UnsupportedEncodingException {
		this(new BufferedWriter(new OutputStreamWriter(stream, charsetName)));
	}

	private static BufferedWriter openWriter(OutputStream stream, String enc)
			throws UnsupportedEncodingException {
		try {
			return new BufferedWriter(new OutputStreamWriter(stream, enc));
		} catch (UnsupportedEncodingException e) {
			try {
				stream.close();
			} catch (IOException ignored) {
				// the encoding error is reported
			}
			throw e;
		}
	}

	/**
	 * @return {@link #lineSeparator}
	 */
	public String getLineSeparator() {
		return lineSeparator;
	}

	/**
	 * @param lineSeparator
	 *            {@link #lineSeparator}.
	 */
	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	/**
	 * @return {@link #delim}.
	 */
	public char getDelim() {
		return delim;
	}

	/**
	 * @param delim
	 *            {@link #delim}.
	 */
	public void setDelim(char delim) {
		this.delim = delim;
	}

	/**
	 * @return {@link #delimMask}.
	 */
	public char getDelimMask() {
		return delimMask;
	}

	/**
	 * @param delimMask
	 *            {@link #delimMask}.
	 */
	public void setDelimMask(char delimMask) {
		this.delimMask = delimMask;
	}

	/**
	 * @return {@link #text}.
	 */
	public char getText() {
		// Unboxing throws NullPointerException while text is null.
		return text;
	}

	/**
	 * @param text
	 *            {@link #text}.
	 */
	public void setText(Character text) {
		this.text = text;
	}

	/**
	 * @return {@link #textMask}.
	 */
	public char getTextMask() {
		return textMask;
	}

	/**
	 * @param textMask
	 *            {@link #textMask}.
	 */
	public void setTextMask(char textMask) {
		this.textMask = textMask;
	}

	/**
	 * @return {@link #textMaskMask}
	 */
	public char getTextMaskMask() {
		return textMaskMask;
	}

	/**
	 * @param textMaskMask
	 *            {@link #textMaskMask}.
	 */
	public void setTextMaskMask(char textMaskMask) {
		this.textMaskMask = textMaskMask;
	}

	/**
	 * Erzeugt eine Zeile (Zeilen-Separator)
	 * 
	 * @throws IOException
	 *             , wenn ein Stream-Fehler auftritt.
	 */
	public synchronized void writeLine(List<String> line) throws IOException {
		// The delimiter goes only between tokens; an empty list writes just the line separator.
		boolean tokenExists = false;
		for (String token : line) {
			if (tokenExists) {
				writer.write(delim);
			} else {
				tokenExists = true;
			}
			appendToken(writer, StringUtil.getNotNull(token));
		}
		writer.write(lineSeparator);
	}

	private void appendToken(Writer writer, String token) throws IOException {
		// Quoting takes precedence, so a token is either quoted or delimiter-masked, never both.
		if (text != null && isMaskText(token)) {
			writer.write(maskText(token));
		} else if (isMaskDelims(token)) {
			writer.write(maskDelims(token));
		} else {
			writer.write(token);
		}
	}

	protected boolean isMaskDelims(String token) {
		char[] ca = token.toCharArray();
		boolean exists = false;
		for (int i = 0; i < ca.length; i++) {
			if (ca[i] == delim && delimMask != '\000') {
				exists = true;
				break;
			}
		}
		return exists;
	}

	/**
	 * True when the token holds CR or LF, the text character, the delimiter mask, or a delimiter
	 * while delimiter masking is off. Delimiters under an active mask are left to maskDelims.
	 */
	protected boolean isMaskText(String token) {
		char[] ca = token.toCharArray();
		boolean exists = false;
		for (int i = 0; i < ca.length; i++) {
			char c = ca[i];
			// Line breaks must be quoted so that CsvReader joins them back into one field.
			if (c == '\n' || c == '\r') {
				exists = true;
				break;
			} else if (c == delim) {
				if (delimMask != '\000') {
					continue;
				}
			} else if (text == null || c != text) {
				if (c == delimMask) {
					exists = true;
					break;
				}
				continue;
			}
			exists = true;
			break;
		}
		return exists;
	}

	private String maskText(String str) {
		char[] ca = str.toCharArray();
		StringBuffer buf = new StringBuffer(ca.length + 2);
		buf.append(text);
		for (char c : ca) {
			// The text character is preceded by textMask, e.g. with defaults a"b becomes "a""b". A
			// textMask distinct from text is preceded by textMaskMask.
			if (c == text) {
				buf.append(textMask);
			} else if (c == textMask && textMaskMask != '\000') {
				buf.append(textMaskMask);
			}
			buf.append(c);
		}
		buf.append(text);
		return buf.toString();
	}

	private String maskDelims(String str) {
		char[] ca = str.toCharArray();
		StringBuffer buf = new StringBuffer(ca.length + 2);
		for (char c : ca) {
			if (c == delim) {
				// E.g. delimiter ',' and mask '\\' turn a,b into a\,b.
				buf.append(delimMask);
			}
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Flusht die csv-Datei.
	 * 
	 * @throws IOException
	 *             , falls ein Stream-Fehler auftritt.
	 */
	public synchronized void flush() throws IOException {
		writer.flush();
	}

	/**
	 * Schlie&szlig;t die csv-Datei.
	 * 
	 * @throws IOException
	 *             , falls ein Stream-Fehler auftritt.
	 */
	public synchronized void close() throws IOException {
		writer.close();
	}

	/**
	 * Erzeugt ein paar Zeilen (Zeilen-Separator)
	 * 
	 * @param lines
	 * @throws IOException
	 */
	public synchronized void writeLines(Collection<List<String>> lines)
			throws IOException {
		// Synchronized, so the whole collection is written without lines from other threads in
		// between.
		for (List<String> line : lines) {
			writeLine(line);
		}
	}

}
