/*
 * Shows a read-only analysis dialog. The layout holds a large name, a parenthesised line with the
 * gender label and info, and the analysis text, all inside a DialogEx that has only a close
 * button.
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

public class BatTrachAnalyseDialog {
    @Bind(R.id.tvName)
    TextView tvName;
    @Bind(R.id.tvInfo)
    TextView tvInfo;
    @Bind(R.id.tvAnalyse)
    TextView tvAnalyse;
    private BaseDialog mDialog;

    public BatTrachAnalyseDialog(Context ctx, String name, boolean isMale, String info, String analyse) {
        View v = View.inflate(ctx, R.layout.dialog_bat_trach_analyse, null);
        // Fills the @Bind fields from the inflated view; the TextViews stay null until this call.
        Binder.bind(this, v);
        tvName.setTextSize(S.textsizeBigger);
        tvName.setText(name);
        // Produces text such as "(<male or female label>, <info>)", with the label taken from the
        // male or female string resource.
        tvInfo.setText(String.format(S.numberFormatLocale, "(%s, %s)", ctx.getString(isMale ? R.string.male : R.string.female), info));
        tvAnalyse.setText(analyse);
        mDialog = new DialogEx()
                .setTitle(R.string.analyse)
                .setView(v)
                .setCancelButton(R.string.close, null);
    }

    public void show(FragmentManager fm) {
        mDialog.show(fm);
    }
}
