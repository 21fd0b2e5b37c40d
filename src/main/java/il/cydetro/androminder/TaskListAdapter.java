package il.cydetro.androminder;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import il.cydetro.model.Category;
import il.cydetro.model.Task2;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AppUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Tasks are kept sorted by comparator, followed by one footer row. At most one task is selected,
 * and it is shown with the expanded layout.
 */
final class TaskListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final Context context;
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;
	final TaskListListener listener;
	private final AndroMinderDatabase categoryStore;
	final List<Task2> tasks = new LinkedList<>();
	private final int highlightColor;

	/** Comparator used to compare tasks */
	private Comparator<Task2> comparator;

	/** Index of the selected item in {@link #tasks}, or -1 if none selected */
	int selectedIndex = -1;

	/** Constructor */
	TaskListAdapter(Context context, List<Task2> tasks, TaskListListener listener) {
		// comparator must be assigned before populateTasks, because every insertion position
		// depends on it.
		this.context = context;

		// get comparator for tasks
		comparator = TaskHelper.getTaskComparator(context);
		// initialize tasks
		populateTasks(tasks);

		// initialize dateFormat and timeFormat
		dateFormat = AppUtils.getDateFormat(context, context.getString(R.string.preference_date_format_key));
		timeFormat = AppUtils.getTimeFormat(context, context.getString(R.string.preference_time_format_key));
		this.listener = listener;

		categoryStore = AndroMinderDatabase.getInstance(context);
		highlightColor = AppUtils.getSecondaryTextColor(context);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// These types match those returned by getItemViewType: 1 for the selected task, 2 for the footer,
		// anything else for a plain task.
		switch(viewType) {
			case 1: {
				View itemView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_my_tasks_list_expanded, parent, false);
				return new ExpandedTaskViewHolder(itemView);
			}
			case 2: {
				View itemView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_my_tasks_list_footer, parent, false);
				return new FooterViewHolder(itemView);
			}
			default: {
				View itemView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_my_tasks_list, parent, false);
				return new TaskViewHolder(itemView);
			}
		}
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// ExpandedTaskViewHolder extends TaskViewHolder, so this binds both task row kinds. The
		// footer gets no binding.
		if (holder instanceof TaskViewHolder) {
			TaskViewHolder taskViewHolder = (TaskViewHolder) holder;
			Task2  task     = tasks.get(position);

			/// title
			taskViewHolder.titleView.setText(task.title);
			// Both branches set strike-through and the start drawable explicitly, so a recycled
			// row never keeps the previous task's look.
			if (task.isComplete(context.getResources())) {
				taskViewHolder.titleView.setPaintFlags(taskViewHolder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				AppUtils.setStartDrawable(AppUtils.isRtlLayout(context, context.getString(R.string.preference_language_key)), taskViewHolder.titleView, ContextCompat.getDrawable(context,
						R.drawable.completed_marker));
			} else {
				taskViewHolder.titleView.setPaintFlags(taskViewHolder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				AppUtils.setStartDrawable(AppUtils.isRtlLayout(context, context.getString(R.string.preference_language_key)), taskViewHolder.titleView, null);
			}

			/// category
			if (task.category != -1) { // task has category
				// get category
				Category category = categoryStore.getCategoryById(task.category);
				// A category id that no longer resolves hides the label, as if the task had none.
				if (category != null) {
					taskViewHolder.categoryView.setVisibility(View.VISIBLE);
					GradientDrawable background = (GradientDrawable) taskViewHolder.categoryView.getBackground().mutate();
					background.setColor(category.backgroundColor);
					taskViewHolder.categoryView.setTextColor(category.textColor);
					taskViewHolder.categoryView.setText(category.name);
				} else { // category not found
					taskViewHolder.categoryView.setText(null);
					taskViewHolder.categoryView.setVisibility(View.GONE);
				}
			} else { // no category
				taskViewHolder.categoryView.setText(null);
				taskViewHolder.categoryView.setVisibility(View.GONE);
			}

			/// progress bar
			taskViewHolder.progressBar.setProgress(task.progress);

			/// time reminder
			if (task.hasReminder()) {
				/// set visibility
				taskViewHolder.timeReminderView.setVisibility(View.VISIBLE);

				// With a time the details go on a second line; without one the label follows on
				// the same line.
				if (task.reminder.isRepeating()) {
					/// set time reminder text
					taskViewHolder.timeReminderView.setText(String.format("%s : %s\n%s", task.reminder.formatDateRange(dateFormat, timeFormat),
					                                                                     task.reminder.formatRelative(context.getResources()),
					                                                                     task.reminder.formatRepeat(context.getResources())));
				}
				else {
					taskViewHolder.timeReminderView.setText(String.format("%s - %s", task.reminder.formatDateRange(dateFormat, timeFormat),
					                                                                 task.reminder.formatRelative(context.getResources())));
				}
				// Red once nothing remains, that is zero or negative.
				if (task.reminder.countRemaining() > 0) {
					taskViewHolder.timeReminderView.setTextColor(highlightColor);
				}
				else {
					taskViewHolder.timeReminderView.setTextColor(AppUtils.getColorCompat(context, R.color.Red));
				}
			} else {
				/// set visibility
				taskViewHolder.timeReminderView.setVisibility(View.GONE);
			}

			/// geofence
			if (task.hasGeofence()) {
				taskViewHolder.locationReminderView.setVisibility(View.VISIBLE);
				taskViewHolder.locationReminderView.setText(String.format("%s\n%s", task.geofence.describe(context.getResources()),
				                                                                    task.geofence.limitText(context.getResources())));
				// Same rule as the time reminder: red once the remaining count reaches zero.
				if (task.geofence.remainingCount() > 0) {
					taskViewHolder.locationReminderView.setTextColor(highlightColor);
				}
				else {
					taskViewHolder.locationReminderView.setTextColor(AppUtils.getColorCompat(context, R.color.Red));
				}
			}
			else {
				taskViewHolder.locationReminderView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final int getItemCount() {
		// The extra row is the footer, so an empty task list still has one row.
		return tasks.size() + 1;
	}

	@Override
	public final int getItemViewType(int position) {
		// The footer is checked first; it sits at tasks.size(), one past the last task.
		if (position == tasks.size()) { return 2; }

		// With selectedIndex at -1 nothing matches, so no row expands.
		if (position == selectedIndex) {
			return 1;
		}

		return 0;
	}

	class TaskViewHolder extends RecyclerView.ViewHolder {
		/** title */
		final TextView titleView;
		/** category */
		final TextView categoryView;
		/** progress */
		final ProgressBar progressBar;
		/** time reminder */
		final TextView timeReminderView;
		/** location reminder */
		final TextView locationReminderView;

		/** constructor */
		TaskViewHolder(View itemView) {
			super(itemView);

			titleView    = itemView.findViewById(R.id.title_text_view);
			categoryView = itemView.findViewById(R.id.category_text_view);
			progressBar  = itemView.findViewById(R.id.progress_bar);

			timeReminderView     = itemView.findViewById(R.id.time_reminder_text_view);
			locationReminderView = itemView.findViewById(R.id.location_reminder_text_view);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onItemClicked(getAdapterPosition());
				}
			});
			// On a row that isn't selected, a category tap first reports a row click and then the
			// category click.
			categoryView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (selectedIndex != getAdapterPosition()) {
						listener.onItemClicked(getAdapterPosition());
					}
					tasks.get(getAdapterPosition());
					listener.onCategoryClicked();
				}
			});
			progressBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedIndex != getAdapterPosition()) {
						listener.onItemClicked(getAdapterPosition());
					}
					listener.onProgressClicked(tasks.get(getAdapterPosition()));
				}
			});
		}
	}

	final class ExpandedTaskViewHolder extends TaskViewHolder {
		final ImageView
				editButton,
				shareButton,
				showButton,
				deleteButton;

		ExpandedTaskViewHolder(View itemView) {
			super(itemView);

			editButton   = itemView.findViewById(R.id.edit_task_image_view);
			shareButton  = itemView.findViewById(R.id.share_task_image_view);
			showButton   = itemView.findViewById(R.id.show_task_image_view);
			deleteButton = itemView.findViewById(R.id.delete_task_image_view);

			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onEditTask(tasks.get(getAdapterPosition()));
				}
			});

			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onShareTask(tasks.get(getAdapterPosition()));
				}
			});

			showButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onShowTask(tasks.get(getAdapterPosition()));
				}
			});

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tasks.get(getAdapterPosition());
					listener.onDeleteSelected();
				}
			});
		}
	}

	final class FooterViewHolder extends RecyclerView.ViewHolder {
		FooterViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Adds a task to this adapter (does not call {@link RecyclerView.Adapter#notifyDataSetChanged})
	 * @param task Task
	 * @param selected  Whether or not your task should be selected
	 * @param notify Whether or not to update the selection and notify the insertion
	 * @return Position in {@link #tasks} at which the task was inserted
	 */
	final int addTask(Task2 task, boolean selected, boolean notify) {
		// The position is chosen so tasks stays ordered under comparator.
		int position = TaskHelper.insertionIndex(tasks, task, comparator);
		insertTask(task, position, selected, notify);
		return position;
	}

	/**
	 * Initialize tasks list
	 * @param tasks List of tasks
	 */
	private void populateTasks(List<Task2> tasks) {
		for (Task2 task : tasks) {
			// notify is false, so updateSelectionOnInsert is skipped for every task in the list.
			addTask(task, false, false);
		}
		notifyDataSetChanged();
	}

	/**
	 * Inserts a task at a given index (does not call {@link RecyclerView.Adapter#notifyDataSetChanged})
	 * @param task Task
	 * @param index Location at which to insert
	 * @param selected Whether or not your task should be selected
	 * @param notify Whether or not to update the selection and notify the insertion
	 */
	final void insertTask(Task2 task, int index, boolean selected, boolean notify) {
		tasks.add(index, task);
		// Without notify, selectedIndex is not shifted. Callers inserting at or before the
		// selected task must pass true to keep it on the same task.
		if (notify) { updateSelectionOnInsert(index, selected); }
	}

	/**
	 * Replaces a task at a given index (does not call {@link RecyclerView.Adapter#notifyDataSetChanged})
	 * @param index Location at which to insert
	 * @param task  Task
	 * @return Position of the inserted task
	 */
	public final int replaceTask(int index, Task2 task) {
		// Read before removal, because removeTask may clear or shift selectedIndex.
		final boolean selected = index == selectedIndex;

		// Remove-then-add re-sorts the task, so the returned position may differ from index; an
		// edit that sorts later moves the task down.
		removeTask(index);
		return addTask(task, selected, true);
	}

	/** Clear tasks and set new list of tasks */
	public final void setTasks(List<Task2> tasks) {
		// The current comparator is kept; setTasksSorted changes the order. The selection is
		// dropped, since its index would point into the old list.
		this.tasks.clear();
		selectedIndex = -1;
		populateTasks(tasks);
	}

	/** Set new list of tasks, sorted according to a different key */
	public final void setTasksSorted(List<Task2> tasks, String key) {
		// Replaced before setTasks so the new list is sorted with it.
		comparator = TaskHelper.comparatorForKey(context, key);
		setTasks(tasks);
	}

	/** Remove the task at the given index (does not call {@link RecyclerView.Adapter#notifyDataSetChanged}) */
	public final void removeTask(int index) {
		tasks.remove(index);
		updateSelectionOnRemove(index);
	}

	/** Remove all tasks */
	public final void clearTasks() {
		tasks.clear();
		selectedIndex = -1;
		notifyDataSetChanged();
	}

	/** Remove all completed tasks */
	public final void removeCompleted() {
		/// remove completed tasks
		List<Task2> completedTasks = new ArrayList<>();
		for (Task2 task : tasks) {
			if (task.isComplete(context.getResources())) {
				completedTasks.add(task);
			}
		}
		// Selection is dropped afterwards because these removals shift indexes in ways not tracked
		// here.
		tasks.removeAll(completedTasks);

		/// update selection
		selectedIndex = -1; // no item is currently selected
		notifyDataSetChanged();
	}

	/**
	 * Acts only when the task exists and isn't already selected, since toggleSelection on the
	 * selected index would deselect it.
	 */
	public final void selectTaskById(long taskId) {
		int selectedIndex = indexOfTaskId(taskId);
		if (selectedIndex != -1) {
			if (this.selectedIndex != selectedIndex) {
				toggleSelection(selectedIndex);
			}
		}
	}

	/**
	 * Linear scan by id; -1 when no task matches.
	 */
	public final int indexOfTaskId(long id) {
		for (int i = 0; i < tasks.size(); ++i) {
			if (tasks.get(i).id == id) {
				return i;
			}
		}
		return -1;
	}

	/** Get the task at the given index */
	private Task2 getTask(int index) {
		return tasks.get(index);
	}

	/** Get the selected task */
	public final Task2 getSelectedTask() {
		// null when nothing is selected.
		if (selectedIndex != -1) {
			return getTask(selectedIndex);
		}
		else {
			return null;
		}
	}

	private void updateSelectionOnRemove(int removePosition) {
		// Removing the selected task clears the selection, and removing one before it shifts it
		// up. Example: selected 5, remove 2, selected becomes 4.
		if (selectedIndex != -1) {
			if (selectedIndex == removePosition) {
				selectedIndex = -1; // deselect item
			} else if (selectedIndex >= removePosition){
				--selectedIndex;
			}
		}
		notifyItemRemoved(removePosition);
	}

	private void updateSelectionOnInsert(int index, boolean select) {
		// A selection before the insertion point keeps its index; otherwise it moves down one.
		// Example: selected 4, insert at 2, selected becomes 5; insert at 6, it stays 4.
		if (selectedIndex != -1) { // if there's a currently selected item
			if (selectedIndex < index) { // if selected item before insertion index
				if (select) {
					int oldSelected = selectedIndex;
					selectedIndex = index;                // select the new item
					notifyItemInserted(selectedIndex);
					notifyItemChanged(oldSelected);   // deselect the old item
					return;
				} else {
					notifyItemInserted(index);
					return;
				}
			} else { // selected item after insertion position
				if (select) {
					int oldSelected = selectedIndex;
					selectedIndex = index;                // select the new item
					notifyItemChanged(oldSelected);   // deselect the old item
					notifyItemInserted(selectedIndex);
					return;
				} else {
					++selectedIndex;
				}
			}
		} else { // if there's no currently selected item
			if (select) {
				selectedIndex = index;
				notifyItemInserted(selectedIndex);
				return;
			}
		}
		notifyItemInserted(index);
	}

	/**
	 * Toggles the selected status (highlighting) of an item at a given position.
	 * Selects it if it wasn't selected, and deselects it if it was.
	 * This has no effect on the tasks' 'checked' status.
	 * @param position Position
	 */
	public final void toggleSelection(int position) {
		// Tapping the selected row clears the selection, and tapping another row moves it there.
		// At most one index is ever selected.

		// Alter SelectedIndex
		if (selectedIndex != -1) { // if there is one currently selected item
			if (selectedIndex == position) { // the selected item was clicked
				selectedIndex = -1;   // deselect the old item
				notifyItemChanged(position);
			} else { // another item was clicked
				// deselect old, select new
				int oldSelectedIndex = selectedIndex;
				selectedIndex = position;
				notifyItemChanged(oldSelectedIndex);
				notifyItemChanged(selectedIndex);
			}
		} else { // no selected item
			selectedIndex = position;
			notifyItemChanged(selectedIndex);
		}
	}
}
