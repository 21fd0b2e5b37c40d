package il.cydetro.androminder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import il.cydetro.model.Task2;
import il.cydetro.shared.AppUtils;

/**
 * Note page for the task's text note. It reads and writes the Task2 held by the host, so it
 * only works inside a TaskEditorActivity.
 */
public final class TextNoteFragment extends Fragment {
	private ImageView deleteImageView;

	EditText noteEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_text_note, container, false);

        noteEditText = rootView.findViewById(R.id.text_note_edit_text);
        deleteImageView = rootView.findViewById(R.id.delete_note_image_view);

        deleteImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTask().textNote = null;
				updateViews();
			}
		});
       
        updateViews();
        return rootView;
    }

	@Override
	public void onPause() {
		// Only non-empty text is copied back. Emptying the field leaves the earlier note in
		// place; the delete icon is the way to clear it.
		if(!noteEditText.getText().toString().isEmpty())
			getTask().textNote =  noteEditText.getText().toString();
		
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }

	private void updateViews() {
		Task2 task = getTask();
		if(task != null && task.textNote != null) {
			noteEditText.setText(task.textNote);

			// 23: the task is shown read-only, editing controls are hidden
			if(getTaskType() == 23) {
				deleteImageView.setVisibility(View.GONE);
				noteEditText.setEnabled(false);
				noteEditText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.Black));
			}
		}
		else {
			noteEditText.setText(null);
			// Read-only with no note: the whole field is hidden rather than shown empty.
			if(getTaskType() == 23) {
				deleteImageView.setVisibility(View.GONE);
				noteEditText.setVisibility(View.GONE);
			}
		}
	}

	private Task2 getTask() {
        // Throws ClassCastException if the host is not a TaskEditorActivity.
        return ((TaskEditorActivity) getActivity()).getTask();
    }

	private int getTaskType() {
        return ((TaskEditorActivity) getActivity()).requestCode;
    }
}
