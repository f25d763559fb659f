/*
 * Holds a CSV table in memory as an ordered list of column names plus one map per row, from column
 * name to value. A CsvReader fills it, the column and row methods edit it, and writeTo emits it in
 * header order, writing "" for any column a row lacks. The header and the row maps change
 * separately: some methods touch only the header, others only the rows. Missing values are read
 * back as "" rather than null throughout.
 */
package org.ralsarix.util.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.function.StringConstantFunction;
import org.ralsarix.util.function.StringFunction;

public class StringTable implements Cloneable {

	private List<String> headLine;
	private List<Map<String, String>> lines;

	public StringTable(CsvReader reader) throws IOException {
		this(reader.readLine());
		int headsize = headLine.size();
		List<String> line;
		Iterator<String> it;
		String key;
		String val;
		while ((line = reader.readLine()) != null) {
			int linesize = line.size();
			int i = 0;
			// Values are matched to columns by position: short rows are padded with "" and extra
			// values dropped, e.g. header [a,b,c] and line [1,2] give {a=1,b=2,c=""}. With a
			// repeated column name the later value wins.
			Map<String, String> mline = new HashMap<String, String>(headsize);
			it = headLine.iterator();
			while (it.hasNext()) {
				val = "";
				if (linesize > i) {
					val = line.get(i++);
				}
				key = it.next();
				mline.put(key, val);
			}
			lines.add(mline);
		}
		reader.close();
	}

	private StringTable(List<String> headline) {
		this.headLine = headline;
		lines = new ArrayList<Map<String, String>>();
	}

	public String get(String head, int line) {
		String val = lines.get(line).get(head);
		return val == null ? "" : val;
	}

	public void set(String head, int line, String val) {
		// line must be an existing row index, or List.get throws.
		lines.get(line).put(head, val);
	}

	public int size() {
		return lines.size();
	}

	public void renameColumn(String oldname, String newname) {
		int i = headLine.indexOf(oldname);
		// Only the first matching header entry is renamed; each row's value moves to the new key,
		// or becomes "" if the row had none.
		if (i > -1) {
			headLine.set(i, newname);
			Iterator<Map<String, String>> it = lines.iterator();
			Map<String, String> line;
			String val;
			while (it.hasNext()) {
				line = it.next();
				val = line.get(oldname);
				if (val != null) {
					line.remove(oldname);
				}
				if (val == null) {
					val = "";
				}
				line.put(newname, val);
			}
		}
	}

	public void addColumn(String column) {
		// Rows get no entry; get and writeTo report "" for it.
		headLine.add(column);
	}

	public void removeColumn(String column) {
		// Only the header changes. Row maps keep the value, so it leaves writeTo output but get
		// still returns it.
		headLine.remove(column);
	}

	public void writeTo(CsvWriter writer) throws IOException {
		writer.writeLine(headLine);
		Iterator<String> it;
		Iterator<Map<String, String>> lineIterator = lines.iterator();
		Map<String, String> line;
		// Pre-filled with the header so set(i) has a slot for every column; the same list is
		// refilled for each row.
		List<String> row = new ArrayList<String>();
		row.addAll(headLine);
		String val;
		int i;
		while (lineIterator.hasNext()) {
			i = 0;
			line = lineIterator.next();
			it = headLine.iterator();
			while (it.hasNext()) {
				val = line.get(it.next());
				row.set(i++, val == null ? "" : val);
			}
			writer.writeLine(row);
		}
		writer.close();
	}

	public StringTable clone() {
		// Copies the header and every row map, so edits to the clone do not reach this table.
		List<String> newHead = new ArrayList<String>();
		newHead.addAll(headLine);
		StringTable cln = new StringTable(newHead);
		Iterator<Map<String, String>> it = lines.iterator();
		int size = headLine.size();
		while (it.hasNext()) {
			Map<String, String> line = it.next();
			Map<String, String> newline = new HashMap<String, String>(size);
			newline.putAll(line);
			cln.lines.add(newline);
		}
		return cln;
	}

	public void retainColumns(Collection<String> columns) {
		List<String> todel = new ArrayList<String>();
		Iterator<String> it = headLine.iterator();
		while (it.hasNext()) {
			String col = it.next();
			if (!columns.contains(col)) {
				todel.add(col);
			}
		}
		// Deleting after the scan avoids changing headLine while iterating over it.
		it = todel.iterator();
		while (it.hasNext()) {
			removeColumn(it.next());
		}
	}

	public void cloneColumn(String col, String newCol) {
		// The source value is read from the row maps, so a column removed from the header can
		// still be cloned.
		addColumn(newCol);
		Iterator<Map<String, String>> it = lines.iterator();
		while (it.hasNext()) {
			Map<String, String> line = it.next();
			String val = line.get(col);
			if (val == null) {
				val = "";
			}
			line.put(newCol, val);
		}
	}

