/*
 * Shows a list of names in an alert dialog and reports the host's interactions to it. A tapped row
 * reports its index, the positive button reports a click, the back key reports a press, and every
 * close reports a dismissal. newInstance stores the title, positive label, names and request code,
 * and onCreateDialog reads them back. The host must implement ListPickerDialogListener, because
 * onAttach casts it.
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
import android.view.KeyEvent;

public final class ListPickerDialog extends DialogFragment
{
	public interface ListPickerDialogListener
	{
		void onPositiveClick(int requestCode);
		void onItemSelected(DialogFragment dialog, int position, int requestCode);
		void onDismissed();
		void onListPickerBackPressed();
	}
	
	@SuppressWarnings("FieldCanBeLocal")
	private ListPickerDialogListener listener;
	/**
	 * Passed back in onPositiveClick and onItemSelected; onDismissed and onListPickerBackPressed
	 * do not carry it.
	 */
	private int requestCode;
	
	public static ListPickerDialog newInstance(String title,
					String pos,
					String[] names,
					int REQ_CODE)
	{
		ListPickerDialog frag = new ListPickerDialog();
		Bundle args = new Bundle();
		args.putString("TITLE", title);
		args.putString("POS_STR", pos);
		// Always null, so no negative button is ever built.
		args.putString("NEG_STR", null);
		// A String[] is Serializable and is cast back to String[] in onCreateDialog.
		args.putSerializable("NAMES", names);
		args.putInt("REQ_CODE", REQ_CODE);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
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
					listener.onPositiveClick(requestCode);
				}
			});
		}
		
		if(NEG != null)
		{
			builder.setNegativeButton(POS, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// the dialog just closes
				}
			});
		}
		
		final String[] names = (String[]) getArguments().getSerializable("NAMES");
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The index into names is passed along with this fragment, so the host can tell
				// which dialog fired and act on it.
				listener.onItemSelected(ListPickerDialog.this, which, requestCode);
			}
		};
		// A tap on an item runs the listener, and the dialog then closes, which leads to
		// onDismissed.
		builder.setItems(names, onClickListener);
		
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog,
							int keyCode,
							KeyEvent event)
			{
				// Only the key up calls onListPickerBackPressed, so one press is reported once.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					listener.onListPickerBackPressed();
				}
				
				// Returning false leaves the key unhandled, so back still cancels the dialog; the
				// host gets onListPickerBackPressed and then onDismissed.
				return false;
			}
		});
		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			listener = (ListPickerDialogListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() +" must implement ListPickerDialogListener");
		}
	}
	
	@TargetApi(23)
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		try
		{
			listener = (ListPickerDialogListener) context;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(context.toString() +" must implement ListPickerDialogListener");
		}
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
		// No request code is passed, so a host that shows several of these pickers cannot tell
		// which one closed.
		listener.onDismissed();
		super.onDismiss(d);
	}
}
