/*
 * Describes fragments that nest as a tree: each holds its parent, opens children onto its own back
 * stack, pops them, and is told through onBehind and onFront when it is covered or uncovered.
 */
package common.gui;

import androidx.fragment.app.Fragment;

public interface FragmentInf {
            FragmentInf     getParent();
            FragmentInf         getLeaf(FragmentInf root);
            void                openFragment(FragmentInf frag, FragmentInf parent);
            void                popChild();
            void                openFragment(FragmentInf frag);
            void                doBack();
            void                onFront();
            void                onBehind();
            void                setupToolbar();
    String          tag();
    void            setParent(FragmentInf parent);
    /**
     * Lets openFragment add an implementation to a transaction as a Fragment.
     */
    Fragment        fragment(); // return (this)
    boolean         onBackPressed();

    int             menuId();

}
