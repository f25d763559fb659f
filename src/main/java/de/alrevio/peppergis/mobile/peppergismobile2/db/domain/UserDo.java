/*
 * Describes one row of the "user" table and turns it into a Java object. A static block puts
 * together the parallel COLUMNS and TYPES schema arrays from the class's own columns and the
 * prefixed columns of an embedded Parcel. Three constructors fill the fields: one leaves them
 * empty, one takes every value, and one reads them from a DecoratedCursor by column name. The two
 * icon columns are held as BigData wrappers bound to an InternalStorageHandler. getBigDatas,
 * getBigDataColumns and getEmbeddedMap hand these wrappers and the Parcel's column mapping to code
 * that works through the two implemented interfaces.
 */
package de.alrevio.peppergis.mobile.peppergismobile2.db.domain;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.FileReferencingDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.interfaces.WithEmbeddedDo;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.BigData;
import de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type.Parcel;
import de.alrevio.peppergis.mobile.peppergismobile2.util.DelivererType;
import de.alrevio.peppergis.mobile.peppergismobile2.util.InternalStorageHandler;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.ralsarix.util.datatypes.Tupel;

/**
 * One user record with names, login, surcharge and flat-charge settings, per-weekday working
 * times, working dates, sync flag, app URL, deliverer type and deliverer location. It fulfils
 * FileReferencingDo through getBigDatas and getBigDataColumns, and WithEmbeddedDo through
 * getEmbeddedMap.
 */
public final class UserDo extends AbstractDo implements FileReferencingDo, WithEmbeddedDo {
    public static final String TABLENAME = "user";

    /**
     * These column constants do two jobs: they build the schema arrays and they are the keys the
     * cursor constructor reads with. Renaming one changes both places together.
     */
    public static final String COL_USER_ICON = "user_icon";
    public static final String COL_FIRST_NAME = "first_name";
    public static final String COL_LAST_NAME = "last_name";
    public static final String COL_DEFAULT_ICON = "default_icon";
    public static final String COL_LOGIN = "login";
    public static final String COL_PASSWORD = "password";
    public static final String COL_NIGHT_SURCHARGE_PERCENTAGE = "night_surcharge_percentage";
    public static final String COL_NIGHT_SURCHARGE_START = "night_surcharge_start";
    public static final String COL_NIGHT_SURCHARGE_END = "night_surcharge_end";
    public static final String COL_NIGHT_SURCHARGE_MIN_DURATION = "night_surcharge_min_duration";
    public static final String COL_DAY_FLAT_CHARGE = "day_flat_charge";
    public static final String COL_MONTH_FLAT_CHARGE = "month_flat_charge";
    public static final String COL_GPS_ACTIVE = "gps_active";
    public static final String COL_HOURLY_WAGE_RATE = "hourly_wage_rate";
    public static final String COL_MONDAY_WORKING_TIME = "monday_working_time";
    public static final String COL_TUESDAY_WORKING_TIME = "tuesday_working_time";
    public static final String COL_WEDNESDAY_WORKING_TIME = "wednesday_working_time";
    public static final String COL_THURSDAY_WORKING_TIME = "thursday_working_time";
    public static final String COL_FRIDAY_WORKING_TIME = "friday_working_time";
    public static final String COL_SATURDAY_WORKING_TIME = "saturday_working_time";
    public static final String COL_SUNDAY_WORKING_TIME = "sunday_working_time";
    public static final String COL_HOLIDAYS_PER_YEAR = "holidays_per_year";
    public static final String COL_START_WORKING_DATE = "start_working_date";
    public static final String COL_END_WORKING_DATE = "end_working_date";
    public static final String COL_INIT_SYNC = "init_sync";
    public static final String COL_APK_URL = "apk_url";

    /**
     * Prefix given to Parcel.createColumns, to the Parcel cursor constructor and to
     * Parcel.createEmbeddedMap. Because all three use it, the location's schema columns, the
     * columns read back and the embedded map share the same prefixed names.
     */
    public static final String PREFIX_DELIVERER_LOCATION = "deliverer_location";
    public static final String COL_DELIVERER_TYPE = "deliverer_type";

