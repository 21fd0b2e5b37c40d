/*
 * Shows a dialog with a number picker and reports the chosen number back to the host activity.
 * newInstance packs the title, button captions, range, starting value, a label for the top value
 * and a request code into the fragment arguments, and onCreateDialog reads them to build the
 * dialog. The host is captured as the listener in onAttach. The positive button passes the picker
 * value with the request code to that listener. The current value survives recreation through
 * onSaveInstanceState, which writes it under the same key onCreateDialog reads back.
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
import android.view.ViewGroup;
import android.widget.NumberPicker;

public final class NumberPickerDialogFragment extends android.support.v4.app.DialogFragment {
    private NumberPicker numberPicker;
    /**
     * Host activity, cast in onAttach; it must be set before the positive button is pressed, since
     * the click handler calls it directly.
     */
    private NumberPickerDialogListener listener;
    /**
     * Copied from the arguments in onCreateDialog and handed back unchanged, so a host showing
     * several pickers can tell which one answered.
     */
    private int requestCode;

    public interface NumberPickerDialogListener {
        void onNumberSet(int number, int requestCode);
    }

    /**
     * A null title or caption leaves that part out of the dialog, and a null displayedValueForMax
     * keeps plain numbers for every entry.
     */
    public static NumberPickerDialogFragment newInstance(String title, String positiveCaption, String negativeCaption, int minValue, int maxValue, int initialValue, String displayedValueForMax, int requestCode) {
        final NumberPickerDialogFragment fragment = new NumberPickerDialogFragment();
        final Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("POS_STR", positiveCaption);
        args.putString("NEG_STR", negativeCaption);
        args.putInt("MIN_VAL1", minValue);
        args.putInt("MAX_VAL1", maxValue);
        args.putInt("INIT_VAL1", initialValue);
        args.putString("LAST_STRING", displayedValueForMax);
        args.putInt("REQ_CODE", requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        final View view = View.inflate(getActivity(), R.layout.dialog_number_picker, null);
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
                    // Reads the picker at click time, so the host receives whatever value is
                    // showing, including one restored after recreation.
                    listener.onNumberSet(numberPicker.getValue(), requestCode);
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
        numberPicker = view.findViewById(R.id.number_picker);
        // Keep the picker's text field from taking focus:
        numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        final Bundle args = getArguments();
        // The fallback range of 1 to 10 applies only when the fragment has no arguments at all.
        int minV = 1;
        int maxV = 10;
        String lastString = null;
        if (args != null) {
            minV = args.getInt("MIN_VAL1", 1);
            maxV = args.getInt("MAX_VAL1", 10);
            lastString = args.getString("LAST_STRING");
        }

        int initV = 1;
        // On first creation the value comes from the arguments; after recreation it comes from the
        // value onSaveInstanceState stored under the same key, so the user's choice is kept.
        if (savedInstanceState == null) {
            if (args != null) {
                initV = getArguments().getInt("INIT_VAL1", 1);
            }
        } else {
            initV = savedInstanceState.getInt("INIT_VAL1", 1);
        }
        numberPicker.setMinValue(minV);
        numberPicker.setMaxValue(maxV);
        numberPicker.setValue(initV);
        if (lastString != null) {
            // One label per value, with only the top entry replaced. For min 1 and max 4 the array
            // is "1", "2", "3", then lastString at index 3. The picker value itself stays numeric,
            // so onNumberSet still receives 4 when that label is chosen.
            final String[] strings = new String[maxV - minV + 1];
            for (int i = minV; i <= maxV; i++) {
                if (i == maxV)
                    strings[i - minV] = lastString;
                else
                    strings[i - minV] = String.valueOf(i);
            }
            numberPicker.setDisplayedValues(strings);
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the key that onCreateDialog reads when savedInstanceState is not null.
        outState.putInt("INIT_VAL1", numberPicker.getValue());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Fails fast with a message naming the host when it does not implement the callback.
            listener = (NumberPickerDialogListener) activity;
        } catch (ClassCastException e) {
            // The host activity does not implement the interface - throw exception:
            throw new ClassCastException(activity.toString()
                    + " must implement NumberPickerDialogListener");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Same check as the Activity overload, for the Context-based attach call.
            listener = (NumberPickerDialogListener) context;
        } catch (ClassCastException e) {
            // The host activity does not implement the interface - throw exception:
            throw new ClassCastException(context.toString()
                    + " must implement NumberPickerDialogListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed along with its view
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
