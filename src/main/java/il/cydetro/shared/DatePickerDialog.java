/*
 * Shows a DatePicker in an alert dialog and reports the chosen date, and every dismissal, to the
 * host activity. newInstance stores the button labels, the start date, the first weekday and a
 * request code in the arguments, and onCreateDialog applies them. After a positive click the host
 * gets onDateSet first, then onDialogDismissed once the dialog closes. The host must implement
 * DatePickerDialogListener, because onAttach casts it.
 */
package il.cydetro.shared;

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
import android.widget.DatePicker;

public final class DatePickerDialog extends DialogFragment
{
	public interface DatePickerDialogListener
	{
		void onDateSet(int year, int monthOfYear, int dayOfMonth, int requestCode);
		void onDialogDismissed(int requestCode);
	}
	
	private DatePickerDialogListener listener;
	private DatePicker datePicker;
	private int requestCode;
	
	public static DatePickerDialog newInstance(String pos,
					String neg,
					int year,
					int monthOfYear,
					int dayOfMonth,
					int firstDayOfWeek,
					int REQ_CODE)
	{
		DatePickerDialog frag = new DatePickerDialog();
		Bundle args = new Bundle();
		// The title is always null here, so onCreateDialog never sets one.
		args.putString("TITLE", null);
		args.putString("POS_STR", pos);
		args.putString("NEG_STR", neg);
		args.putInt("YEAR", year);
		args.putInt("MONTH", monthOfYear);
		args.putInt("DAY", dayOfMonth);
		args.putInt("FIRST_DAY_OF_WEEK", firstDayOfWeek);
		args.putInt("REQ_CODE", REQ_CODE);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// True only for Samsung devices on API 21 or 22; those get the builder wrapped in
		// Theme_Holo_Light_Dialog, and every other device uses the activity's own theme.
		boolean broken_lollipop = Build.MANUFACTURER.equalsIgnoreCase("samsung") &&
						Build.VERSION.SDK_INT >= 21 &&
						Build.VERSION.SDK_INT <= 22;
		
		AlertDialog.Builder builder = (!broken_lollipop) ? new AlertDialog.Builder(getActivity()) : new AlertDialog.Builder(new android.support.v7.view.ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
		View view = View.inflate(getActivity(), R.layout.dialog_date_picker, null);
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
					// Reads the picker at click time; the month is as DatePicker gives it,
					// zero-based, for example 0 for January.
					listener.onDateSet(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), requestCode);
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
		// Looked up after the listeners are attached but before any click can happen; the positive
		// listener reads this field.
		datePicker = view.findViewById(R.id.date_picker);
		Bundle args = getArguments();
		if(args != null)
		{
			// These defaults apply only when a key is absent; newInstance always puts all four.
			int year = args.getInt("YEAR", 2017);
			int month = args.getInt("MONTH", 1);
			int day = args.getInt("DAY", 1);
			int firstDayOfWeek = args.getInt("FIRST_DAY_OF_WEEK", 1);
			// setFirstDayOfWeek exists only from API 21, so older versions keep the picker's
			// default.
			if(Build.VERSION.SDK_INT >= 21) datePicker.setFirstDayOfWeek(firstDayOfWeek);
			// Only on first creation; after recreation the picker restores its own state, so the
			// user's choice is not reset to the start date.
			if(savedInstanceState == null) datePicker.updateDate(year, month, day);
		}
		
		return builder.create();
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			listener = (DatePickerDialogListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() +" must implement DatePickerDialogListener");
		}
	}
	
	@TargetApi(23)
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			listener = (DatePickerDialogListener) context;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(context.toString() +" must implement DatePickerDialogListener");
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
		// Runs for every close, button or not, and before the superclass handles the dismissal.
		listener.onDialogDismissed(requestCode);
		super.onDismiss(d);
	}
}