    /**
     * COLUMNS and TYPES are parallel arrays: COLUMNS[i] names a column and TYPES[i] is its SQL
     * type. Index 0 is always "id".
     */
    public static final String[] COLUMNS;
    public static final String[] TYPES;
    static {
        // The name/type pairs go into a list first because the final array length also depends on
        // how many columns Parcel adds, and that count is not a constant here.
        List<Tupel<String, String>> temp = new LinkedList<>();
        temp.add(new Tupel<String, String>("id", "INTEGER"));
        temp.add(new Tupel<String, String>(COL_USER_ICON, "TEXT"));
        temp.add(new Tupel<String, String>(COL_FIRST_NAME, "TEXT"));
        temp.add(new Tupel<String, String>(COL_LAST_NAME, "TEXT"));
        temp.add(new Tupel<String, String>(COL_DEFAULT_ICON, "TEXT"));
        temp.add(new Tupel<String, String>(COL_LOGIN, "TEXT"));
        temp.add(new Tupel<String, String>(COL_PASSWORD, "TEXT"));
        temp.add(new Tupel<String, String>(COL_NIGHT_SURCHARGE_PERCENTAGE, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_NIGHT_SURCHARGE_START, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_NIGHT_SURCHARGE_END, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_NIGHT_SURCHARGE_MIN_DURATION, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_DAY_FLAT_CHARGE, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_MONTH_FLAT_CHARGE, "INTEGER"));
        // gps_active is stored as an INTEGER even though the field is a Boolean. The cursor
        // constructor reads it back with getBoolean, and init_sync is handled the same way.
        temp.add(new Tupel<String, String>(COL_GPS_ACTIVE, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_HOURLY_WAGE_RATE, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_MONDAY_WORKING_TIME, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_TUESDAY_WORKING_TIME, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_WEDNESDAY_WORKING_TIME, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_THURSDAY_WORKING_TIME, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_FRIDAY_WORKING_TIME, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_SATURDAY_WORKING_TIME, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_SUNDAY_WORKING_TIME, "INTEGER"));
        // REAL matches the Double field holidays_per_year, the only non-integer number column.
        temp.add(new Tupel<String, String>(COL_HOLIDAYS_PER_YEAR, "REAL"));
        // Both working dates are stored as INTEGER columns and turned into Date objects by getDate
        // in the cursor constructor.
        temp.add(new Tupel<String, String>(COL_START_WORKING_DATE, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_END_WORKING_DATE, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_INIT_SYNC, "INTEGER"));
        temp.add(new Tupel<String, String>(COL_APK_URL, "TEXT"));
        // The deliverer type is kept as TEXT and read back with getEnum against DelivererType.
        temp.add(new Tupel<String, String>(COL_DELIVERER_TYPE, "TEXT"));
        {
            // Parcel's columns are added after all of the class's own columns. The loop reads
            // parcel_types[i] for every index of parcel_columns, so Parcel.TYPES must have at
            // least as many entries as createColumns returns, in the same order, or the static
            // initialiser throws ArrayIndexOutOfBoundsException.
            String[] parcel_columns = Parcel.createColumns(PREFIX_DELIVERER_LOCATION);
            String[] parcel_types = Parcel.TYPES;
            for (int i = 0; i < parcel_columns.length; i++) {
                temp.add(new Tupel<String, String>(parcel_columns[i], parcel_types[i]));
            }
        }
        // Lets create nice and small arrays
        COLUMNS = new String[temp.size()];
        // Both arrays get the list's size, so they always have the same length. With 28 own
        // entries (id through deliverer_type) and k Parcel columns, each array holds 28 + k
        // entries.
        TYPES = new String[temp.size()];
        // One counter fills both arrays in list order, which keeps each name and its type at the
        // same index.
        int i = 0;
        for (Tupel<String, String> t : temp) {
            COLUMNS[i] = t.getElement1();
            TYPES[i] = t.getElement2();
            i++;
        }
    }

    /**
     * The icons are BigData wrappers rather than raw arrays, so their bytes are reached through
     * the InternalStorageHandler the wrapper was built with. The setters write into the existing
     * wrapper instead of replacing it.
     */
    private BigData user_icon;
    private String first_name;
    private String last_name;
    private BigData default_icon;
    private String login;
    private String password;
    /**
     * Boxed types let every scalar field hold null. The empty constructor leaves all of them null.
     */
    private Integer night_surcharge_percentage;
    private Integer night_surcharge_start;
    private Integer night_surcharge_end;
    private Integer night_surcharge_min_duration;
    private Integer day_flat_charge;
    private Integer month_flat_charge;
    private Boolean gps_active;
    private Integer hourly_wage_rate;
    private Integer monday_working_time;
    private Integer tuesday_working_time;
    private Integer wednesday_working_time;
    private Integer thursday_working_time;
    private Integer friday_working_time;
    private Integer saturday_working_time;
    private Integer sunday_working_time;
    private Double holidays_per_year;
    private Date start_working_date;
    private Date end_working_date;
    private Boolean init_sync;
    private String apk_url;
    private DelivererType deliverer_type;
    /**
     * The first two constructors and setDelivererLocation put an empty Parcel in place of null, so
     * code using those paths can call methods on it without a null check.
     */
    private Parcel deliverer_location;

