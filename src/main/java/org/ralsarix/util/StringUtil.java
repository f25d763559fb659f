package org.ralsarix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.ralsarix.util.datatypes.Tripel;
import org.ralsarix.util.datatypes.Tupel;

/**
 * Contains several useful utility methods to modify
 * strings in any kind.
 */
public final class StringUtil {
    /**
     * Resource address for replacement of special characters in normalize()
     */
    private static final String SPECIAL_CHARACTER_RESOURCE = "special-character-replacements.txt";
    /**
     * Patten for splitting street address into parts
     */
    private static final Pattern STREET_PATTERN = Pattern.compile("(\\D+)(\\d*)\\s*([a-zA-Z]*)\\s*(?:(?:-|/)\\s*(\\d*)??\\s*([a-zA-Z]*))??\\s*");
    /**
     * Characters used for random string generation
     */
    private static final char[] RANDOM_CHARS = new char[26 + 26 + 12];
    /**
     * Map of special characters with their replacement strings.
     */
    private static Map<Character, String> specialCharacterMap = null;

    static {
        // Fills exactly 26 + 26 + 12 = 64 slots. Adding a character requires a larger array, or
        // the assignment throws ArrayIndexOutOfBoundsException.
        int c = 0;
        for (int n = 'a'; n <= 'z'; n++, c++) {
            RANDOM_CHARS[c] = (char) n;
        }
        for (int n = 'A'; n <= 'Z'; n++, c++) {
            RANDOM_CHARS[c] = (char) n;
        }
        RANDOM_CHARS[c++] = '%';
        RANDOM_CHARS[c++] = '!';
        RANDOM_CHARS[c++] = '§';
        RANDOM_CHARS[c++] = '$';
        RANDOM_CHARS[c++] = '&';
        RANDOM_CHARS[c++] = '/';
        RANDOM_CHARS[c++] = '(';
        RANDOM_CHARS[c++] = ')';
        RANDOM_CHARS[c++] = '=';
        RANDOM_CHARS[c++] = '+';
        RANDOM_CHARS[c++] = '-';
        RANDOM_CHARS[c++] = '*';
    }

    /**
     * No instances allowed. This is a pure static class.
     */
    private StringUtil() {
    }

    /**
     * Returns true if string is null or of zero length.
     *
     * @param string - string to be tested
     * @return test result
     */
    public static boolean isEmpty(final String string) {
        return ((string == null) || (string.length() == 0));
    }

    /**
     * Simple string utility method. Returns true, if String
     * is null, empty or consists only of whitespace.
     *
     * @param string - string to test
     * @return true if string is null, empty or whitespace
     */
    public static boolean isBlank(final String string) {
        // trim() strips every character up to U+0020, so control characters count as blank, but a
        // non-breaking space does not.
        return ((string == null) || (string.trim().length() == 0));
    }

    /**
     * Like "String.trim()" with null handling.
     * If the string to be trimmed is null, then an empty string is returned
     * @param s string to be trimmed
     * @return the trimmed string or an empty string if source string is null
     */
    public static String trim(final String s) {
        return (s == null) ? "" : s.trim();
    }

    /**
     * Returns true, if the string starts with
     * '1', 'T', 't', 'J', 'j', 'Y', 'y', 'W', 'w', 'X' or 'x'.
     *
     * <pre>
     *   Y = Yes
     *   T = True
     *   J = Ja (engl. Yes)
     *   W = Wahr (engl. True)
     * </pre>
     *
     * @param s - string to analyse
     * @return true, if string is one of the values mentioned above
     */
    public static boolean isTrue(final String s) {
        boolean retval = false;

        if (!StringUtil.isBlank(s)) {
            // Only the first non-blank character counts, lower-cased, so "Yes", "ja", "1" and "x"
            // are all true.
            final char ch = Character.toLowerCase(s.trim().charAt(0));

            if (ch == '1' || ch == 't' || ch == 'j' || ch == 'y' || ch == 'w' || ch == 'x') {
                retval = true;
            }
        }

        return retval;
    }

    /**
     * Returns true, if the string is empty, consists only of whitespace or starts with
     * '0', 'F' or 'f' or 'N' or 'n'. For null false is returned.
     *
     * @param s - string to analyse
     * @return true, if string is one of the values mentioned above
     */
    public static boolean isFalse(final String s) {
        // null keeps false. Non-blank values are decided by their first character below, so
        // "maybe" is neither true nor false.
        boolean retval = !StringUtil.isBlank(s);

        // A blank but non-null value counts as false.
        if ((s != null) && (s.trim().length() == 0)) {
            retval = true;
        } else if (!StringUtil.isBlank(s)) {
            final char ch = Character.toLowerCase(s.trim().charAt(0));

            retval = ((ch == '0') || (ch == 'f') || (ch == 'n'));
        }

        return retval;
    }

    /**
     * Returns substring beginning at given index until end of string or
     * empty string if beginIndex parameter is beyond the end.
     *
     * @param s - input string; if input is null, an empty string is returned
     * @param beginIndex - the starting index, inclusive
     * @return extracted substring according to specification above
     */
    public static String secureSubstring(final String s, final int beginIndex) {
        return (s == null) ? "" : secureSubstring(s, beginIndex, s.length());
    }

    /**
     * Extracts substring, behaviour similar to secureSubstring(int).
     *
     *
     * @param s - input string; if input is null, an empty string is returned
     * @param beginIndex - the starting index, inclusive
     * @param endIndex - the end index, exclusive; limited to the length of the string
     * @return substring
     */
    public static String secureSubstring(final String s, int beginIndex,
        int endIndex) {
        if (s == null) {
            return "";
        } else {
            final int maxIndex = s.length();

            if (beginIndex < 0) {
                beginIndex = Math.max(0, maxIndex + beginIndex);
            }

            if (endIndex < 0) {
                endIndex = maxIndex + endIndex;
            }

            // An end index past the string is clamped, and a begin index past the clamped end
            // gives "". ("abc", 1, 10) gives "bc", and ("abc", 5) gives "".
            endIndex = (endIndex > maxIndex) ? maxIndex : endIndex;

            if (beginIndex > endIndex) {
                return "";
            } else {
                return s.substring(beginIndex, endIndex);
            }
        }
    }

    /**
     * Concatenates an array using the given delimiter.
     * The toString() method of the array elements are called to build the string.
     *
     * @param arr -
     * @param delimiter -
     * @return String concatenated string
     */
    public static String implode(Object[] arr, final String delimiter) {
        // A null array is treated as empty and gives "".
        if (arr == null) {
            arr = new Object[] {  };
        }

        return implode(arr, delimiter, 0, arr.length);
    }

    /**
     * Concatenates an array using the given delimiter, beginning at offset "idx"
     * and taking only "len" elements.
     * The toString() method of the array elements are called to build the string.
     *
     * @param arr - array of objects
     * @param delimiter - delimiter between the elements. Null or empty string
     *                    allowed
     * @param idx - offset
     * @param len - length
     * @return String concatenated String
     */
    public static String implode(Object[] arr, final String delimiter,
        final int idx, final int len) {
        if (arr == null) {
            arr = new Object[] {  };
        }

        // A sub-range is copied first. idx and len must lie inside the array, else
        // System.arraycopy throws. Elements go through StringBuilder.append(Object), so null
        // elements show as "null".
        if ((idx != 0) || (len != arr.length)) {
            final Object[] newArr = new Object[len];
            System.arraycopy(arr, idx, newArr, 0, len);
            arr = newArr;
        }

        if (arr.length == 0) {
            return "";
        } else {
            final StringBuilder sb = new StringBuilder();
            sb.append(arr[0]);

            for (int i = 1; i < arr.length; i++) {
                sb.append(delimiter).append(arr[i]);
            }

            return sb.toString();
        }
    }

    /**
     * Concatenates an array of longs.
     *
     * @param arr arr
     * @param delimiter delimiter
     * @return String concatenated String
     */
    public static String implode(final long[] arr, final String delimiter) {
        String retval = "";

        if (!(arr.length == 0)) {
            retval = retval + arr[0];

            for (int i = 1; i < arr.length; i++) {
                retval = retval + delimiter + arr[i];
            }
        }

        return retval;
    }

    /**
     * Concatenates an array of ints.
     *
     * @param arr arr
     * @param delimiter delimiter
     * @return String concatenated String
     */
    public static String implode(final int[] arr, final String delimiter) {
        String retval = "";

        if (!(arr.length == 0)) {
            retval = retval + arr[0];

            for (int i = 1; i < arr.length; i++) {
                retval = retval + delimiter + arr[i];
            }
        }

        return retval;
    }

    /**
     * Concatenates an iterator using the given delimiter.
     * Uses toString() as naming function.
     *
     * @param iter the iterator that delivers the objects to concatenate
     * @param delimiter the delimiter string
     * @return String concatenated String
     */
    public static <T> String implode(final Iterable<T> iter,
        final String delimiter) {
        return implode(iter, delimiter, new ToStringNameGenerator());
    }

    /**
     * Concatenates an iterator using the given delimiter.
     * Uses toString() as naming function.
     *
     * @param iter the iterator that delivers the objects to concatenate
     * @param delimiter the delimiter string
     * @return String concatenated String
     */
    public static <T> String implode(final Iterator<T> iter,
        final String delimiter) {
        return implode(iter, delimiter, new ToStringNameGenerator());
    }

    /**
     * Concatenates an array using the given delimiter.
     *
     * @param collection the collection iterator that delivers the objects to concatenate
     * @param delimiter the delimiter string
     * @param generator the function that maps elements to names
     * @return String concatenated String
     */
    public static <T> String implode(final T[] collection,
        final String delimiter, final NameGenerator<T> generator) {
        return StringUtil.implode(Arrays.asList(collection), delimiter, generator);
    }

    /**
     * Concatenates an iterator using the given delimiter.
     *
     * @param collection the collection iterator that delivers the objects to concatenate
     * @param delimiter the delimiter string
     * @param generator the function that maps elements to names
     * @return String concatenated String
     */
    public static <T> String implode(final Iterable<T> collection,
        final String delimiter, final NameGenerator<T> generator) {
        return implode(collection.iterator(), delimiter, generator);
    }

    /**
     * Concatenates an iterator using the given delimiter.
     *
     * @param collection the collection that delivers the objects to concatenate
     * @param delimiter the delimiter string
     * @param generator the function that maps elements to names
     * @return String concatenated String
     */
    public static <T> String implode(final Iterator<T> collection,
        final String delimiter, final NameGenerator<T> generator) {
        // Consumes the iterator. Only elements after the first get a delimiter in front, and an
        // empty iterator gives "".
        final StringBuilder retval = new StringBuilder();

        if (collection.hasNext()) {
            retval.append(generator.getName(collection.next()));
        }

        while (collection.hasNext()) {
            final T elem = collection.next();
            retval.append(delimiter).append(generator.getName(elem));
        }

        return retval.toString();
    }

    /**
     * Turns a stream into a string sing a given name generator.
     *
     * @param stream the stream of objects
     * @param delimiter the string to join the elements
     * @param generator the name generator to get a name from an object
     * @return a string with all elements of the stream
     */
    public static <T> String implode(final Stream<T> stream, final String delimiter,
        final NameGenerator<T> generator) {
        // Consumes the stream, which cannot be used again afterwards.
        return implode(stream.iterator(), delimiter, generator);
    }    
    /**
     * Turns a stream into a string sing toString().
     *
     * @param stream the stream of objects
     * @param delimiter the string to join the elements
     * @return a string with all elements of the stream
     */
    public static <T> String implode(final Stream<T> stream, final String delimiter) {
        return implode(stream.iterator(), delimiter);
    }

    /**
     * Concatenates an iterator using the given delimiter, and truncates
     * the resulting string if its length exceeds the parameter maxlength.
     *
     * @param collection the collection that delivers the objects to concatenate
     * @param delimiter the delimiter string
     * @param maxlength the maximum length of the resulting string
     * @param generator the function that maps elements to names
     * @return String concatenated String
     */
    public static <T> String implodeAndTruncate(
        final Iterable<T> collection, final String delimiter,
        final int maxlength, final NameGenerator<T> generator) {
        final String retval = implode(collection, delimiter, generator);

        // The cut is extended to the first delimiter at or after maxlength, keeping the delimiter,
        // and "..." is added, so the result can be longer than maxlength. "aa, bb, cc" with ", "
        // and maxlength 4 gives "aa, bb, ...". Without a later delimiter indexOf gives -1 and the
        // cut falls at maxlength.
        return (retval.length() > maxlength)
            ? (secureSubstring(retval, 0,
                Math.max(
                    maxlength, retval.indexOf(delimiter, maxlength) + delimiter.length())) + "...")
            : retval;
    }

