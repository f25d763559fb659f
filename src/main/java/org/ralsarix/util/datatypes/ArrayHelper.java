/*
 * Static helpers for arrays, lists and sets: parsing a selection such as "1,3-5" against a list of
 * allowed values, dropping adjacent duplicates, resizing, rotating, comparing rotated sequences,
 * and interleaving 2D coordinates into bit positions. The interleaving methods belong together:
 * getBitPosition packs x into even and y into odd bit positions, getXForBitPosition and
 * getYForBitPosition unpack them, hierarchicalBitsOn marks a rectangle in a BitSet that way, and
 * getHierarchy folds the set bits into a TreePartition of ranges. The selection parser maps each
 * allowed value to its index, collects matches recursively, then sorts by that index and calls
 * uniq.
 */
package org.ralsarix.util.datatypes;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.ralsarix.util.polygon.TreePartition;

public class ArrayHelper {

    /**
     * Liest aus from (z.B. "1,2,3", "1/3" oder "1-3") die genannten Elemente
     * von values und liefert sie in der Reihenfolge von values, ohne Duplikate.
     *
     * @param from enthaelt die daten ueber die einzulesenden values
     * @param values die erlaubten, eindeutigen Werte
     */
    public static String[] getSequenceFromString(String from, String[] values) {
        ArrayList<String> valueList = new ArrayList<String>();
        // Maps each allowed value to its index; the index drives both range expansion and the
        // final ordering.
        Hashtable<String, Integer> valueLookup = new Hashtable<String, Integer>();
        for (int i = 0; i < values.length; i++) {
            String val = values[i];
            Objects.requireNonNull(val);
            // A repeated value would make its index ambiguous, so it is refused.
            if (valueLookup.containsKey(val)) {
                throw new IllegalArgumentException("values must be unique");
            }
            valueLookup.put(val, i);
        }
        getSequenceFromString(from, values, valueLookup, valueList);
        // Parts may come out of order and overlap: with values a,b,c,d the input "c-d,a,b-c"
        // collects c,d,a,b,c, sorting by index gives a,b,c,c,d, and uniq then drops the second c.
        Collections.sort(valueList, new ArrayValuesComparator(valueLookup));
        uniq(valueList);
        String[] result = new String[valueList.size()];
        valueList.toArray(result);
        return result;
    }

    /**
     * Appends to valueList every value named in from, recursing once per comma- or slash-separated
     * part; an unknown name or a null from ends as IllegalArgumentException.
     */
    private static void getSequenceFromString(String from, String[] values, Hashtable<String, Integer> valueLookup, ArrayList<String> valueList) {
        try {
            from = from.trim();
            // Empty parts, as between the commas in "a,,b", add nothing.
            if (from.length() == 0) {
                return;
            }
            String[] split = from.split(",|/");
            // A single part is one name or a range; the defaults span the whole index range so an
            // open end reaches the first or last value.
            if (split.length == 1) {
                int topLimit = valueLookup.size() - 1;
                int bottomLimit = 0;
                // split drops a trailing empty string, so "b-" yields one element and reaches the
                // endsWith branch, while "-b" yields an empty first element and keeps the bottom
                // at 0.
                split = from.split("-");
                if (split.length == 2) {
                    split[0] = split[0].trim();
                    if (split[0].length() > 0) {
                        // Unboxing a null lookup result into int throws NullPointerException,
                        // which the catch below converts.
                        bottomLimit = valueLookup.get(split[0]);
                    }
                    split[1] = split[1].trim();
                    if (split[1].length() > 0) {
                        topLimit = valueLookup.get(split[1]);
                    }
                } else if (from.startsWith("-")) {
                    topLimit = valueLookup.get(from.substring(1).trim());
                } else if (from.endsWith("-")) {
                    bottomLimit = valueLookup.get(from.substring(0, from.length() - 1).trim());
                } else {
                    topLimit = bottomLimit = valueLookup.get(from);
                }
                if (topLimit == -1 || bottomLimit == -1) {
                    throw new IllegalArgumentException("Input String doesn't match values");
                }
                // With a,b,c,d the input "c-a" gives bottom 2 and top 0 and is rejected.
                if (bottomLimit > topLimit) {
                    throw new IllegalArgumentException("Range must be ordered");
                }
                // Both limits are inclusive: "b-d" adds b, c and d.
                for (int i = bottomLimit; i <= topLimit; i++) {
                    valueList.add(values[i]);
                }
            } else {
                for (String string : split) {
                    getSequenceFromString(string, values, valueLookup, valueList);
                }
            }
        } catch (NullPointerException ex) {
            // unbekannter Wert: Lookup liefert null
            throw new IllegalArgumentException("Input String doesn't match values");
        }
    }