    /**
     * Creates a user with no values: both icon wrappers hold a null array and the location is an
     * empty Parcel, so the wrapper and Parcel fields are set even before any setter runs.
     */
    public UserDo(InternalStorageHandler internalStorageHandler) {
        super();
        // The (byte[]) cast picks the BigData constructor that takes a byte array for the null
        // argument.
        this.user_icon = new BigData(internalStorageHandler, (byte[]) null);
        this.default_icon = new BigData(internalStorageHandler, (byte[]) null);
        this.deliverer_location = new Parcel();
    }

    /**
     * Takes every field value at once. Note that deliverer_location comes before deliverer_type
     * here, the reverse of their order in the schema arrays. Each icon array is wrapped in a new
     * BigData bound to the given storage handler.
     */
    public UserDo(InternalStorageHandler internalStorageHandler,
                  byte[] user_icon,
                  String first_name,
                  String last_name,
                  byte[] default_icon,
                  String login,
                  String password,
                  Integer night_surcharge_percentage,
                  Integer night_surcharge_start,
                  Integer night_surcharge_end,
                  Integer night_surcharge_min_duration,
                  Integer day_flat_charge,
                  Integer month_flat_charge,
                  Boolean gps_active,
                  Integer hourly_wage_rate,
                  Integer monday_working_time,
                  Integer tuesday_working_time,
                  Integer wednesday_working_time,
                  Integer thursday_working_time,
                  Integer friday_working_time,
                  Integer saturday_working_time,
                  Integer sunday_working_time,
                  Double holidays_per_year,
                  Date start_working_date,
                  Date end_working_date,
                  Boolean init_sync,
                  String apk_url,
                  Parcel deliverer_location,
                  DelivererType deliverer_type) {
        super();
        this.user_icon = new BigData(internalStorageHandler, user_icon);
        this.first_name = first_name;
        this.last_name = last_name;
        this.default_icon = new BigData(internalStorageHandler, default_icon);
        this.login = login;
        this.password = password;
        this.night_surcharge_percentage = night_surcharge_percentage;
        this.night_surcharge_start = night_surcharge_start;
        this.night_surcharge_end = night_surcharge_end;
        this.night_surcharge_min_duration = night_surcharge_min_duration;
        this.day_flat_charge = day_flat_charge;
        this.month_flat_charge = month_flat_charge;
        this.gps_active = gps_active;
        this.hourly_wage_rate = hourly_wage_rate;
        this.monday_working_time = monday_working_time;
        this.tuesday_working_time = tuesday_working_time;
        this.wednesday_working_time = wednesday_working_time;
        this.thursday_working_time = thursday_working_time;
        this.friday_working_time = friday_working_time;
        this.saturday_working_time = saturday_working_time;
        this.sunday_working_time = sunday_working_time;
        this.holidays_per_year = holidays_per_year;
        this.start_working_date = start_working_date;
        this.end_working_date = end_working_date;
        this.init_sync = init_sync;
        this.apk_url = apk_url;
        // A null location becomes an empty Parcel, the same rule as in setDelivererLocation.
        this.deliverer_location = (deliverer_location != null) ? deliverer_location : new Parcel();
        this.deliverer_type = deliverer_type;
    }