    /**
     * Create buckets to separate large lists of key elements into groups of approximate equal size.<br />
     * This method takes a list consisting on objects with a toString() function and creates buckets
     * of key elements using the toString output. Each bucket size will be between the 2 parameters
     * minSize and maxSize. It is best to choose the ratio of these parameters at least above 1:2.
     * The method groups the collection at the first character. If larger buckets exist, then they are
     * divided into further sub groups using the next character.
     *
     * @param list the list of elements
     * @param minSize the minimum size of a bucket
     * @param maxSize the maximum size of a bucket
     * @return the list of buckets with list of elements
     */
    public static <T> List<List<T>> createBuckets(final List<T> list,
        final int minSize, final int maxSize) {
        final ArrayList<List<T>> retval = new ArrayList<List<T>>();

        if (list.isEmpty()) {
            return retval;
        }

        // Elements with equal toString() share one list, because bucketing works on names only and
        // each name must lead back to its elements.
        final Hashtable<String, List<T>> map = new Hashtable<String, List<T>>();

        final List<String> nameList = new ArrayList<String>();

        for (T element : list) {
            final String name = element.toString();
            nameList.add(name);

            List<T> elementList = map.get(name);

            if (elementList == null) {
                elementList = new ArrayList<T>();
                map.put(name, elementList);
            }

            elementList.add(element);
        }

        // The call sorts nameList, so buckets come back in name order, not input order.
        final List<List<String>> nameListResult = createBuckets(nameList, minSize, maxSize, 1);
        retval.ensureCapacity(nameListResult.size());

        for (List<String> keyList : nameListResult) {
            final List<T> elements = new ArrayList<T>(keyList.size());

            for (String name : keyList) {
                // Each occurrence of a name takes the next element with that name, so equal-named
                // elements are handed out in input order and each is used exactly once.
                final T element = map.get(name).remove(0);
                elements.add(element);
            }

            retval.add(elements);
        }

        return retval;
    }

    /**
     * Create buckets to separate large lists of key elements into groups of approximate equal size.<br />
     * This method takes a list consisting on objects with a toString() function and creates buckets
     * of key elements using the toString output. See createBuckets().
     *
     * @param nameList the list of objects with toString function
     * @param minSize the minimum size of a bucket
     * @param maxSize the maximum size of a bucket
     * @param indexDepth depth of the recursion into the name according to the index that shall
     *                   be used for further subdivision of a bucket
     * @return the list of buckets with list of elements
     */
    public static List<List<String>> createBuckets(final List<String> nameList,
        final int minSize, final int maxSize, final int indexDepth) {
        // Sorts the caller's list in place. The prefix grouping below depends on this order.
        Collections.sort(nameList);

        List<List<String>> result = new ArrayList<List<String>>();
        List<String> list = null;
        String lastName = "";
        for (String name : nameList) {
            // Groups by the first indexDepth characters, and names shorter than that are their own
            // prefix. With indexDepth 1, "Abel", "Adam" and "Bauer" form [Abel, Adam] and [Bauer].
            final String restrictedName = (name.length() < indexDepth) ? name : name.substring(0, indexDepth);

            if (!restrictedName.equals(lastName)) {
                lastName = restrictedName;
                list = new ArrayList<String>();
                result.add(list);
            }

            list.add(name);
        }

        // Used as a set of bucket sizes still to process: key and value are always the same
        // number, so equal sizes collapse into one entry.
        Hashtable<Integer, Integer> sizeList = new Hashtable<Integer, Integer>();

        // collect the sizes of the buckets that are too small
        for (List<String> oneList : result) {
            final int size = oneList.size();

            if (size < minSize) {
                sizeList.put(size, size);
            }
        }

        //
        // Try to combine buckets
        //
        while (!sizeList.isEmpty()) {
            final Collection<Integer> values = sizeList.values();
            Integer[] intArr = new Integer[values.size()];
            values.toArray(intArr);
            Arrays.sort(intArr);
            // Each pass handles the smallest pending size.
            final int minValue = intArr[0];

            // Once even the smallest pending size has reached maxSize, further merging could only
            // exceed it, so combining stops.
            if (minValue >= maxSize) {
                break;
            }

            sizeList.remove(minValue);

            // Integer.MAX_VALUE marks that there is no previous bucket, so a first bucket that
            // qualifies is always merged into its successor.
            int lastPartSize = Integer.MAX_VALUE;
            int thisPartSize = result.get(0).size();

            // test on merge of small elements as long as it does not exceed maxSize
            for (int i = 0; i + 1 < result.size(); i++) {
                final int nextPartSize = result.get(i + 1).size();

                //
                // merge criterion:
                // thisPartSize == minValue is the smallest bucket size and
                // either it is below minSize or maxSize is not exceeded by combining the buckets
                //
                if ((thisPartSize == minValue)
                    && ((minValue < minSize)
                        || (Math.min(nextPartSize, lastPartSize) + minValue <= maxSize))) {
                    // merge step
                    if (nextPartSize < lastPartSize) {
                        // put the next bucket into this bucket
                        result.get(i).addAll(result.get(i + 1));
                        // After removal the bucket that followed moves to index i+1, so
                        // thisPartSize is reloaded from there. The merged size is queued for a
                        // later pass.
                        result.remove(i + 1);
                        thisPartSize = thisPartSize + nextPartSize;
                        sizeList.put(thisPartSize, thisPartSize);

                        //
                        // re-iterate to test the new list on smal values
                        //
                        lastPartSize = thisPartSize;
                        thisPartSize = (i + 1 < result.size()) ? result.get(i + 1).size()
                                                               : nextPartSize;
                    } else {
                        // put this element into privious bucket
                        result.get(i - 1).addAll(result.get(i));
                        result.remove(i);
                        thisPartSize = lastPartSize + thisPartSize;
                        sizeList.put(thisPartSize, thisPartSize);
                        // Steps back so the loop's i++ lands on the same index again, which now
                        // holds the bucket that followed the merged one. That bucket's size is
                        // nextPartSize.
                        i--;

                        final int prevPartSize = (i > 0) ? result.get(0).size() : 0;

                        //
                        // re-iterate to test the new list on smal values
                        //
                        lastPartSize = thisPartSize;
                        thisPartSize = nextPartSize;
                    }
                } else {
                    //
                    // re-iterate to test the new next element on smal values
                    //
                    lastPartSize = thisPartSize;
                    thisPartSize = nextPartSize;
                }
            }
        }

        final List<List<String>> retval = new ArrayList<List<String>>();

        // fill final result list
        for (List<String> oneList : result) {
            // Buckets still above maxSize are split again on one more character of the name. Their
            // pieces are not merged with buckets outside them.
            if ((oneList.size() > maxSize)
                && ((oneList.size() < nameList.size())
                    || oneList.stream().anyMatch(name -> name.length() > indexDepth))) {
                // list too big; re-subdivide at next param index
                final List<List<String>> subList = createBuckets(oneList, minSize, maxSize,
                        indexDepth + 1);

                retval.addAll(subList);
            } else {
                retval.add(oneList);
            }
        }

        return retval;
    }

    /**
     * Determines the shortest prefixes of both strings that still distinguish them.
     *
     * @param s1 first string
     * @param s2 second string
     * @return the prefixes of both strings
     */
    public static Tupel<String, String> diffSig(final String s1,
        final String s2) {
        if (s1.equals(s2)) {
            return new Tupel<String, String>(s1, s2);
        }

        // Only the common length is compared first. "Bauer" and "Becker" share "B" and differ at
        // index 1.
        final int minLength = Math.min(s1.length(), s2.length());
        String sz1 = s1.substring(0, minLength);
        String sz2 = s2.substring(0, minLength);

        // When one string is a prefix of the other, the longer one keeps one character more. "Bau"
        // and "Bauer" give "Bau" and "Baue".
        if (sz1.equals(sz2)) {
            if (s1.length() < s2.length()) {
                sz2 = s2.substring(0, minLength + 1);
            } else {
                sz1 = s1.substring(0, minLength + 1);
            }
        } else {
            final char[] str1 = sz1.toCharArray();
            final char[] str2 = sz2.toCharArray();
            int index = 0;

            while ((index < minLength) && (str1[index] == str2[index])) {
                index++;
            }

            // Includes the first differing character, which is what separates the two prefixes.
            index++;
            sz1 = sz1.substring(0, index);
            sz2 = sz2.substring(0, index);
        }

        return new Tupel<String, String>(sz1, sz2);
    }

    /**
     * Fills strings with a common stem to the same length.<br />
     * The rules are: If the strings are not equal and one of them starts with the
     * other one, then the first string gets appended by "a"( char ) if it is the
     * shorter one, otherwise the second string gets appended by "z"( char ).
     * This is necessary for output of buckets ranges.
     *
     * @param s1 first string
     * @param s2 second string
     * @return if s1 == s2 only input strings are passed, if not, the
     * fill rules will be applied.
     */
    public static Tupel<String, String> fillSig(final String s1,
        final String s2) {
        if (s1.equals(s2)) {
            return new Tupel<String, String>(s1, s2);
        }

        final int minLength = Math.min(s1.length(), s2.length());
        final String sz1 = s1.substring(0, minLength);
        final String sz2 = s2.substring(0, minLength);

        // "M" and "Mei" give "Maa" and "Mei", and "Mei" and "M" give "Mei" and "Mzz". Padding with
        // 'a' keeps a short lower border at the low end, and padding with 'z' keeps a short upper
        // border at the high end.
        if (sz1.equals(sz2)) {
            if (s1.length() < s2.length()) {
                final char[] subStr = new char[s2.length() - s1.length()];
                Arrays.fill(subStr, 'a');
                return new Tupel<String, String>(s1 + new String(subStr), s2);
            } else {
                final char[] subStr = new char[s1.length() - s2.length()];
                Arrays.fill(subStr, 'z');
                return new Tupel<String, String>(s1, s2 + new String(subStr));
            }
        } else {
            return new Tupel<String, String>(s1, s2);
        }
    }

    /**
     * This method identifies the smallest composite substring that can represent
     * the start and the end sub index. This is necessary for output of bucket
     * range borders to the minimum length in order to reduce the information to a
     * minimum.
     * The method searches for a common stem and appends the next char to it
     * for both strings.
     * For empty lists an empty list will be returned, otherwise a list with one
     * entry per bucket, where getElement1 is the string representation of the
     * lowest border element and getElement2 contains the string representation
     * of the highest border element of that bucket.
     * The method sets the range borders to the minimum so the ranges neither
     * overlap nor have spaces.
     *
     * @param buckets list of buckets
     * @return a list of the range borders or an empty list if buckets is also empty
     */
    public static <T> List<Tupel<String, String>> bucketSigs(final List<List<T>> buckets) {
        return bucketSigs(buckets, true);
    }

