/*
 * Shows a grid of colored circles in an alert dialog and reports the tapped color, with the
 * request code, to the host activity. newInstance packs the title, negative label, color array and
 * request code into the fragment's arguments. onCreateDialog reads them back, builds the buttons
 * and hands the array to ColorAdapter, which draws each entry as an oval. The host must implement
 * ColorPickerDialogListener, because onAttach casts it and throws otherwise.
 */
package il.cydetro.shared;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public final class ColorPickerDialog extends DialogFragment
{
	/**
	 * Filled from the arguments in onCreateDialog and read by both ColorAdapter and the item click
	 * listener, so it must be set before the grid first draws.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private int[] colors;
	/**
	 * Assigned in onAttach, which runs before onCreateDialog, so the click listener can call it.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private ColorPickerDialogListener listener;
	/**
	 * Echoed back in onColorSelected so that one activity can tell several pickers apart.
	 */
	private int requestCode;
	
	public interface ColorPickerDialogListener
	{
		void onColorSelected(int color, int requestCode);
	}
	
	public static ColorPickerDialog newInstance(String title,
					String neg,
					int[] colors,
					int oldColor,
					int REQ_CODE)
	{
		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle args = new Bundle();
		args.putString("TITLE", title);
		// With no positive label there is no positive button, and a choice is made only by tapping
		// a swatch.
		args.putString("POS_STR", null);
		args.putString("NEG_STR", neg);
		// An int[] is Serializable, so it travels in the Bundle this way and is cast back to int[]
		// in onCreateDialog.
		args.putSerializable("COLORS", colors);
		args.putInt("OLD_COLOR", oldColor);
		args.putInt("REQ_CODE", REQ_CODE);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = View.inflate(getActivity(), R.layout.dialog_color_picker, null);
		builder.setView(view);
		
		if(getArguments() != null)
		{
			String title = getArguments().getString("TITLE", null);
			if(title != null) builder.setTitle(title);
		}
		// Read each time the dialog is built, so after recreation it comes from the arguments
		// again.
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
					// the dialog just closes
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
					// the dialog just closes
				}
			});
		}
		
		colors = (int[]) getArguments().getSerializable("COLORS");
		GridView gv_colors = view.findViewById(R.id.grid_view);
		gv_colors.setAdapter(new ColorAdapter(getActivity()));
		
		gv_colors.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> av,
							View v,
							int i,
							long l)
			{
				// Only a position inside the array reports a color; it then cancels the dialog, so
				// a tap is reported at most once per showing.
				if(i < colors.length)
				{
					listener.onColorSelected(colors[i], requestCode);
					getDialog().cancel();
				}
			}
		});
		
		return builder.create();
	}
	
	/**
	 * An inner class rather than a static one, because getCount, getItem and getView read the
	 * enclosing fragment's colors array; the item id is just the position.
	 */
	public final class ColorAdapter extends BaseAdapter
	{
		private final LayoutInflater inflater;
		
		public ColorAdapter(Context context) {inflater = LayoutInflater.from(context);}
		
		@Override
		public int getCount() {return colors.length;}
		
		@Override
		public Object getItem(int i) {return colors[i];}
		
		@Override
		public long getItemId(int i) {return i;}
		
		@Override
		public View getView(int i,
						View view,
						ViewGroup viewGroup)
		{
			ViewHolder holder;
			// A new row is inflated and its holder stored as the view's tag; a recycled row gives
			// its holder back from the tag, which skips findViewById.
			if(view == null)
			{
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.item_color_picker, viewGroup, false);
				if(view != null)
				{
					holder.imageView = view.findViewById(R.id.color_image_view);
					view.setTag(holder);
				}
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}
			
			// A fresh oval is built on every bind, sized 150 by 150 and painted with colors[i], so
			// a recycled view never keeps an old color.
			ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
			shapeDrawable.setIntrinsicHeight(150);
			shapeDrawable.setIntrinsicWidth(150);
			shapeDrawable.getPaint().setColor(colors[i]);
			holder.imageView.setImageDrawable(shapeDrawable);
			return view;
		}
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
			listener = (ColorPickerDialogListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.toString() +" must implement ColorPickerDialogListener");
		}
	}
	
	/**
	 * Both overloads cast the host to the listener and rethrow a ClassCastException whose message
	 * names the host, so a host that lacks the interface fails on attach and not on the first tap.
	 */
	@TargetApi(23)
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		try
		{
			listener = (ColorPickerDialogListener) context;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(context.toString() +" must implement ColorPickerDialogListener");
		}
	}
	
	static final class ViewHolder
	{ImageView imageView;}
	
	@Override
	public void onDestroyView()
	{
		// With retained instance on, the dismiss message is cleared before the view is torn down,
		// so tearing down the view does not dismiss the dialog.
		if(getDialog() != null && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
}
