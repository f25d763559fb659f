package de.alrevio.peppergis.mobile.peppergismobile2.util;

import java.io.Serializable;

public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * Replaces %N with parameters[N], and a backslash takes the next character literally, so "\%"
     * gives "%". A placeholder ends only at a non-digit, which is kept: "Hi %0!" with "Bob" gives
     * "Hi Bob!". A placeholder at the very end of message is dropped. "%" followed directly by a
     * non-digit throws NumberFormatException.
     */
    public static String resolveMessage(String message, Serializable ... parameters) {
        StringBuilder builder = new StringBuilder();
        StringBuilder paramBuilder = null;
        boolean escaping = false;
        boolean param = false;
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            switch (c) {
                case '\\':
                    if (!escaping) {
                        if (param) {
                            builder.append(parameters[Integer.parseInt(paramBuilder.toString())]);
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
                        if (param) {
                            builder.append(parameters[Integer.parseInt(paramBuilder.toString())]);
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
                                String paramStr = paramBuilder.toString();
                                int index = Integer.parseInt(paramStr);
                                builder.append(parameters[index]);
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

}