    /**
     * Uses the decimal strings startValue..endValue as allowed values, parses in against them and
     * converts back; start 0, end 5 and "1,3-4" give {1,3,4}.
     */
    public static int[] getSequenceFromString(String in, int startValue, int endValue) {
        String[] strings = new String[endValue - startValue + 1];
        for (int i = startValue; i <= endValue; i++) {
            strings[i - startValue] = Integer.toString(i);
        }
        String[] sequenceFromString = ArrayHelper.getSequenceFromString(in, strings);
        int[] out = new int[sequenceFromString.length];
        for (int i = 0; i < sequenceFromString.length; i++) {
            out[i] = Integer.valueOf(sequenceFromString[i]);
        }
        return out;
    }

    public static int[] getSequenceFromString(String in, int endValue) {
        // With endValue 4, "2-" yields {2,3,4}.
        return getSequenceFromString(in, 0, endValue);
    }

    /**
     * Bereinigt eine Liste, sodass aufeinanderfolgende doppelte Elemente auf das
     * erste reduziert werden.
     */
    public static <T> void uniq(List<T> liste) {
        uniq(liste, false);
    }

    /**
     * Bereinigt eine Liste, sodass aufeinanderfolgende doppelte Elemente auf das
     * erste reduziert werden. Bei identityOnly zaehlen nur identische Objekte als
     * doppelt.
     */
    public static <T> void uniq(List<T> liste, boolean identityOnly) {
        // Only neighbours are compared, so [a,b,a] stays as it is.
        int len = liste.size();
        if (len < 2) {
            return;
        }
        T last = liste.get(0);
        for (int i = 1; i < len; i++) {
            T akt = liste.get(i);
            // The identity test comes first, so two nulls count as duplicates; a null after a
            // non-null element throws NullPointerException unless identityOnly is set.
            if (akt == last || (!identityOnly && akt.equals(last))) {
                // After removal the next element has moved into index i, so i and len are
                // decremented to examine it and keep the bound in step with the list.
                liste.remove(i);
                i--;
                len--;
            } else {
                last = akt;
            }
        }
    }

    /**
     * Aendert die Groesse eines Arrays auf neueSize Elemente. Alte Elemente
     * werden soweit moeglich an den Anfang kopiert.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] changeSize(T[] array, int neueSize) {
        // Creating by component type keeps the runtime array type, so the cast holds; shrinking
        // drops the tail, growing pads with null.
        T[] neuesArray = (T[]) Array
            .newInstance(array.getClass().getComponentType(), neueSize);
        System.arraycopy(array, 0, neuesArray, 0, Math.min(array.length, neueSize));
        return neuesArray;
    }

    /**
     * Aendert die Groesse eines Arrays auf neueSize Elemente. Alte Elemente
     * werden soweit moeglich an den Anfang kopiert.
     */
    public static byte[] changeSize(byte[] array, int neueSize) {
        // Growing pads with zeros; a negative size throws NegativeArraySizeException.
        byte[] neuesArray = new byte[neueSize];
        System.arraycopy(array, 0, neuesArray, 0, Math.min(array.length, neueSize));
        return neuesArray;
    }

    /**
     * Aendert die Groesse eines Arrays auf neueSize Elemente. Alte Elemente
     * werden soweit moeglich an den Anfang kopiert.
     */
    public static int[] changeSize(int[] array, int neueSize) {
        int[] neuesArray = new int[neueSize];
        System.arraycopy(array, 0, neuesArray, 0, Math.min(array.length, neueSize));
        return neuesArray;
    }