    /**
     * This method identifies the smallest composite substring that can represent
     * the start and the end sub index. This is necessary for output of bucket
     * range borders to the minimum length in order to reduce the information to a
     * minimum.
     * The method searches for a common stem and appends the next char to it
     * for both strings.
     * For empty lists an empty list will be returned, otherwise a list with one
     * entry per bucket, where getElement1 is the string representation of the
     * lowest border element and getElement2 contains the string representation
     * of the highest border element of that bucket.
     * The method sets the range borders to the minimum so the ranges neither
     * overlap nor have spaces.
     *
     * @param buckets list of buckets
     * @param preserveRange switch whether the outer borders are set to "A" and "Z"
     * @return a list of the range borders or an empty list if buckets is also empty
     */
    public static <T> List<Tupel<String, String>> bucketSigs(final List<List<T>> buckets,
        final boolean preserveRange) {
        final List<Tupel<String, String>> result = new ArrayList<Tupel<String, String>>();

        if (!buckets.isEmpty()) {
            for (List<T> oneList : buckets) {
                //
                // get minimum and highes element sig
                //
                final String sig1 = oneList.get(0).toString();
                // Expects every bucket to be non-empty and sorted, as createBuckets() returns
                // them. The first element gives the lower border and the last element the upper
                // one.
                final String sig2 = oneList.get(oneList.size() - 1).toString();
                result.add(new Tupel<String, String>(sig1, sig2));
            }

            //
            // correct the ranges to be exact without spaces or overlapping ranges
            //
            Tupel<String, String> tupel1 = result.get(0);

            /*
             * force the first bucket range to be exact at the first element
             */
            if (preserveRange) {
                // The lower border of the first bucket is replaced so the ranges start at "A".
                tupel1.setElement1("A");
            }

            // Neighbouring borders are cut to the shortest prefixes that still tell them apart, so
            // one bucket's upper border and the next bucket's lower border do not overlap. "Bauer"
            // and "Becker" become "Ba" and "Be".
            for (int i = 1; i < result.size(); i++) {
                final Tupel<String, String> tupel2 = result.get(i);
                final Tupel<String, String> newTupel = diffSig(tupel1.getElement2(),
                        tupel2.getElement1());

                tupel1.setElement2(newTupel.getElement1());
                tupel2.setElement1(newTupel.getElement2());
                tupel1 = tupel2;
            }

            /*
             * force the last bucket range to be exact at the last element
             */
            if (preserveRange) {
                tupel1.setElement2("Z");
            }

            // Makes both borders of a bucket equally long where one is a prefix of the other; see
            // fillSig().
            for (int i = 0; i < result.size(); i++) {
                final Tupel<String, String> oneTupel = result.get(i);

                result.set(i,
                    fillSig(oneTupel.getElement1(), oneTupel.getElement2()));
            }
        }

        return result;
    }

    /**
     * Converts german Words to Phonetics which can be compared with fuzzy methods.
     *
     * @param str string to be analyzed
     * @return string turned into a phonetic toke
     */
    public static String getPhoneticsDe(final String str) {
        // Pairs of pattern and replacement: an even index holds the lower-case prefix to match,
        // and the next odd index holds its substitute. The first matching pair wins, so longer
        // prefixes such as "sch", "str" or "ei" stand before "s", "st" and "e". Reordering the
        // pairs changes results. "h" and "r" map to "" and vanish.
        final String[] phonetics = {
                "ar", "a", "air", "aia", "ayr", "aia", "a", "a", "br", "pr", "b", "p",
                "ch", "k", "c", "k", "dr", "tr", "d", "t", "er", "a", "eir", "aia",
                "eyr", "aia", "ei", "ai", "ey", "ai", "e", "e", "f", "f", "g", "k",
                "h", "", "i", "i", "j", "i", "k", "k", "l", "l", "m", "m", "n", "n",
                "o", "u", "pr", "pr", "ph", "f", "p", "p", "qu", "k", "q", "k", "r",
                "", "ß", "s", "sch", "j", "str", "jtr", "spr", "jpr", "st", "jt", "sp",
                "jp", "s", "s", "tr", "tr", "ts", "s", "tz", "s", "t", "t", "u", "u",
                "v", "f", "w", "f", "x", "s", "y", "i", "z", "s"
            };
        final int len = str.length();
        String line = str.toLowerCase();
        final StringBuffer sb = new StringBuffer(len);

        for (int i = 0; i < len; i++) {
            int n = 0;

            // 98 is the number of entries in phonetics, i.e. 49 pairs, and has to follow the array
            // when pairs are added or removed.
            while (n < 98) {
                if (line.startsWith(phonetics[n])) {
                    final int removeLen = phonetics[n].length();
                    line = line.substring(removeLen);
                    // Together with the loop's i++, this advances the counter by the whole matched
                    // prefix, so the loop runs once per consumed pattern rather than once per
                    // character.
                    i += removeLen - 1;
                    n++; // select replacement text
                    sb.append(phonetics[n]);

                    break;
                } else {
                    n += 2;
                }
            }

            if (n >= 98) {
                line = line.substring(1);
            }
        }

        // Example: "Schmidt" becomes "jmitt" through the table ("sch" to "j", "d" to "t"), and
        // "jmit" after runs of equal characters are reduced to one.
        final char[] chars = sb.toString().toCharArray();
        sb.setLength(0); // reuse sb
        char prevChar = '\0';

        /*
         * the following removes all characters from the string which are identical
         * to each other.
         */
        for (char ch : chars) {
            if (ch != prevChar) {
                sb.append(ch);
                prevChar = ch;
            }
        }

        return sb.toString();
    }

    /**
     * Self-Multiply of a string; For example multiply("h", 3) will result in"hhh".
     *
     * @param str the string to multiply
     * @param multi the number of concatenation
     * @return a concatenation of str [multi]-times
     */
    public static String multiply(final String str, final int multi) {
        return multiply(str, multi, "");
    }

    /**
     * Self-Multiply of a string. Same as multiply(String str, int multi)
     * but uses delimiter between concatenated elements. Empty string
     * elements of str or param "multi"==0 will result in empty string.
     *
     * @param str the string to multiply
     * @param multi the number of concatenation
     * @param delimiter the delimiter string to be used between elements
     * @return a concatenated string
     * @throws IllegalArgumentException if multi < 0
     */
    public static String multiply(final String str, int multi,
        final String delimiter) {
        // Checked before the empty test, so a negative count throws even for null or "".
        if (multi < 0) {
            throw new IllegalArgumentException(multi
                + " is no valid string multiplicator");
        }

        // null and "" come back unchanged, so null stays null. multiply("ab", 3, "-") gives
        // "ab-ab-ab".
        if (isEmpty(str)) {
            return str;
        }

        if (multi == 0) {
            return "";
        }

        final StringBuilder retval = new StringBuilder(str);

        for (int i = 1; i < multi; i++) {
            retval.append(delimiter).append(str);
        }

        return retval.toString();
    }

    /**
     * Lazy init getter for the map containing the replacements for special characters
     * @return replacement map
     */
    private static Map<Character, String> getSpecialCharacterReplacements() {
        // The resource file is read on first use, not when the class is initialised.
        if (specialCharacterMap == null) {
            initializeSpecialCharacterReplacements();
        }

        return specialCharacterMap;
    }

