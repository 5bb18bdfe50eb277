/*
 * Asks the user to confirm a warning and choose a language from a spinner. On OK, the chosen
 * spinner position is turned into a language code and passed to the callback. Cancel does nothing
 * beyond the dialog's own handling.
 */
package compet.gpscompass.dialogs;

import android.content.Context;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import common.binder.Bind;
import common.binder.Binder;
import common.gui.BaseDialog;
import common.util.I;

import compet.gpscompass.R;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;

public class ImportBuiltinCompassDialog {
    private BaseDialog mDialog;
    private I mOkCallback;
    @Bind(R.id.tvExplain)
    TextView tvExplain;
    @Bind(R.id.spLang)
    Spinner spLang;

    public ImportBuiltinCompassDialog(Context ctx) {
        final View v = View.inflate(ctx, R.layout.dialog_import_builtin_compass, null);
        Binder.bind(this, v);
        tvExplain.setTextSize(S.textsizeBigger);
        // The spinner entries come from the pref_app_lang_names array. The position-to-code switch
        // below depends on that array's order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ctx, R.array.pref_app_lang_names, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLang.setAdapter(adapter);
        mDialog = new DialogEx()
                .setTitle(R.string.warning)
                .setView(v)
                .setCancelButton(R.string.cancel, null)
                .setOkButton(R.string.ok, dialog -> {
                    String lang;
                    // Positions 1 to 4 map to the fixed codes en, ja, zh and vi. Position 0, and
                    // any other position, falls back to the code from U.getSystemLanguage.
                    switch (spLang.getSelectedItemPosition()) {
                        case 1:
                            lang = "en";
                            break;
                        case 2:
                            lang = "ja";
                            break;
                        case 3:
                            lang = "zh";
                            break;
                        case 4:
                            lang = "vi";
                            break;
                        default:
                            lang = U.getSystemLanguage();
                            break;
                    }
                    if (mOkCallback != null) {
                        // The callback receives the language code as a String.
                        mOkCallback.run(lang);
                    }
                });
    }

    public void show(FragmentManager fm) {
        mDialog.show(fm);
    }

    public ImportBuiltinCompassDialog setOkCallback(I callback) {
        mOkCallback = callback;
        return this;
    }
}
