package de.alrevio.peppergis.mobile.peppergismobile2.log;

import android.util.Log;

public class Logger {

    private static final String PACKAGE_NAME = "de.alrevio.peppergis.mobile.peppergismobile2";

    private static final int PACKAGE_NAME_LENGTH = PACKAGE_NAME.length();

    private static final String PREFIX = "PEPPER";

    private static String getPrefix(Class<?> clazz) {
        String clName = clazz.getName();
        if (clName.startsWith(PACKAGE_NAME)) {
            clName = clName.substring(PACKAGE_NAME_LENGTH + 1);
        }
        return PREFIX + " [" + clName + "]";
    }

    /**
     * Sends a warning message to the log.
     *
     * @param clazz
     *            The class this log message occured in.
     * @param msg
     *            Message to log.
     */
    public static void warn(Class<?> clazz, String msg) {
        Log.w(getPrefix(clazz), msg);
    }

    /**
     * Sends a warning message to the log.
     *
     * @param clazz
     *            The class this log message occured in.
     * @param msg
     *            Message to log.
     * @param throwable
     *            Throwable containing the stacktrace to log.
     */
    public static void warn(Class<?> clazz, String msg, Throwable throwable) {
        Log.w(getPrefix(clazz), msg, throwable);
    }

    /**
     * Sends an error message to the log.
     *
     * @param clazz
     *            The class this log message occured in.
     * @param msg
     *            Message to log.
     */
    public static void error(Class<?> clazz, String msg) {
        Log.e(getPrefix(clazz), msg);
    }

    /**
     * Sends an error message to the log.
     *
     * @param clazz
     *            The class this log message occured in.
     * @param msg
     *            Message to log.
     * @param throwable
     *            Throwable containing the stacktrace to log.
     */
    public static void error(Class<?> clazz, String msg, Throwable throwable) {
        Log.e(getPrefix(clazz), msg, throwable);
    }

    /**
     * Sends an info message to the log.
     *
     * @param clazz
     *            The class this log message occured in.
     * @param msg
     *            Message to log.
     */
    public static void info(Class<?> clazz, String msg) {
        Log.i(getPrefix(clazz), msg);
    }

    /**
     * Sends an info message to the log.
     *
     * @param clazz
     *            The class this log message occured in.
     * @param msg
     *            Message to log.
     * @param throwable
     *            Throwable containing the stacktrace to log.
     */
    public static void info(Class<?> clazz, String msg, Throwable throwable) {
        Log.i(getPrefix(clazz), msg, throwable);
    }

}