    /**
     * Loads replacement rules from file into map
     */
    private static void initializeSpecialCharacterReplacements() {
        final Map<Character, String> map = new HashMap<Character, String>();

        try {
            // The resource name has no leading '/', so it is looked up in the package of this
            // class, org/ralsarix/util.
            final BufferedReader inp = new BufferedReader(new InputStreamReader(
                        StringUtil.class.getResourceAsStream(SPECIAL_CHARACTER_RESOURCE), "UTF-8"));

            String line = inp.readLine();

            while (line != null) {
                if(!isBlank(line)) {
                    // Each non-blank line holds the characters to replace and their common
                    // replacement, separated by whitespace, and every character of the first token
                    // maps to the second. A replacement cannot contain whitespace, further tokens
                    // are ignored, and a line with one token makes nextToken() throw.
                    final StringTokenizer st = new StringTokenizer(line.trim());
                    final String storedChars = st.nextToken();
                    final String replacement = st.nextToken();

                    for (int i = 0; i < storedChars.length(); i++) {
                        map.put(storedChars.charAt(i), replacement);
                    }
                }

                line = inp.readLine();
            }

            inp.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        // The map is published only after the whole file has been read, and it is unmodifiable.
        specialCharacterMap = Collections.unmodifiableMap(map);
    }

    /**
     * Replacement of special characters for fuzzyuse and generation of
     * search keys. The string is trimmed and converted to lower case, then
     * special characters are replaced as defined by specialCharacterMap; a character
     * can be replacedby more than one character. Afterwards only lower case
     * letters and digits are kept.
     *
     * @param str the string to be normalized
     * @return the normalized string
     */
    public static String normalize(final String str) {
        return normalize(str, Collections.<Character, String>emptyMap());
    }

    /**
     * Replacement of special characters for fuzzyuse and generation of
     * search keys. The string is trimmed and converted to lower case, then
     * special characters are replaced as defined by specialCharacterMap; a character
     * can be replacedby more than one character.
     *
     * @param str the string to be normalized
     * @param lettersAndDigitsOnly flag whether only lower case letters and digits
     *        should be kept in the result
     * @return the normalized string
     */
    public static String normalize(final String str, final boolean lettersAndDigitsOnly) {
        return normalize(str, Collections.<Character, String>emptyMap(), lettersAndDigitsOnly);
    }

    /**
     * Replacement of special characters for fuzzyuse and generation of
     * search keys. The string is trimmed and converted to lower case, then
     * the additional replacements and the replacements defined by
     * specialCharacterMap are applied; a character can be replacedby more
     * than one character. Afterwards only lower case letters and digits are kept.
     *
     * @param str string to be normalized
     * @param additional additional replacements. Must not contain upper case
     *        characters, since the string is converted to lower case before
     *        the replacement
     * @return normalized string
     */
    public static String normalize(final String str, final Map<Character, String> additional) {
        return normalize(str, additional, true);
    }

    /**
     * Replacement of special characters for fuzzyuse and generation of
     * search keys. The string is trimmed and converted to lower case, then
     * the additional replacements and the replacements defined by
     * specialCharacterMap are applied; a character can be replacedby more
     * than one character.
     *
     * <p>If lettersAndDigitsOnly is set to true, only lower case letters and
     * digits will be kept. View the method normalize(String, Map, boolean, Collection)
     * for further information.</p>
     *
     * @param str string to be normalized
     * @param additional additional replacements. Must not contain upper case
     *        characters, since the string is converted to lower case before
     *        the replacement
     * @param lettersAndDigitsOnly flag whether only lower case letters and digits are kept
     * @return normalized string
     */
    public static String normalize(final String str,
        final Map<Character, String> additional,
                final boolean lettersAndDigitsOnly) {
            return normalize(str, additional, lettersAndDigitsOnly, Collections.<Character>emptySet());
        }

    /**
     * Replacement of special characters for fuzzyuse and generation of
     * search keys. The string is trimmed and converted to lower case, then
     * the additional replacements and the replacements defined by
     * specialCharacterMap are applied; a character can be replacedby more
     * than one character.
     *
     * <p>If lettersAndDigitsOnly is set to true, only lower case letters and
     * digits will be kept. Additionally, characters listed in the exception
     * collection will be kept in the string. Character replacements are
     * applied before this filtering.</p>
     *
     * @param str string to be normalized
     * @param additional additional replacements. Must not contain upper case
     *        characters, since the string is converted to lower case before
     *        the replacement
     * @param lettersAndDigitsOnly flag whether only lower case letters, digits and
     *        exceptions are kept
     * @param exceptions characters that are kept in addition to letters and digits
     * @return normalized string
     */
    public static String normalize(final String str,
        final Map<Character, String> additional,
                final boolean lettersAndDigitsOnly,
                final Collection<Character> exceptions) {
            if (str == null) {
                return null;
            }

            // Lower-casing comes before the lookup, so keys of additional must be lower case.
            final String line = str.trim().toLowerCase();

            final StringBuilder result = new StringBuilder();

            final Map<Character, String> replacements = getSpecialCharacterReplacements();

            for (int i = 0; i < line.length(); i++) {
                final char current = line.charAt(i);
                // additional wins over the resource-file replacement for the same character.
                String replacement = additional.get(current);

                if (replacement == null) {
                    replacement = replacements.get(current);
                }

                if (replacement == null) {
                    result.append(current);
                } else {
                    result.append(replacement);
                }
            }

            final String temp = result.toString();

            // Filtering runs after replacement, so characters produced by a replacement are
            // dropped too unless they are lower-case letters, digits or listed in exceptions.
            if (lettersAndDigitsOnly) {
                StringBuilder restrictedRetval = new StringBuilder();

                for (int i = 0; i < temp.length(); i++) {
                    final char current = temp.charAt(i);

                    if ((Character.isLetter(current)
                                    && Character.isLowerCase(current))
                            || Character.isDigit(current) || exceptions.contains(current)) {
                        restrictedRetval.append(current);
                    }
                }

                return restrictedRetval.toString();
            } else {
                return temp;
            }
        }

    /**
     * Replace special characters from string with their phonetic equivalents
     *
     * @param str
     *            String
     *
     * @return String
     */
    public static String replaceBySpecialCharacterReplacements(
        final String str) {
        if (str == null) {
            return null;
        }

        final StringBuilder result = new StringBuilder();
        final Map<Character, String> replacements = getSpecialCharacterReplacements();

        for (int i = 0; i < str.length(); i++) {
            final char current = str.charAt(i);
            final String replacement = replacements.get(current);

            if (replacement == null) {
                result.append(current);
            } else {
                result.append(replacement);
            }
        }

        return result.toString();
    }

    /**
     * Der lexikalische Abstand zwischen 2 alphanumerischen Zeichen im Bereich 0-9a-Z.
     * Buchstaben werden ohne Berücktsichtigung der Groß/Kleinschreibung bewertet.
     *
     * @param a ein alphanumerishces Zeichen (0-9a-z)
     * @param b ein alphanumerishces Zeichen (0-9a-z)
     * @return Abstand 0-35
     */
    public static int getLexicalDistance(final char a, final char b) {
        return Math.abs(getLexicalValue(a) - getLexicalValue(b));
    }

    /**
     * Gibt den Wert eines alphanumerischen Zeichens zurück im Bereich von 0-9a-Z.
     * Buchstaben werden ohne Berücktsichtigung der Groß/Kleinschreibung bewertet.
     *
     * @param ch Zeichen
     * @return lexikalischer Wert (0-9, 10-35)
     */
    private static int getLexicalValue(final char ch) {
        // Lower-cased first, so upper and lower case letters share a value.
        int retval = Character.toLowerCase(ch);

        if ((retval >= 'a') && (retval <= 'z')) {
            // 87 is 'a' minus 10, mapping 'a' to 'z' onto 10 to 35, and 48 is '0', mapping digits
            // onto 0 to 9. getLexicalDistance('9', 'b') is |9 - 11| = 2.
            retval = retval - 87;
        } else if ((retval >= '0') && (retval <= '9')) {
            retval = retval - 48;
        } else {
            throw new IllegalArgumentException("Char may only be 0-9a-zA-z");
        }

        return retval;
    }

    /**
     * Erzeugt die Verkettungen der Tokens ab jeder Startposition, wobei jedes
     * Token außer dem letzten auch durch seinen ersten Buchstaben ersetzt wird.
     *
     * [Ab, Cd] => {AbCd, ACd, Cd}
     *
     * @param tokens die zu kombinierenden Tokens
     * @return die kombinierte Treffermenge
     */
    public static Set<String> degenerateTokens(final List<String> tokens) {
        final HashSet<String> result = new HashSet<String>();

        // Position i is the mandatory first token, and tokens before it are left out. Tokens from
        // i up to the second-to-last may be shortened. An empty list gives an empty set, and equal
        // combinations collapse in the set.
        for (int i = 0; i < tokens.size(); i++) {
            degenerateTokensRek(tokens, i, result, i);
        }

        return result;
    }

    /**
     * NUR für "degenerateTokens(List)"
     * Rekursive Kombinationssuche der degenierierten Tokens.
     * Suche vom Ende her ..
     *
     * @param tokens Tokens über die regeriert wird
     * @param pos Position bis zu der degeneriert wird
     * @param result Ergebnis-Set
     * @param mandatory Pflichtfeld Position
     */
    private static void degenerateTokensRek(final List<String> tokens, int pos,
        final Set<String> result, final int mandatory) {
        // The last position is reached: the current, possibly shortened, tokens from mandatory to
        // the end are joined without a separator.
        if (pos == (tokens.size() - 1)) {
            result.add(StringUtils.join(tokens.toArray(), "", mandatory,
                    tokens.size()));
        } else {
            pos++;

            // The first branch keeps the token at pos-1 in full and the second uses its first
            // character only. Together they produce every mix of full and shortened tokens.
            degenerateTokensRek(tokens, pos, result, mandatory);

            // The list is changed in place and restored after the second branch, so it must be
            // modifiable and each token needs at least one character.
            final String tmp = tokens.get(pos - 1);

            // Nur ersten Buchstaben ( tmp.substring( 0 ,1 ) )
            tokens.set(pos - 1, Character.toString(tmp.charAt(0)));

            degenerateTokensRek(tokens, pos, result, mandatory);
            tokens.set(pos - 1, tmp);
        }
    }

    /**
     * Teilt den Eingabestring am regulären Ausdruck token auf und filtert
     * leere Elemente heraus.
     *
     * @param input der Eingabestring
     * @param token der reguläre Ausdruck, an dem getrennt wird
     *
     * @return die Liste der Tokens
     */
    public static List<String> splitWithoutEmptyElements(final String input,
        final String token) {
        // token is a regular expression, so "." or "|" need escaping. Empty pieces such as those
        // from adjacent separators are dropped.
        final String[] tmp = input.split(token);

        final List<String> result = new ArrayList<String>(tmp.length);

        for (String aTmp : tmp) {
            if (!StringUtil.isEmpty(aTmp)) {
                result.add(aTmp);
            }
        }

        return result;
    }

    /*--------------------------   Checksum- und Digest-Verfahren             ----------------------*/

    /**
     * Wandelt ein Array von bytes in einen String von Hexadezimalzahlen um.
     *
     * @param b -
     * @return String der Hexadezimalrepräsentation
     */
    public static String toHexString(final byte[] b) {
        return toHexString(b, 0);
    }

    /**
     * Wandelt ein Array von bytes in einen String von Hexadezimalzahlen um, der mindestens len Stellen lang ist
     * und ggf. mit führenden Nullen auf len Stellen verlängert wird
     *
     * @param b bytes
     * @param len Länge
     * @return String der Hexadezimalrepräsentation
     */
    public static String toHexString(final byte[] b, final int len) {
        final StringBuilder sb = new StringBuilder();

        final int l2 = b.length * 2;

        // Padding counts two digits per byte, and zeros are put in front only when len exceeds
        // that. 16 bytes with len 32 get no padding, and with len 40 they get eight zeros.
        if (l2 < len) {
            final char[] zeros = new char[len - l2];
            Arrays.fill(zeros, '0');
            sb.append(zeros);
        }

        for (int i = 0; i < b.length; i++) {
            // Integer.toHexString drops leading zeros, so bytes 0x00 to 0x0F would give one digit
            // without this. Negative bytes masked with 0xFF always give two. 0x0A gives "0a".
            if ((b[i] <= 15) && (b[i] >= 0)) { // sonst fehlt bei Bytes < 0x10 die erste 0
                sb.append("0");
            }

            sb.append(Integer.toHexString(b[i] & 0xFF));
        }

        return sb.toString();
    }

    /**
     * Berechnet den Hashwert über die UTF-8-Bytes von string mit dem angegebenen
     * Algorithmus algo und gibt diesen als Hexadezimalstring zurück.
     *
     * @param algo            String mit dem Namen des Algorithmuses, über den Digest
     *                        berechnet wird.
     *                        z.B. `MD5`, `SHA` oder `SHA-1`
     * @param string          Der Eingabestring
     * @return ein String als Hexadezimalzahl mit mindestens 32 Stellen
     */
    public static String getDigestString(final String algo, final String string)
        throws NoSuchAlgorithmException {
        byte[] arr = null;

        try {
            // "UTF8" names UTF-8, which every Java platform must support.
            arr = string.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return getDigestString(algo, arr);
    }

    /**
     * Berechnet den Digestwert über das gesamte b - array mit dem im Namen
     * angegebenen Algorithmus und gibt diesen als Hexadezimalstring zurück.
     *
     * @param algo            String mit dem Namen des Algorithmuses, über den Digest
     *                        berechnet wird.
     *                        z.B. `MD5`, `SHA` oder `SHA-1`
     * @param b               Das Byte-Array über die der Digest gerechnet wird
     * @return ein String als Hexadezimalzahl mit mindestens 32 Stellen
     */
    public static String getDigestString(final String algo, final byte[] b)
        throws NoSuchAlgorithmException {
        // 32 is the hex length of a 16-byte digest such as MD5. Longer digests, e.g. SHA-1 with 40
        // digits, come back unpadded.
        return getDigestString(algo, 32, b, 0, b.length);
    }


    /**
     * Gibt den MD5-Hashwert als hexadezimal codierte Zeichenkette zurück.
     *
     * @param chars -
     * @return MD5-Hashwert als Hexadezimalstring
     */
    public static String getMd5String(final char[] chars) {
        // The characters are hashed as their UTF-8 bytes via a String.
        return getMd5String(String.valueOf(chars));
    }

    /**
     * Gibt den MD5-Hashwert als hexadezimal codierte Zeichenkette zurück.
     * siehe getMd5String(String)
     *
     * @param bytes byte-array des Eingabestrings
     * @return String der Hexadezimalrepräsentation
     */
    public static String getMd5String(final byte[] bytes) {
        try {
            return getDigestString("md5", bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Gibt den MD5-Hashwert als hexadezimal codierte Zeichenkette zurück.
     *
     * @param str der Eingabestring
     * @return MD5-Hashwert als Hexadezimalstring
     */
    public static String getMd5String(final String str) {
        try {
            return getDigestString("md5", str);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Berechnet den Digestwert über das b - array mit dem im Namen
     * angegebenen Algorithmus und gibt diesen als Hexadezimalstring
     * mit mindestens 32 Stellen zurück.
     *
     * @param algo            String mit dem Namen des Algorithmuses, über den Digest
     *                        berechnet wird.
     *                        z.B. `MD5`, `SHA` oder `SHA-1`
     * @param b               Das Byte-Array über die der Digest gerechnet wird
     * @param offset          Start, ab dem das Array genommen wird
     * @param len             die Anzahl der zu verwendenden Bytes
     * @return ein String als Hexadezimalzahl mit mindestens 32 Stellen
     */
    public static String getDigestString(final String algo, final byte[] b,
        final int offset, final int len) throws NoSuchAlgorithmException {
        return getDigestString(algo, 32, b, offset, len);
    }

    /**
     * Berechnet den Digestwert über das b - array mit dem im Namen
     * angegebenen Algorithmus und gibt diesen als Hexadezimalstring
     * mit mindestens length Stellen zurück.
     *
     * @param algo            String mit dem Namen des Algorithmuses, über den Digest
     *                        berechnet wird.
     *                        z.B. `MD5`, `SHA` oder `SHA-1`
     * @param length          gewünschte Mindestlänge des Ergebnisstrings
     * @param b               Das Byte-Array über die der Digest gerechnet wird
     * @param offset          Start, ab dem das Array genommen wird
     * @param len             die Anzahl der zu verwendenden Bytes
     * @return ein String als Hexadezimalzahl mit mindestens length Stellen
     */
    public static String getDigestString(final String algo, final int length, final byte[] b,
        final int offset, final int len) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algo);

        md.reset();
        md.update(b, offset, len);
        return toHexString(md.digest(), length);
    }

    /**
     * Berechnet die Länge des Bytearrays in Bytes. Der long-Wert wird
     * als hexadezimale Repräsentation der Länge mit führenden Nullen auf 16
     * Stellen gebracht zurückgegeben.
     *
     * @param b byte-Array
     * @param offset offset
     * @param len länge
     * @return String als hexadezimale Repräsentation des Längenwertes ...
     */
    public static String getLength32(final byte[] b, final int offset, final int len) {
        // Wraps the byte count in a Checksum so the length gets the same 16-digit formatting as
        // Adler32 and CRC32. len 300 gives "000000000000012c".
        return getChecksumString(new Checksum() {
                private long length = 0;

                public void update(final byte[] b, final int offset, final int len) {
                    length += len;
                }

                public void update(final int b) {
                    length++;
                }

                public void reset() {
                    length = 0;
                }

                public long getValue() {
                    // Keeps only the low 32 bits of the count, so 0x100000005 bytes would report
                    // 5.
                    return length & 0xffffffffL;
                }
            }, b, offset, len);
    }

    /**
     * Berechnet den Adler32-Wert des Byte-arrays als Hexadezimalstring der Länge 16.
     *
     * @param b Byte-array
     * @param offset offset
     * @param len länge
     * @return String als Hexadezimalrepräsentation des Checksummenwertes ...
     */
    public static String getAdler32(final byte[] b, final int offset, final int len) {
        return getChecksumString(new Adler32(), b, offset, len);
    }

    /**
     * Berechnet den CRC32-Wert des Byte-arrays als Hexadezimalstring der Länge 16.
     *
     * @param b Byte-array
     * @param offset offset
     * @param len länge
     * @return String als Hexadezimalrepräsentation des Checksummenwertes ...
     */
    public static String getCrc32(final byte[] b, final int offset, final int len) {
        return getChecksumString(new CRC32(), b, offset, len);
    }

    /*----------------------------   Privat-Definitions                 --------------------------*/

    /**
     * Berechnet den Wert der übergebenen Checksumme über das Byte-array als
     * Hexadezimalstring mit mindestens 16 Stellen.
     *
     * @param sum -
     * @param b Byte-array
     * @param offset offset
     * @param len länge
     * @return String als Hexadezimalrepräsentation des Checksummenwertes ...
     */
    private static String getChecksumString(final Checksum sum,
        final byte[] b, final int offset, final int len) {
        // Reset first so the value starts from the checksum's initial state.
        sum.reset();
        sum.update(b, offset, len);

        final long chksum = sum.getValue();

        final String lenStr = Long.toHexString(chksum);
        final StringBuilder sb = new StringBuilder();

        // Pads to 16 digits, so 32-bit checksums always start with eight zeros. CRC32 of no bytes
        // is "0000000000000000", and Adler32 of no bytes is "0000000000000001".
        if (lenStr.length() < 16) {
            final char[] zeros = new char[16 - lenStr.length()];
            Arrays.fill(zeros, '0');
            sb.append(zeros);
        }

        sb.append(lenStr);

        return sb.toString();
    }

    /**
     * Returns the given String without its length number of characters at the end.
     * So this is NOT the reverse-method of the secureSubstring(String, int) method.
     *
     * @param s String
     * @param length int
     *
     * @return String
     */
    public static String substringFromBehind(final String s, final int length) {
        // "abcdef" with 2 gives "abcd". A length beyond the string throws.
        return s.substring(0, s.length() - length);
    }

    /**
     * Simple method for getting a String out of an object, that may be null feasible.
     *
     * @param obj Object (may be null)
     * @return String
     */
    public static String nullToEmpty(final Object obj) {
        return (obj == null) ? "" : obj.toString();
    }

    /**
     * Replace variables in text by other values.
     * Usage: %%%key%%%;
     *
     * @param text Text
     * @param values Werte
     *
     * @return String
     */
    public static String replace(final String text,
        final Map<String, String> values) {
        final List<ReplaceToken> lst = findReplaceToken(text);
        final StringBuilder sb = new StringBuilder();

        for (ReplaceToken aLst : lst) {
            if (aLst instanceof ReplaceVarToken) {
                // Keys missing from values, or mapped to null, are dropped from the output rather
                // than left as "%%%key%%%".
                final String strVar = values.get(
                        ((ReplaceVarToken) aLst).key);

                if (strVar != null) {
                    sb.append(strVar);
                }
            } else {
                sb.append(((ReplaceTextToken) aLst).text);
            }
        }

        return sb.toString();
    }

    /**
     * Uses the same tokenizer as replace(), so both agree on what counts as a key. Equal keys
     * appear once.
     */
    public static Set<String> findKeys(final String text) {
        final List<ReplaceToken> lst = findReplaceToken(text);
        final Set<String> keys = new HashSet<String>();

        for (ReplaceToken aLst : lst) {
            if (aLst instanceof ReplaceVarToken) {
                keys.add(((ReplaceVarToken) aLst).key);
            }
        }

        return keys;
    }

    /**
     * Splits text into alternating text and variable tokens using a small state machine. Three '%'
     * open a key and three '%' close it. The list always starts with a text token, so replace()
     * can walk it in order. Example: "Hi %%%name%%%!" gives text "Hi ", key "name", text "!".
     */
    private static List<ReplaceToken> findReplaceToken(final String text) {
        final List<ReplaceToken> ret = new LinkedList<ReplaceToken>();

        ReplaceState state = ReplaceState.TEXT;
        ReplaceTextToken txtToken = new ReplaceTextToken();

        ret.add(txtToken);

        final char[] chrs = text.toCharArray();

        ReplaceVarToken varToken = null;

        for (char chr : chrs) {
            switch (state) {
            case TEXT:

                if (chr == '%') {
                    state = ReplaceState.ONE_KEY;
                } else {
                    txtToken.text += chr;
                }

                break;

            case ONE_KEY:

                if (chr == '%') {
                    state = ReplaceState.TWO_KEY;
                } else {
                    // A single '%' followed by any other character is ordinary text, so "5% off"
                    // is kept as it is.
                    txtToken.text += "%" + chr;
                    state = ReplaceState.TEXT;
                }

                break;

            case TWO_KEY:

                if (chr == '%') {
                    state = ReplaceState.IN_KEYFIRST;
                } else {
                    // Two '%' not followed by a third are kept as text as well.
                    txtToken.text += "%%" + chr;
                    state = ReplaceState.TEXT;
                }

                break;

            case IN_KEYFIRST:

                if (chr == '%') {
                    // further '%' before the key are kept as text
                    txtToken.text += "%";
                } else {
                    // The key token is added to the list at its first character, so a key that is
                    // never closed is still looked up.
                    varToken = new ReplaceVarToken();

                    varToken.key = "" + chr;
                    ret.add(varToken);
                    state = ReplaceState.IN_KEY;
                }

                break;

            case IN_KEY:

                if (chr == '%') {
                    state = ReplaceState.CLOSE_ONE_KEY;
                } else {
                    varToken.key += chr;
                }

                break;

            case CLOSE_ONE_KEY:

                if (chr == '%') {
                    state = ReplaceState.CLOSE_TWO_KEY;
                } else {
                    // Inside a key, one or two '%' not followed by a third belong to the key name.
                    varToken.key += "%" + chr;
                    state = ReplaceState.IN_KEY;
                }

                break;

            case CLOSE_TWO_KEY:

                // Only the third closing '%' ends the key, and a fresh text token collects what
                // follows.
                if (chr == '%') {
                    state = ReplaceState.TEXT;
                    txtToken = new ReplaceTextToken();
                    ret.add(txtToken);
                } else {
                    varToken.key += "%%" + chr;
                    state = ReplaceState.IN_KEY;
                }

                break;
            }
        }

        return ret;
    }

    /**
     * capitalizes the first character of the string (unicode)

     * @param str String
     *
     * @return String
     */
    public static String capitalize(final String str) {
        if (StringUtil.isBlank(str)) {
            return str;
        }

        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * "max(a, b)" gives "max" and {"a", " b"}, because parameters are not trimmed. "f()" and "f"
     * give no parameters, and empty input makes nextToken() throw NoSuchElementException.
     */
    public static Tupel<String, String[]> parseTokens(final String str) {
        final String trimmed = str.trim();
        final StringTokenizer st = new StringTokenizer(trimmed, "(");
        String func = st.nextToken();

        func = func.trim();

        final List<String> lst = new LinkedList<String>();

        if (st.hasMoreTokens()) {
            String params = st.nextToken().trim();

            if (params.charAt(params.length() - 1) == ')') {
                params = params.substring(0, params.length() - 1);
            }

            final StringTokenizer st1 = new StringTokenizer(params, ",");

            while (st1.hasMoreElements()) {
                final String tkn = st1.nextToken();
                lst.add(tkn);
            }
        }

        final String[] array = new String[lst.size()];
        return new Tupel<String, String[]>(func, lst.toArray(array));
    }

    /**
     * Liefert eine Zeichenkette aus der aufeinanderfolgende Whitespaces
     * durch ein Leerzeichen ersetzt werden und führende, sowie nachstehende
     * Whitespaces entfernt wurden.
     *
     * @param orig Ausgangszeichenkette
     * @return Ergebniszeichenkette
     */
    public static String whiteSpaceToSingleBlanks(final String orig) {
        if (orig == null) {
            return null;
        }

        // StringTokenizer splits only at space, tab, newline, carriage return and form feed.
        final StringTokenizer st = new StringTokenizer(orig);

        if (!st.hasMoreTokens()) {
            return "";
        }

        final StringBuilder retval = new StringBuilder(st.nextToken());

        while (st.hasMoreTokens()) {
            retval.append(" ").append(st.nextToken());
        }

        return retval.toString();
    }

    /**
     * Liefert null, wenn orig ein Blank oder null ist. Sonst bekommt man orig
     * zurück.
     *
     * @param orig Ausgangszeichenkette
     * @return Ergebniszeichenkette
     */
    public static String emptyToNull(final String orig) {
        return isBlank(orig) ? null : orig;
    }

    /**
     * Liefert null, wenn orig ein Blank oder null ist. Sonst bekommt man trim( orig ).
     *
     * @param orig Ausgangszeichenkette
     * @return Ergebniszeichenkette
     */
    public static String emptyToNullTrim(final String orig) {
        return isBlank(orig) ? null : orig.trim();
    }

    /**
     * Saves many null pointer null checks ...
     *
     * @param obj beliebiges Objekt
     * @return .toString(), wenn obj != null, sonst null.
     */
    public static String nullSafeToString(final Object obj) {
        return (obj == null) ? null : obj.toString();
    }

    /**
     * Splits a combined address string into its single parts: the street,
     * the first house number with its extension and an optional second
     * house number with its extension, e.g. "Hauptstraße 3a", "Hauptstraße 3-5"
     * or "Hauptstraße 3a/b". If only an extension of the second part is given,
     * the first house number is used as second house number.
     * If the address does not match, the trimmed address is returned as street.
     *
     * @param address the address as a string
     * @return the split address or null if address is null
     */
    public static StreetSplitResult splitStreetAddress(final String address) {
        if (address == null) {
            return null;
        }

        // Groups: 1 street (non-digits, so the address must begin with a non-digit to match), 2
        // first number, 3 its letters, 4 second number, 5 its letters. "Hauptstraße 3-5" gives
        // "Hauptstraße", 3, "", 5, "".
        final Matcher m = STREET_PATTERN.matcher(address);

        if (m.matches()) {
            final String streetnumber1 = m.group(2);
            String streetnumber2 = m.group(4);

            final String streetnumber2Extension = nullToEmpty(m.group(5)).trim();

            // For "Hauptstraße 3a/b" the second number is empty but its letter is "b", so the
            // second number repeats 3.
            if (isBlank(streetnumber2) && !isBlank(streetnumber2Extension)) {
                streetnumber2 = streetnumber1;
            }

            // Integer.valueOf throws NumberFormatException for numbers beyond the int range.
            return new StreetSplitResult(
                    m.group(1).trim(), isBlank(streetnumber1) ? null : Integer.valueOf(streetnumber1.trim()),
                    nullToEmpty(m.group(3)).trim(),
                    isBlank(streetnumber2) ? null : Integer.valueOf(streetnumber2.trim()),
                    nullToEmpty(m.group(5)).trim());
        } else {
            // This path is also taken for house number letters outside A-Z, e.g. "Weg 3ä", since
            // the pattern accepts only ASCII letters there.
            return new StreetSplitResult(address.trim(), null, "", null, "");
        }
    }

    public static String deCapitalize(final String value) {
        if (value == null) {
            return null;
        }

        if (value.length() == 0) {
            return value;
        }

        return Character.toLowerCase(value.charAt(0)) + value.substring(1);
    }

    public static String removeNonAsciiChars(final String s) {
        final StringBuilder rv = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);

            if ((ch >= 0) && (ch < 128)) {
                rv.append(ch);
            }
        }

        return rv.toString();
    }

    /**
     * Truncate all chars which do not match the given sets of characters
     * @param input the input string
     * @param keepLetters wether letters should be kept (and cleared from non-letters)
     * @param keepDigits wether number should be kept (and cleared from non-numbers)
     * @param keepSpecialChars an (optional) set of special chars that should be kept
     * @return clean string
     */
    public static String removeNonMatchingChars(final String input, final boolean keepLetters,
        final boolean keepDigits, final char[] keepSpecialChars) {
        final StringBuilder result = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            final char ch = input.charAt(i);
            // ArrayUtils.contains returns false for a null array, so keepSpecialChars may be null.
            final boolean isSpecialChar = ArrayUtils.contains(keepSpecialChars, ch);

            if ((keepLetters && Character.isLetter(ch))
                    || (keepDigits && Character.isDigit(ch)) || isSpecialChar) {
                result.append(ch);
            }
        }

        return result.toString();
    }

    public static String nullToFallback(final Object obj, final String fallback) {
        return (obj != null) ? obj.toString() : fallback;
    }

    public static String constantToClassname(final String constant) {
        // "MY_CONST" gives "MyConst". Empty parts from doubled underscores vanish.
        final StringTokenizer st = new StringTokenizer(constant, "_");
        final StringBuilder sb = new StringBuilder();

        while (st.hasMoreTokens()) {
            sb.append(capitalize(st.nextToken().toLowerCase()));
        }

        return sb.toString();
    }

    public static String constantToJavaIdent(final String constant) {
        final String className = constantToClassname(constant);
        // "MY_CONST" gives "myConst". A constant with no characters besides '_' throws here.
        final String firstChar = Character.toString(className.charAt(0));
        return firstChar.toLowerCase() + className.substring(1);
    }

    /**
     * Keeps every empty field, and "" gives a list holding one "".
     */
    public static List<String> explode(final String input, final char delimiter) {
        final List<String> result = new LinkedList<String>();
        StringBuilder inputBuffer = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            final char ch = input.charAt(i);

            if (ch == delimiter) {
                result.add(inputBuffer.toString());
                inputBuffer = new StringBuilder();
            } else {
                inputBuffer.append(ch);
            }
        }

        result.add(inputBuffer.toString());

        return result;
    }

    public static String capitalizeAll(final String input) {
        if (input == null) {
            return null;
        }

        if (input.length() == 0) {
            return input;
        }

        // Splits into alternating runs of letters and non-letters, and each letter run gets its
        // first character upper case and the rest lower case. "hello-WORLD 42x" gives "Hello-World
        // 42X".
        char startChar = input.charAt(0);
        boolean buildingLetters = Character.isLetter(startChar);

        final StringBuilder result = new StringBuilder();
        StringBuilder buildBuffer = new StringBuilder();

        for (int i = 1; i < input.length(); i++) {
            final char ch = input.charAt(i);

            if (Character.isLetter(ch) == buildingLetters) {
                buildBuffer.append(ch);
            } else {
                String bufferValue = buildBuffer.toString();

                if (buildingLetters) {
                    startChar = Character.toUpperCase(startChar);
                    bufferValue = bufferValue.toLowerCase();
                }

                result.append(startChar).append(bufferValue);

                buildBuffer = new StringBuilder();
                buildingLetters = !buildingLetters;
                startChar = ch;
            }
        }

        String bufferValue = buildBuffer.toString();

        if (buildingLetters) {
            startChar = Character.toUpperCase(startChar);
            bufferValue = bufferValue.toLowerCase();
        }

        result.append(startChar).append(bufferValue);

        return result.toString();
    }

    /**
     * Tells if all strings are null, empty or blank
     * @param strings strings to check
     * @return result
     */
    public static boolean areAllBlank(final String... strings) {
        // With no arguments, the result is true.
        for (String string : strings) {
            if (!isBlank(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells if at least one string is null, empty or blank
     * @param strings strings to check
     * @return result
     */
    public static boolean isAtLeastOneBlank(final String... strings) {
        // With no arguments, the result is false.
        for (String string : strings) {
            if (isBlank(string)) {
                return true;
            }
        }
        return false;
    }


    public static String removeComments(final String str, final String commentStart,
        final String commentEnd) {
        boolean finished;
        String rec = str;

        do {
            final int start = rec.indexOf(commentStart);
            finished = (start < 0);

            if (!finished) {
                final int end = rec.indexOf(commentEnd, start + commentStart.length());

                if (end >= 0) {
                    final String left = rec.substring(0, start);
                    final String right = rec.substring(end + commentEnd.length(), rec.length());

                    rec = left + right;
                    finished = false;
                } else {
                    finished = true;
                }
            }
        } while (!finished);

        return rec;
    }

    /**
     * Entfernt einen EndOf-Line Kommenttar.
     *
     * @param str Eingabe
     * @param commentStart Kommentar-Start (z.B. "--")
     * @return mit eliminiertem Kommentar.
     */
    public static String removeEndOfLineComments(final String str,
        final String commentStart) {
        // The newline ending each comment is removed with it, so "a -- x\nb" becomes "a b".
        final String rec = removeComments(str, commentStart, "\n");

        final int last = rec.lastIndexOf(commentStart);

        if (last >= 0) {
            return rec.substring(0, last);
        } else {
            return rec;
        }
    }

    /**
     * Erzeugt eine eindimensionale String-Repräsentation des übergebenen Arrays.
     * Jedem Element wird seine Länge vorangestellt, daher ist sie auch ohne
     * Trennzeichen eindeutig umrechenbar. null-Elemente werden als leere Strings
     * abgelegt.
     *
     * @param strs Ein Array von Strings
     * @return Das eindimensionale representierte Array
     */
    public static String flatArrayString(final String[] strs) {
        if (strs == null) {
            // A null array is encoded like an empty one.
            return "0;";
        }

        final StringBuilder sb = new StringBuilder();

        // Format: element count and ';', then for each element its length, ';' and its text.
        // {"ab", null, "c"} gives "3;2;ab0;1;c". The length prefixes make a ';' inside an element
        // harmless.
        sb.append(strs.length);
        sb.append(";");

        for (String str : strs) {
            if (str == null) {
                // null is written like an empty string, so unflatArrayString() returns "" for it,
                // not null.
                sb.append("0").append(";").append("");
            } else {
                sb.append(str.length()).append(";").append(str);
            }
        }

        return sb.toString();
    }

    /**
     * Stellt ein eindimensionales Array aus der eindimensionalen Arrayrepräsentation
     * wieder her.
     *
     * @param strs Der String in der Repräsentation von flatArrayString(String[])
     * @return Das restaurierte Array
     */
    public static String[] unflatArrayString(final String strs) {
        if (strs == null) {
            return (new String[] {  });
        }

        // Input without any ';' yields an empty array. A malformed count or length makes
        // Integer.parseInt or substring throw.
        int pos = strs.indexOf(';');

        if (pos < 0) {
            return (new String[] {  });
        }

        final int len = Integer.parseInt(strs.substring(0, pos));

        final String[] retval = new String[len];

        pos++;

        for (int i = 0; i < len; i++) {
            final int separator = strs.indexOf(';', pos);
            final int strLen = Integer.parseInt(strs.substring(pos, separator));

            pos = separator + 1;
            final int endpos = pos + strLen;
            retval[i] = strs.substring(pos, endpos);
            pos = endpos;
        }

        return retval;
    }


    /**
     * Gets a random string of the given length and only consisting on letters A-Z and a-z
     * @param length length of string
     * @return generated string
     */
    public static String getCharacterOnlyRandomString(final int length) {
        final char[] alphabet = new char[26 + 26];
        int c = 0;

        for (int n = 'a'; n <= 'z'; n++, c++) {
            alphabet[c] = (char) n;
        }

        for (int n = 'A'; n <= 'Z'; n++, c++) {
            alphabet[c] = (char) n;
        }

        return getRandomString(length, alphabet);
    }

    /**
     * Gets a random string of the given length
     * @param length length of string
     * @return generated string
     */
    public static String getRandomString(final int length) {
        return getRandomString(length, RANDOM_CHARS);
    }

    /**
     * Gets a random string of the given length out of the given set of characters
     * @param length length of string
     * @param chars available characters
     * @return generated string
     */
    public static String getRandomString(final int length, final char[] chars) {
        final StringBuilder rv = new StringBuilder(length);
        // chars must not be empty, since nextInt(0) throws IllegalArgumentException. Length 0
        // gives "".
        final Random random = new SecureRandom();

        for (int i = 0; i < length; i++) {
            rv.append(chars[random.nextInt(chars.length)]);
        }

        return rv.toString();
    }

    /**
     * Replace all non-letter or non-numbers with the given character
     * @param value input string
     * @param c the replacement character
     * @return string with replaces characters
     */
    public static String replaceNonLettersAndNonDigits(final String value, final String c) {
        if (value == null) {
            return null;
        }

        final StringBuilder rv = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);

            if (Character.isLetterOrDigit(ch)) {
                rv.append(ch);
            } else {
                // c is a String, so one character may be replaced by several or, with "", removed.
                // "a-b c" with "_" gives "a_b_c".
                rv.append(c);
            }
        }

        return rv.toString();
    }

    /**
     * Convert a double to a rounded string.
     * @param value Der -zu rundende- Wert
     * @param precision Anzahl der Nachkommastellen
     * @param trimZeros have trailing zeros to be trimmed
     * @return String
     */
    public static String roundDouble(final double value, final int precision, final boolean trimZeros) {
        final double base10 = Math.pow(10, precision);

        // Rounds to a whole number of 10^-precision units. 3.14159 with precision 2 gives 314,
        // split into "3" and "14".
        final long v = Math.round(value * base10);
        final long mod = (long) base10;

        StringBuilder rv = new StringBuilder((((v < 0) && (v / mod == 0)) ? "-" : "") + Long.toString(v / mod));

        final long r = v % mod;
        // Java's / and % keep the sign of v, so the fraction digits are made positive to avoid a
        // second '-'. -3.14 gives "-3" and "14".
        String suffix = Long.toString(r * ((r < 0) ? -1 : 1));

        // Restores zeros lost in the remainder. 3.05 gives r = 5 and suffix "05".
        suffix = StringUtils.leftPad(suffix, precision, '0');

        if (trimZeros) {
            int l = suffix.length() - 1;

            // Trailing zeros are cut, and with no digits left the '.' is omitted, so 2.50 gives
            // "2.5" and 1.0 gives "1".
            while (l >= 0) {
                if (suffix.charAt(l) != '0') {
                    l++;
                    break;
                }

                l--;
            }

            if (l < 0) {
                l = 0;
            }

            suffix = suffix.substring(0, l);

            if (suffix.length() > 0) {
                rv.append(".");
            }
        } else {
            rv.append(".");
        }

        rv.append(suffix);

        return rv.toString();
    }

    /**
     * Counts the number of characters in a string.
     * @param s the string to parse
     * @param c the character to count
     * @return number of occurrences of the character.
     */
    public static int countChar(final String s, final char c) {
        // -1 for null keeps it apart from zero occurrences.
        if (s == null) {
            return -1;
        }

        int count = 0;

        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }

        return count;
    }

    public static String toStringWithCarriageReturn(final String s) {
        final StringBuilder sb = new StringBuilder(s.length());

        boolean previousCR = false;

        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);

            // Turns a lone LF and a lone CR into CR LF and leaves CR LF as it is. "a\nb\rc" gives
            // "a\r\nb\r\nc".
            switch (c) {
            case '\n':

                if (!previousCR) {
                    sb.append("\r"); // insert the missing CR before LF
                }

                previousCR = false;

                break;

            case '\r':
                previousCR = true;

                break;

            default:

                // A CR is completed only when the next character shows it was not followed by LF.
                if (previousCR) {
                    sb.append("\n");
                }

                previousCR = false;

                break;
            }

            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Returns the given string with maskChar inserted before every occurrence
     * of one of the characters to mask.
     * @param input the String to mask
     * @param charactersToMask characters to mask
     * @param maskChar the character inserted before each masked character
     * @return the masked string.
     */
    public static String maskChars(final String input, final char[] charactersToMask,
        final char maskChar) {
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < input.length(); i++) {
            final char c = input.charAt(i);

            // maskChars("a,b", {','}, '\') gives "a\,b", the form that containsUnmaskedChar() and
            // replaceUnmasked() skip.
            if (ArrayUtils.contains(charactersToMask, c)) {
                sb.append(maskChar);
            }

            sb.append(c);
        }

        return sb.toString();
    }

    public static boolean containsUnmaskedChar(final String input, final char c,
        final char maskChar) {
        for (int i = 0; i < input.length(); i++) {
            final char current = input.charAt(i);

            if (current == maskChar) {
                // A mask character hides the character right after it, so in "a\,b" with mask '\'
                // there is no unmasked ','.
                i++;
                continue;
            }

            if (current == c) {
                return true;
            }
        }

        return false;
    }

    public static String replaceUnmasked(final String input, final char replace,
        final char replacement, final char maskingChar) {
        final StringBuilder result = new StringBuilder();

        int pos = 0;
        int newpos;

        do {
            newpos = input.indexOf(replace, pos);

            if (newpos >= 0) {
                if (newpos > 0) {
                    char previous = input.charAt(newpos - 1);

                    // A masked occurrence keeps the character and drops its mask. "a,b\,c" with
                    // ',' to ';' and mask '\' gives "a;b,c".
                    if (previous == maskingChar) {
                        result.append(input.substring(pos, newpos - 1)).append(replace);
                    } else {
                        result.append(input.substring(pos, newpos)).append(replacement);
                    }
                } else { // newpos == 0
                    result.append(replacement);
                }

                pos = newpos + 1;
            } else {
                result.append(input.substring(pos, input.length()));
            }
        } while (newpos >= 0);

        return result.toString();
    }

    /**
     * Returns a list with chunks starting with separating tokens and then containing text,
     * then separating tokens again and so on...
     * @param text the text to be parsed
     * @param separators all separating characters
     * @param doubledSeparators per separator an optional preceding character that
     *        turns the separator into text
     * @return list of chunks
     */
    public static List<Chunk> splitInChunks(final String text, final char[] separators,
        final Character[] doubledSeparators) {
        final List<Chunk> preChunks = new LinkedList<Chunk>();

        String rest = text;
        int firstPos = -1;

        do {
            firstPos = -1;

            int separatorNumber = -1;
            int seppos = 0;

            for (char separator : separators) {
                int pos = rest.indexOf(separator, 0);

                if ((pos >= 0) && ((firstPos < 0) || (pos < firstPos))) {
                    firstPos = pos;
                    separatorNumber = seppos;
                }

                seppos++;
            }

            if (firstPos >= 0) {
                // doubledSeparators is indexed in parallel with separators and needs at least as
                // many entries.
                final Character doubledSeparator = doubledSeparators[separatorNumber];

                if ((doubledSeparator == null) || (firstPos <= 0)) {
                    if (firstPos > 0) {
                        preChunks.add(new Chunk(rest.substring(0, firstPos)));
                    }
                    final char sep = rest.charAt(firstPos);
                    preChunks.add(new Chunk(sep));
                } else {
                    // sign is preceedig? also mark sign and cut it
                    final char previous = rest.charAt(firstPos - 1);

                    // A separator directly preceded by its doubled character stays in the text
                    // together with that character.
                    if (previous == doubledSeparator) {
                        final String splitChunk = rest.substring(0, firstPos + 1);
                        preChunks.add(new Chunk(splitChunk));
                    } else {
                        // add the text before the separator
                        final String unspecs = rest.substring(0, firstPos);
                        preChunks.add(new Chunk(unspecs));
                        // add the separator
                        final char separ = rest.charAt(firstPos);
                        preChunks.add(new Chunk(separ));
                    }
                }

                // continue behind the separator
                rest = rest.substring(firstPos + 1);
            } else {
                // The rest after the last separator is always added, as "" when the text ends with
                // a separator.
                preChunks.add(new Chunk(rest.substring(0, rest.length())));
            }
        } while (firstPos >= 0);

        if (preChunks.size() <= 1) {
            return preChunks;
        } else {
            // Adjacent text chunks are merged, so text and separators alternate. "a\=b=c" with
            // separator '=' and '\' gives text "a\=b", separator '=', text "c".
            final List<Chunk> result = new LinkedList<Chunk>();
            final Iterator<Chunk> it = preChunks.iterator();

            Chunk chunk = it.next();

            while (it.hasNext()) {
                final Chunk nextChunk = it.next();

                if (chunk.isSeparator()) {
                    result.add(chunk);
                    chunk = nextChunk;
                } else if (nextChunk.isSeparator()) {
                    result.add(chunk);
                    chunk = nextChunk;
                } else {
                    // no separator, so aggregate chunks
                    chunk = new Chunk(chunk.getText() + nextChunk.getText());
                }
            }

            result.add(chunk);

            return result;
        }
    }

    /**
     * Splits the text into chunks and normalizes the text chunks, keeping the separators.
     */
    public static String splitInChunksAndCreateNormalizedString(final String text,
        final char[] separators, final Character[] doubledSeparators) {
        final List<Chunk> preChunks = splitInChunks(text, separators, doubledSeparators);
        final StringBuilder result = new StringBuilder();

        for (Chunk chunk : preChunks) {
            if (chunk.isSeparator()) {
                result.append(chunk.getSeparator());
            } else {
                result.append(normalize(chunk.getText()));
            }
        }

        return result.toString();
    }

    public static String[] splitByPredicate(final String input,
        final Predicate<Character> predicate) {
        return splitByPredicate(input, predicate, true);
    }

    /**
     * Split a string whenever the predicate is true for the character
     * @param input input string
     * @param predicate function evaluating to true for characters that should split the string
     * @param preserveEmpty should empty strings be preserved or skipped
     * @return the splitted list of strings as an array
     */
    public static String[] splitByPredicate(final String input,
        final Predicate<Character> predicate, final boolean preserveEmpty) {
        // Blank input, including whitespace only, gives an empty array even when preserveEmpty is
        // set. With ',' as the split character, "a,,b" gives {"a", "", "b"} when preserving
        // empties and {"a", "b"} otherwise.
        if (isBlank(input)) {
            return new String[0];
        }

        StringBuilder inputBuffer = new StringBuilder();
        final List<String> result = new LinkedList<String>();

        for (int i = 0; i < input.length(); i++) {
            final char ch = input.charAt(i);

            if (predicate.test(ch)) {
                final String value = inputBuffer.toString();

                if (preserveEmpty || !value.isEmpty()) {
                    result.add(value);
                }

                inputBuffer = new StringBuilder();
            } else {
                inputBuffer.append(ch);
            }
        }

        final String lastValue = inputBuffer.toString();

        if (preserveEmpty || !lastValue.isEmpty()) {
            result.add(lastValue);
        }

        return result.toArray(new String[result.size()]);
    }

    public static String[] splitByChar(final String input, final char token) {
        return splitByPredicate(input, ch -> ch == token);
    }

    /**
     * Delete all white space from string
     * @param originalValue the input string
     * @return stripped string
     */
    public static String removeWhiteSpace(final String originalValue) {
        StringBuilder strippedValue = new StringBuilder();

        for (int i = 0; i < originalValue.length(); i++) {
            final char ch = originalValue.charAt(i);

            if (!Character.isWhitespace(ch)) {
                strippedValue.append(ch);
            }
        }

        return strippedValue.toString();
    }

    /**
     * Compare strings for equality independent of null values
     * @param a one string
     * @param b another string
     * @param ignoreCase flag whether letter case should be ignored
     * @return the equality result
     */
    public static boolean equals(final String a, final String b, final boolean ignoreCase) {
        // Two nulls are equal, a single null is unequal, and otherwise compareTo or
        // compareToIgnoreCase must give 0.
        final int result = (((a == null) && (b != null)) ? 1 : (((a != null) && (b == null)) ? (-1) : ((a == null)
                    ? 0 : (ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b)))));

        return result == 0;
    }

    /**
     * Returns the concatenation of all parameters with .toString()
     * @param parameters parameters to concatenate
     * @return the concatentation
     */
    public static String concat(final Object... parameters) {
        int length = 0;

        for (Object parameter : parameters) {
            // The total is only a capacity hint. 4 matches the "null" that StringBuilder.append
            // writes for null.
            length += (parameter == null) ? (4) : parameter.toString().length();
        }

        StringBuilder result = new StringBuilder(length);

        for (Object parameter : parameters) {
            result.append(parameter);
        }

        return result.toString();
    }

    /**
     * Returns a pattern with "*" wildcards inserted
     * @param input string with wildcards
     * @param leadingWildcard prepend with wildcard ".*"
     * @param trailingWildcard append wildcard ".*"
     * @param ignoreCase ignoring upper and lower case letters
     * @return pattern with wildcard regexp
     */
    public static Pattern createWildcardPattern(final String input,
        final boolean leadingWildcard, final boolean trailingWildcard, final boolean ignoreCase) {
        List<Integer> wildcardPositions = new LinkedList<Integer>();
        int charlen = input.length();
        int lastPosition = 0;

        for (int i = 0; i < charlen; i++) {
            char ch = input.charAt(i);

            if (ch == '*') {
                wildcardPositions.add(i);
            }
        }

        final StringBuilder pattern = new StringBuilder();

        if (leadingWildcard) {
            pattern.append(".*");
        }

        for (Integer integer : wildcardPositions) {
            int pos = integer;
            String fragment = input.substring(lastPosition, pos);

            if (!fragment.isEmpty()) {
                // Text between '*' is quoted, so regex characters in it match literally, and a
                // literal '*' cannot be expressed. "a.b*c" gives "\Qa.b\E.*\Qc\E".
                pattern.append(Pattern.quote(fragment));
            }

            pattern.append(".*");
            lastPosition = pos + 1;
        }

        final String fragment = input.substring(lastPosition, charlen);

        if (!fragment.isEmpty()) {
            pattern.append(Pattern.quote(fragment));
        }

        if (trailingWildcard) {
            pattern.append(".*");
        }

        final String patternString = pattern.toString();

        return (ignoreCase)
        ? Pattern.compile(patternString, Pattern.CASE_INSENSITIVE)
        : Pattern.compile(patternString);
    }

    /**
     * Concatenate two arrays with "left : " and ... "right"
     * @param leftArray strings on the left side
     * @param rightArray strings on the right side
     * @return combined texts
     */
    public static String list(final Object[] leftArray, final Object[] rightArray) {
        // Both columns are padded to their widest entry, and missing or null cells show "?". Left
        // {"id", "name"} and right {"1"} give "id  : 1\nname: ?\n".
        int maxLength = Math.max(leftArray.length, rightArray.length);

        String[] left = new String[maxLength];
        String[] right = new String[maxLength];

        int i = 0;
        int maxLeft = 0;

        for (; i < leftArray.length; i++) {
            Object o = leftArray[i];
            String val = (o != null) ? o.toString() : "?";
            left[i] = val;
            maxLeft = Math.max(maxLeft, val.length());
        }

        for (; i < maxLength; i++) {
            left[i] = "?";
            maxLeft = Math.max(maxLeft, 1);
        }

        i = 0;

        int maxRight = 0;

        for (; i < rightArray.length; i++) {
            Object o = rightArray[i];
            String val = (o != null) ? o.toString() : "?";
            right[i] = val;
            maxRight = Math.max(maxRight, val.length());
        }

        for (; i < maxLength; i++) {
            right[i] = "?";
            maxRight = Math.max(maxRight, 1);
        }

        final StringBuilder result = new StringBuilder();

        for (i = 0; i < maxLength; i++) {
            String cell = left[i];
            result.append(cell);

            int max = maxLeft - cell.length();

            for (int j = 0; j < max; j++) {
                result.append(" ");
            }

            result.append(": ");
            cell = right[i];
            result.append(cell);

            max = maxRight - cell.length();

            for (int j = 0; j < max; j++) {
                result.append(" ");
            }

            result.append("\n");
        }

        return result.toString();
    }

    /**
     * Splits text into it's letter parts. Example:
     * 'K1F485';  => {K, F}
     * '2343 78954164 oeu';  => {oeu}
     * @param source source String
     * @return array with single words or new String[0];
     */
    public static String[] splitToLetterParts(String source) {
        List<String> pieces = new LinkedList<String>();
        StringBuilder piece = new StringBuilder();


        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);

            if (Character.isLetter(c)) {
                piece.append(c);
            } else {
                if (piece.length() > 0) {
                    pieces.add(piece.toString());
                    piece = new StringBuilder();
                }
            }
        }

