/*
 * Collects a name, a gender and a year, prefilled from the caller. On OK, all three values are
 * read from the form and passed to the callback together in one array.
 */
package compet.gpscompass.dialogs;

import android.content.Context;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import common.binder.Bind;
import common.binder.Binder;
import common.gui.BaseDialog;
import common.util.I;

import compet.gpscompass.R;
import compet.gpscompass.other.S;

public class LuckyLookupDialog {
    @Bind(R.id.edtName)
    EditText edtName;
    @Bind(R.id.rdgSex)
    RadioGroup rdgSex;
    @Bind(R.id.edtYear)
    EditText edtYear;
    @Bind(R.id.tvSex)
    TextView tvSex;
    private BaseDialog mDialog;
    private I mOkCallback;

    public LuckyLookupDialog(Context ctx, String name, boolean isMale, String year) {
        final View v = View.inflate(ctx, R.layout.dialog_lucky_lookup, null);
        Binder.bind(this, v);
        tvSex.setTextSize(S.textsizeBigger);
        edtName.setText(name);
        // The radio group starts on male or female according to isMale.
        rdgSex.check(isMale ? R.id.rdMale : R.id.rdFemale);
        edtYear.setText(year);
        mDialog = new DialogEx()
                .setTitle(R.string.lookup)
                .setView(v)
                .setCancelButton(R.string.cancel, null)
                .setOkButton(R.string.ok, dialog -> {
                    String enteredName = edtName.getText().toString().trim();
                    // Any checked state other than the male button, including no selection, is
                    // read as false.
                    boolean enteredIsMale = rdgSex.getCheckedRadioButtonId() == R.id.rdMale;
                    String enteredYear = edtYear.getText().toString().trim();
                    if (mOkCallback != null) {
                        // The array is ordered as name (String), isMale (Boolean), year (String),
                        // so the receiver must read it by position. The year stays unparsed text.
                        mOkCallback.run(new Object[]{enteredName, enteredIsMale, enteredYear});
                    }
                });
    }

    public void show(FragmentManager fm) {
        mDialog.show(fm);
    }

    public LuckyLookupDialog setOkCallback(I callback) {
        mOkCallback = callback;
        return this;
    }
}
