package org.ralsarix.util.polygon;

import org.ralsarix.util.datatypes.Range;

/**
 * A node of a partition tree: either a leaf covering one range, or a node joining a lower and a
 * higher part, covering from the lower part's start to the higher part's end.
 */
public class TreePartition {

    private final Range range;

    public TreePartition(Range range) {
        this.range = range;
    }

    public TreePartition(TreePartition lower, TreePartition higher) {
        this(new Range(lower.getRange().getFrom(), higher.getRange().getTo()));
    }

    public Range getRange() {
        return range;
    }
}
