/*
 * Holds one saved location reading: the save time, address, coordinates, altitude and four
 * direction entries, each kept as a string in a column named by its @ColumnInfo annotation. The
 * direction entries are stored as JSON text. Each setter serializes an Info, and each getter
 * parses the text again into an Info, so an edit made to a returned Info changes nothing until it
 * is passed back through a setter. expression builds a plain-text summary for sharing or copying,
 * and decorate writes a styled summary into a TextView.
 */
package compet.gpscompass.database;

import android.content.Context;
import android.widget.TextView;

import common.database.BaseModelEx;
import common.database.ColumnInfo;
import common.util.BaseStatic;
import common.util.MathU;

import compet.gpscompass.R;
import compet.gpscompass.models.Info;
import compet.gpscompass.other.U;

public class SavedDataModel extends BaseModelEx {
    @ColumnInfo(value = "id")
    private String id;
    @ColumnInfo(value = "save_time")
    private String saveTime;
    @ColumnInfo(value = "address")
    private String address;
    @ColumnInfo(value = "latitude")
    private String latitude;
    @ColumnInfo(value = "longitude")
    private String longitude;
    @ColumnInfo(value = "altitude")
    private String altitude;
    /**
     * This field holds the north entry, but its column is named compass_info rather than
     * north_info like the other three directions; the annotation value is the name the table uses.
     */
    @ColumnInfo(value = "compass_info")
    private String northInfo;
    @ColumnInfo(value = "east_info")
    private String eastInfo;
    @ColumnInfo(value = "south_info")
    private String southInfo;
    @ColumnInfo(value = "west_info")
    private String westInfo;
    @ColumnInfo(value = "image_name")
    private String imgName;

    /**
     * Every instance made by this constructor already carries its key from autoGenId, before any
     * setter runs.
     */
    public SavedDataModel() {
        id = autoGenId();
    }

    public String expression(Context context) {
        // The stored text is turned back into a long and formatted with the pattern held in the
        // date_format string resource.
        String saveTimeStr = U.formatDate(MathU.parseLong(saveTime), context.getString(R.string.date_format));
        // Nine label and value pairs, separated by blank lines, in this order: time, address,
        // latitude, longitude, altitude, north, east, south, west. The four direction values are
        // inserted as their raw JSON text, not as decoded Info objects.
        return String.format(BaseStatic.numberFormatLocale, "%s: %s\n\n%s: %s\n\n%s: %s\n\n%s: %s\n\n%s: %s\n\n%s: %s\n\n%s: %s\n\n%s: %s\n\n%s: %s",
                context.getString(R.string.datetime), saveTimeStr,
                context.getString(R.string.address), address,
                context.getString(R.string.latitude), latitude,
                context.getString(R.string.longitude), longitude,
                context.getString(R.string.altitude), altitude,
                context.getString(R.string.north), northInfo,
                context.getString(R.string.east), eastInfo,
                context.getString(R.string.south), southInfo,
                context.getString(R.string.west), westInfo);
    }

    @Override
    public String getId() {
        return id;
    }

    public long getSaveTime() {
        return MathU.parseLong(saveTime);
    }

    public void setSaveTime(long saveTime) {
        // Concatenation stores the long in decimal form; for example 1500 is stored as "1500",
        // which getSaveTime parses back.
        this.saveTime = "" + saveTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    /**
     * Parses the stored text on every call; the latitude column itself stays a string.
     */
    public double getLatitudeDouble() {
        return MathU.parseDouble(latitude);
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public double getLongitudeDouble() {
        return MathU.parseDouble(longitude);
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public Info getNorthInfo() {
        return U.jsonToObject(northInfo, Info.class);
    }

    public void setNorthInfo(Info info) {
        northInfo = U.objToJson(info);
    }

    public Info getEastInfo() {
        return U.jsonToObject(eastInfo, Info.class);
    }

    public void setEastInfo(Info info) {
        eastInfo = U.objToJson(info);
    }

    public Info getSouthInfo() {
        return U.jsonToObject(southInfo, Info.class);
    }

    public void setSouthInfo(Info info) {
        southInfo = U.objToJson(info);
    }

    public Info getWestInfo() {
        return U.jsonToObject(westInfo, Info.class);
    }

    public void setWestInfo(Info info) {
        this.westInfo = U.objToJson(info);
    }

    public String getImgName() {
        return imgName;
    }

    public void setImgName() {
        // The name is the current System.nanoTime value as text. That clock counts from an
        // arbitrary origin, so the name holds no calendar time.
        imgName = "" + System.nanoTime();
    }

    /**
     * Expects rootInfo.list to be ordered north, east, south, west at indexes 0 to 3. A null root,
     * a null list or fewer than four entries leaves all four fields unchanged, and entries after
     * index 3 are ignored.
     */
    public void updateCompassInfo(Info rootInfo) {
        if (rootInfo == null || rootInfo.list == null || rootInfo.list.size() < 4) {
            return;
        }
        setNorthInfo(rootInfo.list.get(0));
        setEastInfo(rootInfo.list.get(1));
        setSouthInfo(rootInfo.list.get(2));
        setWestInfo(rootInfo.list.get(3));
    }

    public void decorate(Context context, TextView tv) {
        // Each plain field is wrapped as a titled Info with one untitled child, so it is rendered
        // the same way as the direction entries that follow.
        new Info(context.getString(R.string.address)).addNode(new Info(null, address)).decorate(tv);
        new Info(context.getString(R.string.latitude)).addNode(new Info(null, latitude)).decorate(tv);
        new Info(context.getString(R.string.longitude)).addNode(new Info(null, longitude)).decorate(tv);
        new Info(context.getString(R.string.altitude)).addNode(new Info(null, altitude)).decorate(tv);
        // The four direction entries are appended after the four plain fields, in north, east,
        // south, west order.
        getNorthInfo().decorate(tv);
        getEastInfo().decorate(tv);
        getSouthInfo().decorate(tv);
        getWestInfo().decorate(tv);
    }
}
