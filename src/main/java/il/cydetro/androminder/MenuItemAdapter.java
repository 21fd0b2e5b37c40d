/*
 * Backs a list of editor entries that are time reminders, geofences, contacts or categories, each
 * shown as a one-line title chosen by the mode number. At most one row, the one at
 * selectedPosition, shows its edit and delete buttons, and these report that row's position to the
 * listener. The mutators change the list and call notifyDataSetChanged so the list redraws;
 * addItem also selects the new last entry.
 */
package il.cydetro.androminder;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import il.cydetro.model.Category;
import il.cydetro.model.ContactRef;
import il.cydetro.model.Geofence2;
import il.cydetro.model.RelativeTime;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AppUtils;

import java.text.DateFormat;
import java.util.List;

/**
 * menu adapter for category, contact, time reminder, or geofence editor
 */
final class MenuItemAdapter extends BaseAdapter {
	private static LayoutInflater inflater = null;
	/**
	 * Every entry must be of the type the mode expects, or the cast in getView fails.
	 */
	List<Parcelable> items;
	private final MenuItemActionListener listener;
	private final DateFormat timeFormat;
	private final Context context;
	/** 0: relative time, 1: geofence, 2: contact, 3: category */
	final int mode;
	int selectedPosition = -1; // -1 means no selected position

	static final class MenuItemViewHolder {
		TextView title;
		LinearLayout menuLayout;
		ImageView editButton,
				  deleteButton;
	}

	public MenuItemAdapter(Context context, List<Parcelable> items, MenuItemActionListener listener, int mode){
		this.context = context;
		this.items = items;
		this.listener = listener;
		// The time format is fetched once here and used for every relative-time title.
		this.timeFormat = AppUtils.getTimeFormat(this.context, context.getString(R.string.preference_time_format_key));
		this.mode = mode;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return getParcelable(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	public final Parcelable getParcelable(int position) {
		return items.get(position);
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		MenuItemViewHolder holder;
		Parcelable item = items.get(position);

		if (convertView == null) {
			holder = new MenuItemViewHolder();
			// Categories use their own row layout; the other modes share one.
			if (mode == 3) {
				convertView = inflater.inflate(R.layout.item_menu_editor_category_list, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.item_menu_editor_list, parent, false);
			}
			if (convertView != null) {
				holder.title = convertView.findViewById(R.id.title_text_view);
				holder.menuLayout = convertView.findViewById(R.id.menu_layout);
				holder.editButton = convertView.findViewById(R.id.edit_menu_item_image_view);
				holder.deleteButton = convertView.findViewById(R.id.delete_menu_item_image_view);
				convertView.setTag(holder);
			}
		} else {
			holder = (MenuItemViewHolder) convertView.getTag();
		}

		// Resetting to GONE matters because a recycled view keeps the visibility it had at its
		// last position.
		if (position == selectedPosition) {
			holder.menuLayout.setVisibility(View.VISIBLE);
		} else {
			holder.menuLayout.setVisibility(View.GONE);
		}

		// Listeners are set on every bind, not only on inflation, because they capture position
		// and a reused view moves to another position.
		holder.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onEdit(position);
			}
		});

		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onDelete(position);
			}
		});

		if (mode == 0) {
			holder.title.setText(((RelativeTime) item).describe(timeFormat, context));
		} else if (mode == 1) {
			holder.title.setText(((Geofence2) item).describe(context.getResources()));
		} else if (mode == 2) {
			holder.title.setText(TaskHelper.getContactDisplayName(context, (ContactRef) item));
		} else if (mode == 3){
			Category category = (Category) item;
			// The title's background must be a GradientDrawable, which takes the category's color.
			GradientDrawable background = (GradientDrawable) holder.title.getBackground();
			background.setColor(category.backgroundColor);
			holder.title.setTextColor(category.textColor);
			holder.title.setText(category.name);
		}

		return convertView;
	}
	/**
	 * Example: with three items, adding a fourth selects position 3, so the new entry opens with
	 * its buttons shown.
	 */
	public final void addItem(Parcelable item) {
		items.add(item);
		setSelectedPosition(items.size() - 1);
		notifyDataSetChanged();
	}

	public final void clearItems(){
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * The given list is stored as is, so later addItem and replaceItem calls change that same
	 * list.
	 */
	public final void setItems(List<Parcelable> newItems) {
		this.items = newItems;
		notifyDataSetChanged();
	}

	/**
	 * Passing -1 hides every button bar, since no row position equals it.
	 */
	public final void setSelectedPosition(int position) {
		this.selectedPosition = position;
		notifyDataSetChanged();
	}

	public final void replaceItem(int position, Parcelable newItem) {
		items.set(position, newItem);
		notifyDataSetChanged();
	}

	/**
	 * Use before replaceItem or getParcelable with a position from elsewhere; with 4 items, 0 to 3
	 * pass while -1 and 4 fail.
	 */
	public final boolean isValidPosition(int position){
		return 0 <= position && position < items.size();
	}
}
