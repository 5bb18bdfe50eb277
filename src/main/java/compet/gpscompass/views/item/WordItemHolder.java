/*
 * Shows one word editor row: its position, the word in an EditText and the add, edit and delete
 * icons. decorate copies the position and word from the fragment's holder and allows typing only
 * when the holder marks the row editable. getWord reads back what the user typed, which can differ
 * from the holder.
 */
package compet.gpscompass.views.item;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.binder.Bind;
import common.binder.Binder;
import common.util.I;

import compet.gpscompass.R;
import compet.gpscompass.fragments.page.EditWordFragment;

/**
 * Row of the word editor: position, the word (typed into only while the row is editable) and the
 * add, edit and delete buttons.
 */
public class WordItemHolder extends RecyclerView.ViewHolder {

	@Bind(R.id.tv_pos) private TextView tvPos;
	@Bind(R.id.et_word) private EditText etWord;
	@Bind(R.id.iv_add) private ImageView ivAdd;
	@Bind(R.id.iv_edit) private ImageView ivEdit;
	@Bind(R.id.iv_delete) private ImageView ivDelete;

	public WordItemHolder(Context context, View itemView) {
		super(itemView);
		Binder.bind(this, itemView);
	}

	public void decorate(EditWordFragment.ViewHolder holder) {
		// pos is shown exactly as the holder stores it, with no offset added here.
		tvPos.setText(String.valueOf(holder.pos));
		etWord.setText(holder.word);
		// setText runs even when the field is disabled, so rows that cannot be edited still show
		// their word.
		etWord.setEnabled(holder.editable);
	}

	public String getWord() {
		// Returns the live text in the field, not holder.word, so callers see edits made since the
		// last decorate.
		return etWord.getText().toString();
	}

	public void setOnDeleteListener(I listener) {
		ivDelete.setOnClickListener(listener::run);
	}

	public void setOnAddListener(I listener) {
		ivAdd.setOnClickListener(listener::run);
	}

	public void setOnEditListener(I listener) {
		ivEdit.setOnClickListener(listener::run);
	}
}
