/*
 * Shows the stored categories as a list inside an alert dialog and reports the user's picks to the
 * hosting activity, which must implement the nested listener interface. newInstance packs the
 * arguments, and onCreateDialog reads them back, loads the categories from the database and builds
 * the buttons and the list. In multi-choice mode each row has a check box, and the list of
 * selected ids is updated as boxes change. In single-choice mode a tap reports the category as
 * checked and dismisses the dialog. The request code goes with each click and check callback, so
 * one host can tell several pickers apart.
 */
package il.cydetro.androminder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import il.cydetro.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * category picker dialog fragment
 * create with {@link il.cydetro.androminder.CategoryPickerDialogFragment#newInstance(String, String, String, String, boolean, ArrayList, int)}
 */
public final class CategoryPickerDialogFragment extends DialogFragment {
	/**
	 * Callbacks the host activity receives; every one except the dismissal carries this fragment
	 * and the request code given to newInstance.
	 */
	public interface CategoryPickerDialogFragmentListener {
		void onCategoryPickerDismissed();
		void onPositiveClicked(DialogFragment fragment, int requestCode);
		void onNegativeClicked(DialogFragment fragment, int requestCode);
		/**
		 * In single-choice mode isChecked is always true, since a tap there only selects.
		 */
		void onCategoryChecked(DialogFragment fragment, Category category, boolean isChecked, int requestCode);
	}

	/**
	 * Set in onAttach from the host; button clicks, row taps, check changes and the dismissal all
	 * go through it.
	 */
	private CategoryPickerDialogFragmentListener listener;
	/**
	 * Loaded from the database each time the dialog is created; adapter positions index into it.
	 */
	private List<Category> categories;
	private boolean multiChoice;
	/**
	 * Stays null in single-choice mode; in multi-choice mode it is the list read from the
	 * arguments, and check changes add and remove ids in it.
	 */
	private ArrayList<Integer> selectedIds;
	private int requestCode;

	/** new instance of a CategoryPickerDialogFragment */
	static CategoryPickerDialogFragment newInstance(String title, String positive, String negative, String neutral,
	                                                boolean multiChoice, ArrayList<Integer> selectedIds, int requestCode) {
		// The values go into the arguments bundle, not fields, so the framework can restore them
		// when it recreates the fragment; a null title or button label leaves that part out of the
		// dialog.
		CategoryPickerDialogFragment frag = new CategoryPickerDialogFragment();
		Bundle args = new Bundle();
		
		args.putString("TITLE",         title);
		args.putString("POS_STR",       positive);
		args.putString("NEG_STR",       negative);
		args.putString("NEUT_STR",      neutral);
		args.putBoolean("MULTI_CHOICE", multiChoice);
		// selectedIds may be null; the picker then shows nothing pre-checked.
		args.putSerializable("INTEGER_LIST", selectedIds);
		args.putInt("REQ_CODE", requestCode);

		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// inflate view
		@SuppressWarnings("ConstantConditions") final View dialogView = View.inflate(getActivity(), R.layout.dialog_category_picker, null);

		// set title
		String title = getArguments().getString("TITLE", null);
		if (title != null) {
			builder.setTitle(title);
		}

		// The request code, mode and selection are read before the list is built, because the
		// adapter and the row listeners use these fields.
		requestCode = getArguments().getInt("REQ_CODE");
		multiChoice = getArguments().getBoolean("MULTI_CHOICE");
		if (multiChoice) {
			//noinspection unchecked
			selectedIds = (ArrayList<Integer>) getArguments().getSerializable("INTEGER_LIST");
		}

		// Categories are read from the store on every creation, so a recreated dialog shows the
		// current set.
		AndroMinderDatabase store = AndroMinderDatabase.getInstance(getActivity());
		categories = store.getCategories();

		// set button labels
		final String posStr = getArguments().getString("POS_STR", null);
		final String negStr = getArguments().getString("NEG_STR", null);
		final String neutStr = getArguments().getString("NEUT_STR", null);

		// create dialog
		builder.setView(dialogView);
		// A button is added only when its label was given; its click forwards to the host with the
		// request code, and the alert dialog then closes, which also runs onDismiss.
		if (posStr != null) {
			builder.setPositiveButton(posStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onPositiveClicked(CategoryPickerDialogFragment.this, requestCode);
				}
			});
		}
		if (negStr != null) {
			builder.setNegativeButton(negStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onNegativeClicked(CategoryPickerDialogFragment.this, requestCode);
				}
			});
		}

		if (neutStr != null) {
			builder.setNeutralButton(neutStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}

		// The list's choice mode follows the mode flag, while the rows' own click and check
		// listeners report the picks.
		ListView listView = dialogView.findViewById(R.id.list_view);
		if (multiChoice) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		} else {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		CategoryAdapter adapter = new CategoryAdapter(getActivity());
		listView.setAdapter(adapter);

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

		try {
			// Rethrows with a message naming the host, so a host without the listener fails at
			// attach time and not at the first click.
			listener = (CategoryPickerDialogFragmentListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CategoryPickerDialogFragmentListener");
		}
	}

	/**
	 * Casts the host the same way as the Activity overload, so whichever one the framework calls
	 * leaves the same listener set.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context){
		super.onAttach(context);

		try {
			listener = (CategoryPickerDialogFragmentListener) context;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement CategoryPickerDialogFragmentListener");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The host is told before the superclass handles the dismissal; this runs after a button
		// click and after a single-choice tap calls dismiss().
		listener.onCategoryPickerDismissed();
		super.onDismiss(dialog);
	}

	/**
	 * Per-row state kept in the row view's tag. position is renewed on each bind, so listeners set
	 * once still act on the row's current category. binding is true while the code itself changes
	 * the check box, so that change is not reported.
	 */
	static final class CategoryViewHolder {
		TextView categoryText;
		CheckBox checkBox;
		int position;
		boolean binding;
	}
	/**
	 * Reads the fragment's categories, mode, selection and listener directly, so it works only
	 * after onCreateDialog has loaded them.
	 */
	public final class CategoryAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public CategoryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public final int getCount() {
			return categories.size();
		}

		public final Object getItem(int position) {
			return categories.get(position);
		}

		/**
		 * The row position serves as the id; it is not the category id.
		 */
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Example: with ten categories and six visible rows, scrolling reuses the view first built
		 * for position 0 at position 6. The holder's position becomes 6, the check box is set from
		 * selectedIds while binding is true, and the colors and name are those of category 6.
		 */
		public final View getView(final int position, View convertView, ViewGroup parent) {
			final CategoryViewHolder holder;
			Category category = categories.get(position);

			// Listeners and the pre-check are set only when a row is first inflated. Reused rows
			// come back through the tag with their position and check renewed; text and colors are refreshed below.
			if (convertView == null) {
				holder = new CategoryViewHolder();
				holder.position = position;
				if (multiChoice) {
					convertView = inflater.inflate(R.layout.item_category_picker_multi_choice, parent, false);
				} else {
					convertView = inflater.inflate(R.layout.item_category_picker_single_choice, parent, false);
				}
				if (convertView != null) {
					holder.categoryText = convertView.findViewById(R.id.category_text_view);

					if (multiChoice) {
						holder.checkBox = convertView.findViewById(R.id.category_check_box);
						holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								Category checked = categories.get(holder.position);
								// The picker keeps the selection that reused rows show; their renewed check is not reported.
								if (selectedIds != null && selectedIds.contains(checked.id) != isChecked) {
									if (isChecked) {
										selectedIds.add(checked.id);
									} else {
										selectedIds.remove(Integer.valueOf(checked.id));
									}
								}
								// binding is true during rebinds and row taps, so only a direct
								// tap on the check box reaches the host here.
								if (!holder.binding) {
									listener.onCategoryChecked(CategoryPickerDialogFragment.this, checked, isChecked, requestCode);
								}
							}
						});

						// Pre-check on first inflation; binding is still false here, so a listed
						// id is also reported to the host as checked.
						if (selectedIds != null && selectedIds.contains(category.id)) {
							holder.checkBox.setChecked(true);
						}
					}

					convertView.setTag(holder);

					// The whole row takes taps, so touching the text toggles or picks the category
					// as well.
					convertView.setClickable(true);
					convertView.setFocusable(true);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (multiChoice) {
								// The toggle is reported once, below, not by the check box's listener.
								holder.binding = true;
								holder.checkBox.toggle();
								holder.binding = false;
								listener.onCategoryChecked(CategoryPickerDialogFragment.this, categories.get(holder.position),
								                           holder.checkBox.isChecked(), requestCode);
							} else {
								// Reports the tapped category as checked and closes the dialog,
								// which then reports the dismissal.
								listener.onCategoryChecked(CategoryPickerDialogFragment.this, categories.get(holder.position), true, requestCode);
								dismiss();
							}
						}
					});
				}

			} else {
				holder = (CategoryViewHolder) convertView.getTag();
				holder.position = position;
				if (multiChoice) {
					holder.binding = true;
					holder.checkBox.setChecked(selectedIds != null && selectedIds.contains(category.id));
					holder.binding = false;
				}
			}

			// The text view's background must be a GradientDrawable, or this cast fails.
			GradientDrawable background = (GradientDrawable) holder.categoryText.getBackground().mutate();
			// mutate() gives this row its own drawable, so one category's color does not spread to
			// other rows that share the background resource.
			background.setColor(category.backgroundColor);
			holder.categoryText.setTextColor(category.textColor);
			holder.categoryText.setText(category.name);

			return convertView;
		}
	}
}
