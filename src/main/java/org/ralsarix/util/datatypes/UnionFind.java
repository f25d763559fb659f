/*
 * Keeps a union-find (disjoint-set) structure over arbitrary values, with a hashtable mapping each
 * value to its tree node. Values are registered lazily: getRoot, both union methods, both
 * sameUnion methods and the iterator each add an unknown value as a one-node tree, so even queries
 * can grow the table. Value-level calls resolve nodes and hand off to the node-level union and
 * sameUnion, which compare roots found by find with path compression. toString and UnionIterator
 * read the same table to group or list values by their root.
 */
package org.ralsarix.util.datatypes;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import org.ralsarix.util.StringUtil;

public class UnionFind<T> {

  private Hashtable<T, UnionTree<T>> values;

  public UnionFind() {
    this.values = new Hashtable<T, UnionTree<T>>();
  }

  /**
   * An unknown value is registered as its own root and returned as is; a known value is resolved
   * through find, which also compresses its path.
   */
  public T getRoot(T val) {
    UnionTree<T> ot = this.values.get(val);
    if (ot == null) {
      ot = new UnionTree<T>(val);
      this.values.put(val, ot);
      return val;
    } else {
      return ot.find().object;
    }
  }

  public Iterator<T> getIterator(T sameAs) {
    return new UnionIterator(sameAs);
  }

  public void union(T val1, T val2) {

    // Joining a value with itself only registers it. A null val1 fails here with a
    // NullPointerException.
    if (val1.equals(val2)) {
      if (this.values.get(val1) == null) {
        UnionTree<T> tree = new UnionTree<T>(val1);
        this.values.put(val1, tree);
      }
      return;
    }

    UnionTree<T> o1 = this.values.get(val1);
    UnionTree<T> o2 = this.values.get(val2);

    // A new node is hung under the other value's node, not under its root. Later find calls walk
    // up to the root. With both values new, val2 becomes the root and its size becomes 2.
    if (o1 == null && o2 == null) {
      o1 = new UnionTree<T>(val1);
      o2 = new UnionTree<T>(val2);
      o1.setParent(o2);
      this.values.put(val1, o1);
      this.values.put(val2, o2);
    } else if (o1 == null) {
      o1 = new UnionTree<T>(val1);
      o1.setParent(o2);
      this.values.put(val1, o1);
    } else if (o2 == null) {
      o2 = new UnionTree<T>(val2);
      o2.setParent(o1);
      this.values.put(val2, o2);
    } else {
      this.union(o1, o2);
    }

  }

  public boolean sameUnion(T val1, T val2) {

    if (val1.equals(val2)) {
      if (this.values.get(val1) == null) {
        UnionTree<T> tree = new UnionTree<T>(val1);
        this.values.put(val1, tree);
      }
      return true;
    }

    UnionTree<T> o1 = this.values.get(val1);
    UnionTree<T> o2 = this.values.get(val2);

    // A value that was just registered sits alone in its own set, so it can't share a set with a
    // different value. The method registers it and answers false.
    if (o1 == null && o2 == null) {
      o1 = new UnionTree<T>(val1);
      o2 = new UnionTree<T>(val2);
      this.values.put(val1, o1);
      this.values.put(val2, o2);
      return false;
    } else if (o1 == null) {
      o1 = new UnionTree<T>(val1);
      this.values.put(val1, o1);
      return false;
    } else if (o2 == null) {
      o2 = new UnionTree<T>(val2);
      this.values.put(val2, o2);
      return false;
    } else {
      return this.sameUnion(o1, o2);
    }
  }

  protected void union(UnionFind<T>.UnionTree<T> o1, UnionFind<T>.UnionTree<T> o2) {
    if (this.sameUnion(o1, o2)) {
      return;
    }

    UnionTree<T> a = o1.find();
    UnionTree<T> b = o2.find();

    // The root with the smaller size goes under the other one, and ties hang a under b. Example:
    // both sizes are 2, so a goes under b and b's size becomes 3.
    if (a.getSize() > b.getSize()) {
      b.setParent(a);
    } else {
      a.setParent(b);
    }

  }

