/*
 * Drives the Analyse feng shui pages with Robolectric. setUp registers the compass sensors, starts
 * MainActivity and opens the feng shui grid from the drawer. Each test then opens a grid item,
 * brings the compass to a heading with settleHeading, and reads the page's labels and dialogs.
 * openItem must run before text or dialog, because both read the page field it sets. A lookup goes
 * through the toolbar lookup dialog. assertSector then checks the lucky label and the analysis
 * dialog's text for the sector under the current heading.
 */
package compet.gpscompass;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import common.gui.BaseDialog;
import common.gui.FragmentInf;

import compet.gpscompass.fragments.page.BatTrachFragment;
import compet.gpscompass.fragments.page.FlyingStarChartFragment;
import compet.gpscompass.views.CompassView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static compet.gpscompass.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 11 and 12: the Analyse feng shui grid, its Eight mansions (bat trach) page with the lookup and analysis
 * dialogs and the rules that pick the house and the sector, and the Flying star chart page.
 */
@RunWith(RobolectricTestRunner.class)
public class FengshuiTest {
    private MainActivity activity;
    /**
     * The page that openItem last opened. text and dialog read views through it, so it stays null
     * until openItem has run.
     */
    private Fragment page;

    @Before
    public void setUp() {
        // The sensors are added before start, so they are already present when the activity is
        // created.
        addCompassSensors();
        activity = start();
        pickDrawerItem(activity, R.id.navi_item_analyse_fengshui);
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including a failed one, so a broken test does not
        // leave the activity running.
        finish();
    }

    @Test
    public void eightMansionsLookupAndAnalysis() {
        openItem(0);
        assertTrue(page instanceof BatTrachFragment);
        // 100 degrees lies in the 67.5–112.5 sector. For the Gen house, the assertions below read
        // that sector as east.
        settleHeading(100);

        menu(activity, R.id.toolbar_item_lookup);
        View lookup = dialog();
        // the dialog starts from the last person looked up
        assertEquals("Tester", ((EditText) lookup.findViewById(R.id.edtName)).getText().toString());
        assertEquals(R.id.rdMale, ((RadioGroup) lookup.findViewById(R.id.rdgSex)).getCheckedRadioButtonId());
        ((EditText) lookup.findViewById(R.id.edtName)).setText("Lan");
        ((RadioGroup) lookup.findViewById(R.id.rdgSex)).check(R.id.rdFemale);
        ((EditText) lookup.findViewById(R.id.edtYear)).setText("1990");
        // OK applies the name, sex and year entered here. The analysis dialog below reads the name
        // back as its title.
        click(lookup, R.id.btnOk);
        // a woman born 1990 has the Gen (NE) house; heading east is its Liu Sha sector
        assertEquals(activity.getString(R.string.unlucky), text(R.id.tv_center_bottom2));
        CompassView compass = page.getView().findViewById(R.id.v_compass);
        // The sector name on the compass must agree with the label above. It sits in the second
        // row of the first group that getCurrentInfo returns.
        assertEquals("Liu Sha", compass.getCurrentInfo().list.get(0).list.get(1).value);

        menu(activity, R.id.toolbar_item_analyse);
        View analysis = dialog();
        assertEquals("Lan", ((TextView) analysis.findViewById(R.id.tvName)).getText().toString());
        // The info line puts the localised sex and the year together inside parentheses.
        assertEquals("(" + activity.getString(R.string.female) + ", 1990)", ((TextView) analysis.findViewById(R.id.tvInfo)).getText().toString());
        assertEquals(activity.getString(R.string.msg_content_luc_sat), ((TextView) analysis.findViewById(R.id.tvAnalyse)).getText().toString());
        click(analysis, R.id.btnCancel);

        // locked, the page keeps its reading; unlocked, it follows the heading to the lucky south-west
        page.getView().findViewById(R.id.iv_left_bottom2).performClick();
        assertEquals(activity.getString(R.string.msg_mode_lock_compass), ShadowToast.getTextOfLatestToast());
        // 225 falls in the 202.5–247.5 sector. While the page is locked, the label must still show
        // the east sector's result.
        settleHeading(225);
        assertEquals(activity.getString(R.string.unlucky), text(R.id.tv_center_bottom2));
        page.getView().findViewById(R.id.iv_left_bottom2).performClick();
        // The heading is settled again after unlocking so that a reading arrives while the compass
        // follows it. For this house, 225 is then the lucky south-west.
        settleHeading(225);
        assertEquals(activity.getString(R.string.lucky), text(R.id.tv_center_bottom2));
    }

