/*
 * Fills a message template by replacing each percent sign followed by decimal digits with the
 * parameter at that zero-based index. A backslash makes the next character literal, so a backslash
 * before a percent sign prints a percent sign and two backslashes print one. The scan keeps two
 * flags, escaping and param. The digits collected in paramBuilder are turned into a parameter when
 * a non-digit, another percent sign or a backslash ends them. For example, "Hello %0!" with "Bob"
 * becomes "Hello Bob!", and the '!' that ends the digits is still copied.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.util;

import java.io.Serializable;

public final class MessageUtil {

    private MessageUtil() {
    }

    public static String resolveMessage(String message, Serializable ... parameters) {
        StringBuilder builder = new StringBuilder();
        StringBuilder paramBuilder = null;
        boolean escaping = false;
        boolean param = false;
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            switch (c) {
                case '\\':
                    // Inside a parameter, a backslash first closes it, so "%1" followed by an
                    // escaped percent sign emits parameter 1 and then a literal percent sign.
                    if (!escaping) {
                        if (param) {
                            appendParameter(builder, paramBuilder, parameters);
                            param = false;
                        }
                        escaping = true;
                    } else {
                        builder.append('\\');
                        escaping = false;
                    }
                    break;
                case '%':
                    if (!escaping) {
                        // Two markers in a row, as in "%0%1", emit parameter 0 and then start
                        // collecting the next index at once.
                        if (param) {
                            appendParameter(builder, paramBuilder, parameters);
                        }
                        param = true;
                        paramBuilder = new StringBuilder();
                    } else {
                        builder.append(c);
                        escaping = false;
                    }
                    break;
                default:
                    if (!escaping) {
                        if (param) {
                            if (Character.isDigit(c)) {
                                paramBuilder.append(c);
                            } else {
                                // If a percent sign is followed directly by a non-digit, as in "%
                                // x", the digit buffer is empty and parseInt throws
                                // NumberFormatException.
                                appendParameter(builder, paramBuilder, parameters);
                                builder.append(c);
                                param = false;
                            }
                        } else {
                            builder.append(c);
                        }
                    } else {
                        builder.append(c);
                        escaping = false;
                    }
                    break;
            }
        }
        return builder.toString();
    }

    /** Appends the parameter whose index the digits in paramBuilder give. */
    private static void appendParameter(StringBuilder builder, StringBuilder paramBuilder, Serializable[] parameters) {
        // An index past the end of the array throws ArrayIndexOutOfBoundsException, and a null
        // parameter is appended as the text "null".
        builder.append(parameters[Integer.parseInt(paramBuilder.toString())]);
    }

}
