/*
 * Asks for a line of text in an alert dialog and reports it to the host activity. newInstance
 * stores the title, prefill, button labels and request code. onCreateDialog builds the dialog and
 * fills the field from the prefill or the saved state. onSaveInstanceState keeps what was typed,
 * and onResume focuses the field and asks for the keyboard. The positive button reports the text,
 * and onDismiss reports every close; after a positive click both fire, text first.
 */
package il.cydetro.shared;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class EditTextDialog extends DialogFragment
{
	private EditText editText;
	private EditTextDialogListener listener;
	private int requestCode;
	
	public interface EditTextDialogListener
	{
		void onTextEntered(String text, int requestCode);
		void onDialogDismissed(int requestCode);
	}
	
	public static EditTextDialog newInstance(String title,
					String prefill,
					String pos,
					String neg,
					int REQ_CODE)
	{
		EditTextDialog frag = new EditTextDialog();
		Bundle args = new Bundle();
		args.putString("TITLE", title);
		args.putString("TEXT", prefill);
		args.putString("POS_STR", pos);
		args.putString("NEG_STR", neg);
		args.putInt("REQ_CODE", REQ_CODE);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.dialog_edit_text, null);
		builder.setView(view);
		
		if(getArguments() != null)
		{
			String title = getArguments().getString("TITLE", null);
			if(title != null) builder.setTitle(title);
		}
		requestCode = getArguments().getInt("REQ_CODE");
		String POS = getArguments().getString("POS_STR", null);
		String NEG = getArguments().getString("NEG_STR", null);
		
		if(POS != null)
		{
			builder.setPositiveButton(POS, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// Reads the field at click time, so the host gets exactly what is shown,
					// possibly an empty string.
					listener.onTextEntered(editText.getText().toString(), requestCode);
				}
			});
		}
		
		if(NEG != null)
		{
			builder.setNegativeButton(NEG, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// the dialog just closes; onDismiss reports it
				}
			});
		}
		
		editText = view.findViewById(R.id.edit_text);
		
		String text = null;
		// On first creation the prefill is used; on recreation the text saved in
		// onSaveInstanceState is used, so typing survives rotation. A null leaves the field as
		// inflated.
		if(savedInstanceState == null)
		{
			if(getArguments() != null) text = getArguments().getString("TEXT");
		}
		else
		{
			text = savedInstanceState.getString("TEXT", null);
		}
		if(text != null)
		{
			editText.setText(text);
			// Puts the cursor after the last character, so typing appends to the prefill.
			editText.setSelection(text.length());
		}
		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saved under the same TEXT key that onCreateDialog reads back from savedInstanceState.
		outState.putString("TEXT", editText.getText().toString());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			listener = (EditTextDialogListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() +" must implement EditTextDialogFragmentListener");
		}
	}
	
	@TargetApi(23)
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		try
		{
			listener = (EditTextDialogListener) context;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(context.toString() +" must implement EditTextDialogFragmentListener");
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// SOFT_INPUT_ADJUST_NOTHING on the activity's window keeps the activity's layout from
		// resizing when the keyboard opens.
		if(getActivity() != null && getActivity().getWindow() != null)
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		
		// Posting runs the focus and keyboard request after the current message, once the field is
		// in the dialog's window; the InputMethodManager may be null, so it is checked.
		editText.post(new Runnable()
		{
			@Override
			public void run()
			{
				editText.requestFocus();
				InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
	
	@Override
	public void onDestroyView()
	{
		if(getDialog() != null && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDismiss(DialogInterface d)
	{
		// Called for every close, including the negative button, back and outside taps.
		listener.onDialogDismissed(requestCode);
		super.onDismiss(d);
	}
}
