/*
 * Exercises the library of compasses, the compass detail list of rings, and the ring and word
 * editors through the UI, checking the stored models through CompassManager and RingManager after
 * each action. Each test starts MainActivity on the map, opens the library from the drawer and
 * works on the seeded data: seven compasses, the first selected, whose rings show on the map's
 * compass. Row helpers scroll a RecyclerView until the wanted holder is bound, and drag sends raw
 * touch events to reorder rows. The last tests call the model and string helpers directly: word
 * lists and languages, position ordering in ring queries, and the splitting of long titles.
 */
package compet.gpscompass;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import common.database.BaseModelEx;

import compet.gpscompass.database.CompassManager;
import compet.gpscompass.database.CompassModel;
import compet.gpscompass.database.RingManager;
import compet.gpscompass.database.RingModel;
import compet.gpscompass.fragments.base.LibraryFragment;
import compet.gpscompass.fragments.base.OnMapFragment;
import compet.gpscompass.fragments.page.CompassDetailFragment;
import compet.gpscompass.fragments.page.EditRingFragment;
import compet.gpscompass.fragments.page.EditWordFragment;
import compet.gpscompass.models.Info;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;
import compet.gpscompass.views.CompassView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static compet.gpscompass.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-15 (library, compass detail, ring and word editors) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // step and resetSingletons come from AppTestSupport as static state. They are set before
        // start, so the activity is created with them already in place.
        step = Duration.ofMillis(100);
        resetSingletons();
        mActivity = start();
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void selectingCompassRebuildsCompassOnMap() {
        // Before any change, the map's compass shows one row for each of the selected compass's
        // three rings, in this order.
        assertEquals(Arrays.asList("Directions", "Eight trigrams", "24 mountains"), northRings());
        pickDrawerItem(mActivity, R.id.navi_item_library);
        // The seeded library holds seven compasses, and row 0 is the selected one.
        assertEquals(7, count(R.id.rv_data));
        assertEquals("24 mountains", text(row(R.id.rv_data, 1), R.id.tv_title));
        assertTrue(checked(row(R.id.rv_data, 0), R.id.rb_selector));

        // The radio buttons act as a single choice: checking row 1 clears row 0, both on screen
        // and in storage, where exactly one compass stays selected.
        click(row(R.id.rv_data, 1), R.id.rb_selector);
        assertFalse(checked(row(R.id.rv_data, 0), R.id.rb_selector));
        assertTrue(checked(row(R.id.rv_data, 1), R.id.rb_selector));
        assertEquals(1, selectedCount());
        assertEquals("24 mountains", CompassManager.getIns().querySelectedRow().getTitle());
        // Cancel goes back to the map, which rebuilds its compass from the newly selected compass,
        // so only its single ring is left.
        click(leaf(mActivity).fragment().getView(), R.id.btnCancel);
        assertTrue(leaf(mActivity) instanceof OnMapFragment);
        assertEquals(Collections.singletonList("24 mountains"), northRings());
    }

    @Test
    public void addingBlankTitledCompassThenDeletingOneAndAll() {
        pickDrawerItem(mActivity, R.id.navi_item_library);
        menu(mActivity, R.id.toolbar_item_add);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_title)).setText("   ");
        d.findViewById(R.id.btnOk).performClick();
        idle();
        // A blank title is stored trimmed, at the end of the list.
        assertEquals(8, count(R.id.rv_data));
        assertEquals("", text(row(R.id.rv_data, 7), R.id.tv_title));
        assertEquals("Rings: 0", text(row(R.id.rv_data, 7), R.id.tv_ring_cnt));
        assertEquals("", compassAt(7).getTitle());
        assertTrue(compassAt(7).getRingIdList().isEmpty());

        click(row(R.id.rv_data, 7), R.id.iv_delete);
        // Delete only takes effect after ok() confirms the dialog. compassAt then finds no compass
        // at position 7.
        ok();
        assertEquals(7, count(R.id.rv_data));
        assertEquals(7, CompassManager.getIns().queryRowCount(null));
        assertNull(compassAt(7));

        menu(mActivity, R.id.toolbar_item_delete_all);
        ok();
        assertEquals(0, count(R.id.rv_data));
        assertEquals(0, CompassManager.getIns().queryRowCount(null));
        // Delete all removes the rings as well, not only the compasses.
        assertEquals(0, RingManager.getIns().queryRowCount(null));
    }

    @Test
    public void draggedOrderIsStoredAndDeleteTakesTheDraggedRow() {
        pickDrawerItem(mActivity, R.id.navi_item_library);
        List<String> t = titles(4);
        // Moving row 0 to row 2 shifts rows 1 and 2 up one place. So [t0, t1, t2, t3] becomes [t1,
        // t2, t0, t3], and compassAt(2) confirms the new position was stored.
        drag(R.id.rv_data, 0, 2);
        assertEquals(Arrays.asList(t.get(1), t.get(2), t.get(0), t.get(3)), titles(4));
        assertEquals(t.get(0), compassAt(2).getTitle());
        // Row 1 now shows the compass that was bound to row 2.
        click(row(R.id.rv_data, 1), R.id.iv_delete);
        ok();
        List<String> left = new ArrayList<>();
        for (BaseModelEx m : CompassManager.getIns().query(null)) left.add(((CompassModel) m).getTitle());
        // The deleted compass is t2, the one the row showed, while t0, which once sat at index 1
        // of the list, survives.
        assertFalse(left.contains(t.get(2)));
        assertTrue(left.contains(t.get(0)));
        // Opened again, the library reads the stored order.
        click(leaf(mActivity).fragment().getView(), R.id.btnCancel);
        pickDrawerItem(mActivity, R.id.navi_item_library);
        assertEquals(Arrays.asList(t.get(1), t.get(0), t.get(3)), titles(3));
    }

    @Test
    public void importingBuiltinCompassesInChosenLanguage() {
        pickDrawerItem(mActivity, R.id.navi_item_library);
        menu(mActivity, R.id.toolbar_item_delete_all);
        ok();
        // After delete all the library is empty, so the import's first compass becomes the
        // selected one.
        importBuiltin(2); // 日本語
        assertEquals(7, count(R.id.rv_data));
        assertTrue(checked(row(R.id.rv_data, 0), R.id.rb_selector));
        assertEquals("Default compass", CompassManager.getIns().querySelectedRow().getTitle());
        // The library was empty, so the map rebuilds its compass with the new words.
        back();
        List<String> words = new ArrayList<>();
        for (Info i : north()) words.add(i.value);
        // The Japanese words for the three rings' north entries.
        assertEquals(Arrays.asList("北", "坎", "子"), words);

        pickDrawerItem(mActivity, R.id.navi_item_library);
        importBuiltin(4); // Tiếng Việt, into a library that is not empty: nothing more is selected
        // A second import adds seven more compasses, for 14, and keeps exactly one selected.
        assertEquals(14, CompassManager.getIns().queryRowCount(null));
        assertEquals(1, selectedCount());
        // Each import makes rings of its own: the first set keeps its words.
        List<BaseModelEx> all = CompassManager.getIns().query(null);
        // Only the models' contents show which import a compass came from: index 7 carries the
        // Vietnamese word and index 0 still the Japanese one.
        assertEquals("Bắc", ring(((CompassModel) all.get(7)).getRingIdList().get(0)).getWords().get(0));
        assertEquals("北", ring(((CompassModel) all.get(0)).getRingIdList().get(0)).getWords().get(0));
    }

    @Test
    public void compassDetailChecksAddsDeletesRingsThenSavesOrDiscards() {
        // The ring ids of compass 0 in their stored order, used below to check which ring
        // survived, was deleted or moved.
        List<String> seeded = compassAt(0).getRingIdList();
        pickDrawerItem(mActivity, R.id.navi_item_library);
        click(row(R.id.rv_data, 0), View.NO_ID);
        assertTrue(leaf(mActivity) instanceof CompassDetailFragment);
        assertEquals(3, count(R.id.rvList));
        assertEquals("Eight trigrams", text(row(R.id.rvList, 1), R.id.tv_name));
        // The words of a ring show joined with a comma and a space.
        assertEquals("N, NE, E, SE, S, SW, W, NW", text(row(R.id.rvList, 0), R.id.tv_words));

        click(row(R.id.rvList, 0), R.id.cb_checked);
        assertFalse(checked(row(R.id.rvList, 0), R.id.cb_checked));
        click(row(R.id.rvList, 1), R.id.iv_delete);
        menu(mActivity, R.id.toolbar_item_add);
        assertEquals("Add new ring", mActivity.getToolbar().getTitle().toString());
        // The add page opens with a default title and the toolbar title for a new ring.
        assertEquals("Ring 4", text(leafView(mActivity, R.id.edtRingTitle)));
        set(R.id.edtWords, "A,B");
        click(leaf(mActivity).fragment().getView(), R.id.btnOk);
        // Three rows again, because one was deleted and one added. The new ring is placed last, at
        // row 2.
        assertEquals(3, count(R.id.rvList));
        assertEquals("Ring 4", text(row(R.id.rvList, 2), R.id.tv_name));
        // A new ring starts unchecked.
        assertFalse(checked(row(R.id.rvList, 2), R.id.cb_checked));
        click(row(R.id.rvList, 2), R.id.cb_checked);

        // Leaving with edits asks first, and only that; its OK button (Cancel) keeps the page.
        back();
        // The confirm dialog replaces the quit toast a double back would show. Its OK keeps the
        // detail page open.
        assertNotEquals(mActivity.getString(R.string.msg_more_one_touch_to_quit), ShadowToast.getTextOfLatestToast());
        ok();
        assertTrue(leaf(mActivity) instanceof CompassDetailFragment);
        // btnOk on the detail page is what writes the edits and returns to the library.
        click(leaf(mActivity).fragment().getView(), R.id.btnOk);
        assertTrue(leaf(mActivity) instanceof LibraryFragment);
        assertEquals("Rings: 3", text(row(R.id.rv_data, 0), R.id.tv_ring_cnt));
        List<String> ids = compassAt(0).getRingIdList();
        // In the stored id list the added ring comes first, followed by 24 mountains and then
        // Directions. Rows are drawn by each ring's position, and the added ring's position is 2,
        // its row.
        assertEquals(Arrays.asList(seeded.get(2), seeded.get(0)), ids.subList(1, 3));
        // The deleted ring is removed from storage, and the unchecked state of ring 0 is saved.
        assertNull(ring(seeded.get(1)));
        assertFalse(ring(seeded.get(0)).isChecked());
        RingModel added = ring(ids.get(0));
        assertTrue(added.isChecked());
        assertEquals(2, added.getPosition());
        assertEquals(Arrays.asList("A", "B"), added.getWords());
        back();
        List<String> rings = northRings();
        // Only the checked rings reach the map's compass. They are sorted because this assertion
        // does not fix their order.
        Collections.sort(rings);
        assertEquals(Arrays.asList("24 mountains", "Ring 4"), rings);

        // Discarding leaves the disk as it was.
        pickDrawerItem(mActivity, R.id.navi_item_library);
        click(row(R.id.rv_data, 0), View.NO_ID);
        click(row(R.id.rvList, 0), R.id.iv_delete);
        click(leaf(mActivity).fragment().getView(), R.id.btnCancel);
        // Cancel on the detail page opens a dialog, and that dialog's own Cancel discards the
        // edits. Afterwards the stored id list still equals ids and the added ring still exists.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnCancel);
        assertTrue(leaf(mActivity) instanceof LibraryFragment);
        assertEquals(ids, compassAt(0).getRingIdList());
        assertNotNull(ring(ids.get(0)));
    }

    @Test
    public void draggingRingsAsksBeforeLeaving() {
        pickDrawerItem(mActivity, R.id.navi_item_library);
        click(row(R.id.rv_data, 0), View.NO_ID);
        // Dropping row 0 at row 2 moves Eight trigrams up from row 1 to row 0.
        drag(R.id.rvList, 0, 2);
        assertEquals("Eight trigrams", text(row(R.id.rvList, 0), R.id.tv_name));
        // A reorder counts as an edit, so back opens the confirm dialog instead of leaving the
        // page.
        back();
        assertTrue(leaf(mActivity) instanceof CompassDetailFragment);
    }

    @Test
    public void editingRingFieldsResetAndSave() {
        // The id at index 2 of the seeded list belongs to 24 mountains, the ring shown at row 2
        // that openRing(2) opens.
        String id = compassAt(0).getRingIdList().get(2);
        openRing(2);
        assertEquals("Edit ring", mActivity.getToolbar().getTitle().toString());
        fill("Mountains", "370", "0", "2", 2, 2);
        // Choosing vertical hides the curve checkbox, and reset shows it again.
        assertEquals(View.GONE, leafView(mActivity, R.id.cbMakeCurve).getVisibility());
        menu(mActivity, R.id.toolbar_item_reset);
        // Reset restores the stored values: the title, 0.0 degrees, horizontal text, font size 14
        // and word style 0.
        assertEquals("24 mountains", text(leafView(mActivity, R.id.edtRingTitle)));
        assertEquals("0.0", text(leafView(mActivity, R.id.edtRotateDegrees)));
        assertTrue(checked(leafView(mActivity, R.id.rd_horizontal)));
        assertEquals(View.VISIBLE, leafView(mActivity, R.id.cbMakeCurve).getVisibility());
        assertEquals("14", text(leafView(mActivity, R.id.edtFontSize)));
        assertEquals(0, ((Spinner) leafView(mActivity, R.id.spWordStyle)).getSelectedItemPosition());

        fill("Mountains", "370", "0", "2", 2, 2);
        set(R.id.edtWords, "A,B,C");
        click(leaf(mActivity).fragment().getView(), R.id.btnOk);
        assertEquals("Mountains", text(row(R.id.rvList, 2), R.id.tv_name));
        assertEquals("A, B, C", text(row(R.id.rvList, 2), R.id.tv_words));
        // The first btnOk only updates the ring in the detail list; this second one, on the detail
        // page, stores it.
        click(leaf(mActivity).fragment().getView(), R.id.btnOk);
        RingModel r = ring(id);
        assertEquals("Mountains", r.getRingName());
        // The typed 370 is stored as 370 − 360 = 10, and the font size typed as 0 reads back as 1.
        assertEquals("10.0", r.getRotateDegreesString());
        assertFalse(r.getIsHorizontal());
        assertEquals(1, (int) r.getWordFontSize());
        assertEquals(2, r.getNumberOfFirstCharWillBeShown());
        assertEquals(2, r.getWordStyle());
        // Spinner positions 2 give word style 2 and word case 2; only position 0 maps to another
        // stored value, as the last test shows.
        assertEquals(2, r.getWordCase());
        assertEquals(Arrays.asList("A", "B", "C"), r.getWords());
    }

    @Test
    public void editingWordsAddsEditsDeletesAndClears() {
        openRing(0);
        // The word editor opens with the eight words of ring 0, the Directions ring.
        click(leaf(mActivity).fragment().getView(), R.id.btnEditWord);
        assertTrue(leaf(mActivity) instanceof EditWordFragment);
        assertEquals(8, count(R.id.rvList));
        assertEquals("NE", text(row(R.id.rvList, 1), R.id.et_word));

        click(row(R.id.rvList, 7), R.id.iv_edit);
        click(row(R.id.rvList, 1), R.id.iv_delete);
        assertEquals("7", ShadowToast.getTextOfLatestToast());
        // Once NE at row 1 is deleted, E moves up into row 1. Its position label counts from 1, so
        // it shows 2.
        assertEquals("E", text(row(R.id.rvList, 1), R.id.et_word));
        assertEquals("2", text(row(R.id.rvList, 1), R.id.tv_pos));
        // A new row goes before the tapped one, open for typing; the edit button keeps the text.
        click(row(R.id.rvList, 0), R.id.iv_add);
        assertTrue(row(R.id.rvList, 0).findViewById(R.id.et_word).isEnabled());
        assertFalse(row(R.id.rvList, 7).findViewById(R.id.et_word).isEnabled());
        assertEquals("2", text(row(R.id.rvList, 1), R.id.tv_pos));
        ((EditText) row(R.id.rvList, 0).findViewById(R.id.et_word)).setText(" C ");
        // The text is trimmed when the edit is confirmed, so " C " becomes C.
        click(row(R.id.rvList, 0), R.id.iv_edit);
        assertFalse(row(R.id.rvList, 0).findViewById(R.id.et_word).isEnabled());
        click(leaf(mActivity).fragment().getView(), R.id.btnOk);
        assertTrue(leaf(mActivity) instanceof EditRingFragment);
        // The word list returned to the ring editor is C, the new first word, followed by the
        // seven that were left.
        assertEquals("C, N, E, SE, S, SW, W, NW", text(leafView(mActivity, R.id.edtWords)));

        click(leaf(mActivity).fragment().getView(), R.id.btnEditWord);
        menu(mActivity, R.id.toolbar_item_clear);
        assertEquals(0, count(R.id.rvList));
        click(leaf(mActivity).fragment().getView(), R.id.btnOk);
        // Clearing every word and saving leaves a single space in the words field, not an empty
        // string.
        assertEquals(" ", text(leafView(mActivity, R.id.edtWords)));
    }

    @Test
    public void ringWordsAndLanguageChoice() {
        // words holds the text in use, and each words_xx field holds one language's version, with
        // vi given as empty.
        RingModel m = U.jsonToObject("{\"words\":\" a ,,b\",\"words_en\":\"E1,E2\",\"words_ja\":\"甲,乙\","
            + "\"words_vi\":\"\"}", RingModel.class);
        // Words are trimmed and a blank one becomes a single space.
        assertEquals(Arrays.asList("a", " ", "b"), m.getWords());
        // Worked join: a, " " and b joined with ", " give "a,  , b", with the blank word's space
        // between the two separators.
        assertEquals("a,  , b", m.getWordsStringPretty());
        assertTrue(new RingModel().getWords().isEmpty());
        m.applyLanguage("ja");
        assertEquals("甲,乙", m.getWordsString());
        // An empty translation keeps the words there are; a missing or unknown language is English.
        m.applyLanguage("vi");
        assertEquals("甲,乙", m.getWordsString());
        m.applyLanguage(null);
        assertEquals("E1,E2", m.getWordsString());
        m.applyLanguage("ja");
        m.applyLanguage("fr");
        assertEquals("E1,E2", m.getWordsString());
        // The "as typed" case is stored as -1 and reads back as the first choice.
        m.setWordCase(RingModel.calcWordCase(0));
        assertEquals(-1, m.getWordCase());
        // calcWordCase(0) stores -1, and calcWordCasePosition turns -1 back into position 0.
        assertEquals(0, m.calcWordCasePosition());
    }

    @Test
    public void ringQueriesOrderByPositionAsNumbersAndUpdateOrInsert() throws Exception {
        RingManager rm = RingManager.getIns();
        long count = rm.queryRowCount(null);
        List<String> ids = new ArrayList<>();
        // The positions are given out of order, and 10 is larger than 2 while sorting before it as
        // text.
        for (int p : new int[]{10, 9, 2}) {
            RingModel r = new RingModel();
            r.setPosition(p);
            r.setRingName("p" + p);
            // updateOrInsert gives the new model its id, which is read only afterwards.
            rm.updateOrInsert(r);
            ids.add(r.getId());
        }
        assertEquals(count + 3, rm.queryRowCount(null));
        List<String> order = new ArrayList<>();
        for (BaseModelEx m : rm.queryWithAscendingPosition(null, ids)) order.add(((RingModel) m).getRingName());
        // A text sort would give p10, p2, p9. The ascending numeric order is p2, p9, p10.
        assertEquals(Arrays.asList("p2", "p9", "p10"), order);
        // Two ids give exactly two rows.
        assertEquals(2, rm.queryWithIdList(null, ids.subList(0, 2)).size());

        RingModel r = (RingModel) rm.queryWithIdList(null, ids.subList(0, 1)).get(0);
        r.setRingName("changed");
        rm.updateOrInsert(r);
        // Saving a model that already has an id updates its row, so the count does not grow.
        assertEquals(count + 3, rm.queryRowCount(null));
        assertEquals("changed", ring(ids.get(0)).getRingName());
    }

    @Test
    public void makeTwoLineSplitsLongTextNearTheMiddle() {
        assertNull(S.makeTwoLine(null));
        // 19 characters stay on one line.
        assertEquals("nineteen characters", S.makeTwoLine("nineteen characters"));
        // A space at the middle, one within two of it, or none at all.
        assertEquals("abcdefghij\nklmnopqrst", S.makeTwoLine("abcdefghij klmnopqrst"));
        // "abcdefghi jklmnopqrstu" has 22 characters, so its middle is index 11. The space at
        // index 9 is two before it, so the break goes there.
        assertEquals("abcdefghi\njklmnopqrstu", S.makeTwoLine("abcdefghi jklmnopqrstu"));
        // "abcdefghijklmnopqrst" has 20 characters and no space, so it is cut at 10.
        assertEquals("abcdefghij\nklmnopqrst", S.makeTwoLine("abcdefghijklmnopqrst"));
    }

    // ==================================================================

    private void back() {
        // idle lets the back navigation and any dialog it opens finish before the caller looks at
        // the leaf.
        mActivity.onBackPressed();
        idle();
    }

    private void set(int id, String text) {
        ((EditText) leafView(mActivity, id)).setText(text);
    }

    private int count(int listId) {
        return ((RecyclerView) leafView(mActivity, listId)).getAdapter().getItemCount();
    }

    /**
     * Returns the item view at pos in a list of the leaf page.
     */
    private View row(int listId, int pos) {
        RecyclerView rv = leafView(mActivity, listId);
        // findViewHolderForAdapterPosition only returns bound rows, so the list is scrolled and
        // idled first to make sure that row exists.
        rv.scrollToPosition(pos);
        idle();
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Long-presses a row and drags it one row at a time to another. */
    private void drag(int listId, int from, int to) {
        RecyclerView rv = leafView(mActivity, listId);
        View v = row(listId, from);
        // Touches start at the middle of the source row.
        float x = v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, x, y);
        // The pointer stays down for a moment before moving, so the press counts as a long press.
        idleFor(1);
        for (int i = from; i != to; i += Integer.signum(to - from)) {
            // Each step moves 1.1 row heights, up or down by the sign, so the pointer crosses into
            // the next row every time. When from equals to, only down and up are sent.
            y += Integer.signum(to - from) * v.getHeight() * 1.1f;
            touch(rv, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(rv, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View v, int action, float x, float y) {
        // Only the event time changes. recycle then returns the event once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    private List<String> titles(int n) {
        List<String> l = new ArrayList<>();
        // The titles of the first n rows, read one by one from the screen.
        for (int i = 0; i < n; i++) l.add(text(row(R.id.rv_data, i), R.id.tv_title));
        return l;
    }

    private static boolean checked(View row, int id) {
        return checked(row.findViewById(id));
    }

    private static boolean checked(View v) {
        return ((CompoundButton) v).isChecked();
    }

    private void importBuiltin(int langPos) {
        menu(mActivity, R.id.toolbar_item_import_builtin);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spLang)).setSelection(langPos);
        ok();
    }

    private void openRing(int pos) {
        pickDrawerItem(mActivity, R.id.navi_item_library);
        // Opens compass 0's detail page, then the ring editor for the ring at row pos.
        click(row(R.id.rv_data, 0), View.NO_ID);
        click(row(R.id.rvList, pos), View.NO_ID);
        assertTrue(leaf(mActivity) instanceof EditRingFragment);
    }

    private void fill(String title, String degrees, String fontSize, String shown, int style, int wordCase) {
        set(R.id.edtRingTitle, title);
        set(R.id.edtRotateDegrees, degrees);
        // The vertical radio button is clicked rather than set, so the page's reaction to the
        // click runs.
        leafView(mActivity, R.id.rd_vertical).performClick();
        set(R.id.edtFontSize, fontSize);
        set(R.id.edtNumberOfFirstCharWillBeShown, shown);
        ((Spinner) leafView(mActivity, R.id.spWordStyle)).setSelection(style);
        ((Spinner) leafView(mActivity, R.id.spWordCase)).setSelection(wordCase);
    }

    /**
     * Counts the stored compasses marked as selected, regardless of what the screen shows.
     */
    private static int selectedCount() {
        int n = 0;
        for (BaseModelEx m : CompassManager.getIns().query(null))
            if (((CompassModel) m).getIsSelected()) n++;
        return n;
    }

    /**
     * Looks a compass up by its stored position, not by its index in the query. Returns null when
     * no compass has that position.
     */
    private static CompassModel compassAt(int position) {
        for (BaseModelEx m : CompassManager.getIns().query(null))
            if (((CompassModel) m).getPosition() == position) return (CompassModel) m;
        return null;
    }

    /**
     * Returns null when no ring has that id, for example after a delete.
     */
    private static RingModel ring(String id) {
        List<BaseModelEx> l = RingManager.getIns().queryWithIdList(null, Collections.singletonList(id));
        return l.isEmpty() ? null : (RingModel) l.get(0);
    }

    /** The rows the compass on the map shows for north. */
    private List<Info> north() {
        return ((CompassView) mActivity.findViewById(R.id.v_compass)).getCurrentInfo().list.get(0).list;
    }

    /**
     * The key of each north row, which the assertions compare with ring titles.
     */
    private List<String> northRings() {
        List<String> l = new ArrayList<>();
        for (Info i : north()) l.add(i.key);
        return l;
    }
}
