/*
 * Edits one ring's settings in a form and hands the ring back to the caller. With a null model,
 * only the title is filled, with a default name numbered from CompassDetailFragment.sRingCnt. With
 * a model, each field is filled from it. OK reads every field, creates a RingModel if none exists,
 * writes all values into it and returns it with isOK true; cancel and the back arrow leave without
 * a result. The word editor page can create the model and store words on it before OK.
 */
package compet.gpscompass.fragments.page;

import android.graphics.Typeface;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import common.binder.Bind;
import common.binder.BindClick;
import common.gui.BaseFragment;
import common.util.BaseStatic;
import common.util.MathU;

import compet.gpscompass.MainActivityInf;
import compet.gpscompass.R;
import compet.gpscompass.database.RingModel;
import compet.gpscompass.other.S;
import compet.gpscompass.other.U;

@Bind(R.layout.frag_edit_ring)
public class EditRingFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {

    /**
     * Null while adding a ring. For an existing ring this is the caller's own instance and is
     * changed in place. Once set, it is never cleared.
     */
    private RingModel mRingModel;
    private MainActivityInf mRoot;

    @Bind(R.id.edtRingTitle) private EditText etRingTitle;
    @Bind(R.id.edtRotateDegrees) private EditText etRotateDegrees;
    @Bind(R.id.edtWords) private EditText edtWords;
    @Bind(R.id.rdgAll) private RadioGroup rdgAll;
    @Bind(R.id.btnOk) private Button btnOk;
    @Bind(R.id.cbMakeCurve) private CheckBox cbMakeCurve;
    @Bind(R.id.edtFontSize) private EditText etFontSize;
    @Bind(R.id.edtNumberOfFirstCharWillBeShown) private EditText etNumberOfFirstCharWillBeShown;
    @Bind(R.id.spWordStyle) private Spinner spWordStyle;
    @Bind(R.id.tvWordStyle) private TextView tvWordStyle;
    @Bind(R.id.spWordCase) private Spinner spWordCase;