        if (piece.length() > 0) {
            pieces.add(piece.toString());
        }

        String[] result = new String[pieces.size()];
        int i = 0;

        for (String string : pieces) {
            result[i] = string;
            i++;
        }

        return result;
    }

    /**
     * Method to check that the INPUT is a number.
     *
     * @param string INPUT
     * @return true if INPUT is a Number, other wise false
     */
    public static boolean isNumeric(final String string) {
        // An optional '-', digits and an optional fraction after '.', e.g. "-1.5". "+1", "1.",
        // ".5" and "1e3" are rejected.
        final Pattern comp = (Pattern.compile("-?\\d+(\\.\\d+)?"));

        if (string == null) {
            return false;
        }

        return comp.matcher(string).matches();
    }

    /**
     * Method to check that INPUT is an Integer (also negative).
     *
     * @param string INPUT
     * @return true if INPUT is in integer, other wise false
     */
    public static boolean isInteger(final String string) {
        // There is no range check, so "99999999999" matches although it exceeds int.
        final Pattern comp = (Pattern.compile("-?\\d+"));

        if (string == null) {
            return false;
        }

        return comp.matcher(string).matches();
    }

    /**
     * Method to check that INPUT is an Integer (only positive).
     *
     * @param string INPUT
     * @return true if INPUT is in integer, other wise false
     */
    public static boolean isPositiveInteger(final String string) {
        // "0" and "007" are accepted, and a sign is not.
        final Pattern comp = (Pattern.compile("\\d+"));

        if (string == null) {
            return false;
        }

        return comp.matcher(string).matches();
    }

    /**
     * Method to generate a simple Password with the mentioned length.
     * With the optional prefix and suffix the password will be subdivided.
     * Only simple printable characters will be used.
     *
     * @param length Password length
     * @param prefix Password prefix can be null
     * @param suffix Password suffix can be null
     * @return Password
     */
    public static String generateSimplePassword(int length, final String prefix,
        final String suffix) {
        length = Math.max(length, 0);

        // Five pools of length/2 characters each (at least one) are drawn, so the combined pool
        // always holds more than length characters and leaves room for a window of that size.
        int partialLength = Math.max(length / 2, 1);

        final Random random = new SecureRandom();

        //Large chunk
        String upperCase = RandomStringUtils.random(partialLength, 'A', 'Z', true, true, null, random);
        String lowerCase = RandomStringUtils.random(partialLength, 'a', 'z', true, true, null, random);
        String digit = RandomStringUtils.random(partialLength, 0, 0, false, true, null, random);
        // Special characters come from the code points 33 to 47, the punctuation range starting at
        // '!'.
        String special = RandomStringUtils.random(partialLength, 33, 47, false, false, null, random);
        //Additional chunk appended
        String chunk = RandomStringUtils.random(partialLength, 0, 0, true, true, null, random);

        String large = upperCase.concat(lowerCase).concat(digit).concat(special);

        List<Character> characterList = large.concat(chunk).chars().mapToObj(i -> (char) i)
                                         .collect(Collectors.toList());

        // Only lengths above 2 are searched for a strong window. Shorter passwords take the first
        // characters of the unshuffled pool, i.e. an upper-case letter first, and length 0 gives
        // prefix plus suffix only.
        boolean shuffle = length > 2;

        List<Character> subList = null;

        boolean strong = false;

        // Shuffles again until some window of length characters holds at least one letter, one
        // digit and one non-alphanumeric character.
        while (shuffle && !strong) {
            Collections.shuffle(characterList, random);

            for (int i = 0; i + length < characterList.size(); i++) {
                Tripel<Boolean, Boolean, Boolean> check = new Tripel<>(false, false, false);

                subList = characterList.subList(i, i + length);

                // check accumulates over the window's characters in order, so anyMatch returns
                // true as soon as all three kinds have been seen.
                strong = subList.stream().anyMatch(
                        aChar -> {
                            check.setElement1(
                                    check.getElement1() || Character.isLetter(aChar));
                            check.setElement2(
                                    check.getElement2() || Character.isDigit(aChar));
                            check.setElement3(check.getElement3() || !Character
                                    .isLetterOrDigit(aChar));

                            return check.getElement1() && check.getElement2() && check
                                    .getElement3();
                        });

                if (strong) {
                    break;
                }
            }
        }

        String searchSubstring =
                ((subList != null) ? subList : characterList.subList(0, length)).stream()
                                                                                .collect(
                                                                          StringBuilder::new,
                                                                          StringBuilder::append,
                                                                          StringBuilder::append)
                                                                                .toString();

        return nullToEmpty(prefix)
                .concat(searchSubstring)
                .concat(nullToEmpty(suffix));
    }

    public static String replaceWhiteSpaceToSingleBlank(String source) {
        if (source == null) {
            return null;
        }

        String trim = source.trim();

        List<String> pieces = new LinkedList<>();
        StringBuilder piece = new StringBuilder();

        char c;

        for (int i = 0; i < trim.length(); i++) {
            c = trim.charAt(i);

            // Character.isWhitespace covers more characters than the StringTokenizer in
            // whiteSpaceToSingleBlanks().
            if (Character.isWhitespace(c)) {
                if (piece.length() > 0) {
                    pieces.add(piece.toString());
                    piece = new StringBuilder();
                }

                continue;
            }

            piece.append(c);
        }

        if (piece.length() > 0) {
            pieces.add(piece.toString());
        }

        return implode(pieces, " ");
    }

    /**
     * Compares 2 strings, removing whitespace in them in order to compensate input string differences.
     * If both strings are null, they will be considered as equal
     * @param first first string to compare
     * @param second second string to compare
     * @param ignoreCase switch, whether upper vs. lower case should be ignored
     * @return true if the words of both strings are equal
     */
    public static boolean matchesIgnoringWhiteSpace(String first, String second,
        boolean ignoreCase) {
        if (new EqualsBuilder().append(first, second).isEquals()) {
            return true;
        }

        if ((first == null) || (second == null)) {
            return false;
        }

        // Compares word by word, so "a  b" and " a b " match but "ab" and "a b" do not.
        StringTokenizer t1 = new StringTokenizer(first);
        StringTokenizer t2 = new StringTokenizer(second);

        while (t1.hasMoreTokens() && t2.hasMoreTokens()) {
            String word1 = t1.nextToken();
            String word2 = t2.nextToken();

            if (ignoreCase) {
                if (!word1.equalsIgnoreCase(word2)) {
                    return false;
                }
            } else {
                if (!word1.equals(word2)) {
                    return false;
                }
            }
        }

        if (t1.hasMoreTokens() || t2.hasMoreTokens()) {
            return false;
        }

        return true;
    }

    /**
     * Get first character of string for which the predicate is true
     * @param input the string to search
     * @param pred the predicate to test the characters
     * @return the first matching character or null
     */
    public static Character getFirst(String input, Predicate<Character> pred) {
        Character result = null;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            if (pred.test(c)) {
                result = (c);

                break;
            }
        }

        return result;
    }

    /**
     * Splits the string to max length without cutting off words
     * @param text       the text
     * @param maxLength  the max. string length
     * @return           the text list
     */
    public static List<String> splitToMaxLength(String text, int maxLength) {
        final StringTokenizer t = new StringTokenizer(text.trim());

        final List<String> lines = new LinkedList<String>();

        StringBuilder line = new StringBuilder();

        while (t.hasMoreTokens()) {
            final String nextWord = t.nextToken();

            // The 1 counts the space that joins the word. A word longer than maxLength gets a line
            // of its own and is never split.
            if (line.length() + 1 + nextWord.length() > maxLength) {
                final String currentLine = line.toString().trim();

                if (currentLine.length() > 0) {
                    lines.add(currentLine);
                }

                line = new StringBuilder();
                line.append(nextWord);
            } else {
                line.append(" ").append(nextWord);
            }
        }

        final String currentLine2 = line.toString().trim();

        if (currentLine2.length() > 0) {
            lines.add(currentLine2);
        }

        return lines;
    }

    /**
     * Web: Format the given string to a HTML string
     * @param value string to convert
     * @return HTML string
     */
    public static String toHtml(final String value) {
        final StringBuilder rv = new StringBuilder();
        final char[] chars = value.toCharArray();

        boolean wasSpace = false;

        for (char ch : chars) {
            // In a run of spaces every second one becomes "&nbsp;" so the browser keeps the run's
            // width. Three spaces give " &nbsp; ".
            if (ch == ' ') {
                if (wasSpace) {
                    rv.append("&nbsp;");
                    wasSpace = false;

                    continue;
                }

                wasSpace = true;
            } else {
                wasSpace = false;
            }

            switch (ch) {
            case '\t':
                rv.append("&nbsp; &nbsp; &nbsp;");

                break;

            case '\n':
                rv.append("<br>");

                break;

            case '<':
                rv.append("&lt;");

                break;

            case '>':
                rv.append("&gt;");

                break;

            case '"':
                rv.append("&quot;");

                break;

            case '&':
                rv.append("&amp;");

                break;

            default:

                // Characters above 127 become numeric references, so 'ä' gives "&#228;".
                if (ch < 128) {
                    rv.append(ch);
                } else {
                    rv.append("&#").append((int) ch).append(";");
                }

                break;
            }
         }

        return rv.toString();
     }

    /**
     * Web: Creates a HTML link
     * @param url the url
     * @param title the title (if blank: url)
     * @return the HTML string
     */
    public static String toHtmlLink(final String url, final String title) {
        String str = toHtml(getNotNull(title));

        if (isBlank(str)) {
            str = toHtml(url);
        }

        // The url is escaped for the attribute, while the text went through toHtml(). The link
        // opens in a new window.
        return "<a href=\"" + StringEscapeUtils.escapeHtml(url) + "\" target=\"_blank\">" + str + "</a>";
    }

    /**
     * Changes HTML Code back to formated plaintext
     * @param code the HTML code
     * @return the plaintext from a given code
     */
    public static String htmlToText(final String code) {
        // <br> becomes a newline before other tags are replaced, else it would turn into a space.
        // Only the exact lower-case form "<br>" is handled.
        final String t1 = code.replaceAll("<br>", "\n");
        final String t2 = t1.replaceAll("<.*?>", " ");
        // Entities become a space rather than their character. Non-greedy patterns treat each tag
        // and each entity separately.
        final String t3 = t2.replaceAll("&.*?;", " ");

        return t3;
    }

    public static String makeAutoBreaks(String text, int maxlen) {
        // Tokenizing at "\n" drops empty lines, so blank lines do not survive.
        StringTokenizer t = new StringTokenizer(text, "\n");
        List<String> l = new LinkedList<String>();

        while (t.hasMoreTokens()) {
            l.addAll(makeAutoBreaksSub(t.nextToken(), maxlen));
        }

        return implode(l, "\n");
    }

    private static List<String> makeAutoBreaksSub(String text, int maxlen) {
        text = text.trim();

        if (text.length() <= maxlen) {
            return Collections.singletonList(text);
        }

        // Searches backwards from index maxlen for whitespace to break at, and that index exists
        // because the text is longer than maxlen. "hello world" with maxlen 7 gives "hello" and
        // "world".
        for (int i = maxlen; i > 0; i--) {
            if (Character.isWhitespace(text.charAt(i))) {
                String currentLine = text.substring(0, i);

                List<String> l = new LinkedList<String>();
                l.add(currentLine.trim());
                l.addAll(makeAutoBreaksSub(text.substring(i), maxlen));

                return l;
            }
        }

        // With no whitespace to break at, the text is cut hard at maxlen.
        String currentLine = text.substring(0, maxlen);

        List<String> l = new LinkedList<String>();
        l.add(currentLine.trim());
        l.addAll(makeAutoBreaksSub(text.substring(maxlen), maxlen));

        return l;
    }

    /**
     * Returns the string or an empty string if it is null.
     *
     * @param s the string
     * @return the string or ""
     */
    public static String getNotNull(final String s) {
        return (s == null) ? "" : s;
    }

    /**
     * A piece of text or a single separator character.
     */
    public static class Chunk {
        /**
         * Exactly one of text and separator is set, and isSeparator() tells which. A char argument
         * boxes into the Character constructor.
         */
        private String text;
        private Character separator;

        public Chunk(String text) {
            this.text = text;
        }

        public Chunk(Character separator) {
            this.separator = separator;
        }

        public Character getSeparator() {
            return separator;
        }

        public String getText() {
            return text;
        }

        public boolean isSeparator() {
            return separator != null;
        }
    }

    public static class StreetSplitResult {
        private String street;
        private Integer housenumber1;
        private String housenumberExtension1;
        private Integer housenumber2;
        private String housenumberExtension2;

        public StreetSplitResult(String street, Integer housenumber1,
                                 String housenumberExtension1, Integer housenumber2,
                                 String housenumberExtension2) {
            this.street                 = street;
            this.housenumber1           = housenumber1;
            this.housenumberExtension1  = housenumberExtension1;
            this.housenumber2           = housenumber2;
            this.housenumberExtension2  = housenumberExtension2;
        }

        public String getStreet() {
            return street;
        }

        public Integer getHousenumber1() {
            return housenumber1;
        }

        public String getHousenumberExtension1() {
            return housenumberExtension1;
        }

        public Integer getHousenumber2() {
            return housenumber2;
        }

        public String getHousenumberExtension2() {
            return housenumberExtension2;
        }

        public boolean hasHousenumber() {
            return getHousenumber1() != null;
        }

        /**
         * Also true for "3a/b", where the second number repeats the first.
         */
        public boolean isRange() {
            return getHousenumber2() != null;
        }
    }

    private interface ReplaceToken {
        // Interface für diverse Replace Token
    }

    private static class ReplaceVarToken implements ReplaceToken {
        String key = "";
    }

    private static class ReplaceTextToken implements ReplaceToken {
        String text = "";

    }

    private enum ReplaceState {
        TEXT, ONE_KEY, TWO_KEY, IN_KEY, IN_KEYFIRST, CLOSE_ONE_KEY, CLOSE_TWO_KEY,
    }
}
