/*
 * Supplies the rows of an app widget list showing every task. The constructor and onDataSetChanged
 * load all tasks from the database and insert them one at a time at the index TaskHelper computes
 * with the current comparator, so the list is kept in display order. getViewAt turns the task at a
 * position into one row with the title, which is struck through when complete, and a progress bar.
 * The row also has optional reminder and location lines and a fill-in intent that opens the task
 * in the editor.
 */
package il.cydetro.androminder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import il.cydetro.model.Task2;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AppUtils;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

final class TaskListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    /**
     * Kept in comparator order by insertSorted; getViewAt indexes it by position.
     */
    private final List<Task2> tasks = new LinkedList<>();
    /**
     * Rebuilt on each data-set change, so a changed sort setting applies at the next refresh.
     */
    private Comparator<Task2> comparator;
    private final DateFormat dateFormat;
    private final DateFormat timeFormat;
    private final AndroMinderDatabase repository;

    public TaskListRemoteViewsFactory(Context context) {
        this.context = context;
        // The date and time formats are read only here, so later format changes show only once a
        // new factory is built.
        this.dateFormat = AppUtils.getDateFormat(context, context.getString(R.string.preference_date_format_key));
        this.timeFormat = AppUtils.getTimeFormat(context, context.getString(R.string.preference_time_format_key));
        this.repository = AndroMinderDatabase.getInstance(context);
        this.comparator = TaskHelper.getTaskComparator(this.context);
        // Loading here as well means getCount is right before the first onDataSetChanged.
        reloadTasks();
    }

    @Override
    public final void onCreate() {
    }

    @Override
    public final void onDataSetChanged() {
        // The comparator is refreshed before the reload because insertSorted uses it for every
        // insertion.
        comparator = TaskHelper.getTaskComparator(context);
        tasks.clear();
        reloadTasks();
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final int getCount() {
        return tasks.size();
    }

    @Override
    public final RemoteViews getViewAt(int position) {

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_list_item_task);
        // position must be below getCount; the list changes only in onDataSetChanged.
        final Task2 task = tasks.get(position);

        rv.setTextViewText(R.id.title_text_view, task.title);
        // Both branches set the paint flags and the end drawable, because a reused row view still
        // carries the previous task's styling.
        if (task.isComplete(context.getResources())) {
            // Replaces all paint flags with strike-through and anti-aliasing.
            rv.setInt(R.id.title_text_view, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            // The relative compound-drawable setter exists from API 16; below that no completed
            // marker is drawn.
            if (Build.VERSION.SDK_INT >= 16) {
                // The arguments are start, top, end and bottom, so the marker sits after the
                // title.
                rv.setTextViewCompoundDrawablesRelative(
                        R.id.title_text_view,
                        0,
                        0,
                        R.drawable.completed_marker,
                        0
                );
            }
        } else {
            rv.setInt(R.id.title_text_view, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
            if (Build.VERSION.SDK_INT >= 16) {
                rv.setTextViewCompoundDrawablesRelative(
                        R.id.title_text_view,
                        0,
                        0,
                        0,
                        0
                );
            }
        }

        // The bar's maximum comes from the max_progress resource, and task.progress is drawn as a
        // determinate value on that scale.
        rv.setProgressBar(
            R.id.progress_bar,
            context.getResources().getInteger(R.integer.max_progress),
            task.progress,
            false
        );

        if (task.hasReminder()) {
            rv.setViewVisibility(R.id.time_reminder_text_view, View.VISIBLE);
            rv.setTextColor(
                    R.id.time_reminder_text_view, AppUtils.getColorCompat(context, R.color.Gray));
            // A repeating reminder adds a second line with the repeat description under the date
            // range and relative time; other reminders show one line.
            if (task.reminder.isRepeating()) {
                rv.setTextViewText(
                        R.id.time_reminder_text_view,
                        String.format(
                                "%s - %s\n%s",
                                task.reminder.formatDateRange(dateFormat, timeFormat),
                                task.reminder.formatRelative(context.getResources()),
                                task.reminder.formatRepeat(context.getResources())));
            } else {
                rv.setTextViewText(
                        R.id.time_reminder_text_view,
                        String.format(
                                "%s - %s",
                                task.reminder.formatDateRange(dateFormat, timeFormat),
                                task.reminder.formatRelative(context.getResources())));
            }
        } else {
            rv.setViewVisibility(R.id.time_reminder_text_view, View.GONE);
        }

        if (task.hasGeofence()) {
            rv.setViewVisibility(R.id.location_reminder_text_view, View.VISIBLE);
            rv.setTextColor(
                    R.id.location_reminder_text_view, AppUtils.getColorCompat(context, R.color.Gray));
            // A geofence with a limit adds a second line with the limit text under the
            // description.
            if (task.geofence.hasLimit) {
                rv.setTextViewText(
                        R.id.location_reminder_text_view,
                        String.format(
                                "%s\n%s",
                                task.geofence.describe(context.getResources()),
                                task.geofence.limitText(context.getResources())));
            } else {
                rv.setTextViewText(
                        R.id.location_reminder_text_view,
                        task.geofence.describe(context.getResources()));
            }
        } else {
            rv.setViewVisibility(R.id.location_reminder_text_view, View.GONE);
        }

        Intent fillInIntent = new Intent(context, TaskEditorActivity.class);
        // A fill-in intent is merged into the list's pending-intent template, so each row carries
        // only its own TASK_ID.
        fillInIntent.putExtra("TASK_ID", task.id);
        rv.setOnClickFillInIntent(R.id.widget_item_layout, fillInIntent);

        return rv;
    }

    @Override
    public final RemoteViews getLoadingView() {
        // Returning null makes the host use its default loading view.
        return null;
    }

    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions and so not stable, because a reload can reorder the tasks.
        return position;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    private void reloadTasks() {
        tasks.clear();
        // Null filters: every task.
        insertSorted(repository.searchTasks(null, null));
    }

    /**
     * Builds the order by insertion: each task goes in at the index TaskHelper.insertionIndex
     * computes against the tasks already placed. Example: with [A, C] placed and B sorting between
     * them, B goes in at index 1.
     */
    private void insertSorted(List<Task2> listResult) {
        for (Task2 task : listResult) {
            int insertionIndex = TaskHelper.insertionIndex(tasks, task, comparator);
            tasks.add(insertionIndex, task);
        }
    }
}