    public static boolean isEmpty(Object array[]) {
        if (array == null) {
            return true;
        }
        return (array.length == 0);
    }

    public static boolean isEmpty(Collection<?> c) {
        if (c == null) {
            return true;
        }
        return (c.size() == 0);
    }

    /**
     * Bildet die Differenzmenge der beiden Mengen
     */
    public static <T> Set<T> getRemainder(Set<? extends T> s1, Set<? extends T> s2) {
        // The result is a new set; s1 and s2 are left unchanged.
        Set<T> set = new HashSet<>();
        set.addAll(s1);
        set.removeAll(s2);
        return set;
    }

    /**
     * Dreht eine Liste von Elementen offset Stellen zyklisch
     */
    public static <T> List<T> rotate(List<T> elements, int offset) {
        int elemCount = elements.size();
        // Negative offsets are lifted into range by adding the size, e.g. size 4 and offset -1
        // become 3; the size check prevents an endless loop on an empty list.
        while (offset < 0 && elemCount > 0) {
            offset += elemCount;
        }
        List<T> result = new ArrayList<T>(elemCount);
        for (int i = 0; i < elemCount; i++) {
            // Result element i is source element (i+offset) mod size, so [a,b,c,d] with offset 1
            // gives [b,c,d,a] and with -1 gives [d,a,b,c].
            int n = (i + offset) % elemCount;
            result.add(elements.get(n));
        }
        return result;
    }

