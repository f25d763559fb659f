package org.ralsarix.util.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

/**
 * Ein Objekt dieser Klasse kann csv-Dateien beliebigen Formats zeilenweise als
 * Liste von Strings lesen.
 * <p>
 * Das Format kann &uuml;ber vier Parameter bestimmt werden: 1) Delimeter - das
 * Zeichen, das ein Feld begrenzt ({@link #getDelim()} und {@link #setDelim(Character)}; 2) Delimeter-Mask - das Zeichen, das den Delimeter
 * maskiert ({@link #getDelimMask()} und {@link #setDelimMask(Character)}; 3) Text
 * - das Zeichen, das eine Zeichenkette begrenzt ({@link #getText()} und {@link #setText(Character)}; 4) Text-Mask - das Zeichen, das den Text-Delimeter
 * maskiert ({@link #getTextMask()} und {@link #setTextMask(Character)}.
 * <p>
 * Standardm&auml;&szlig;ig gilt:
 * <ul>
 * <li>Delimeter: {@link #DEFAULT_DELIM}</li>
 * <li>Delimeter-Mask: {@link #DEFAULT_DELIM_MASK}</li>
 * <li>Text-Delimeter: {@link #DEFAULT_TEXT}</li>
 * <li>Text-Text-Mask: {@link #DEFAULT_TEXT_MASK}</li>
 * </ul>
 */
public class CsvReader {

	public static final Character DEFAULT_DELIM = ',';

	public static final Character DEFAULT_DELIM_MASK = '\000';

	public static final Character DEFAULT_TEXT = '"';

	/**
	 * Text mask equal to the text character turns on the doubled-quote rule in readLineWithSource:
	 * "" inside quotes stands for one ".
	 */
	public static final Character DEFAULT_TEXT_MASK = DEFAULT_TEXT;

	/**
	 * Das Zeichen, das ein Feld begrenzt
	 */
	private Character delim = DEFAULT_DELIM;

	/**
	 * Das Zeichen, das den Delimeter maskiert
	 */
	private Character delimMask = DEFAULT_DELIM_MASK;

	/**
	 * Das Zeichen, das eine Zeichenkette begrenzt
	 */
	private Character text = DEFAULT_TEXT;

	/**
	 * Das Zeichen, das den Text-Delimeter maskiert
	 */
	private Character textMask = DEFAULT_TEXT_MASK;

	/**
	 * Der Reader, der als Quelle der Zeichenkette dient.
	 */
	private BufferedReader reader;

	/**
	 * Anzahl der bisher gelesenen Zeilen
	 */
	private int lineCount = 0;

	/**
	 * Auf true, wenn Felder eines Datensatzes getrimmt werden sollen.
	 */
	private boolean trim = false;

	/**
	 * @param src
	 *            Quelle der Zeichenkette
	 */
	public CsvReader(BufferedReader src) {
		this.reader = src;
	}

	/**
	 * @param fileSrc
	 *            Quelle der Zeichenkette als Dateiname
	 * @throws FileNotFoundException
	 *             falls die Datei nicht gefunden wurde.
	 * @throws UnsupportedEncodingException
	 *             Wenn der Zeichensatz UTF-8 nicht unterst&uuml;zt wird.
	 */
	public CsvReader(String fileSrc) throws FileNotFoundException,
			UnsupportedEncodingException {
		this(new FileInputStream(fileSrc), "UTF-8");
	}

	/**
	 * @param fileSrc
	 *            Quelle der Zeichenkette als Datei-Objekt
	 * @throws FileNotFoundException
	 *             falls die Datei nicht gefunden wurde.
	 * @throws UnsupportedEncodingException
	 *             Wenn der Zeichensatz UTF-8 nicht unterst&uuml;zt wird.
	 */
	public CsvReader(File fileSrc) throws FileNotFoundException,
			UnsupportedEncodingException {
		this(new FileInputStream(fileSrc), "UTF-8");
	}

	/**
	 * @param fileSrc
	 *            Quelle der Zeichenkette als Dateiname
	 * @param enc
	 *            Zeischensatz, mit dem gelesen werden soll
	 * @throws FileNotFoundException
	 *             falls die Datei nicht gefunden wurde.
	 * @throws UnsupportedEncodingException
	 *             Wenn der Zeichensatz nicht unterst&uuml;zt wird.
	 */
	public CsvReader(String fileSrc, String enc)
			throws FileNotFoundException, UnsupportedEncodingException {
		this(openReader(new FileInputStream(fileSrc), enc));
	}

	private static BufferedReader openReader(InputStream in, String enc)
			throws UnsupportedEncodingException {
		try {
			return new BufferedReader(new InputStreamReader(in, enc));
		} catch (UnsupportedEncodingException e) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
	}

