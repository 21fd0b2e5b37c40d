/*
 * Builds an alert dialog from values packed into the fragment's arguments and reports button
 * presses, back presses and dismissals to the host, which must implement
 * AlertDialogFragmentListener. newInstance stores the title, text, button labels, icon resource,
 * layout choice and request code. onCreateDialog reads them back and adds only the parts that are
 * non-null or non-zero. The request code goes to every callback except onDialogCancelled, so one
 * host can tell its dialogs apart.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class AlertDialogFragment extends DialogFragment {
	
	private AlertDialogFragmentListener listener;
	private int requestCode;
	
	/**
	 * Implemented by the host activity; onAttach casts the host to this type.
	 */
	public interface AlertDialogFragmentListener {
        void onPositiveClick(DialogFragment dialog, int requestCode);
        void onNegativeClick(DialogFragment dialog, int requestCode);
        void onNeutralClick(int requestCode);
        void onAlertDialogDismissed(int requestCode);
        void onDialogCancelled();
    }
	
	/**
	 * Values go into the arguments bundle, not fields, so they survive the fragment being
	 * recreated. A null label leaves out that button, and resId 0 means no icon.
	 */
	public static AlertDialogFragment newInstance(String title, String text, String posStr, String negStr, String neutStr, int resId, boolean useBigIcon, int requestCode) {
		AlertDialogFragment frag = new AlertDialogFragment();
	    Bundle args = new Bundle();
	    args.putString("TITLE", title);
	    args.putString("TEXT", text);
	    args.putString("POS_STR", posStr);
	    args.putString("NEG_STR", negStr);
	    args.putString("NEUT_STR", neutStr);
	    args.putInt("RES_ID", resId);
	    args.putBoolean("USE_BIG_ICON", useBigIcon);
	    args.putInt("REQ_CODE", requestCode);
	    frag.setArguments(args);
	    return frag;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        if (getArguments() != null) {
        	String title = getArguments().getString("TITLE", null);
        	if (title != null) {
        	    builder.setTitle(title);
        	}
        }
        
        boolean useBigIcon = getArguments().getBoolean("USE_BIG_ICON", false);
        String text = getArguments().getString("TEXT", null);
        int resId = getArguments().getInt("RES_ID");
        
        // With useBigIcon, the text and image go into a custom layout; otherwise the standard
        // message and title icon are used.
        if(useBigIcon) {
        	View bigView = View.inflate(getActivity(), R.layout.dialog_alert_with_image, null);
        	
        	if (text != null) {
	        	TextView tv = bigView.findViewById(R.id.dialog_alert_text_view);
				tv.setText(text);
        	}
        	
        	if (resId != 0) {
	        	ImageView im = bigView.findViewById(R.id.dialog_alert_image_view);
				im.setImageResource(resId);
        	}
        	
        	builder.setView(bigView);
        }
        else {
        	if (text != null) {
        	    builder.setMessage(text);
        	}
            
            if (resId != 0) {
                builder.setIcon(resId);
            }
        }

        // Kept in a field so the button listeners and onDismiss can report it.
        requestCode = getArguments().getInt("REQ_CODE");
		String posStr = getArguments().getString("POS_STR", null);
	    String negStr = getArguments().getString("NEG_STR", null);
	    String neutStr = getArguments().getString("NEUT_STR", null);

        // Example: posStr "OK" with negStr and neutStr null gives a dialog with one button, which
        // calls onPositiveClick with this request code.
        if (posStr != null) {
        	builder.setPositiveButton(posStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onPositiveClick(AlertDialogFragment.this, requestCode);
				}
			});
	    }
	
	    if (negStr != null) {
	    	builder.setNegativeButton(negStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onNegativeClick(AlertDialogFragment.this, requestCode);
				}
			});
	    }
	
	    if (neutStr != null) {
	    	builder.setNeutralButton(neutStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onNeutralClick(requestCode);
					
				}
			});
	    }

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            // Back reports onDialogCancelled once, on release. Returning false keeps the default
	            // back handling, so the dialog still closes.
	            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
	                listener.onDialogCancelled();
	            }
	
	            return false;
	        }
		});

        return builder.create();
    }

    /**
     * Entry point for older API levels. Both onAttach overloads do the same cast and throw a
     * ClassCastException naming the host if it lacks the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	listener = (AlertDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AlertDialogFragmentListener");
        }
    }

	@TargetApi(Build.VERSION_CODES.M) // SDK_INT >= 6.0 (API 23)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (AlertDialogFragmentListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement AlertDialogFragmentListener");
		}
	}

    @Override
    public void onDestroyView() {
    	// On a retained fragment the dialog outlives the view. Clearing its dismiss message stops
    	// that teardown from notifying the fragment, so onDismiss and onAlertDialogDismissed are
    	// not reached then.
    	if ((getDialog() != null) && getRetainInstance())
    		getDialog().setDismissMessage(null);

        super.onDestroyView();
    }
    
    @Override
    public void onDismiss(final DialogInterface dialog) {
    	// Runs on every dismissal, including the one after a button press, so the host gets
    	// onPositiveClick and then onAlertDialogDismissed.
    	listener.onAlertDialogDismissed(requestCode);
    	super.onDismiss(dialog);
    }
}
