/*
 * Collects the app's constants: the shared preferences name, event keys, caps on saved and
 * search-history counts, search delays, the minimum degree change, the arrow rotation period and
 * the in-app product ids. Because it extends BaseConstant, it also exposes the inherited
 * constants, such as the animation time S reads through it.
 */
package compet.gpscompass.other;

import common.util.BaseConstant;

public interface $ extends BaseConstant {

    String SP_NAME = "compet_compass_shared_preference";
    String WORD_DIVIDER = ",";
    String SAVED_DATA_ON_DISK_CHANGED = "saved_data_on_disk_changed";
    String DELETE_ALL_DATABASE = "deleted_all_database";
    String REBUILD_COMPASS = "rebuild_compass";
    String GET_MAP_ASYNC = "get_map_async";
    int MAX_CNT_SEARCH_HISTORY = 50;
    int MAX_CNT_SAVE_DATA = 50;
    long DELAY_SEARCH_LOCATION_SHORT = 2 * 1000;
    long DELAY_SEARCH_LOCATION_LONG = 4 * 1000;
    double MIN_DEGREE_DIFF = 0.5;
    long PERIOD_TIME_TO_ARROW_ROTATION_DISABLED = 800;
    String SKU_BUY_PRO = "compet.gpscompass.buy.pro";
    String[] SKU_DONATES = {
            "compet.gpscompass.donate.one",
            "compet.gpscompass.donate.two",
            "compet.gpscompass.donate.three",
            "compet.gpscompass.donate.four",
            "compet.gpscompass.donate.five"
    };
    long READ_DATA_DELAY_TIME = 60;
    long DELAY_LOAD_DATA = 100;
}
