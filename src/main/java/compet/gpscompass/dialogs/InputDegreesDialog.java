/*
 * Lets the user edit a degree value as text. The trimmed text is parsed to a double only when OK
 * is pressed, and the result is passed to the callback.
 */
package compet.gpscompass.dialogs;

import android.content.Context;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import common.binder.Bind;
import common.binder.Binder;
import common.gui.BaseDialog;
import common.util.I;
import common.util.MathU;

import compet.gpscompass.R;

public class InputDegreesDialog {
    @Bind(R.id.edt_input_degrees)
    private EditText edtInput;
    private BaseDialog mDialog;
    private I mOkCallback;

    public InputDegreesDialog(Context ctx, double initialDegrees) {
        // The double is turned into text by concatenation; for example, 45 becomes "45.0".
        this(ctx, "" + initialDegrees);
    }

    public InputDegreesDialog(Context ctx, String initialDegrees) {
        final View v = View.inflate(ctx, R.layout.dialog_input_degrees, null);
        Binder.bind(this, v);
        edtInput.setText(initialDegrees);
        mDialog = new DialogEx()
                .setTitle(R.string.input)
                .setView(v)
                .setCancelButton(R.string.cancel, null)
                .setOkButton(R.string.ok, dialog -> {
                    if (mOkCallback != null) {
                        // Parsing happens here rather than on each keystroke. What a non-numeric
                        // entry yields depends on MathU.parseDouble.
                        mOkCallback.run(MathU.parseDouble(edtInput.getText().toString().trim()));
                    }
                });
    }

    public void show(FragmentManager fm) {
        mDialog.show(fm);
    }

    public InputDegreesDialog setOkCallback(I callback) {
        mOkCallback = callback;
        return this;
    }
}
