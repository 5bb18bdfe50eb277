/*
 * Manages the compass table and fills it on first use. chargeIfEmpty wraps any existing rings into
 * a selected "my compass" row and then calls insertBuiltinCompass. For each asset JSON, doCharge
 * parses the rings, saves them through RingManager and saves one compass row listing their ids.
 * All database access goes through the DatabaseHelper singleton, so DatabaseHelper.boot must have
 * run before any call here.
 */
package compet.gpscompass.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import common.database.BaseModelEx;
import common.database.BaseTableMan;

import compet.gpscompass.R;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;

import java.util.ArrayList;
import java.util.List;

/**
 * Master data
 * The built-in compass data are loaded from the asset json files
 */

public class CompassManager extends BaseTableMan {
    private static CompassManager ins;

    private static final String TABLE_NAME = "table_compass";

    public static final String COL_RING_IDS = "ring_id";
    public static final String COL_POSITION = "position";
    public static final String COL_IS_SELECTED = "is_selected";
    public static final String COL_TITLE = "title";
    public static final String COL_RING_CNT = "ring_cnt";

    public static CompassManager getIns() {
        return ins != null ? ins : (ins = new CompassManager());
    }

    private CompassManager() {
        super(TABLE_NAME, CompassModel.class);
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // Every column is text, so CompassModel stores numbers and booleans in string form, e.g.
        // position 3 as "3" and the selection flag as "true".
        String createTableQuery = "create table if not exists " +
                TABLE_NAME + " (" +
                "id" + " text primary key not null, " +
                COL_POSITION + " text not null, " +
                COL_IS_SELECTED + " text not null, " +
                COL_RING_IDS + " text not null, " +
                COL_TITLE + " text not null, " +
                COL_RING_CNT + " text not null" +
                ")";
        doExec(db, createTableQuery);
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return DatabaseHelper.getInstance().getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    //When the compass table is empty, load the default compasses
    public void chargeIfEmpty(Context ctx) {
        long count = queryRowCount(null);
        if (U.debug) {
            U.log(this, "compass table cnt: " + count);
        }

        // Any stored compass stops the seeding, so calling this on every start adds nothing after
        // the first run that stored a row.
        if (count > 0) return;

        // existing ring data
        List<BaseModelEx> rings = RingManager.getIns().query(null);
        // Because the compass table is empty, no compass lists these rings, so they are all
        // gathered into one "my compass" row at position 0 that is marked selected.
        List<String> ringIds = new ArrayList<>();
        for (BaseModelEx e : rings) {
            ringIds.add(e.getId());
        }

        // my compass
        boolean hasMyCompass = rings.size() > 0;
        // hasMyCompass also steers the built-ins: the first built-in is selected only when it is
        // false. If the my compass row was stored, the row count is 1 and the seven built-ins take
        // positions 1 to 7, none selected.
        if (hasMyCompass) {
            try {
                CompassModel compass = new CompassModel();
                compass.setIsSelected(true);
                compass.setPosition(0);
                compass.setTitle(ctx.getString(R.string.my_compass));
                compass.setRingCnt(rings.size());
                compass.setRingIdList(ringIds);
                // A failure here is swallowed, and the built-in compasses are still inserted
                // afterwards.
                super.updateOrInsert(null, compass);
            } catch (Exception e) {
            }
        }

        // built-in compass
        insertBuiltinCompass(ctx, !hasMyCompass, S.lang);
    }

    /**
     * Inserts the seven built-in compasses in array order, placed after the rows already stored
     * (positions 0 to 6 in an empty table); only the first is selected, and only when first is true.
     */
    public void insertBuiltinCompass(Context ctx, boolean first, String lang) {
        String[][] defaultRings = {
                {ctx.getString(R.string.laban_mac_dinh), U.assetToString(ctx, "laban_mac_dinh.json")},
                {ctx.getString(R.string.laban_24_son), U.assetToString(ctx, "laban_24_son.json")},
                {ctx.getString(R.string.laban_60_mach), U.assetToString(ctx, "laban_60_mach.json")},
                {ctx.getString(R.string.laban_72_long), U.assetToString(ctx, "laban_72_long.json")},
                {ctx.getString(R.string.laban_thien_dia_nhan), U.assetToString(ctx, "laban_thien_dia_nhan.json")},
                {ctx.getString(R.string.laban_120_phan_kim), U.assetToString(ctx, "laban_120_phan_kim.json")},
                {ctx.getString(R.string.laban_bat_trach), U.assetToString(ctx, "laban_bat_trach.json")}
        };

        //コンパスデータ生成
        int base = (int) queryRowCount(null);
        // The base is counted once before the loop, so each new compass gets base plus its array
        // index rather than a fresh count per insert.
        for (int i = 0, cnt = defaultRings.length; i < cnt; i++) {
            doCharge(base + i, i == 0 && first, defaultRings[i][0], defaultRings[i][1], lang);
        }

    }

    //コンパスデータ挿入
    private void doCharge(int position, boolean isSelected, String title, String ringJson, String lang) {
        // If parsing yields null, neither rings nor a compass row is written for this entry.
        RingModel[] rings = U.jsonToObject(ringJson, RingModel[].class);
        if (rings == null) return;

        List<String> ids = new ArrayList<>();

        //str->Model
        RingManager mng = RingManager.getIns();
        for (RingModel ring : rings) {
            try {
                // The language is applied before the insert, so the stored words column already
                // holds the text for lang. A ring whose applyLanguage throws is left out of ids,
                // while one whose insert throws keeps its id there. ringCnt below still counts
                // every parsed ring.
                ring.applyLanguage(lang);
                ids.add(ring.getId());
                mng.updateOrInsert(ring);
            } catch (Exception e) {
                if (U.debug) U.logex(this, e);
            }
        }

        CompassModel compass = new CompassModel();
        compass.setTitle(title);
        compass.setIsSelected(isSelected);
        compass.setPosition(position);
        compass.setRingCnt(rings.length);
        compass.setRingIdList(ids);

        try {
            //コンパスデータ DB挿入
            super.updateOrInsert(null, compass);
        } catch (Exception e) {
            if (U.debug) U.logex(this, e);
        }
    }

    //コンパスデータ選択中取得
    public CompassModel querySelectedRow() {
        // setIsSelected stores the flag as the string "true", so the filter compares is_selected
        // to 'true'. When several rows match, the first in the returned list is used, and no match
        // gives null.
        List<BaseModelEx> list = longQuery(null, false, null, COL_IS_SELECTED + "='" + true + "'", null, false);
        if (list.size() <= 0) return null;

        return (CompassModel) list.get(0);
    }

    public void deleteAllCompass() {
        // Each compass's listed rings are removed through RingManager before this table is
        // cleared. A ring id that appears in no compass's list is never passed to deleteRows.
        List<BaseModelEx> list = query(null);
        if (list == null) {
            return;
        }
        for (BaseModelEx model : list) {
            CompassModel compass = (CompassModel) model;
            List<String> ringIds = compass.getRingIdList();
            RingManager.getIns().deleteRows(null, ringIds);
        }
        clearTable(null);
    }

}
