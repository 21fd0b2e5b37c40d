/*
 * Shows a dialog with a time picker and reports the chosen hour and minute to the host activity,
 * plus a separate notice whenever the dialog goes away. newInstance stores the captions, starting
 * time, 12- or 24-hour mode and a request code in the arguments, and onCreateDialog reads them to
 * build the dialog. The host becomes the listener in onAttach. The positive button sends onTimeSet
 * and onDismiss sends onTimePickerDismissed, both tagged with the request code. Reads and writes
 * on the picker switch between the old and new time accessors according to the platform level.
 */
package il.cydetro.shared;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

public final class TimePickerDialogFragment extends android.support.v4.app.DialogFragment {
    private TimePicker timePicker;
    private TimePickerDialogListener listener;
    /**
     * Read in onCreateDialog and echoed in both callbacks so the host can match each one to its
     * request.
     */
    private int requestCode;

    public interface TimePickerDialogListener {
        void onTimeSet(int hour, int minutes, int requestCode);

        void onTimePickerDismissed(int requestCode);
    }

    /**
     * The title is always stored as null, so this dialog never shows a title. initialHour is in
     * 0-23 form whatever the display mode.
     */
    public static TimePickerDialogFragment newInstance(String positiveCaption, String negativeCaption, int initialHour, int initialMinute, boolean is24hourView, int requestCode) {
        final TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        final Bundle args = new Bundle();
        args.putString("TITLE", null);
        args.putString("POS_STR", positiveCaption);
        args.putString("NEG_STR", negativeCaption);
        args.putInt("HOUR", initialHour);
        args.putInt("MINUTE", initialMinute);
        args.putBoolean("IS_24_HOUR", is24hourView);
        args.putInt("REQ_CODE", requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        final View view = View.inflate(getActivity(), R.layout.dialog_time_picker, null);
        builder.setView(view);
        if (getArguments() != null) {
            String title = getArguments().getString("TITLE", null);
            if (title != null)
                builder.setTitle(title);
        }
        requestCode = getArguments().getInt("REQ_CODE");
        String positiveCaption = getArguments().getString("POS_STR", null);
        String negativeCaption = getArguments().getString("NEG_STR", null);
        if (positiveCaption != null) {
            builder.setPositiveButton(positiveCaption, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // getHour and getMinute exist from API 23; older levels use the deprecated
                    // getters, whose Integer results unbox here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        listener.onTimeSet(timePicker.getHour(), timePicker.getMinute(), requestCode);
                    else
                        listener.onTimeSet(timePicker.getCurrentHour(), timePicker.getCurrentMinute(), requestCode);
                }
            });
        }
        if (negativeCaption != null) {
            builder.setNegativeButton(negativeCaption, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button only closes the dialog.
                }
            });
        }
        timePicker = view.findViewById(R.id.time_picker);

        final Bundle args = getArguments();
        // Noon with a 24-hour display is used only when there are no arguments.
        int hour = 12;
        int minute = 0;
        boolean is24hour = true;
        if (args != null) {
            hour = getArguments().getInt("HOUR", 12);
            minute = getArguments().getInt("MINUTE", 0);
            is24hour = getArguments().getBoolean("IS_24_HOUR", true);
        }
        // The start time is applied only on first creation; after recreation the time is left to
        // the dialog's own restored view state, so a time the user picked is not overwritten.
        if (savedInstanceState == null) {
            // API 22 and below use the deprecated setters, and 23 and up use setHour and
            // setMinute, matching the version split in the positive button.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                timePicker.setCurrentHour(hour);
                timePicker.setCurrentMinute(minute);
            } else {
                timePicker.setHour(hour);
                timePicker.setMinute(minute);
            }
        }
        // Applied on every creation, recreation included, unlike the start time.
        timePicker.setIs24HourView(is24hour);
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Same fail-fast check as the Context overload, for the Activity-based attach call.
            listener = (TimePickerDialogListener) activity;
        } catch (ClassCastException e) {
            // The host activity does not implement the interface - throw exception:
            throw new ClassCastException(activity.toString()
                    + " must implement TimePickerDialogListener");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            listener = (TimePickerDialogListener) context;
        } catch (ClassCastException e) {
            // The host activity does not implement the interface - throw exception:
            throw new ClassCastException(context.toString()
                    + " must implement TimePickerDialogListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed along with its view
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, so a positive click leads to this call as well as onTimeSet; on
        // its own it does not mean the user cancelled.
        listener.onTimePickerDismissed(requestCode);
        super.onDismiss(dialog);
    }
}
