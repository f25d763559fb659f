/*
 * Wraps the change sets of one transaction as a Swing UndoableEdit, so an UndoManager can undo and
 * redo them as one step. Undo runs the sets newest first and redo runs them oldest first, so later
 * changes are reverted before the ones they were built on.
 */
package org.ralsarix.util.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class ChangeSetUndoEditable implements UndoableEdit {
    private final String name;
    private final List<ChangeSet> changes;
    private List<ChangeSet> changesReverse;
    private boolean died = false;

    public ChangeSetUndoEditable(String name, List<ChangeSet> changes) {
        this.name = name;
        this.changes = changes;
    }
    
    /**
     * After die the list is reported as empty, though undo and redo still work from the stored
     * list.
     */
    public List<ChangeSet> getChanges() {
    	return died ? Collections.<ChangeSet>emptyList() : changes;
    }


    /**
     * Returning false here and in replaceEdit keeps each transaction a separate undo step.
     */
    @Override
    public boolean addEdit(UndoableEdit anEdit) {
        return false;
    }

    @Override
    public boolean replaceEdit(UndoableEdit anEdit) {
        return false;
    }

    @Override
    public boolean isSignificant() {
        return true;
    }

    @Override
    public boolean canUndo() {
        return true;
    }

    @Override
    public boolean canRedo() {
        return true;
    }

    @Override
    public void die() {
    	this.died = true;
    }

    @Override
    public void undo() throws CannotUndoException {
        // The reversed copy is built on the first undo and reused afterwards, so it reflects the
        // list as it was at that moment.
        if (changesReverse == null) {
            changesReverse = new ArrayList<ChangeSet>(changes);
            Collections.reverse(changesReverse);
        }
        for (ChangeSet cs : changesReverse) {
            cs.undo();
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        for (ChangeSet cs : changes) {
            cs.redo();
        }
    }

    @Override
    public String getPresentationName() {
        return name;
    }

    @Override
    public String getUndoPresentationName() {
        return name;
    }

    @Override
    public String getRedoPresentationName() {
        return name;
    }
    
}