    /**
     * Builds a user from the cursor's current row. super(decoratedCursor) lets AbstractDo read its
     * own part first. Each value is then looked up by its column constant, and the storage handler
     * is passed on so the two icon columns come back as BigData.
     */
    public UserDo(DecoratedCursor decoratedCursor, InternalStorageHandler internalStorageHandler) {
        super(decoratedCursor);
        this.user_icon = decoratedCursor.getBigdata(COL_USER_ICON, internalStorageHandler);
        this.first_name = decoratedCursor.getString(COL_FIRST_NAME);
        this.last_name = decoratedCursor.getString(COL_LAST_NAME);
        this.default_icon = decoratedCursor.getBigdata(COL_DEFAULT_ICON, internalStorageHandler);
        this.login = decoratedCursor.getString(COL_LOGIN);
        this.password = decoratedCursor.getString(COL_PASSWORD);
        this.night_surcharge_percentage = decoratedCursor.getInteger(COL_NIGHT_SURCHARGE_PERCENTAGE);
        this.night_surcharge_start = decoratedCursor.getInteger(COL_NIGHT_SURCHARGE_START);
        this.night_surcharge_end = decoratedCursor.getInteger(COL_NIGHT_SURCHARGE_END);
        this.night_surcharge_min_duration = decoratedCursor.getInteger(COL_NIGHT_SURCHARGE_MIN_DURATION);
        this.day_flat_charge = decoratedCursor.getInteger(COL_DAY_FLAT_CHARGE);
        this.month_flat_charge = decoratedCursor.getInteger(COL_MONTH_FLAT_CHARGE);
        this.gps_active = decoratedCursor.getBoolean(COL_GPS_ACTIVE);
        this.hourly_wage_rate = decoratedCursor.getInteger(COL_HOURLY_WAGE_RATE);
        this.monday_working_time = decoratedCursor.getInteger(COL_MONDAY_WORKING_TIME);
        this.tuesday_working_time = decoratedCursor.getInteger(COL_TUESDAY_WORKING_TIME);
        this.wednesday_working_time = decoratedCursor.getInteger(COL_WEDNESDAY_WORKING_TIME);
        this.thursday_working_time = decoratedCursor.getInteger(COL_THURSDAY_WORKING_TIME);
        this.friday_working_time = decoratedCursor.getInteger(COL_FRIDAY_WORKING_TIME);
        this.saturday_working_time = decoratedCursor.getInteger(COL_SATURDAY_WORKING_TIME);
        this.sunday_working_time = decoratedCursor.getInteger(COL_SUNDAY_WORKING_TIME);
        this.holidays_per_year = decoratedCursor.getDouble(COL_HOLIDAYS_PER_YEAR);
        this.start_working_date = decoratedCursor.getDate(COL_START_WORKING_DATE);
        this.end_working_date = decoratedCursor.getDate(COL_END_WORKING_DATE);
        this.init_sync = decoratedCursor.getBoolean(COL_INIT_SYNC);
        this.apk_url = decoratedCursor.getString(COL_APK_URL);
        // The location is read from the columns that carry PREFIX_DELIVERER_LOCATION, matching the
        // names Parcel.createColumns added to the schema.
        this.deliverer_location = new Parcel(decoratedCursor, PREFIX_DELIVERER_LOCATION);
        // getEnum is given the enum class so it can turn the stored TEXT back into a DelivererType
        // constant.
        this.deliverer_type = decoratedCursor.getEnum(DelivererType.class, COL_DELIVERER_TYPE);
    }

    /**
     * Returns the wrapper's bytes, not the BigData object, so callers never get hold of the
     * wrapper through this getter.
     */
    public byte[] getUserIcon() {
        return this.user_icon.getDataAsByteArray();
    }
    /**
     * Writes into the existing wrapper, so the same object that getBigDatas returns now holds the
     * new bytes.
     */
    public void setUserIcon(byte[] user_icon) {
        this.user_icon.setDataAsByteArray(user_icon);
    }

    public String getFirstName() {
        return this.first_name;
    }
    public void setFirstName(String first_name) {
        this.first_name = first_name;
    }

    public String getLastName() {
        return this.last_name;
    }
    public void setLastName(String last_name) {
        this.last_name = last_name;
    }

    /**
     * Works like getUserIcon, but reads the default_icon wrapper.
     */
    public byte[] getDefaultIcon() {
        return this.default_icon.getDataAsByteArray();
    }
    /**
     * Like setUserIcon, this changes the current wrapper rather than replacing it.
     */
    public void setDefaultIcon(byte[] default_icon) {
        this.default_icon.setDataAsByteArray(default_icon);
    }

    public String getLogin() {
        return this.login;
    }
    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return this.password;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getNightSurchargePercentage() {
        return this.night_surcharge_percentage;
    }
    public void setNightSurchargePercentage(Integer night_surcharge_percentage) {
        this.night_surcharge_percentage = night_surcharge_percentage;
    }

    public Integer getNightSurchargeStart() {
        return this.night_surcharge_start;
    }
    public void setNightSurchargeStart(Integer night_surcharge_start) {
        this.night_surcharge_start = night_surcharge_start;
    }

    public Integer getNightSurchargeEnd() {
        return this.night_surcharge_end;
    }
    public void setNightSurchargeEnd(Integer night_surcharge_end) {
        this.night_surcharge_end = night_surcharge_end;
    }

    public Integer getNightSurchargeMinDuration() {
        return this.night_surcharge_min_duration;
    }
    public void setNightSurchargeMinDuration(Integer night_surcharge_min_duration) {
        this.night_surcharge_min_duration = night_surcharge_min_duration;
    }

    public Integer getDayFlatCharge() {
        return this.day_flat_charge;
    }
    public void setDayFlatCharge(Integer day_flat_charge) {
        this.day_flat_charge = day_flat_charge;
    }

