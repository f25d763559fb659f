/*
 * Turns numbers, dates and address parts into display strings. Durations are written as hours and
 * minutes, cents as euro amounts with dot thousand separators and a decimal comma, dates as
 * dd.MM.yyyy and HH:mm, meters as kilometers, and address fields as lines. The formatters split
 * values by integer division and remainder, then pad with leading zeros. Thousand grouping is done
 * in two ways: by slicing the digit string in formatMoney and by repeated division in
 * intToString1000Dots, which formatMetersToKm uses.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ralsarix.util.StringUtil;

public final class FormUtil {

    private FormUtil() {
    }

    public static String formatToHoursMinutes(int secondsToFormat) {
        return formatToHoursMinutes(secondsToFormat, false);
    }

    /**
     * Seconds below a full minute are dropped; 3725 gives 62 minutes, so "1:02", or "01:02" with
     * fillUp. Hours are never capped, so 90000 gives "25:00".
     */
    public static String formatToHoursMinutes(int secondsToFormat, boolean fillUp) {
        int minutes = secondsToFormat / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        StringBuilder ret = new StringBuilder();
        if (fillUp && hours < 10) {
            ret.append("0");
        }
        ret.append(hours).append(":");
        if (minutes < 10) {
            ret.append("0");
        }
        ret.append(minutes);
        return ret.toString();
    }

    public static String formatMoney(int valueInCent) {
        return formatMoney(valueInCent, true);
    }

    /**
     * Example: -123456 cents gives negative, 1234 euro and 56 cent, so "-1.234,56 €".
     */
    public static String formatMoney(int valueInCent, boolean addCurrency) {
        boolean negative = valueInCent < 0;
        valueInCent = Math.abs(valueInCent);
        int valueInEuro = valueInCent / 100;
        valueInCent = valueInCent % 100;
        StringBuilder ret = new StringBuilder();
        String euroStr = Integer.toString(valueInEuro);
        List<String> euroStrList = new ArrayList<String>(euroStr.length() / 3 + 1);
        // The digit string is cut into threes from the right: "1234567" gives "567", "234", "1".
        // When the length is a multiple of three, the last pass cuts an empty string at i = 0, and
        // isBlank drops it.
        for (int i = euroStr.length(); i >= 0; i -= 3) {
            String cur = euroStr.substring(Math.max(0, i - 3), i);
            if (!StringUtil.isBlank(cur)) {
                euroStrList.add(cur);
            }
        }
        // The groups were collected right to left, so they are reversed before being joined with
        // dots.
        Collections.reverse(euroStrList);
        if (negative) {
            ret.append("-");
        }
        ret.append(StringUtil.implode(euroStrList, ".")).append(",");
        // Pads the cent part to two digits, so 5 cents shows as ",05".
        if (valueInCent < 10) {
            ret.append("0");
        }
        ret.append(valueInCent);
        if (addCurrency) {
            ret.append(" \u20ac");
        }
        return ret.toString();
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        else {
            // A new formatter is built on each call in the default locale and time zone, so no
            // SimpleDateFormat instance is shared between threads.
            return new SimpleDateFormat(DATE_FORMAT).format(date);
        }
    }

    public static String formatDateTimeEntry(Date date) {
        if (date == null) {
            return "";
        }
        else {
            StringBuilder sb = new StringBuilder(formatDate(date));
            sb.append(" / ").append(formatTimeMinutes(date));
            return sb.toString();
        }
    }

    public static String formatTimeMinutes(Date date) {
        if (date == null) {
            return "";
        }
        else {
            return new SimpleDateFormat(TIME_MINUTE_FORMAT).format(date);
        }
    }

    public static String formatSecondsToMinutes(Integer seconds) {
        // Rounds half up to whole minutes: 89 s gives 1, 90 s gives 2. Null gives 0, that is
        // "00:00".
        int minutes = (seconds != null ? (seconds / 60) + (seconds % 60 >= 30 ? +1 : 0) : 0);
        return formatMinutes(minutes);
    }

    /**
     * Hours always have at least two digits: 125 gives "02:05" and 6000 gives "100:00".
     */
    public static String formatMinutes(int minutes) {
        int hours = minutes / 60;
        minutes = minutes % 60;
        StringBuilder ret = new StringBuilder();
        if (hours < 10) {
            ret.append("0");
        }
        ret.append(Integer.toString(hours))
                .append(":");
        if (minutes < 10) {
            ret.append("0");
        }
        ret.append(Integer.toString(minutes));
        return ret.toString();
    }

    private static final String DATE_FORMAT = "dd.MM.yyyy";

    private static final String TIME_MINUTE_FORMAT = "HH:mm";

    /**
     * Returns the street line, then the district line only when it is not blank, then the place
     * line. The list therefore has two or three entries, and the first and last may be empty
     * strings.
     */
    public static List<String> formatAddress(String land, String plz, String ort, String ortsteil, String strasse,
            String hausnummer, String hnz) {
        List<String> ret = new ArrayList<String>(3);
        StringBuilder sb = new StringBuilder();
        if (!StringUtil.isBlank(strasse)) {
            sb.append(strasse);
        }
        if (!StringUtil.isBlank(hausnummer)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(hausnummer);
        }
        // The suffix is appended right after the house number, with no space and trimmed, and null
        // becomes empty: "Hauptstr", "12", " a" gives "Hauptstr 12a".
        sb.append(StringUtil.nullToEmpty(hnz).trim());
        ret.add(sb.toString());
        sb = new StringBuilder();
        if (!StringUtil.isBlank(ortsteil)) {
            sb.append(ortsteil);
            ret.add(sb.toString());
        }
        sb = new StringBuilder();
        // Country and postcode each carry a trailing space; if the town is blank, that space stays
        // at the end of the line.
        if (!StringUtil.isBlank(land)) {
            sb.append(land).append(" ");
        }
        if (!StringUtil.isBlank(plz)) {
            sb.append(plz).append(" ");
        }
        if (!StringUtil.isBlank(ort)) {
            sb.append(ort);
        }
        ret.add(sb.toString());

        return ret;
    }

    /**
     * secondaryUnit is the number of decimal places kept. The remainder in meters is divided by
     * 10^(3 - secondaryUnit) and rounded: 12345 m with 1 place gives 345 / 100 ≈ 3, so "12,3".
     */
    public static String formatMetersToKm(int meters, int secondaryUnit) {
        int prim = meters / 1000;
        int sec = meters % 1000;

        String secStr = "";
        if (secondaryUnit > 0) {
            long divisor = Math.round(Math.pow(10, 3 - secondaryUnit));
            sec = Math.round((float) sec / divisor);
            // Rounding can carry into the next kilometer: 1960 m with 1 place gives 9.6, rounded
            // to 10, and 10 × 100 ≥ 1000, so the result is "2,0".
            if (sec * divisor >= 1000) {
                prim += 1;
                sec = 0;
            }
            secStr = leftPad(Integer.toString(sec), secondaryUnit, '0');
        }
        else if (sec >= 500) {
            prim += 1;
        }

        return secondaryUnit > 0 ? new StringBuilder(intToString1000Dots(prim)).append(",").append(secStr).toString()
                : intToString1000Dots(prim);
    }

    /**
     * A string already at or beyond the length is returned unchanged, because padCount is then 0
     * or negative.
     */
    public static String leftPad(String s, int length, char padChar) {
        int padCount = length - s.length();
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < padCount; i++) {
            ret.append(padChar);
        }
        ret.append(s);
        return ret.toString();
    }

    public static String intToString1000Dots(long l) {
        boolean negativ = l < 0;
        l = Math.abs(l);

        List<Long> result = new LinkedList<Long>();

        // do-while makes 0 produce one group, so it prints "0".
        do {
            result.add(l % 1000);
            l /= 1000;
        }
        while (l > 0);

        Collections.reverse(result);

        StringBuilder ret = new StringBuilder();
        if (negativ) {
            ret.append("-");
        }
        Iterator<Long> iterator = result.iterator();
        ret.append(iterator.next());
        while (iterator.hasNext()) {
            Long cur = iterator.next();
            // Every group after the first is padded to three digits: 1000005 gives the groups 1,
            // 0, 5, so "1.000.005".
            ret.append(".").append(leftPad(Long.toString(cur), 3, '0'));
        }

        return ret.toString();
    }
}
