package common.gui;

/**
 * What the root fragment needs from its hosting activity.
 */
public interface BaseActivityInf {
    /**
     * The host decides whether and how to quit; the fragment only asks.
     */
    void askToQuit();
}
