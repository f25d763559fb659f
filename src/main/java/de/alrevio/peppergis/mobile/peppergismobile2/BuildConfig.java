package de.alrevio.peppergis.mobile.peppergismobile2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.alrevio.peppergis.mobile.peppergismobile2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "2.44.5.53";
  public static final int TOUR_START_PAST_GAP = 0;
  public static final int TOUR_START_FUTURE_GAP = 2;
  public static final int TOUR_SHOW_PAST_GAP = 3;
  public static final int TOUR_SHOW_FUTURE_GAP = 3;
  public static final int HISTORY_AREA_TOUR_START_PAST_GAP = 0;
  public static final int HISTORY_AREA_TOUR_START_FUTURE_GAP = 1;
  public static final int HISTORY_AREA_TOUR_SHOW_PAST_GAP = 3;
  public static final int HISTORY_AREA_TOUR_SHOW_FUTURE_GAP = 3;
  public static final String CUSTOMER_NUMBER = "egro";
  public static final String[] URLS = {System.getProperty("peppergis.url", "https://beta2.server.example:9001/peppergis-testing-044-6-rolling-mobile")};
}
