/*
 * Shows a read-only analysis dialog with a large name line and the analysis text, inside a
 * DialogEx that has only a close button.
 */
package compet.gpscompass.dialogs;

import android.content.Context;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import common.binder.Bind;
import common.binder.Binder;
import common.gui.BaseDialog;

import compet.gpscompass.R;
import compet.gpscompass.other.S;

public class FlyingStarChartAnalyseDialog {
    @Bind(R.id.tvName)
    TextView tvName;
    @Bind(R.id.tvAnalyse)
    TextView tvAnalyse;
    private BaseDialog mDialog;

    public FlyingStarChartAnalyseDialog(Context ctx, String name, String analyse) {
        View v = View.inflate(ctx, R.layout.dialog_flying_star_chart_analyse, null);
        Binder.bind(this, v);
        tvName.setTextSize(S.textsizeBigger);
        tvName.setText(name);
        tvAnalyse.setText(analyse);
        mDialog = new DialogEx()
                .setTitle(R.string.analyse)
                .setView(v)
                .setCancelButton(R.string.close, null);
    }

    public void show(FragmentManager fm) {
        // Unlike some of the other wrappers, this one passes BaseDialog.TAG as the fragment tag.
        mDialog.show(fm, BaseDialog.TAG);
    }
}