    public Integer getMonthFlatCharge() {
        return this.month_flat_charge;
    }
    public void setMonthFlatCharge(Integer month_flat_charge) {
        this.month_flat_charge = month_flat_charge;
    }

    public Boolean getGpsActive() {
        return this.gps_active;
    }
    public void setGpsActive(Boolean gps_active) {
        this.gps_active = gps_active;
    }

    public Integer getHourlyWageRate() {
        return this.hourly_wage_rate;
    }
    public void setHourlyWageRate(Integer hourly_wage_rate) {
        this.hourly_wage_rate = hourly_wage_rate;
    }

    public Integer getMondayWorkingTime() {
        return this.monday_working_time;
    }
    public void setMondayWorkingTime(Integer monday_working_time) {
        this.monday_working_time = monday_working_time;
    }

    public Integer getThursdayWorkingTime() {
        return this.thursday_working_time;
    }
    public void setThursdayWorkingTime(Integer thursday_working_time) {
        this.thursday_working_time = thursday_working_time;
    }

    public Integer getFridayWorkingTime() {
        return this.friday_working_time;
    }
    public void setFridayWorkingTime(Integer friday_working_time) {
        this.friday_working_time = friday_working_time;
    }

    public Integer getSaturdayWorkingTime() {
        return this.saturday_working_time;
    }
    public void setSaturdayWorkingTime(Integer saturday_working_time) {
        this.saturday_working_time = saturday_working_time;
    }

    public Integer getSundayWorkingTime() {
        return this.sunday_working_time;
    }
    public void setSundayWorkingTime(Integer sunday_working_time) {
        this.sunday_working_time = sunday_working_time;
    }

    public void setTuesdayWorkingTime(Integer tuesday_working_time) {
        this.tuesday_working_time = tuesday_working_time;
    }
    public Integer getTuesdayWorkingTime() {
        return this.tuesday_working_time;
    }

    public void setWednesdayWorkingTime(Integer wednesday_working_time) {
        this.wednesday_working_time = wednesday_working_time;
    }
    public Integer getWednesdayWorkingTime() {
        return this.wednesday_working_time;
    }

    public Double getHolidaysPerYear() {
        return this.holidays_per_year;
    }
    public void setHolidaysPerWeek(Double holidays_per_year) {
        this.holidays_per_year = holidays_per_year;
    }

    public Date getStartWorkingDate() {
        return this.start_working_date;
    }
    public void setStartWorkingDate(Date start_working_date) {
        this.start_working_date = start_working_date;
    }

    public Date getEndWorkingDate() {
        return this.end_working_date;
    }
    public void setEndWorkingDate(Date end_working_date) {
        this.end_working_date = end_working_date;
    }

    public Boolean getInitSync() {
        return this.init_sync;
    }
    public void setInitSync(Boolean init_sync) {
        this.init_sync = init_sync;
    }

    public String getApkUrl() {
        return this.apk_url;
    }
    public void setApkUrl(String apk_url) {
        this.apk_url = apk_url;
    }

    /**
     * Returns the live Parcel, not a copy, so changes made through the returned object change this
     * user's location.
     */
    public Parcel getDelivererLocation() {
        return deliverer_location;
    }
    /**
     * Null is swapped for an empty Parcel, which keeps the field non-null for any later call.
     */
    public void setDelivererLocation(Parcel deliverer_location) {
        this.deliverer_location = (deliverer_location != null) ? deliverer_location : new Parcel();
    }

    public DelivererType getDelivererType() {
        return deliverer_type;
    }
    public void setDelivererType(DelivererType deliverer_type) {
        this.deliverer_type = deliverer_type;
    }

    /**
     * Returns a new array on each call but the same BigData instances. Index 0 is user_icon and
     * index 1 is default_icon, matching the order in getBigDataColumns.
     */
    @Override
    public BigData[] getBigDatas() {
        return new BigData[] {
                this.user_icon,
                this.default_icon
        };
    }

    /**
     * Must keep the same order as getBigDatas: entry i here names the column of wrapper i there,
     * so COL_USER_ICON comes first and COL_DEFAULT_ICON second.
     */
    @Override
    public String[] getBigDataColumns() {
        return new String[] {
                COL_USER_ICON,
                COL_DEFAULT_ICON
        };
    }

    /**
     * Builds the embedded-column mapping from the same prefix used for the schema columns and the
     * cursor read, so all three refer to the same column names. A new map is created on each call.
     */
    @Override
    public Map<String, Tupel<String, String>> getEmbeddedMap() {
        return Parcel.createEmbeddedMap(PREFIX_DELIVERER_LOCATION);
    }
}