    public static EditRingFragment newInstance(RingModel model) {
        EditRingFragment f = new EditRingFragment();
        f.mRingModel = model;
        return f;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same cast as in CompassDetailFragment; setupToolbar needs mRoot.
        mRoot = (MainActivityInf) getActivity();
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setupToolbar();
        // Label is fixed here; it stays "add" even if the word editor creates the model later.
        btnOk.setText(mRingModel == null ? R.string.add : R.string.ok);
        // The curve option only applies to horizontal text, so it is hidden for vertical.
        rdgAll.setOnCheckedChangeListener((group, checkedId) -> cbMakeCurve.setVisibility(checkedId == R.id.rd_horizontal ? View.VISIBLE : View.GONE));
        ArrayAdapter<CharSequence> spWordStyleAdapter = ArrayAdapter.createFromResource(mContext, R.array.word_style, android.R.layout.simple_spinner_item);
        spWordStyleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWordStyle.setAdapter(spWordStyleAdapter);
        spWordStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Spinner position is turned into a style by RingModel.calcWordStyle, and the
                // preview label changes to match.
                setTextWordStyle(RingModel.calcWordStyle(position));
            }
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        ArrayAdapter<CharSequence> spWordCaseAdapter = ArrayAdapter.createFromResource(mContext, R.array.word_case, android.R.layout.simple_spinner_item);
        spWordCaseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWordCase.setAdapter(spWordCaseAdapter);
        // Runs after both spinners have adapters, so setSelection in decorate has items to select.
        decorate(mRingModel);
        super.onViewCreated(view, savedInstanceState);
    }

    public void setupToolbar() {
        Toolbar toolbar = mRoot.getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view -> doBack());
        toolbar.setTitle(mRingModel == null ? R.string.add_new_ring : R.string.edit_ring);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.toolbar_edit_ring);
        toolbar.setOnMenuItemClickListener(this);
    }

    private void decorate(RingModel model) {
        // Other fields keep their layout values. With sRingCnt at 3 the ring_xxx pattern is
        // formatted with 3.
        if (model == null) {
            String ringText = mContext.getString(R.string.ring_xxx);
            ringText = String.format(BaseStatic.numberFormatLocale, ringText, CompassDetailFragment.sRingCnt);
            etRingTitle.setText(ringText);
            return;
        }

        boolean isHorizontal = model.getIsHorizontal();
        setTextWordStyle(model.getWordStyle());
        etRingTitle.setText(model.getRingName());
        etRotateDegrees.setText(model.getRotateDegreesString());
        edtWords.setText(model.getWordsStringPretty());
        rdgAll.check(isHorizontal ? R.id.rd_horizontal : R.id.rd_vertical);
        // Set directly because RadioGroup.check does not call the listener when that button is
        // already checked.
        cbMakeCurve.setVisibility(isHorizontal ? View.VISIBLE : View.GONE);
        cbMakeCurve.setChecked( model.getIsCurveWord());
        etFontSize.setText(String.valueOf(model.getWordFontSize()));
        etNumberOfFirstCharWillBeShown.setText(String.valueOf(model.getNumberOfFirstCharWillBeShown()));
        spWordStyle.setSelection(model.calcWordStylePosition());
        spWordCase.setSelection(model.calcWordCasePosition());
    }

    private void setTextWordStyle(int wordStyle) {
        try {
            // wordStyle is passed as a Typeface style such as bold or italic; the face is made
            // anew in that style, so normal drops an earlier bold or italic. Any failure is
            // logged and the preview keeps its style.
            tvWordStyle.setTypeface(Typeface.create(tvWordStyle.getTypeface(), wordStyle));
        } catch (Exception ex) {
            if (U.debug) U.logex(this, ex);
        }
    }

    @Override public boolean onMenuItemClick(MenuItem item) {
        // Reset refills the form from mRingModel and drops unsaved edits. With no model, only the
        // title is reset.
        if (item.getItemId() == R.id.toolbar_item_reset) decorate(mRingModel);
        return false;
    }

    @BindClick(R.id.btnCancel) private void onBtnCancelClick() {
        doBack();
    }

    @BindClick(R.id.btnOk) private void onBtnOkClick() {
        // Degrees and title are trimmed; the words text is kept exactly as typed.
        String rotateDegrees = S.makeOneDecimalDegrees(etRotateDegrees.getText().toString().trim());
        String words = edtWords.getText().toString();
        String title = etRingTitle.getText().toString().trim();
        boolean isHorizontal = rdgAll.getCheckedRadioButtonId() == R.id.rd_horizontal;
        boolean canMakeCurve = cbMakeCurve.isChecked();
        // Any parsed value below 1 is stored as 1. The next field has no such lower bound.
        int fontSize = Math.max(1, MathU.parseInt(etFontSize.getText().toString().trim()));
        int frontWordCntWillBeShown = MathU.parseInt(etNumberOfFirstCharWillBeShown.getText().toString().trim());
        int wordStylePosition = spWordStyle.getSelectedItemPosition();
        int wordCasePosition = spWordCase.getSelectedItemPosition();
        int wordStyle = RingModel.calcWordStyle(wordStylePosition);
        int wordCase = RingModel.calcWordCase(wordCasePosition);

        // Called after all fields are read. The default name it sets is overwritten by the title
        // just below, but its increment of sRingCnt remains.
        createRingModelIfNotExists();
        mRingModel.setRotateDegrees(rotateDegrees);
        mRingModel.setWords(words);
        mRingModel.setIsHorizontal(isHorizontal);
        mRingModel.setRingName(title);
        mRingModel.setIsCurveWord(canMakeCurve);
        mRingModel.setWordFontSize(fontSize);
        mRingModel.setNumberOfFirstCharWillBeShown(frontWordCntWillBeShown);
        mRingModel.setWordStyle(wordStyle);
        mRingModel.setWordCase(wordCase);

        // For an existing ring this returns the same instance the caller holds, now with the new
        // values.
        setResult(true, mRingModel).doBack();
    }

    /**
     * Increments before formatting: with sRingCnt at 3 the name uses 4, so the next new ring's
     * form also shows 4.
     */
    private void createRingModelIfNotExists() {
        if (mRingModel == null) {
            mRingModel = new RingModel();
            String ringText = mContext.getString(R.string.ring_xxx);
            ringText = String.format(BaseStatic.numberFormatLocale, ringText, ++CompassDetailFragment.sRingCnt);
            mRingModel.setRingName(ringText);
        }
    }


    @BindClick(R.id.btnEditWord) private void openEditWordsFragment() {
        EditWordFragment
                .newInstance(edtWords.getText().toString())
                .setOnBackListener((isOK, result) -> {
                    if (!isOK) return;
                    String text = (String) result;
                    // Text for which U.isWhite holds is replaced by a single space.
                    if (U.isWhite(text)) text = " ";
                    edtWords.setText(text);
                    createRingModelIfNotExists();
                    // Stored on the model right away, not only on OK, creating the model if this
                    // is a new ring.
                    mRingModel.setWords(text);
                }).show(this);
    }

    @Override protected int fragContainerId() {return R.id.frag_container;}
    @Override protected int fragLayoutId() {return R.layout.frag_container;}
    @Override protected int enterAnimationId() { return R.anim.enter_right_to_left; }
    @Override protected int exitAnimationId() { return R.anim.exit_right_to_left; }
}