  protected boolean sameUnion(UnionFind<T>.UnionTree<T> o1, UnionFind<T>.UnionTree<T> o2) {
    return o1.find() == o2.find();
  }

  @Override
  public String toString() {
    Vector<String> elements = new Vector<String>();
    Hashtable<String, Integer> indexes = new Hashtable<String, Integer>();
    int index = 0;
    for (UnionTree<T> tree : this.values.values()) {
      elements.add(tree.object + "");
    }
    // Sorting the root texts fixes the output order. Each slot starts as null and is filled only
    // if some value has that root.
    Collections.sort(elements);

    Vector<String> sets = new Vector<String>();
    for (String s : elements) {
      indexes.put(s, index);
      sets.add(null);
      index++;
    }

    for (UnionTree<T> el : this.values.values()) {
      UnionTree<T> root = el.find();
      // Each node's root is looked up by its text to find its slot. A slot then reads "root: a,b".
      index = indexes.get("" + root.object.toString());
      if (sets.get(index) == null) {
        sets.set(index, root.object + ": " + el.object.toString());
      } else {
        sets.set(index, sets.get(index) + "," + el.object.toString());
      }
    }
    elements.clear();
    for (String s : sets) {
      if (s != null) {
        elements.add(s);
      }
    }

    return StringUtil.implode(elements, " / ");
  }

  /**
   * Knoten eines Union-Find-Baums.
   *
   * @param <S> Der Typ der enthaltenen Objekte.
   */
  private class UnionTree<S> {

    private UnionTree<S> parent;
    private int size;
    private S object;

    /**
     * Erzeugt einen neuen Baum mit dem gegebenen Objekt als Wurzel.
     */
    public UnionTree(S object) {
      this.size = 1;
      Objects.requireNonNull(object);
      this.object = object;
    }

    /**
     * Setzt einen Elternbaum.
     *
     * @param parent Der neue Elternbaum.
     */
    public void setParent(UnionTree<S> parent) {
      this.parent = parent;
      // The size grows to at least the child's size plus one and never sums nodes. It tracks tree
      // height, not member count. Example: a one-node child under a parent of size 3 leaves the
      // parent at 3.
      parent.size = Math.max(parent.size, size + 1);
    }

    public int getSize() {
      return size;
    }

    /**
     * Sucht nach der Wurzel des Baumes und verknüpft den Knoten direkt mit ihr.
     *
     * @return Die Wurzel des Baumes.
     */
    public UnionTree<S> find() {
      if (this.parent == null) {
        return this;
      } else {
        // Path compression: every node on the path is relinked straight to the root, so later
        // finds take one step.
        UnionTree<S> root = this.parent.find();
        if (this.parent != root) {
          this.setParent(root);
        }
        return root;
      }
    }

  }

  private class UnionIterator implements Iterator<T> {

    private T sameAs;
    private T current;
    private Iterator<T> delIterator;

    private UnionIterator(T sameAs) {
      this.sameAs = sameAs;
      // Registering sameAs first puts it into the key set, so the iteration also yields sameAs
      // itself.
      getRoot(sameAs);
      this.delIterator = values.keySet().iterator();
      this.locateNext();
    }

    private void locateNext() {
      T current;

      while (this.delIterator.hasNext()) {
        current = this.delIterator.next();
        // Both values are already keys here, so sameUnion only compares roots and adds no entries.
        if (sameUnion(this.sameAs, current)) {
          this.current = current;
          return;
        }
      }

      // null marks exhaustion, which Hashtable allows because it rejects null keys.
      this.current = null;
    }

    @Override
    public boolean hasNext() {
      return this.current != null;
    }

    @Override
    public T next() {
      T ret = this.current;
      this.locateNext();
      return ret;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove is not supported");
    }
  }
}