    @Test
    public void houseAndSectorRules() {
        openItem(0);
        // house from the sum of the year's digits mod 9 and the sex; heading north reads sector 0 of each house
        settleHeading(0);
        // Worked digits: 1990 gives 1+9+9+0 = 19, and 19 mod 9 = 1. 1998 gives 1+9+9+8 = 27, and
        // 27 mod 9 = 0. Each year is tried for both sexes, and the four lookups give four
        // different readings for sector 0.
        lookup(true, "1990");
        assertSector(R.string.lucky, R.string.msg_content_phuc_vi);
        lookup(false, "1990");
        assertSector(R.string.unlucky, R.string.msg_content_ngu_quy);
        lookup(true, "1998");
        assertSector(R.string.unlucky, R.string.msg_content_tuyet_menh);
        lookup(false, "1998");
        assertSector(R.string.lucky, R.string.msg_content_sinh_khi);

        // 45° sectors, the first from 22.5 to 67.5; what is left, 337.5 to 22.5, is sector 0 (Kan house here)
        lookup(true, "1990");
        // Each pair of headings straddles a sector edge: 20 and 25 lie either side of 22.5, 200
        // and 205 either side of 202.5, and 335 and 340 either side of 337.5. 110 lies in
        // 67.5–112.5. In the Kan house, 20 and 340 both land in sector 0 and read Phuc Vi.
        int[][] cases = {
                {20, R.string.lucky, R.string.msg_content_phuc_vi},
                {25, R.string.unlucky, R.string.msg_content_ngu_quy},
                {110, R.string.lucky, R.string.msg_content_thien_y},
                {200, R.string.lucky, R.string.msg_content_phuc_duc},
                {205, R.string.unlucky, R.string.msg_content_tuyet_menh},
                {335, R.string.unlucky, R.string.msg_content_luc_sat},
                {340, R.string.lucky, R.string.msg_content_phuc_vi}};
        for (int[] c : cases) {
            settleHeading(c[0]);
            assertSector(c[1], c[2]);
        }
    }

    @Test
    public void flyingStarChart() {
        GridView grid = ((Fragment) leaf(activity)).getView().findViewById(R.id.gvItems);
        // The grid offers exactly two items, and item 1 is the flying star chart.
        assertEquals(2, grid.getAdapter().getCount());
        openItem(1);
        assertTrue(page instanceof FlyingStarChartFragment);
        settleHeading(100);
        assertEquals(100, ((CompassView) page.getView().findViewById(R.id.v_compass)).getCurMode_CmpRotatedDegrees(), 1);

        // lookup asks for degrees, starting from the compass's, and opens the analysis
        menu(activity, R.id.toolbar_item_lookup);
        View lookup = dialog();
        EditText degrees = lookup.findViewById(R.id.edt_input_degrees);
        // The field is prefilled from the compass's rotation, so it must parse to within one
        // degree of 100.
        assertEquals(100, Double.parseDouble(degrees.getText().toString()), 1);
        degrees.setText("45");
        click(lookup, R.id.btnOk);
        // OK on the degrees dialog leaves an analysis dialog, recognised by its tvAnalyse view, as
        // the dialog that dialog() finds.
        assertTrue(dialog().findViewById(R.id.tvAnalyse) != null);
        click(dialog(), R.id.btnCancel);

        menu(activity, R.id.toolbar_item_analyse);
        assertTrue(dialog().findViewById(R.id.tvAnalyse) != null);

        // back on the grid, the page no longer holds the compass sensors
        click(dialog(), R.id.btnCancel);
        ((FragmentInf) page).doBack();
        // idle lets the back navigation finish before the sensor check.
        idle();
        // hasListener returning false shows that the activity's SensorMan was unregistered when
        // the chart page closed.
        assertFalse(sensors().hasListener(activity.getSensorMan()));
    }

    /**
     * Opens the lookup dialog and sets only the sex and the year. The name field keeps whatever it
     * held before.
     */
    private void lookup(boolean male, String year) {
        menu(activity, R.id.toolbar_item_lookup);
        View v = dialog();
        ((RadioGroup) v.findViewById(R.id.rdgSex)).check(male ? R.id.rdMale : R.id.rdFemale);
        ((EditText) v.findViewById(R.id.edtYear)).setText(year);
        click(v, R.id.btnOk);
    }

    /**
     * Compares the label with luckyText, then opens the analysis dialog and checks its text. It
     * cancels the dialog afterwards, so the next lookup opens a fresh one.
     */
    private void assertSector(int luckyText, int analysis) {
        assertEquals(activity.getString(luckyText), text(R.id.tv_center_bottom2));
        menu(activity, R.id.toolbar_item_analyse);
        View v = dialog();
        assertEquals(activity.getString(analysis), ((TextView) v.findViewById(R.id.tvAnalyse)).getText().toString());
        click(v, R.id.btnCancel);
    }

    private void openItem(int position) {
        GridView grid = ((Fragment) leaf(activity)).getView().findViewById(R.id.gvItems);
        // The position is passed as both position and row id. The idle call lets the page switch
        // complete before the new leaf fragment is stored in page.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
        page = (Fragment) leaf(activity);
    }

    private String text(int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private View dialog() {
        // Returns the view of the dialog fragment added under BaseDialog.TAG to the page's
        // fragment manager. It is only usable while such a dialog is showing.
        return ((BaseDialog) page.getFragmentManager().findFragmentByTag(BaseDialog.TAG)).getView();
    }
}
