/*
 * Shows a donation dialog with five buttons. Each button passes its zero-based position, 0 to 4,
 * to the caller's callback, and a click does nothing while no callback is set. Binder.bind wires
 * both the views and the @BindClick handlers.
 */
package compet.gpscompass.dialogs;

import android.content.Context;
import androidx.fragment.app.FragmentManager;
import android.view.View;

import common.binder.BindClick;
import common.binder.Binder;
import common.gui.BaseDialog;
import common.util.I;

import compet.gpscompass.R;

public class DonateDialog {
    private BaseDialog mDialog;
    private I mCallback;

    public DonateDialog(Context ctx) {
        View v = View.inflate(ctx, R.layout.dialog_donate, null);
        Binder.bind(this, v);
        mDialog = new DialogEx()
                .setTitle(R.string.donate)
                .setView(v)
                .setCancelButton(R.string.close, null);
    }

    public void show(FragmentManager fm) {
        mDialog.show(fm, BaseDialog.TAG);
    }

    /**
     * The callback is read at click time, so it can also be set after show.
     */
    public DonateDialog setCallback(I callback) {
        mCallback = callback;
        return this;
    }

    @BindClick(R.id.btnDonate1)
    private void onBtnDonate1Click() {
        if (mCallback != null) {
            // Each handler passes a fixed index, and the receiver tells the five buttons apart
            // only by these numbers.
            mCallback.run(0);
        }
    }

    @BindClick(R.id.btnDonate2)
    private void onBtnDonate2Click() {
        if (mCallback != null) {
            mCallback.run(1);
        }
    }

    @BindClick(R.id.btnDonate3)
    private void onBtnDonate3Click() {
        if (mCallback != null) {
            mCallback.run(2);
        }
    }

    @BindClick(R.id.btnDonate4)
    private void onBtnDonate4Click() {
        if (mCallback != null) {
            mCallback.run(3);
        }
    }

    @BindClick(R.id.btnDonate5)
    private void onBtnDonate5Click() {
        if (mCallback != null) {
            mCallback.run(4);
        }
    }
}