	public void fillColumn(String colname, String value) {
		Iterator<Map<String, String>> it = lines.iterator();
		while (it.hasNext()) {
			Map<String, String> line = it.next();
			// Does not add colname to the header; writeTo omits it unless it is already a column.
			line.put(colname, value == null ? "" : value);
		}
	}

	public void uniqBy(String... key) {
		LineComparator cpr = new LineComparator(key);
		// Collections.sort is stable, so after later equals are removed, each group keeps its
		// earliest row in the prior order.
		Collections.sort(lines, cpr);
		Iterator<Map<String, String>> it = lines.listIterator();
		Map<String, String> last = null;
		Map<String, String> line;
		while (it.hasNext()) {
			line = it.next();
			if (last != null && cpr.compare(last, line) == 0) {
				it.remove();
			} else {
				last = line;
			}
		}
	}

	public void sortBy(String... key) {
		Collections.sort(lines, new LineComparator(key));
	}

	public void concatenate(StringTable other) {
		// Rows are added by reference, so later edits through either table change both; the other
		// table's header is not merged.
		this.lines.addAll(other.lines);
	}

	public Map<String, StringTable> splitBy(String colname) {
		Map<String, StringTable> ret = new HashMap<String, StringTable>();
		Iterator<Map<String, String>> it = lines.iterator();
		List<String> head;
		int size = headLine.size();
		while (it.hasNext()) {
			Map<String, String> line = it.next();
			String val = line.get(colname);
			if (val == null) {
				val = "";
			}
			// Rows without the column are grouped under "". Each group gets its own header copy
			// and copies of its rows, kept in their original order.
			StringTable ct = ret.get(val);
			if (ct == null) {
				head = new ArrayList<String>();
				head.addAll(headLine);
				ct = new StringTable(head);
				ret.put(val, ct);
			}
			Map<String, String> newline = new HashMap<String, String>(size);
			newline.putAll(line);
			ct.lines.add(newline);
		}
		return ret;
	}

	public void fillColumn(String colname, String key, StringTable tab, String lkpkey, String lkpcol) {
		Map<String, String> lookup = new HashMap<String, String>();
		Iterator<Map<String, String>> it = tab.lines.iterator();
		while (it.hasNext()) {
			Map<String, String> line = it.next();
			String k = line.get(lkpkey);
			String val = line.get(lkpcol);
			// On a repeated lookup key the last row wins, e.g. {id=1,name=x} then {id=1,name=y}
			// maps 1 to y; rows with no match get "".
			lookup.put(k, val);
		}
		it = lines.iterator();
		while (it.hasNext()) {
			Map<String, String> line = it.next();
			String lookupKey = line.get(key);
			String val = lookup.get(lookupKey);
			if (val == null) {
				val = "";
			}
			line.put(colname, val);
		}
	}

	public void fillEmptyInColumn(String colname, String value) {
		Iterator<Map<String, String>> it = lines.iterator();
		while (it.hasNext()) {
			Map<String, String> line = it.next();
			// Replaced wherever StringUtil.isEmpty judges the current value empty.
			if (StringUtil.isEmpty(line.get(colname))) {
				line.put(colname, value);
			}
		}
	}

	public void fillColumn(String colname, StringFunction func) {
		Iterator<Map<String, String>> it = lines.iterator();
		Collection<Entry<String, String>> items;
		Iterator<Entry<String, String>> itemit;
		Entry<String, String> item;
		Map<String, StringFunction> funcs;
		while (it.hasNext()) {
			funcs = new HashMap<String, StringFunction>();
			Map<String, String> line = it.next();
			items = line.entrySet();
			itemit = items.iterator();
			while (itemit.hasNext()) {
				item = itemit.next();
				String itemval = item.getValue();
				if (itemval == null) {
					itemval = "";
				}
				// Only keys present in this row's map are offered to func, each wrapped as a
				// constant function of its value.
				funcs.put(item.getKey(), new StringConstantFunction(itemval));
			}
			line.put(colname, func.evaluate(funcs));
		}
	}

	/**
	 * Orders rows by comparing each key's value in turn with String.compareTo, counting missing
	 * values as "", and stops at the first difference.
	 */
	private class LineComparator implements Comparator<Map<String, String>> {

		private String[] keys;

		public LineComparator(String[] keys) {
			this.keys = keys;
		}

		public int compare(Map<String, String> arg0, Map<String, String> arg1) {
			int ret = 0;
			String key;
			String val0;
			String val1;
			for (int i = 0; i < keys.length; i++) {
				key = keys[i];
				val0 = arg0.get(key);
				val1 = arg1.get(key);
				if (val0 == null) {
					val0 = "";
				}
				if (val1 == null) {
					val1 = "";
				}
				// Comparison is by text, not number: with keys [a,b], {a=x,b=2} sorts after
				// {a=x,b=10} because '2' > '1'.
				ret = val0.compareTo(val1);
				if (ret != 0) {
					break;
				}
			}
			return ret;
		}
	}

}
