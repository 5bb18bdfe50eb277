/*
 * Contract between the main activity and its fragments: switching or restarting tabs, reaching the
 * toolbar, sensors and GPS tracker, opening the drawer, toggling ads, and buying or upgrading to
 * pro.
 */
package compet.gpscompass;

import androidx.appcompat.widget.Toolbar;

import common.gui.BaseActivityInf;
import common.gui.FragmentInf;
import common.hardware.SensorMan;

import service.location.GpsTracker;

public interface MainActivityInf
        extends BaseActivityInf
{
    void setSelectedTab(Class tab);

    Toolbar getToolbar();

    void setMenuItemChecked(FragmentInf fragment);

    SensorMan getSensorMan();

    GpsTracker getGpsTracker();

    void openLeftDrawer();

    void showAd(boolean show);

    void purchase(String productId);

    void restart(Class nextTab);

    void upgrade();
}
