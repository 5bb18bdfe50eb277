/*
 * Row model for one search-history entry. It stores latitude, longitude and address as text
 * columns and parses the two coordinates back to doubles when they are read.
 */
package compet.gpscompass.database;

import common.database.BaseModelEx;
import common.database.ColumnInfo;
import common.util.MathU;

public class SearchHistoryModel extends BaseModelEx {
    @ColumnInfo(value = "id")
    private String id;
    @ColumnInfo(value = "latitude")
    private String latitude;
    @ColumnInfo(value = "longitude")
    private String longitude;
    @ColumnInfo(value = "address")
    private String address;

    public SearchHistoryModel() {
        id = autoGenId();
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * String concatenation turns any argument into its text form, so a null argument is stored as
     * the text "null". That text still satisfies the not-null columns.
     */
    public void setLocation(Object latitude, Object longitude, Object address) {
        this.latitude = "" + latitude;
        this.longitude = "" + longitude;
        this.address = "" + address;
    }

    public double getLatitude() {
        return MathU.parseDouble(latitude);
    }

    public double getLongitude() {
        return MathU.parseDouble(longitude);
    }

    public String getAddress() {
        return address;
    }
}
