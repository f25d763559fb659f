/*
 * Parses and formats numbers and dates as text: numbers are read with either comma or dot as the
 * decimal mark and are written with '.' for thousands and ',' for decimals, while dates are read
 * in four layouts and written as yyyy-MM-dd. Each method is static, and the parse methods return
 * null for blank input.
 */
package org.ralsarix.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataParser {
  public static Number getNumberFromString(String data_str) throws ParseException {
    data_str = data_str.trim();

    int len = data_str.length();

    if (len > 0) {
      boolean negative = false;

      char ch = data_str.charAt(0);
      if (ch == '-') {
        negative = true;
        data_str = data_str.substring(1);
      } else {
        // A minus sign is accepted either at the front or, when absent there, at the end, so "12-"
        // parses like "-12".
        ch = data_str.charAt(data_str.length() - 1);
        if (ch == '-') {
          negative = true;
          data_str = data_str.substring(0, data_str.length() - 1);
        }
      }

      // The patterns are tried in order and the first full match wins, so "1.234" is read by the
      // first pattern as the decimal 1.234 and not as the thousands-grouped 1234.
      Pattern pat[] = {
          Pattern.compile("((?:\\d+(?:,\\d\\d\\d)*)?)\\.((?:\\d*)?)"),  // example: 1,123,456.78
          Pattern.compile("((?:\\d+(?:\\.\\d\\d\\d)*)?),((?:\\d*)?)"),  // example: 1.123.456,78
          Pattern.compile("((?:\\d+(?:,\\d\\d\\d)*)?)"),                // example: 1,123,456
          Pattern.compile("((?:\\d+(?:\\.\\d\\d\\d)*)?)")               // example: 1.123.456
      };
      String num_str, rem_str;
      Matcher mat;
      for (int i = 0; i < pat.length; i++) {
        mat = pat[i].matcher(data_str);
        if (mat.matches()) {
          num_str = mat.group(1);
          num_str = num_str.replaceAll("\\.|,", "");
          int ival = 0;
          if (num_str.length() > 0)
            ival = Integer.parseInt(num_str, 10);

          int dval = 0;
          rem_str = "";
          // Only the two decimal patterns have a second group; a fraction of zeros only, as in
          // "12.00", still counts as an integer.
          if (mat.groupCount() > 1) {
            rem_str = mat.group(2);
            if (rem_str.length() > 0)
              dval = rem_str.matches("0*") ? 0 : 1;
          }
          // For example, "1,234.50" gives num_str "1234" and rem_str "50", so a Double 1234.50 is
          // returned; "1,234" returns Integer 1234.
          if (dval == 0) {
            // integer
            return negative ? 0 - ival : ival;
          } else {
            // double
            return Double.valueOf((negative ? "-" : "") + num_str + "." + rem_str);
          }

        }
      }

      throw new ParseException("cannot parse number '" + data_str + "'", 0);
    }

    return null;
  }

  public static String getStringFromNumber(Number num) {
    return getStringFromNumber(num, 2, true, true);
  }

  /**
   * format a number with thousands seperator and decimals
   * 
   * @param num             the number to be formatted
   * @param max_dec         maximum decimals to display
   * @param fixed_dec       should be always display max_dec decimals
   * @param constrain_fixed should be constrain decimals to max_decimals
   * @return the formatted String or a empty String if num is null
   */
  public static String getStringFromNumber(Number num, int max_dec, boolean fixed_dec, boolean constrain_fixed) {
    if (num == null)
      return "";

    String num_str = num.toString();
    // Double.toString switches to exponent notation for large or small values, so the value is
    // expanded to plain digits first.
    if (num_str.indexOf('E') != -1)
      num_str = new BigDecimal(num_str).stripTrailingZeros().toPlainString();
    int idx_delim = num_str.indexOf('.');
    if (idx_delim == -1) {
      idx_delim = num_str.length();
      // With fixed_dec, an integer gets a trailing '.' so that the decimal branch below pads
      // zeros, turning 12 into "12,00".
      if (fixed_dec)
        num_str += '.';
    }

    String res = "";
    // The sign is moved to the result and idx_delim shifted so that grouping counts only digits.
    if (num_str.charAt(0) == '-') {
      res = "-";
      num_str = num_str.substring(1);
      idx_delim--;
    }

    String sep = ".";
    int ndec = 0;
    for (int i = 0; i < idx_delim; i++) {
      res += num_str.charAt(i);
      // A '.' follows position i when the digits left of the delimiter remaining after it are a
      // multiple of three: for 1234567, idx_delim is 7, so dots follow i=0 and i=3, giving
      // "1.234.567".
      if (i + 1 < idx_delim)            // no seperator in front of first element
        if ((i + 1) % 3 == idx_delim % 3)
          res += sep;                    // only thousands separator
    }

    if (idx_delim < num_str.length()) {
      sep = ",";
      res += sep;
      for (int i = idx_delim + 1; i < num_str.length(); i++) {
        res += num_str.charAt(i);
        ++ndec;
        // With constrain_fixed, digits beyond max_dec are cut off without rounding: 1.2345 with
        // max_dec 2 yields "1,23".
        if (constrain_fixed && ndec == max_dec)
          break;
      }

      if (fixed_dec) {
        for (; ndec < max_dec; ndec++)
          res += '0';
      }
    }

    return res;
  }

  public static Date getDateFromString(String date_str) throws ParseException {
    Date dt = null;
    date_str = date_str.trim();

    int len = date_str.length();
    if (len > 0) {
      Pattern pat_str[] = {
          Pattern.compile("((?:\\d{2})|(?:\\d{4}))(\\d{2})(\\d{2})"),   // example: 20191231
          Pattern.compile("((?:\\d{2})|(?:\\d{4}))-(\\d{1,2})-(\\d{1,2})"), // example: 2019-12-31
          Pattern.compile("(\\d{1,2})/(\\d{1,2})/((?:\\d{2})|(?:\\d{4}))"),  // example: 12/31/2019
          Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.((?:\\d{2})|(?:\\d{4}))")  // example: 31.12.2019
      };
      GregorianCalendar gcal = new GregorianCalendar();
      // Two-digit years up to ten years after the current one map to 20xx, and the rest to 19xx;
      // in 2024, "34" becomes 2034 and "35" becomes 1935.
      int curr_year = gcal.get(Calendar.YEAR) - 2000;

      // order: dd, mm, yyyy
      int o_day[] = {3, 3, 2, 1};
      int o_mon[] = {2, 2, 1, 2};
      int o_year[] = {1, 1, 3, 3};
      for (int i = 0; i < pat_str.length; i++) {
        Matcher mat = pat_str[i].matcher(date_str);
        // In the compact layout the year group tries two digits first, so "191231" reads as year
        // 19 while "20191231" backtracks to a four-digit year.
        if (mat.matches()) {
          int day = Integer.parseInt(mat.group(o_day[i]), 10);
          int mon = Integer.parseInt(mat.group(o_mon[i]), 10);
          int year = Integer.parseInt(mat.group(o_year[i]), 10);
          if (year < 100) {
            if (year <= curr_year + 10)
              year += 2000;
            else
              year += 1900;
          }
          // Calendar months are zero-based, hence mon - 1.
          gcal = new GregorianCalendar(year, mon - 1, day);
          dt = gcal.getTime();
          break;
        }
      }

      if (dt == null)
        throw new ParseException("cannot parse date '" + date_str + "'", 0);
    }

    return dt;
  }

  /**
   * A null date yields an empty string.
   */
  public static String getStringFromDate(Date dt) {
    String res = "";
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
    synchronized (fmt) {
      if (dt != null)
        res = fmt.format(dt);
    }
    return res;
  }


}