	/**
	 * @param fileSrc
	 *            Quelle der Zeichenkette als Datei-Objekt
	 * @param enc
	 *            Zeischensatz, mit dem gelesen werden soll
	 * @throws FileNotFoundException
	 *             falls die Datei nicht gefunden wurde.
	 * @throws UnsupportedEncodingException
	 *             Wenn der Zeichensatz nicht unterst&uuml;zt wird.
	 */
	public CsvReader(File fileSrc, String enc) throws FileNotFoundException,
			UnsupportedEncodingException {
		this(openReader(new FileInputStream(fileSrc), enc));
	}

	/**
	 * @param strSrc
	 *            Quelle der Zeichenkette als {@link InputStream}. <br>
	 *            Hierbei wird von UTF-8 als Zeichensatz ausgegangen.
	 * @throws UnsupportedEncodingException
	 *             Wenn der Zeichensatz UTF-8 nicht unterst&uuml;zt wird.
	 */
	public CsvReader(InputStream strSrc) throws UnsupportedEncodingException {
		this(new BufferedReader(new InputStreamReader(strSrc, "UTF-8")));
	}

	/**
	 * @param strSrc
	 *            Quelle der Zeichenkette als {@link InputStream}.
	 * @param enc
	 *            Zeischensatz, mit dem gelesen werden soll
	 * @throws UnsupportedEncodingException
	 *             Wenn der Zeichensatz nicht unterst&uuml;zt wird.
	 */
	public CsvReader(InputStream strSrc, String enc)
			throws UnsupportedEncodingException {
		this(new BufferedReader(new InputStreamReader(strSrc, enc)));
	}

	/**
	 * @param r
	 *            Quelle der Zeichenkette
	 */
	public CsvReader(Reader r) {
		this(new BufferedReader(r));
	}

	/**
	 * @return {@link #delim}
	 */
	public Character getDelim() {
		return delim;
	}

	/**
	 * Setzt das Zeichen fuer den Delimeter
	 * 
	 * @param delim
	 */
	public void setDelim(Character delim) {
		this.delim = delim;
	}

	/**
	 * Holt das Zeichen fuer die Delimeter-Maskierung
	 * 
	 * @return {@link #delimMask}
	 */
	public Character getDelimMask() {
		return delimMask;
	}

	/**
	 * Setzt das Zeichen fuer die Delimeter-Maskierung
	 * 
	 * @param delimMask
	 */
	public void setDelimMask(Character delimMask) {
		this.delimMask = delimMask;
	}

	/**
	 * Holt das Zeichen fuer den Text
	 * 
	 * @return {@link #text}
	 */
	public Character getText() {
		return text;
	}

	/**
	 * Setzt das Zeichen fuer den Text
	 * 
	 * @param text
	 */
	public void setText(Character text) {
		this.text = text;
	}

	/**
	 * Holt das Zeichen fuer die Text-Maskierung
	 * 
	 * @return {@link #textMask}
	 */
	public Character getTextMask() {
		return textMask;
	}

	/**
	 * Setzt das Zeichen fuer die Text-Maskierung
	 * 
	 * @param textMask
	 */
	public void setTextMask(Character textMask) {
		this.textMask = textMask;
	}

	/**
	 * Liest eine Zeile der csv-Datei.
	 * 
	 * @return die geparsete Zeile oder <code>null</code>, wenn das EOF (End Of
	 *         File) erreicht wurde.
	 * @throws IOException
	 */
	public List<String> readLine() throws IOException {
		Tupel<List<String>, String> result = readLineWithSource();
		return result == null ? null : result.getElement1();
	}
	
