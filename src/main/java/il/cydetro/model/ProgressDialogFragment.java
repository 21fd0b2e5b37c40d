/*
 * Shows an alert dialog whose seek bar drives a circular progress bar and reports the chosen value
 * to the host activity. newInstance packs the title, the button labels, the start value and a
 * request code into the arguments, and onCreateDialog reads them back, inflates the layout and
 * wires the listeners. onAttach casts the host to ProgressDialogListener, and the positive and
 * neutral buttons call it with the current seek bar value. onSaveInstanceState stores that value
 * so that a recreated dialog restores it instead of the argument.
 */
package il.cydetro.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

/**
 * Dialog with a seek bar mirrored onto a circular progress bar. Remembers the progress value and requires the
 * host activity to implement the listener.
 */
public final class ProgressDialogFragment extends DialogFragment {

	private ProgressBar progressBar;
	private SeekBar seekBar;

	private ProgressDialogListener listener;
	private int requestCode;

	/** Creates a new instance of the dialog, setting its arguments in the process. */
	public static ProgressDialogFragment newInstance(String title, String positiveButton, String negativeButton, String neutralButton, int progress) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("TITLE", title);

		args.putString("POS_STR", positiveButton);
		args.putString("NEG_STR", negativeButton);
		args.putString("NEUT_STR", neutralButton);

		// progress becomes the initial seek bar progress. It shares the DIALOG_PROGRESS key with
		// the saved state.
		args.putInt("DIALOG_PROGRESS", progress);

		// The request code is always 38, since no parameter sets it, and every listener callback
		// echoes it back.
		args.putInt("REQ_CODE", 38);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View dialogView = View.inflate(getActivity(), R.layout.dialog_progress, null);

		// A null label leaves that button out of the dialog, and a null title leaves it untitled.
		final String title = getArguments().getString("TITLE", null);
		if(title != null) builder.setTitle(title);

		// Kept in a field because the click listeners read it later, when the user presses a
		// button.
		requestCode = getArguments().getInt("REQ_CODE");

		final String positiveText = getArguments().getString("POS_STR", null);
		final String negativeText = getArguments().getString("NEG_STR", null);
		final String neutralText = getArguments().getString("NEUT_STR", null);

		builder.setView(dialogView);

		if(positiveText != null)
			builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// Reads the seek bar at click time, so the host gets the value shown when the
					// button was pressed.
					listener.onPositive(ProgressDialogFragment.this, seekBar.getProgress(), requestCode);
				}
			});
		if(negativeText != null)
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// The negative button only closes the dialog.
				}
			});
		if(neutralText != null)
			builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					listener.onNeutral(ProgressDialogFragment.this, seekBar.getProgress(), requestCode);
				}
			});

		progressBar = dialogView.findViewById(R.id.circular_progress_bar);
		seekBar = dialogView.findViewById(R.id.seek_bar);

		// Keeps the circular bar equal to the seek bar on every change, whether it comes from the
		// user or from code.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressBar.setProgress(progress);
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		int progress;
		// On recreation the saved position takes precedence over the starting value given to
		// newInstance.
		if(savedInstanceState == null) progress = getArguments().getInt("DIALOG_PROGRESS", 0);
		else progress = savedInstanceState.getInt("DIALOG_PROGRESS", 0);

		// Runs after the change listener is attached, so the circular bar also shows the initial
		// value.
		seekBar.setProgress(progress);

		return builder.create();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		// Stored under the same key that onCreateDialog reads from the saved state.
		outState.putInt("DIALOG_PROGRESS", seekBar.getProgress());
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("deprecation")
	@Override public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the listener makes attachment fail with a
		// ClassCastException naming the host; the Context overload below does the same cast on API
		// 23 and later.
		try { listener = (ProgressDialogListener)activity; }
		catch(ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement ProgressDialogFragmentListener"); }
	}
	@TargetApi(Build.VERSION_CODES.M) @Override public void onAttach(Context context) {
		super.onAttach(context);
		try { listener = (ProgressDialogListener) context; }
		catch(ClassCastException e) { throw new ClassCastException(context.toString() + " must implement ProgressDialogFragmentListener"); }
	}

	/** Keeps a retained dialog from being dismissed when its view is destroyed. */
	@Override public void onDestroyView() {
		if(getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	/** Informs the host of button clicks, passing the fragment instance, the progress and the request code. */
	public interface ProgressDialogListener {
		void onPositive(DialogFragment fragment, int progress, int  requestCode);
		void onNeutral(DialogFragment fragment, int progress, int  requestCode);
	}
}
