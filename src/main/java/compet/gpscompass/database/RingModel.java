/*
 * Holds one ring of a compass, used both as a table row and as the element type parsed from the
 * built-in asset JSON. Every stored value is a string: typed setters write the string form and
 * getters parse it through MathU. The four per-language word fields have no ColumnInfo, so they
 * are filled only from JSON, and applyLanguage copies one of them into words before the ring is
 * saved. The calc methods translate stored style and case codes to and from position indexes.
 */
package compet.gpscompass.database;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import common.database.BaseModelEx;
import common.database.ColumnInfo;
import common.util.MathU;

import compet.gpscompass.other.S;

import java.util.ArrayList;
import java.util.List;

public class RingModel extends BaseModelEx {
    /**
     * Truncated to int once, when the class is initialised.
     */
    public static final int RING_DEFAULT_WORD_SIZE = (int) S.textsizeNormal;

    /**
     * Gson builds rings through the public no-arg constructor, so this generated id stays unless
     * the JSON supplies its own id.
     */
    @ColumnInfo("id")
    @Expose
    private String id = autoGenId();
    @ColumnInfo(RingManager.COL_POSITION)
    @Expose
    private String position;
    @ColumnInfo(RingManager.COL_IS_CHECKED)
    @Expose
    private String isChecked;//図形選択状態check
    @ColumnInfo(RingManager.COL_ROTATE_DEGREES)
    @Expose
    private String rotateDegrees;//回転
    @ColumnInfo(RingManager.COL_IS_HORIZONTAL)
    @Expose
    private String isHorizontal;//文字横or縦向き
    @ColumnInfo(RingManager.COL_WORDS)
    @Expose
    private String words;//文字列文字入力

    /**
     * Not a table column; only applyLanguage reads these fields.
     */
    @Expose
    private String words_en;
    @Expose
    private String words_ja;
    @Expose
    private String words_vi;
    @Expose
    private String words_zh;

    @ColumnInfo(RingManager.COL_PARTIAL_NAME)
    @Expose
    private String ringName;//リング文字名前
    @ColumnInfo(RingManager.COL_IS_CURVE_TEXT)
    @Expose
    private String isCurveWord; //特別用湾曲文字スタイル
    @ColumnInfo(RingManager.COL_WORD_FONT_SIZE)
    @Expose
    private String wordFontSize;
    @ColumnInfo(RingManager.COL_WORD_STYLE)
    @Expose
    private String wordStyle;
    @ColumnInfo(RingManager.COL_NUMBER_OF_FIRST_CHAR_WILL_BE_SHOWN)
    @Expose
    private String numberOfFirstCharWillBeShown;
    @ColumnInfo(RingManager.COL_WORD_CASE)
    @Expose
    private String wordCase;

    @Override
    public String getId() {
        return id;
    }

    public RingModel() {
    }

    public String getRotateDegreesString() {
        return rotateDegrees;
    }

    public float getRotateDegrees() {
        return MathU.parseFloat(rotateDegrees);
    }

    public void setRotateDegrees(String rotateDegrees) {
        this.rotateDegrees = rotateDegrees;
    }

    public boolean isChecked() {
        return MathU.parseBoolean(isChecked);
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked + "";
    }

    public int getPosition() {
        return MathU.parseInt(position);
    }

    public void setPosition(int position) {
        this.position = position + "";
    }

    //表示用文字列（カンマ区切り）
    public String getWordsStringPretty() {
        // Joins the pieces from getWords, each already passed through S.makeValidWord, with a
        // comma and a space.
        return TextUtils.join(", ", getWords());
    }

    public String getWordsString() {
        return words;
    }

    /**
     * Null words give an empty list. Otherwise the text is split on commas and each piece goes
     * through S.makeValidWord. String.split drops trailing empty pieces, so "a,b," yields two
     * entries while "a,,b" yields three.
     */
    public List<String> getWords() {
        List<String> list = new ArrayList<>();

        if (words == null) {
            return list;
        }

        for (String s : words.split(",")) {
            list.add(S.makeValidWord(s));
        }
        return list;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public boolean getIsHorizontal() {
        return MathU.parseBoolean(isHorizontal);
    }

    public void setIsHorizontal(boolean isHorizontal) {
        this.isHorizontal = isHorizontal + "";
    }

    public String getRingName() {
        return ringName;
    }

    public void setRingName(String ringName) {
        this.ringName = ringName;
    }

    public boolean getIsCurveWord() {
        return MathU.parseBoolean(isCurveWord);
    }

    public void setIsCurveWord(boolean isCurveWord) {
        this.isCurveWord = isCurveWord + "";
    }

    public Integer getWordFontSize() {
        return MathU.parseInt(wordFontSize);
    }

    public void setWordFontSize(int wordFontSize) {
        this.wordFontSize = wordFontSize + "";
    }

    public int getWordStyle() {
        return MathU.parseInt(wordStyle);
    }

    public void setWordStyle(int wordStyle) {
        this.wordStyle = wordStyle + "";
    }

    public void setNumberOfFirstCharWillBeShown(int numberOfFirstCharWillBeShown) {
        this.numberOfFirstCharWillBeShown = numberOfFirstCharWillBeShown + "";
    }

    //表示文字数
    public int getNumberOfFirstCharWillBeShown() {
        return MathU.parseInt(numberOfFirstCharWillBeShown);
    }

    public void setWordCase(int wordCase) {
        this.wordCase = wordCase + "";
    }

    public int getWordCase() {
        return MathU.parseInt(wordCase);
    }

    /**
     * Stored style codes 1, 2 and 3 keep their value as the position; any other parsed value maps
     * to position 0.
     */
    public int calcWordStylePosition() {
        switch (getWordStyle()) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;

            default:
                return 0;

        }
    }

    /**
     * Stored case codes 1 and 2 keep their value. Any other code maps to 0, including the -1 that
     * calcWordCase stores for position 0.
     */
    public int calcWordCasePosition() {
        switch (getWordCase()) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;

        }
    }

    /**
     * Inverse of calcWordCasePosition: positions 1 and 2 map to the same code and any other
     * position maps to -1. For example, position 0 is stored as -1 and reads back as position 0.
     */
    public static int calcWordCase(int position) {
        switch (position) {
            case 1:
                return 1;
            case 2:
                return 2;
            default: // 0
                return -1;

        }
    }

    /**
     * Positions 1 to 3 map to the same style code; any other position gives 0.
     */
    public static int calcWordStyle(int position) {
        switch (position) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default: // case 0
                return 0;
        }
    }

    public void applyLanguage(String lang) {
        if (lang == null || lang.length() == 0) {
            lang = "en";
        }


        String s;
        // zh, ja and vi each pick their own field; any other code, e.g. "fr", uses words_en.
        switch (lang) {
            case "zh":
                s = words_zh;
                break;
            case "ja":
                s = words_ja;
                break;
            case "vi":
                s = words_vi;
                break;
            default:
                s = words_en;
                break;
        }

        // When the chosen field is null or empty, words keeps whatever it already held, such as a
        // plain words value from the JSON.
        if (s != null && s.length() > 0) {
            setWords(s);
        }
    }
}
