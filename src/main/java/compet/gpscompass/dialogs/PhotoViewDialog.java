/*
 * Shows a bitmap in a full-screen DialogEx that has no title or buttons. The back, delete and
 * share views each report the click to a listener, together with the dialog, and leave dismissing
 * and any other action to that listener.
 */
package compet.gpscompass.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import common.binder.Bind;
import common.binder.BindClick;
import common.binder.Binder;
import common.gui.BaseDialog;

import compet.gpscompass.R;
import compet.gpscompass.views.PhotoView;

public class PhotoViewDialog {
    private BaseDialog mDialog;
    @Bind(R.id.v_photo)
    private PhotoView photoView;
    private Inf listener;

    public PhotoViewDialog(Context ctx) {
        View v = View.inflate(ctx, R.layout.dialog_photoview, null);
        Binder.bind(this, v);
        mDialog = new DialogEx()
                .setView(v)
                .setDimension(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void show(FragmentManager fm) {
        mDialog.show(fm);
    }

    public PhotoViewDialog setListener(Inf listener) {
        this.listener = listener;
        return this;
    }

    public PhotoViewDialog setBitmap(Bitmap bm) {
        // The PhotoView is bound in the constructor, so the bitmap can be set before or after
        // show.
        photoView.setBitmap(bm);
        return this;
    }

    @BindClick(R.id.v_back)
    private void onBackClick() {
        // Without a listener the click is ignored; nothing in this class dismisses the dialog
        // itself.
        if (listener != null) {
            listener.onBackClick(mDialog);
        }
    }

    @BindClick(R.id.v_delete)
    private void onDeleteClick() {
        if (listener != null) {
            listener.onDeleteClick(mDialog);
        }
    }

    @BindClick(R.id.v_share)
    private void onShareClick() {
        if (listener != null) {
            listener.onShareClick(mDialog);
        }
    }

    /**
     * Callbacks for the three overlay controls; each one receives the dialog so the receiver can
     * dismiss it.
     */
    public interface Inf {
        void onBackClick(BaseDialog dialog);

        void onDeleteClick(BaseDialog dialog);

        void onShareClick(BaseDialog dialog);
    }
}
