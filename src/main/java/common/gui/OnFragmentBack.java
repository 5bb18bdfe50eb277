/*
 * Receives the result a child fragment set once its parent pops it.
 */
package common.gui;

public interface OnFragmentBack {
    void
    onFragmentBack(boolean isOk, Object data);
}