	/**
	 * Liest eine Zeile der csv-Datei.
	 * 
	 * @return die geparsete Zeile samt Quelltext oder <code>null</code>, wenn
	 *         das EOF erreicht wurde.
	 * @throws IOException
	 */
	public Tupel<List<String>, String> readLineWithSource() throws IOException {
		final String SEPARATOR = "\n";
		String line;
		// null only at end of input; an empty line yields a list with one empty field.
		if ((line = reader.readLine()) == null) {
			return null;
		}
		// Counts physical lines, including those joined into a quoted field.
		lineCount++; // wurde eine Zeile gelesen
		char[] ca = line.toCharArray();
		final int READ_STATE = 0;
		final int MASK_ESC_STATE = 1;
		final int IN_TEXT_STATE = 2;
		final int MASKED_IN_TEXT_STATE = 3;
		final int END_STATE = -1;
		int state = READ_STATE;
		int i = 0;
		List<String> result = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		// The source keeps the raw text, with continuation lines joined by "\n".
		StringBuilder source = new StringBuilder(line);
		// READ_STATE is outside quotes, MASK_ESC_STATE follows the delimiter mask, IN_TEXT_STATE
		// is inside quotes, MASKED_IN_TEXT_STATE follows a mask inside quotes; END_STATE stops the
		// loop.
		while (state > END_STATE) {
			Character c;
			// c is null once the current line is used up, and every state has to cope with that.
			if (i >= ca.length)
				c = null;
			else
				c = ca[i++];
			switch (state) {
			case READ_STATE: // zeichen am anfang
				if (c == null) {
					// End of line always closes the last field, so a,b, yields three fields with
					// the last one empty.
					result.add(trim ? token.toString().trim() : token.toString());
					state = END_STATE;
				} else {
					char ch = c;
					// The null checks let a caller switch a role off by setting its character to
					// null.
					if (delim != null && ch == delim) {
						result.add(trim ? token.toString().trim() : token.toString());
						token.setLength(0);
					} else if (text != null && ch == text) {
						// A quote may start mid-field; text before and after it joins the same
						// token, e.g. ab"c,d"e gives the single field abc,de.
						state = IN_TEXT_STATE;
					} else if (delimMask != null && ch == delimMask) {
						state = MASK_ESC_STATE;
					} else {
						token.append(c);
					}
				}
				break;
			case MASK_ESC_STATE: // nach maske
				// ein-zeichen-text
				if (c != null)
					token.append(c);
				state = READ_STATE;
				break;
			case IN_TEXT_STATE: // im text
				if (c == null) {
					// Zeilenumbruch innerhalb des Textes: naechste Zeile anhaengen
					token.append(SEPARATOR);
					source.append(SEPARATOR);
					line = reader.readLine();
					lineCount++; // wurde eine Zeile gelesen
					if (line == null) {
						throw new IOException("Unexpected end of stream: "
								+ token);
					}
					source.append(line);
					ca = line.toCharArray();
					i = 0;
				} else {
					char ch = c;
					// With text and mask equal, the next character is peeked without advancing i.
					// A second quote is then consumed in MASKED_IN_TEXT_STATE, a lone quote ends
					// the quoted part; e.g. "a""b" gives a"b.
					if (text != null && textMask != null
							&& text.charValue() == textMask.charValue() && ch == text) {
						// doppeltes Textzeichen steht fuer ein maskiertes Textzeichen
						if (i >= ca.length) {
							c = null;
						} else {
							c = ca[i];
						}
						if (c == null || c.charValue() != text.charValue())
							state = READ_STATE;
						else
							state = MASKED_IN_TEXT_STATE;
					} else if (text != null && ch == text) {
						state = READ_STATE;
					} else if (textMask != null && ch == textMask) {
						state = MASKED_IN_TEXT_STATE;
					} else {
						token.append(c);
					}
				}
				break;
			case MASKED_IN_TEXT_STATE: // maskiertes zeichen im text
				state = IN_TEXT_STATE;
				if (c != null)
					token.append(c);
			}
		}
		return new Tupel<List<String>, String>(result, source.toString());
	}

	/**
	 * Schlie&szlig;t den Stream
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		reader.close();
	}

	/**
	 * @return die aktuelle Zeilenanzahl
	 */
	public int getCurrentLineCount() {
		return lineCount;
	}

	/**
	 * @param heads
	 *            Kopfzeile
	 * @return gibt eine Mapping Spalte -> position niederer.
	 * @throws IOException
	 *             , falls Kopfzeile mehrfach vorhanden
	 */
	public static Map<String, Integer> getHeaderMapping(List<String> heads)
			throws IOException {
		// LinkedHashMap keeps column order; each head maps to its zero-based position, e.g. [id,
		// name] gives id=0, name=1.
		Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		SortedSet<String> multipleHeads = new TreeSet<String>();
		int i = 0;
		for (String head : heads) {
			// Duplicates are collected sorted and reported together; no map is returned when any
			// exist.
			if (result.containsKey(head))
				multipleHeads.add(head);
			result.put(head, i++);
		}
		if (!multipleHeads.isEmpty())
			throw new MultipleOccuranceOfHeadException(multipleHeads);
		return result;
	}

	/**
	 * prueft, ob die uebergebene csv-Zeile leer ist
	 * 
	 * @param in
	 * @return
	 */
	public static boolean isLineEmpty(List<String> in) {
		// Also true for an empty list.
		for (String token : in)
			if (!StringUtil.isBlank(token))
				return false;
		return true;
	}

	/**
	 * @return {@link #trim}
	 */
	public boolean isTrim() {
		return trim;
	}

	/**
	 * @param trim
	 *            {@link #trim}.
	 */
	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	/**
	 * Extends IOException so callers handle it together with read errors.
	 */
	public static class MultipleOccuranceOfHeadException extends IOException {

		private static final long serialVersionUID = -1315865533038108466L;

		private Collection<String> heads;

		/**
		 * @param multipleHeads 
		 */
		public MultipleOccuranceOfHeadException(Collection<String> multipleHeads) {
			super("Multiple occurance of heads in csv: "
					+ StringUtil.implode(multipleHeads, ", "));
			this.heads = multipleHeads;
		}

		public Collection<String> getHead() {
			return heads;
		}

	}

}
