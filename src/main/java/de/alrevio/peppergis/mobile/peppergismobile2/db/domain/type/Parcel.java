package de.alrevio.peppergis.mobile.peppergismobile2.db.domain.type;

import de.alrevio.peppergis.mobile.peppergismobile2.db.dao.DecoratedCursor;
import de.alrevio.peppergis.mobile.peppergismobile2.util.FormUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.ralsarix.util.StringUtil;
import org.ralsarix.util.datatypes.Tupel;

/**
 * An address with position and server id. It has no table of its own: an owner embeds it through
 * columns named prefix_country, prefix_postcode and so on (see createColumns and
 * createEmbeddedMap). Two parcels are equal when all their values are equal.
 */
public class Parcel {

    /**
     * Unprefixed column names; COLUMNS[i] is typed TYPES[i].
     */
    private static final String[] COLUMNS = new String[]{"country", "postcode", "city", "district", "street",
            "house_number", "house_number_extension", "lat", "lon", "external_id"};

    public static final String[] TYPES = new String[]{"TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
            "TEXT", "TEXT", "REAL", "REAL", "INTEGER"};

    private String country;
    private String postcode;
    private String city;
    private String district;
    private String street;
    private String houseNumber;
    private String houseNumberExtension;
    private Double lat;
    private Double lon;
    private Long externalId;

    public Parcel() {
    }

    public Parcel(String country, String postcode, String city, String district, String street, String houseNumber,
                  String houseNumberExtension, Double lat, Double lon, Long externalId) {
        this.country = country;
        this.postcode = postcode;
        this.city = city;
        this.district = district;
        this.street = street;
        this.houseNumber = houseNumber;
        this.houseNumberExtension = houseNumberExtension;
        this.lat = lat;
        this.lon = lon;
        this.externalId = externalId;
    }

    /**
     * Reads the columns createColumns(prefix) names.
     */
    public Parcel(DecoratedCursor cursor, String prefix) {
        String[] columns = createColumns(prefix);
        country = cursor.getString(columns[0]);
        postcode = cursor.getString(columns[1]);
        city = cursor.getString(columns[2]);
        district = cursor.getString(columns[3]);
        street = cursor.getString(columns[4]);
        houseNumber = cursor.getString(columns[5]);
        houseNumberExtension = cursor.getString(columns[6]);
        lat = cursor.getDouble(columns[7]);
        lon = cursor.getDouble(columns[8]);
        externalId = cursor.getLong(columns[9]);
    }

    /**
     * The column names for an owner's prefix, e.g. "deliverer_location_house_number", in the order
     * of TYPES.
     */
    public static String[] createColumns(String prefix) {
        String[] ret = new String[COLUMNS.length];
        for (int i = 0; i < COLUMNS.length; i++) {
            ret[i] = prefix + "_" + COLUMNS[i];
        }
        return ret;
    }

    /**
     * Maps each prefixed column to (prefix, unprefixed column): the dao gets the parcel through the
     * owner's getter named after the prefix and the value through the parcel's getter named after
     * the column.
     */
    public static Map<String, Tupel<String, String>> createEmbeddedMap(String prefix) {
        Map<String, Tupel<String, String>> ret = new HashMap<>();
        for (String column : COLUMNS) {
            ret.put(prefix + "_" + column, new Tupel<>(prefix, column));
        }
        return ret;
    }

    /**
     * The address as lines of text: street and house number, district if set, then country,
     * postcode and city.
     */
    public static String getParcelText(Parcel parcel) {
        return StringUtil.implode(FormUtil.formatAddress(parcel.getCountry(), parcel.getPostcode(), parcel.getCity(),
                parcel.getDistrict(), parcel.getStreet(), parcel.getHouseNumber(), parcel.getHouseNumberExtension()), "\n");
    }

    public String getCountry() {
        return country;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getHouseNumberExtension() {
        return houseNumberExtension;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public Long getExternalId() {
        return externalId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Parcel)) {
            return false;
        }
        Parcel other = (Parcel) obj;
        return Objects.equals(country, other.country) && Objects.equals(postcode, other.postcode)
                && Objects.equals(city, other.city) && Objects.equals(district, other.district)
                && Objects.equals(street, other.street) && Objects.equals(houseNumber, other.houseNumber)
                && Objects.equals(houseNumberExtension, other.houseNumberExtension)
                && Objects.equals(lat, other.lat) && Objects.equals(lon, other.lon)
                && Objects.equals(externalId, other.externalId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(country, postcode, city, district, street, houseNumber, houseNumberExtension, lat, lon,
                externalId);
    }
}
