package org.ralsarix.util;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

/**
 * Konkrete TableModel und ListModel in einem.
 * 
 * Geht davon aus, dass das TableModel nur genutzt wird, um zumindest 
 * quasi eine gleichlange Liste darzustellen. Dass dann pro Zeile nicht
 * nur eine Spalte angezeigt wird, wird ignoriert.
 */
public abstract class AbstractTableListModel extends AbstractTableModel implements ListModel {
	private static final long serialVersionUID = -2498769549465614610L;
	
	@Override
	public void addListDataListener(ListDataListener listener) {
		// List listeners share the inherited listenerList with table listeners, keyed by class, so
		// each kind receives only its own events.
		listenerList.add(ListDataListener.class, listener);
	}
	
	@Override
	public Object getElementAt(int index) {
		// The list shows one cell per row, taken from the column chosen by getColumnForList
		// (column 0 unless overridden).
		return getValueAt(index, getColumnForList(index));
	}
	
	@Override
	public void removeListDataListener(ListDataListener listener) {
		listenerList.remove(ListDataListener.class, listener);
	}

	@Override
	public final int getRowCount() {
		// Table rows are the list entries plus an optional trailing append row. For example,
		// getSize() 5 with the append row shown gives 6 table rows, while the list still has 5
		// elements.
		return getSize() + (getShowAppendRow() ? 1 : 0);
	}
	
	@Override
	public void fireTableCellUpdated(int row, int column) {
		super.fireTableCellUpdated(row, column);
		// Every table notification is passed on to list listeners after the table listeners, with
		// the row indices unchanged.
		fireListChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, row, row));
	}
	
	@Override
	public void fireTableDataChanged() {
		super.fireTableDataChanged();
		fireListChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize()-1));
	}
	
	@Override
	public void fireTableRowsDeleted(int firstRow, int lastRow) {
		super.fireTableRowsDeleted(firstRow, lastRow);
		fireListChanged(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, firstRow, lastRow));
	}
	
	@Override
	public void fireTableRowsInserted(int firstRow, int lastRow) {
		super.fireTableRowsInserted(firstRow, lastRow);
		fireListChanged(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, firstRow, lastRow));
	}
	
	@Override
	public void fireTableRowsUpdated(int firstRow, int lastRow) {
		super.fireTableRowsUpdated(firstRow, lastRow);
		fireListChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize() - 1));
	}
	
	@Override
	public void fireTableStructureChanged() {
		super.fireTableStructureChanged();
		fireListChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, getSize() - 1));
	}

	public void fireListChanged(ListDataEvent listDataEvent) {
		Object[] listeners = listenerList.getListenerList();
		// The listener list holds class/listener pairs, hence the step of 2; walking from the end
		// notifies the latest registered listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ListDataListener.class) {
				switch (listDataEvent.getType()) {
				case ListDataEvent.INTERVAL_ADDED:
					((ListDataListener)listeners[i+1]).intervalAdded(listDataEvent);
					break;
				case ListDataEvent.INTERVAL_REMOVED:
					((ListDataListener)listeners[i+1]).intervalRemoved(listDataEvent);
					break;
				case ListDataEvent.CONTENTS_CHANGED:
					((ListDataListener)listeners[i+1]).contentsChanged(listDataEvent);
					break;
				}
			}
		}
	}
	
	/**
	 * Welche Spalte soll als Wert in der Liste angezeigt werden?
	 * 
	 * @param row
	 *            die zu betrachtende Zeile
	 * @return Spaltennummer, aus der der anzuzeigende Wert gelesen wird
	 */
	protected int getColumnForList(int row) {
		return 0;	// default: erste Spalte
	}
	
	/**
	 * Soll ein theoretischer 'Anhängen'-Eintrag angezeigt werden?
	 * 
	 * Das Anhängen-Item wird immer an letzter Position angezeigt.
	 */
	public boolean getShowAppendRow() {
		// Returning true adds one table row after the last list entry; getSize() does not count
		// it.
		return false;
	}
}
