/*
 * Holds one compass row with every column kept as a string. Typed setters store the value's string
 * form and getters parse it back through MathU. The ring ids are packed into one space-separated
 * string.
 */
package compet.gpscompass.database;

import android.text.TextUtils;

import common.database.BaseModelEx;
import common.database.ColumnInfo;
import common.util.MathU;

import compet.gpscompass.other.U;

import java.util.ArrayList;
import java.util.List;

//コンパスデータモデルクラス
public class CompassModel extends BaseModelEx {
    public CompassModel() {
    }

    /**
     * Each new instance takes its id from autoGenId when it is constructed.
     */
    @ColumnInfo("id")
    private String id = autoGenId();
    @ColumnInfo(CompassManager.COL_RING_IDS)
    private String ringIdList;
    @ColumnInfo(CompassManager.COL_POSITION)
    private String position;
    @ColumnInfo(CompassManager.COL_IS_SELECTED)
    private String isSelected;
    @ColumnInfo(CompassManager.COL_TITLE)
    private String title;
    @ColumnInfo(CompassManager.COL_RING_CNT)
    private String ringCnt;

    @Override
    public String getId() {
        return id;
    }


    public boolean getIsSelected() {
        return MathU.parseBoolean(isSelected);
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected + "";
    }

    public int getPosition() {
        return MathU.parseInt(position);
    }

    public void setPosition(int position) {
        this.position = position + "";
    }

    public List<String> getRingIdList() {
        List<String> list = new ArrayList<>();
        // Stored text that U.isWhite rejects gives an empty list. Otherwise the text is split on
        // single spaces, and pieces that U.isWhite rejects are skipped.
        if (U.isWhite(ringIdList)) {
            return list;
        }

        for (String s : ringIdList.split(" ")) {
            if (U.isWhite(s)) continue;
            list.add(s);
        }
        return list;
    }

    public void setRingIdList(List<String> ringIdList) {
        // A null list leaves the stored ids unchanged. Ids are joined with single spaces, so an id
        // that contains a space would be read back as two ids.
        if (ringIdList != null) {
            this.ringIdList = TextUtils.join(" ", ringIdList);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRingCntString() {
        return ringCnt;
    }

    public int getRingCnt() {
        return MathU.parseInt(ringCnt);
    }

    public void setRingCnt(int ringCnt) {
        this.ringCnt = ringCnt + "";
    }
}
