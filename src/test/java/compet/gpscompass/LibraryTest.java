package compet.gpscompass;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import common.database.BaseModelEx;
import common.gui.BaseFragment;
import common.gui.BaseRootFragment;

import compet.gpscompass.database.CompassManager;
import compet.gpscompass.database.CompassModel;
import compet.gpscompass.database.DatabaseHelper;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-15 (library, compass detail, ring and word editors) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The helper is a process-wide singleton holding the first activity; each test has its own.
        Field f = DatabaseHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        idle();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    @Test
    public void selectingCompassRebuildsCompassOnMap() {
        assertEquals(Arrays.asList("Directions", "Eight trigrams", "24 mountains"), northRings());
        nav(R.id.navi_item_library);
        assertEquals(7, count(R.id.rv_data));
        assertEquals("24 mountains", text(row(R.id.rv_data, 1), R.id.tv_title));
        assertTrue(checked(row(R.id.rv_data, 0), R.id.rb_selector));

        tap(row(R.id.rv_data, 1), R.id.rb_selector);
        assertFalse(checked(row(R.id.rv_data, 0), R.id.rb_selector));
        assertTrue(checked(row(R.id.rv_data, 1), R.id.rb_selector));
        assertEquals(1, selectedCount());
        assertEquals("24 mountains", CompassManager.getIns().querySelectedRow().getTitle());
        tap(leaf().getView(), R.id.btnCancel);
        assertTrue(leaf() instanceof OnMapFragment);
        assertEquals(Collections.singletonList("24 mountains"), northRings());
    }

    @Test
    public void addingBlankTitledCompassThenDeletingOneAndAll() {
        nav(R.id.navi_item_library);
        menu(R.id.toolbar_item_add);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_title)).setText("   ");
        d.findViewById(R.id.btnOk).performClick();
        idle();
        // A blank title is stored trimmed, at the end of the list.
        assertEquals(8, count(R.id.rv_data));
        assertEquals("", text(row(R.id.rv_data, 7), R.id.tv_title));
        assertEquals("", compassAt(7).getTitle());
        assertTrue(compassAt(7).getRingIdList().isEmpty());

        tap(row(R.id.rv_data, 7), R.id.iv_delete);
        ok();
        assertEquals(7, count(R.id.rv_data));
        assertEquals(7, CompassManager.getIns().queryRowCount(null));
        assertNull(compassAt(7));

        menu(R.id.toolbar_item_delete_all);
        ok();
        assertEquals(0, count(R.id.rv_data));
        assertEquals(0, CompassManager.getIns().queryRowCount(null));
        assertEquals(0, RingManager.getIns().queryRowCount(null));
    }

    @Test
    public void importingBuiltinCompassesInChosenLanguage() {
        nav(R.id.navi_item_library);
        menu(R.id.toolbar_item_delete_all);
        ok();
        importBuiltin(2); // 日本語
        assertEquals(7, count(R.id.rv_data));
        assertTrue(checked(row(R.id.rv_data, 0), R.id.rb_selector));
        assertEquals("Default compass", CompassManager.getIns().querySelectedRow().getTitle());
        // The library was empty, so the map rebuilds its compass with the new words.
        back();
        List<String> words = new ArrayList<>();
        for (Info i : north()) words.add(i.value);
        assertEquals(Arrays.asList("北", "坎", "子"), words);

        nav(R.id.navi_item_library);
        importBuiltin(4); // Tiếng Việt, into a library that is not empty: nothing more is selected
        assertEquals(14, CompassManager.getIns().queryRowCount(null));
        assertEquals(1, selectedCount());
        // Each import makes rings of its own: the first set keeps its words.
        List<BaseModelEx> all = CompassManager.getIns().query(null);
        assertEquals("Bắc", ring(((CompassModel) all.get(7)).getRingIdList().get(0)).getWords().get(0));
        assertEquals("北", ring(((CompassModel) all.get(0)).getRingIdList().get(0)).getWords().get(0));
    }

    @Test
    public void compassDetailChecksAddsDeletesRingsThenSavesOrDiscards() {
        List<String> seeded = compassAt(0).getRingIdList();
        nav(R.id.navi_item_library);
        tap(row(R.id.rv_data, 0), View.NO_ID);
        assertTrue(leaf() instanceof CompassDetailFragment);
        assertEquals(3, count(R.id.rvList));
        assertEquals("Eight trigrams", text(row(R.id.rvList, 1), R.id.tv_name));
        assertEquals("N, NE, E, SE, S, SW, W, NW", text(row(R.id.rvList, 0), R.id.tv_words));

        tap(row(R.id.rvList, 0), R.id.cb_checked);
        assertFalse(checked(row(R.id.rvList, 0), R.id.cb_checked));
        tap(row(R.id.rvList, 1), R.id.iv_delete);
        menu(R.id.toolbar_item_add);
        assertEquals("Add new ring", mActivity.getToolbar().getTitle().toString());
        assertEquals("Ring 4", text(v(R.id.edtRingTitle)));
        set(R.id.edtWords, "A,B");
        tap(leaf().getView(), R.id.btnOk);
        assertEquals(3, count(R.id.rvList));
        assertEquals("Ring 4", text(row(R.id.rvList, 2), R.id.tv_name));
        // A new ring starts unchecked.
        assertFalse(checked(row(R.id.rvList, 2), R.id.cb_checked));
        tap(row(R.id.rvList, 2), R.id.cb_checked);

        // Leaving with edits asks first; its OK button (Cancel) keeps the page.
        back();
        ok();
        assertTrue(leaf() instanceof CompassDetailFragment);
        tap(leaf().getView(), R.id.btnOk);
        assertTrue(leaf() instanceof LibraryFragment);
        assertEquals("Rings: 3", text(row(R.id.rv_data, 0), R.id.tv_ring_cnt));
        List<String> ids = compassAt(0).getRingIdList();
        assertEquals(Arrays.asList(seeded.get(2), seeded.get(0)), ids.subList(1, 3));
        assertNull(ring(seeded.get(1)));
        assertFalse(ring(seeded.get(0)).isChecked());
        RingModel added = ring(ids.get(0));
        assertTrue(added.isChecked());
        assertEquals(2, added.getPosition());
        assertEquals(Arrays.asList("A", "B"), added.getWords());
        back();
        List<String> rings = northRings();
        Collections.sort(rings);
        assertEquals(Arrays.asList("24 mountains", "Ring 4"), rings);

        // Discarding leaves the disk as it was.
        nav(R.id.navi_item_library);
        tap(row(R.id.rv_data, 0), View.NO_ID);
        tap(row(R.id.rvList, 0), R.id.iv_delete);
        tap(leaf().getView(), R.id.btnCancel);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnCancel);
        assertTrue(leaf() instanceof LibraryFragment);
        assertEquals(ids, compassAt(0).getRingIdList());
        assertNotNull(ring(ids.get(0)));
    }

    @Test
    public void editingRingFieldsResetAndSave() {
        String id = compassAt(0).getRingIdList().get(2);
        openRing(2);
        assertEquals("Edit ring", mActivity.getToolbar().getTitle().toString());
        fill("Mountains", "370", "0", "2", 2, 2);
        assertEquals(View.GONE, v(R.id.cbMakeCurve).getVisibility());
        menu(R.id.toolbar_item_reset);
        assertEquals("24 mountains", text(v(R.id.edtRingTitle)));
        assertEquals("0.0", text(v(R.id.edtRotateDegrees)));
        assertTrue(checked(v(R.id.rd_horizontal)));
        assertEquals(View.VISIBLE, v(R.id.cbMakeCurve).getVisibility());
        assertEquals("14", text(v(R.id.edtFontSize)));
        assertEquals(0, ((Spinner) v(R.id.spWordStyle)).getSelectedItemPosition());

        fill("Mountains", "370", "0", "2", 2, 2);
        set(R.id.edtWords, "A,B,C");
        tap(leaf().getView(), R.id.btnOk);
        assertEquals("Mountains", text(row(R.id.rvList, 2), R.id.tv_name));
        assertEquals("A, B, C", text(row(R.id.rvList, 2), R.id.tv_words));
        tap(leaf().getView(), R.id.btnOk);
        RingModel r = ring(id);
        assertEquals("Mountains", r.getRingName());
        assertEquals("10.0", r.getRotateDegreesString());
        assertFalse(r.getIsHorizontal());
        assertEquals(1, (int) r.getWordFontSize());
        assertEquals(2, r.getNumberOfFirstCharWillBeShown());
        assertEquals(2, r.getWordStyle());
        assertEquals(2, r.getWordCase());
        assertEquals(Arrays.asList("A", "B", "C"), r.getWords());
    }

    @Test
    public void editingWordsAddsEditsDeletesAndClears() {
        openRing(0);
        tap(leaf().getView(), R.id.btnEditWord);
        assertTrue(leaf() instanceof EditWordFragment);
        assertEquals(8, count(R.id.rvList));
        assertEquals("NE", text(row(R.id.rvList, 1), R.id.et_word));

        tap(row(R.id.rvList, 1), R.id.iv_delete);
        assertEquals("7", ShadowToast.getTextOfLatestToast());
        assertEquals("E", text(row(R.id.rvList, 1), R.id.et_word));
        assertEquals("2", text(row(R.id.rvList, 1), R.id.tv_pos));
        // A new row goes before the tapped one, open for typing; the edit button keeps the text.
        tap(row(R.id.rvList, 0), R.id.iv_add);
        assertTrue(row(R.id.rvList, 0).findViewById(R.id.et_word).isEnabled());
        assertEquals("2", text(row(R.id.rvList, 1), R.id.tv_pos));
        ((EditText) row(R.id.rvList, 0).findViewById(R.id.et_word)).setText(" C ");
        tap(row(R.id.rvList, 0), R.id.iv_edit);
        assertFalse(row(R.id.rvList, 0).findViewById(R.id.et_word).isEnabled());
        tap(leaf().getView(), R.id.btnOk);
        assertTrue(leaf() instanceof EditRingFragment);
        assertEquals("C, N, E, SE, S, SW, W, NW", text(v(R.id.edtWords)));

        tap(leaf().getView(), R.id.btnEditWord);
        menu(R.id.toolbar_item_clear);
        assertEquals(0, count(R.id.rvList));
        tap(leaf().getView(), R.id.btnOk);
        assertEquals(" ", text(v(R.id.edtWords)));
    }

    @Test
    public void ringWordsAndLanguageChoice() {
        RingModel m = U.jsonToObject("{\"words\":\" a ,,b\",\"words_en\":\"E1,E2\",\"words_ja\":\"甲,乙\","
            + "\"words_vi\":\"\"}", RingModel.class);
        // Words are trimmed and a blank one becomes a single space.
        assertEquals(Arrays.asList("a", " ", "b"), m.getWords());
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
        assertEquals(0, m.calcWordCasePosition());
    }

    @Test
    public void ringQueriesOrderByPositionAsNumbersAndUpdateOrInsert() throws Exception {
        RingManager rm = RingManager.getIns();
        long count = rm.queryRowCount(null);
        List<String> ids = new ArrayList<>();
        for (int p : new int[]{10, 9, 2}) {
            RingModel r = new RingModel();
            r.setPosition(p);
            r.setRingName("p" + p);
            rm.updateOrInsert(r);
            ids.add(r.getId());
        }
        assertEquals(count + 3, rm.queryRowCount(null));
        List<String> order = new ArrayList<>();
        for (BaseModelEx m : rm.queryWithAscendingPosition(null, ids)) order.add(((RingModel) m).getRingName());
        assertEquals(Arrays.asList("p2", "p9", "p10"), order);
        assertEquals(2, rm.queryWithIdList(null, ids.subList(0, 2)).size());

        RingModel r = (RingModel) rm.queryWithIdList(null, ids.subList(0, 1)).get(0);
        r.setRingName("changed");
        rm.updateOrInsert(r);
        assertEquals(count + 3, rm.queryRowCount(null));
        assertEquals("changed", ring(ids.get(0)).getRingName());
    }

    @Test
    public void makeTwoLineSplitsLongTextNearTheMiddle() {
        assertNull(S.makeTwoLine(null));
        assertEquals("nineteen characters", S.makeTwoLine("nineteen characters"));
        // A space at the middle, one within two of it, or none at all.
        assertEquals("abcdefghij\nklmnopqrst", S.makeTwoLine("abcdefghij klmnopqrst"));
        assertEquals("abcdefghi\njklmnopqrstu", S.makeTwoLine("abcdefghi jklmnopqrstu"));
        assertEquals("abcdefghij\nklmnopqrst", S.makeTwoLine("abcdefghijklmnopqrst"));
    }

    // ==================================================================

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Picks a drawer item; the drawer closes without its animation, which needs drawing. */
    private void nav(int itemId) {
        DrawerLayout dl = mActivity.findViewById(R.id.drawer_layout);
        dl.openDrawer(GravityCompat.START, false);
        ((NavigationView) mActivity.findViewById(R.id.v_navigation)).getMenu().performIdentifierAction(itemId, 0);
        dl.closeDrawer(GravityCompat.START, false);
        idle();
    }

    private void menu(int itemId) {
        mActivity.getToolbar().getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private void back() {
        mActivity.onBackPressed();
        idle();
    }

    private void ok() {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.btnOk);
    }

    /** Clicks the view with the id inside root, or root itself for NO_ID. */
    private void tap(View root, int id) {
        (id == View.NO_ID ? root : root.findViewById(id)).performClick();
        idle();
    }

    private BaseFragment leaf() {
        BaseRootFragment root = (BaseRootFragment) mActivity.getSupportFragmentManager().getFragments().get(0);
        return (BaseFragment) root.getLeaf(root);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T v(int id) {
        return (T) leaf().getView().findViewById(id);
    }

    private void set(int id, String text) {
        ((EditText) v(id)).setText(text);
    }

    private int count(int listId) {
        return ((RecyclerView) v(listId)).getAdapter().getItemCount();
    }

    private View row(int listId, int pos) {
        RecyclerView rv = v(listId);
        rv.scrollToPosition(pos);
        idle();
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static boolean checked(View row, int id) {
        return checked(row.findViewById(id));
    }

    private static boolean checked(View v) {
        return ((CompoundButton) v).isChecked();
    }

    private void importBuiltin(int langPos) {
        menu(R.id.toolbar_item_import_builtin);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spLang)).setSelection(langPos);
        ok();
    }

    private void openRing(int pos) {
        nav(R.id.navi_item_library);
        tap(row(R.id.rv_data, 0), View.NO_ID);
        tap(row(R.id.rvList, pos), View.NO_ID);
        assertTrue(leaf() instanceof EditRingFragment);
    }

    private void fill(String title, String degrees, String fontSize, String shown, int style, int wordCase) {
        set(R.id.edtRingTitle, title);
        set(R.id.edtRotateDegrees, degrees);
        v(R.id.rd_vertical).performClick();
        set(R.id.edtFontSize, fontSize);
        set(R.id.edtNumberOfFirstCharWillBeShown, shown);
        ((Spinner) v(R.id.spWordStyle)).setSelection(style);
        ((Spinner) v(R.id.spWordCase)).setSelection(wordCase);
    }

    private static int selectedCount() {
        int n = 0;
        for (BaseModelEx m : CompassManager.getIns().query(null))
            if (((CompassModel) m).getIsSelected()) n++;
        return n;
    }

    private static CompassModel compassAt(int position) {
        for (BaseModelEx m : CompassManager.getIns().query(null))
            if (((CompassModel) m).getPosition() == position) return (CompassModel) m;
        return null;
    }

    private static RingModel ring(String id) {
        List<BaseModelEx> l = RingManager.getIns().queryWithIdList(null, Collections.singletonList(id));
        return l.isEmpty() ? null : (RingModel) l.get(0);
    }

    /** The rows the compass on the map shows for north. */
    private List<Info> north() {
        return ((CompassView) mActivity.findViewById(R.id.v_compass)).getCurrentInfo().list.get(0).list;
    }

    private List<String> northRings() {
        List<String> l = new ArrayList<>();
        for (Info i : north()) l.add(i.key);
        return l;
    }
}