    /**
     * Rechnet eine Zahl in eine geinterlacte Bitposition um
     */
    private static int getLeadBitPosition(int number) {
        // Each binary digit becomes one base-4 digit, spreading the bits to even positions: 5 is
        // "101", giving 1*16+0*4+1 = 17, binary 10001.
        String binaryString = Integer.toBinaryString(number);
        int ret = 0;
        for (int i = 0; i < binaryString.length(); i++) {
            ret *= 4;
            if (binaryString.charAt(i) == '1') {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Rechnet x und y in eine geinterlacte Bitposition um
     */
    public static int getBitPosition(int x, int y) {
        int xBitPos = getLeadBitPosition(x);
        // The factor 2 moves y's spread bits to odd positions; y of 0 would add 0 anyway. Example
        // x=3, y=1: 5 + 2*1 = 7. Both below 32768 keep the result non-negative.
        if (y > 0) {
            int yBitPos = getLeadBitPosition(y);
            xBitPos += 2 * yBitPos;
        }
        return xBitPos;
    }

    /**
     * Reads every second binary digit, choosing the start so the last digit (bit 0) is included
     * for reverse and skipped otherwise, thus reverse collects even bit positions and the other
     * case odd ones. Example 7 = "111": reverse reads indices 0 and 2 giving 3, otherwise index 1
     * giving 1, matching getBitPosition(3, 1).
     */
    private static int getValForBitPosition(int number, boolean reverse) {
        String binaryString = Integer.toBinaryString(number);
        int xPos;
        if (reverse) {
            xPos = 1 - binaryString.length() % 2;
        } else {
            xPos = binaryString.length() % 2;
        }
        int ret = 0;
        for (int i = xPos; i < binaryString.length(); i += 2) {
            ret *= 2;
            if (binaryString.charAt(i) == '1') {
                ret++;
            }
        }
        return ret;
    }

    public static int getXForBitPosition(int x) {
        return getValForBitPosition(x, true);
    }

    public static int getYForBitPosition(int x) {
        return getValForBitPosition(x, false);
    }

    /**
     * Generiert aus einer BitSet eine Hierarchie aus Knoten, dessen Auflösung
     * oberhalb von Leaf-Blättern variabel ist
     */
    public static TreePartition getHierarchy(BitSet treeBits) {
        // size() is the allocated bit capacity, not the highest set bit, so the whole capacity is
        // scanned in up to 5 halvings; null means no bit is set.
        int mapLen = treeBits.size();
        Tupel<Integer, TreePartition> result = getHierarchy(treeBits, 0, mapLen, 5);
        return (result == null) ? null : result.getElement2();
    }

    /**
     * @param depth bis zu welchem knoten soll untergliedert werden
     */
    private static Tupel<Integer, TreePartition> getHierarchy(BitSet treeBits, int from, int len, int depth) {
        // Returns the number of occupied leaf blocks together with their partition, or null when
        // [from, from+len) holds no set bit; blocks are halved until depth runs out or at most two
        // bits remain.
        if (depth > 0 && len > 2) {
            int mid = len / 2;
            Tupel<Integer, TreePartition> lowerResult = getHierarchy(treeBits, from, mid, depth - 1);
            Tupel<Integer, TreePartition> higherResult
                = getHierarchy(treeBits, from + mid, len - mid, depth - 1);
            // An empty half vanishes, so a one-sided result passes up unchanged.
            if (lowerResult == null && higherResult == null) {
                return null;
            }
            if (lowerResult == null) {
                return higherResult;
            }
            if (higherResult == null) {
                return lowerResult;
            }
            TreePartition lowerTree = lowerResult.getElement2();
            int minKey = lowerTree.getRange().getFrom();
            TreePartition higherTree = higherResult.getElement2();
            int maxKey = higherTree.getRange().getTo();
            int val = lowerResult.getElement1() + higherResult.getElement1();
            // Occupied leaves per bit of the covered span: leaves 0..1 and 3..3 give val 2 over
            // width 4, 200/4 = 50, and merge into one range 0..3; leaves 0..1 and 60..60 give
            // 200/61 = 3 and stay two subtrees.
            int compactness = (val * 100) / (maxKey + 1 - minKey);
            TreePartition treePartition;
            if (compactness > 25) {
                treePartition = new TreePartition(new Range(minKey, maxKey));
            } else {
                treePartition = new TreePartition(lowerTree, higherTree);
            }
            return new Tupel<>(val, treePartition);
        } else {
            // Leaf: the range runs from the first to the last set bit, covering clear bits between
            // them, and counts as one.
            boolean inBlock = false;
            int min = 0;
            int max = 0;
            for (int i = from; i < from + len; i++) {
                if (treeBits.get(i)) {
                    if (!inBlock) {
                        min = i;
                    }
                    inBlock = true;
                    max = i;
                }
            }
            if (!inBlock) {
                return null;
            }
            return new Tupel<>(1, new TreePartition(new Range(min, max)));
        }
    }

    /**
     * Setzt Bits in einem geinterlacten Bitset innerhalb des angegeben Bereichs
     */
    public static void hierarchicalBitsOn(BitSet bitset, int fromX, int toX, int fromY, int toY) {
        // Inclusive on both axes; fromX itself serves as the loop counter.
        for (; fromX <= toX; fromX++) {
            for (int y = fromY; y <= toY; y++) {
                bitset.set(ArrayHelper.getBitPosition(fromX, y));
            }
        }

    }
    
    public static boolean cyclicEquals(List<?> list1, List<?> list2) {
        return cyclicEquals(list1.toArray(), list2.toArray());
    }

    public static boolean cyclicEquals(Object[] array1, Object[] array2) {
        int size = array1.length;
        if (size != array2.length) {
            return false;
        }
        // Two empty arrays are equal; returning here also avoids reading array1[0] below.
        if (size == 0) {
            return true;
        }
        // Only offsets where array2 holds array1's first element can align, so they are collected
        // first and each is checked in full. Example [a,b,c] against [c,a,b]: a sits at index 1,
        // and array2[(i+1)%3] matches for every i.
        Object offsetObj = array1[0];
        List<Integer> offsets = new LinkedList<>();
        for (int i = 0; i < size; i++) {
            Object objectI = array2[i];
            if (offsetObj == null ? objectI == null : offsetObj.equals(objectI)) {
                offsets.add(i);
            }
        }
        for (int offset : offsets) {
            boolean ok = true;
            for (int i = 0; i < size; i++) {
                Object obj1 = array1[i];
                Object obj2 = array2[(i + offset) % size];
                if (!(obj1 == null ? obj2 == null : obj1.equals(obj2))) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }
}
