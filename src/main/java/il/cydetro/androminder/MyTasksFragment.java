/*
 * Shows the user's task list in a RecyclerView, with quick entry, search, category filtering, a
 * date-based view filter, sorting, deletion and a guided help tour. Every list reload goes through
 * one path: the database is searched by the selected category ids and the search query,
 * filterTasks narrows the result by the view filter, and the adapter gets the list. Dialogs shown
 * from here report back through the listener methods, and each handler acts only for the request
 * code its dialog was created with. A broadcast receiver keeps the list in step with tasks added
 * or changed elsewhere. A handler rebinds the rows every minute while the fragment is resumed. Ads
 * load on resume, using the last known location when a location permission is granted.
 */
package il.cydetro.androminder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import il.cydetro.model.Category;
import il.cydetro.model.ProgressDialogFragment;
import il.cydetro.model.Task2;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AlertDialogFragment;
import il.cydetro.shared.AppUtils;
import il.cydetro.shared.ListPickerDialog;
import il.cydetro.shared.ViewBounds;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Receives its dialog results by implementing the four listener interfaces. The dialogs are shown
 * on the activity's fragment manager, so the routing back here happens outside this class. The
 * adapter, filter state and database handle are all created in onCreateView, so the listeners and
 * callbacks below assume it has run.
 */
public final class MyTasksFragment extends Fragment implements ProgressDialogFragment.ProgressDialogListener,
        CategoryPickerDialogFragment.CategoryPickerDialogFragmentListener, AlertDialogFragment.AlertDialogFragmentListener,
        ListPickerDialog.ListPickerDialogListener {

    // Model
    TaskListAdapter adapter;
    /**
     * Created lazily on the first ad load and then reused, so the same listener stays attached
     * across resumes.
     */
    private InterstitialAd interstitialAd;
    AndroMinderDatabase taskRepository;
    private GeofencingClient geofencingClient;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * View filter: 0 shows all tasks, 1 overdue, 2 today and 3 this week. Any other value leaves
     * the list unfiltered.
     */
    int viewFilter;
    /**
     * Ids of the categories the list is limited to. An empty list means no category filter. The
     * category picker edits it directly, tick by tick.
     */
    ArrayList<Integer> selectedCategories;
    /**
     * Null means no search. It is set from the search box on every keystroke.
     */
    String searchQuery;
    /**
     * Example task inserted at the top of the list for the help tour. While set, row 0 belongs to
     * it and is removed by dismissPendingTask.
     */
    private Task2 pendingTask;

    // UI
    private LinearLayoutManager layoutManager;
    private EditText quickTaskEditText;
    private ImageView filterImageView;
    private ImageView addTaskImageView;
    private RecyclerView recyclerView;

    // Task refresh state
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * Time of the last minute-tick rebind. onResume uses it to decide whether to rebind at once or
     * wait.
     */
    private long lastRefreshTime;

    // Task update receiver
    private TaskUpdateReceiver taskUpdateReceiver = null; // receives broadcasts when a task is added/updated
    /**
     * Guards registration so that repeated onResume calls register the receiver only once. Only
     * onDestroyView unregisters it, and it clears the flag when it does.
     */
    private Boolean receiverRegistered = false;

    // Listeners
    private final AdListener adListener = new AdListener() {

        @Override
        public void onAdLoaded() {
            // The listener fires once loading finishes. The ad is shown right away instead of
            // being kept for later.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    };

    private final View.OnClickListener premiumClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppUtils.openAppStore("il.cydetro.androminder.premium", getActivity(), TaskHelper.isSupported());
        }
    };

    private final TaskListListener taskActionListener = new TaskListListener() {

        @Override
        public void onItemClicked(int index) {
            // A row tap only moves the selection. The per-task actions below then work on the
            // selected task.
            adapter.toggleSelection(index);
        }

        @Override
        public void onEditTask(Task2 task) {
            // Opens the editor on an existing task. Because the activity starts it, the result
            // goes to the activity's onActivityResult.
            Intent intent = new Intent(getActivity(), TaskEditorActivity.class);
            intent.putExtra("REQ_CODE", 2);
            intent.putExtra("TASK_ID", task.id);
            getActivity().startActivityForResult(intent, 2);
        }

        @Override
        public void onShareTask(Task2 task) {
            // Assembles plain text one line per field, each as "[label] value". A task with only a
            // title gives two lines: the app heading and the title line. A text note, a time
            // reminder (with a repeat line if it repeats) and a location reminder (with a limit
            // line if it has one) each append more lines.
            DateFormat dateFormat = AppUtils.getDateFormat(getActivity(), getString(R.string.preference_date_format_key));
            DateFormat timeFormat = AppUtils.getTimeFormat(getActivity(), getString(R.string.preference_time_format_key));
            Resources resources = getResources();

            String text = String.format("%s\n[%s] %s",
                    String.format("AndroMinder %s", resources.getString(il.cydetro.model.R.string.task)),
                    resources.getString(il.cydetro.model.R.string.title), task.title);
            if (task.textNote != null) {
                text = String.format("%s\n[%s] %s", text, resources.getString(il.cydetro.model.R.string.text), task.textNote);
            }
            if (task.hasReminder()) {
                if (task.reminder.isRepeating()) {
                    text = String.format("%s\n[%s] %s\n%s", text, resources.getString(il.cydetro.model.R.string.time_reminder),
                            task.reminder.formatDateRange(dateFormat, timeFormat), task.reminder.formatRepeat(resources));
                } else {
                    text = String.format("%s\n[%s] %s", text, resources.getString(il.cydetro.model.R.string.time_reminder),
                            task.reminder.formatDateRange(dateFormat, timeFormat));
                }
            }
            if (task.hasGeofence()) {
                if (task.geofence.hasLimit) {
                    text = String.format("%s\n[%s] %s\n%s", text, resources.getString(il.cydetro.model.R.string.location_reminder),
                            task.geofence.describe(resources), task.geofence.limitText(resources));
                } else {
                    text = String.format("%s\n[%s] %s", text, resources.getString(il.cydetro.model.R.string.location_reminder), task.geofence.describe(resources));
                }
            }

            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.SUBJECT", "AndroMinder " + getString(R.string.task) + ": " + task.title);
            sendIntent.putExtra("android.intent.extra.TEXT", text);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
        }

        @Override
        public void onShowTask(Task2 task) {
            // Uses the same editor as onEditTask but with a different request code, so the
            // receiver of the result can tell viewing from editing.
            Intent intent = new Intent(getActivity(), TaskEditorActivity.class);
            intent.putExtra("REQ_CODE", 23);
            intent.putExtra("TASK_ID", task.id);
            getActivity().startActivityForResult(intent, 23);
        }

        @Override
        public void onDeleteSelected() {
            // Confirmation only. The deletion happens in onPositiveClick when request code 75
            // comes back.
            AlertDialogFragment.newInstance(getString(R.string.delete), getString(R.string.are_you_sure_question),
                    getString(R.string.yes), getString(R.string.no), null, R.drawable.delete,
                    false, 75).show(getActivity().getSupportFragmentManager(), "AlertDialog");
        }

        @Override
        public void onProgressClicked(Task2 task) {
            // The result arrives in onPositive or onNeutral. Both of those act only on request
            // code 38 and apply the value to whichever task is selected at that time.
            ProgressDialogFragment.newInstance(getString(R.string.progress), getString(R.string.ok),
                    getString(R.string.cancel), getString(R.string.completed),
                    task.progress).show(getActivity().getSupportFragmentManager(), "ProgressDialog");
        }

        @Override
        public void onCategoryClicked() {
            // Opened with request code 44, so a picked category is assigned to the selected task
            // rather than added to the list filter.
            CategoryPickerDialogFragment.newInstance(getString(R.string.category),
                    getString(R.string.edit_menu), null, null, false, null,
                    44).show(getActivity().getSupportFragmentManager(), "CategoryPicker");
        }
    };

    // Message Handling
    public final class TaskUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action names carry the package name as a prefix, so only broadcasts built the
            // same way match. onResume registers the filter with the same two names.
            final String addTaskAction = context.getPackageName() + ".add_single_task";
            final String updateTaskAction = context.getPackageName() + ".update_single_task";

            if (addTaskAction.equals(intent.getAction())) {
                int taskId = intent.getIntExtra("TASK_ID", -1);
                if (-1 != taskId) {
                    // Reloads the task from the database by id, because the broadcast carries only
                    // the id.
                    Task2 task = taskRepository.getTaskById(taskId);
                    if (task != null) {
                        // If any filter was active, resetFilters has already reloaded the whole
                        // list, which now contains the task, so it only needs selecting. Otherwise
                        // the task is added to the current list directly and scrolled into view.
                        if (resetFilters(true, true)) {
                            adapter.selectTaskById(task.id);
                        } else {
                            AppUtils.ensureItemVisible(adapter.addTask(task, true, true), layoutManager);
                        }
                    }
                }
            } else if (updateTaskAction.equals(intent.getAction())) {
                int taskId = intent.getIntExtra("TASK_ID", -1);
                if (-1 != taskId) {
                    Task2 task = taskRepository.getTaskById(taskId);
                    // An updated task is refreshed only if it is in the list shown now. A task
                    // hidden by the current filters is ignored until the next reload.
                    int index = adapter.indexOfTaskId(taskId);
                    if (task != null && index != -1) {
                        AppUtils.ensureItemVisible(adapter.replaceTask(index, task), layoutManager);
                    }
                }
            }
        }
    }

    // Static Factory Methods
    public static MyTasksFragment newInstance() {
        return new MyTasksFragment();
    }

    /**
     * Removes the tasks that fail the view filter from the given list in place and returns that
     * same list. Tasks without a reminder are dropped by every filter except "all". Removal is
     * collected first and done after the loop, because removing while iterating with for-each
     * would throw ConcurrentModificationException.
     */
    private static List<Task2> filterTasks(List<Task2> tasks, int viewFilter) {
        switch (viewFilter) {
            case 0:
            default:
                break;
            case 1: { // Tasks that are overdue
                List<Task2> toRemove = new LinkedList<>();
                long current = System.currentTimeMillis();
                for (Task2 task : tasks) {
                    if (task.hasReminder()) {
                        long time = task.reminder.nextOccurrence().getTime();
                        // Keeps only tasks whose next occurrence is already in the past. A next
                        // occurrence equal to the current millisecond counts as not overdue.
                        if (time >= current) {
                            toRemove.add(task);
                        }
                    } else {
                        toRemove.add(task);
                    }
                }
                tasks.removeAll(toRemove);
            }
            break;
            case 2: { // Tasks today
                List<Task2> toRemove = new LinkedList<>();
                long today = TaskHelper.getTodayStartMillis();
                for (Task2 task : tasks) {
                    if (task.hasReminder()) {
                        long time = task.reminder.nextOccurrence().getTime();
                        // The window runs from the start of today through the start of tomorrow,
                        // inclusive at both ends. With today starting at midnight, 23:30 tonight
                        // stays, and so does exactly midnight tomorrow. A reminder earlier today
                        // is removed.
                        if (!(time >= today && time <= today + TimeUnit.DAYS.toMillis(1))) {
                            toRemove.add(task);
                        }
                    } else {
                        toRemove.add(task);
                    }
                }
                tasks.removeAll(toRemove);
            }
            break;
            case 3: { // Tasks this week
                List<Task2> toRemove = new LinkedList<>();
                long today = TaskHelper.getTodayStartMillis();
                for (Task2 task : tasks) {
                    if (task.hasReminder()) {
                        long time = task.reminder.nextOccurrence().getTime();
                        // Same test as "today" but seven days wide. A next occurrence six days and
                        // 23 hours after today's start stays, and one eight days out is removed.
                        if (!(time >= today && time <= today + TimeUnit.DAYS.toMillis(7))) {
                            toRemove.add(task);
                        }
                    } else {
                        toRemove.add(task);
                    }
                }
                tasks.removeAll(toRemove);
            }
            break;
        }
        return tasks;
    }

    // Life Cycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_tasks, container, false);

        // Premium users get no ad container at all. The ad loading in onResume still runs either
        // way.
        if (ReminderManager.isPremium()) {
            rootView.findViewById(R.id.ad_view_layout).setVisibility(View.GONE);
        }

        int index = -1;
        if (savedInstanceState != null) {
            // Restores the filters and selection after recreation. If the activity intent has
            // extras, the block below then overrides these values.
            selectedCategories = (ArrayList<Integer>) savedInstanceState.getSerializable("SELECTED_TASK_CATEGORIES");
            searchQuery = savedInstanceState.getString("SEARCH_QUERY");
            index = savedInstanceState.getInt("INDEX", -1);
        }
        // Intent extras take precedence over saved state. If the intent has extras but not these
        // keys, the category list becomes null (replaced by an empty list just below), the query
        // null and the index -1.
        if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
            Bundle extras = getActivity().getIntent().getExtras();
            selectedCategories = (ArrayList<Integer>) extras.getSerializable("SELECTED_TASK_CATEGORIES");
            searchQuery = extras.getString("SEARCH_QUERY");
            index = extras.getInt("INDEX", -1);
        }
        if (selectedCategories == null) {
            selectedCategories = new ArrayList<>();
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        geofencingClient = LocationServices.getGeofencingClient(getActivity());

        // The handler posts to the thread that creates it, here the UI thread, so the runnable can
        // touch the adapter directly.
        refreshHandler = new Handler();
        lastRefreshTime = System.currentTimeMillis();
        refreshRunnable = new Runnable() {

            @Override
            public void run() {
                lastRefreshTime = System.currentTimeMillis();
                adapter.notifyDataSetChanged();
                // Reschedules itself, so one post keeps a rebind running every minute until
                // onPause removes the callbacks.
                refreshHandler.postDelayed(this, TimeUnit.MINUTES.toMillis(1));
            }
        };

        taskRepository = AndroMinderDatabase.getInstance(getActivity());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // example tasks are inserted only once
        if (!sp.contains("j")) {
            // The flag is stored only after the insert call returns. If the app stops in between,
            // the examples are inserted again on the next launch.
            taskRepository.insertExamples(getActivity().getBaseContext());
            sp.edit().putBoolean("j", true).apply();
        }
        // The view filter survives restarts through the "ae" preference. setViewFilter writes it,
        // and it defaults to 0 (all tasks).
        viewFilter = sp.getInt("ae", 0);
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // Checks the drawer item that matches the restored filter. An unknown value checks
            // none.
            switch (viewFilter) {
                case 0:
                    mainActivity.checkNavigationItem(R.id.nav_my_tasks_all);
                    break;
                case 1:
                    mainActivity.checkNavigationItem(R.id.nav_my_tasks_overdue);
                    break;
                case 2:
                    mainActivity.checkNavigationItem(R.id.nav_my_tasks_today);
                    break;
                case 3:
                    mainActivity.checkNavigationItem(R.id.nav_my_tasks_this_week);
                    break;
                default:
                    break;
            }
        }

        taskUpdateReceiver = new TaskUpdateReceiver();
        recyclerView = rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.recycler_view_divider);
        if (drawable != null) {
            itemDecoration.setDrawable(drawable);
        }
        recyclerView.addItemDecoration(itemDecoration);

        // Initial load, built from the restored categories, query and view filter.
        List<Task2> tasks = filterTasks(taskRepository.searchTasks(selectedCategories, searchQuery), viewFilter);
        adapter = new TaskListAdapter(getActivity(), tasks, taskActionListener);
        recyclerView.setAdapter(adapter);
        // With the animator off, replaceTask and the other list changes redraw in place without
        // change animations.
        recyclerView.setItemAnimator(null);
        // Restores the saved selection, or selects the first row. If the list is empty, index 0 is
        // passed to the adapter anyway.
        if (index != -1) {
            adapter.toggleSelection(index);
        } else {
            adapter.toggleSelection(0);
        }

        filterImageView = rootView.findViewById(R.id.filter_tasks_image_view);
        filterImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CategoryPickerDialogFragment.newInstance(getString(R.string.filter), getString(R.string.filter),
                        getString(R.string.remove_filter), getString(R.string.cancel), true, selectedCategories,
                        45).show(getActivity().getSupportFragmentManager(), "CategoryPicker");
            }
        });
        // The filter icon shows only while a category filter is active. Tapping it reopens the
        // picker with the current selection.
        if (selectedCategories.isEmpty()) {
            filterImageView.setVisibility(View.GONE);
        } else {
            filterImageView.setVisibility(View.VISIBLE);
        }

        addTaskImageView = rootView.findViewById(R.id.add_task_image_view);
        // quickTaskEditText is assigned further down. That is safe here because the listener reads
        // it only when clicked, after onCreateView has returned.
        addTaskImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With text in the field, the button adds a quick task titled with that text. With
                // an empty field, it opens the full editor instead.
                if (!quickTaskEditText.getText().toString().isEmpty()) {
                    String title = quickTaskEditText.getText().toString();
                    if (!title.isEmpty()) {
                        Task2 task = new Task2(title);
                        taskRepository.insertTask(task);
                        quickTaskEditText.getText().clear();

                        if (resetFilters(true, true)) {
                            adapter.selectTaskById(task.id);
                        } else {
                            AppUtils.ensureItemVisible(adapter.addTask(task, true, true), layoutManager);
                        }
                    }
                    // Hides the keyboard after a quick add so the list under it is visible again.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } else {
                    Intent intent = new Intent(getActivity(), TaskEditorActivity.class);
                    intent.putExtra("REQ_CODE", 1);
                    getActivity().startActivityForResult(intent, 1);
                }
            }
        });

        quickTaskEditText = rootView.findViewById(R.id.quick_task_edit_text);
        quickTaskEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME "done" action adds a task. It returns true to consume it. Other
                // actions return false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String title = quickTaskEditText.getText().toString();
                    if (!title.isEmpty()) {
                        Task2 task = new Task2(title);
                        taskRepository.insertTask(task);
                        quickTaskEditText.getText().clear();

                        if (resetFilters(true, true)) {
                            adapter.selectTaskById(task.id);
                        } else {
                            AppUtils.ensureItemVisible(adapter.addTask(task, true, true), layoutManager);
                        }
                    }
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        Theme theme = ThemeManager.getTheme(getActivity());
        addTaskImageView.setImageResource(theme.addIconRes);

        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens here, not in onCreateView, because the receiver needs a live
        // activity. The flag stops a second registration of the same receiver on later resumes.
        if (!receiverRegistered) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(getActivity().getPackageName() + ".add_single_task");
            iFilter.addAction(getActivity().getPackageName() + ".update_single_task");
            getActivity().registerReceiver(taskUpdateReceiver, iFilter);
            receiverRegistered = true;
        }
        // After a pause longer than a minute, rows are rebound at once. Otherwise the next rebind
        // waits a full minute, not the remainder. Resuming 30 seconds after a rebind therefore
        // gives a 90-second gap.
        if (System.currentTimeMillis() - lastRefreshTime > TimeUnit.MINUTES.toMillis(1)) {
            refreshHandler.post(refreshRunnable);
        } else {
            refreshHandler.postDelayed(refreshRunnable, TimeUnit.MINUTES.toMillis(1));
        }
        if (getActivity() != null) {
            // Either location permission allows the last-location lookup. Without one, or if the
            // lookup fails, ads load with a null location. The success callback may itself receive
            // null when no location is known.
            if (AppUtils.hasPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") ||
                    AppUtils.hasPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION")) {
                fusedLocationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {

                            @Override
                            public void onSuccess(Location location) {
                                loadAds(location);
                            }
                        })
                        .addOnFailureListener(getActivity(), new OnFailureListener() {

                            @Override
                            public void onFailure(Exception e) {
                                loadAds(null);
                            }
                        });
            } else {
                loadAds(null);
            }
        } else {
            loadAds(null);
        }
    }

    @Override
    public void onPause() {
        // Stops the minute-tick loop while the fragment is not visible. onResume starts it again.
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration in onResume, so the receiver is released before the view and
        // adapter go away.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(taskUpdateReceiver);
            receiverRegistered = false;
        }
        // Removes any help-tour example task still on screen before the view is destroyed.
        dismissPendingTask();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("SELECTED_TASK_CATEGORIES", selectedCategories);
        savedInstanceState.putString("SEARCH_QUERY", searchQuery);
        // Saves the adapter's selected position, which onCreateView passes back to
        // toggleSelection.
        savedInstanceState.putInt("INDEX", adapter.selectedIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            getActivity().getMenuInflater().inflate(R.menu.menu_my_tasks_fragment, menu);
            // The search entry is added in code on top of the inflated menu, with a SearchView as
            // its collapsible action view.
            MenuItem searchMenuItem = menu.add(getString(R.string.search));
            searchMenuItem.setIcon(android.R.drawable.ic_menu_search);
            searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            SearchView searchView = new SearchView(getActivity());
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting and typing both rerun the database query, so the list follows
                    // each keystroke. Clearing the text leaves an empty, non-null query.
                    searchQuery = query;
                    adapter.setTasks(filterTasks(taskRepository.searchTasks(selectedCategories, searchQuery), viewFilter));
                    return true; // event handled
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    searchQuery = newText;
                    adapter.setTasks(filterTasks(taskRepository.searchTasks(selectedCategories, searchQuery), viewFilter));
                    return true; // event handled
                }
            });
            searchMenuItem.setActionView(searchView);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Settings and help start their activities from the host activity. The help result
        // (request code 8) is handled in onActivityResult below.
        if (itemId == R.id.action_settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra("REQ_CODE", 21);
            getActivity().startActivityForResult(intent, 21);
            return true;
        } else if (itemId == R.id.action_help) {
            // Inserts a sample task at the top so the tour has a fully populated row to point at.
            // It is remembered in pendingTask so it can be removed afterwards.
            pendingTask = ReminderManager.createExampleTask(getActivity(), taskRepository);
            adapter.insertTask(pendingTask, 0, true, true);
            recyclerView.scrollToPosition(0);
            // Posted so the RecyclerView first lays out the inserted row. Child 0 only then holds
            // the sample task's views with real bounds.
            recyclerView.post(new Runnable() {

                @Override
                public void run() {
                    int statusBarHeight = AppUtils.getStatusBarHeight(getActivity());
                    boolean isRtlLayout = AppUtils.isRtlLayout(getActivity(), getString(R.string.preference_language_key));

                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    ArrayList<ViewBounds> tipList = new ArrayList<>();
                    // If no row is laid out, the help activity is not started. The sample task
                    // then stays until onDestroyView removes it.
                    View view = recyclerView.getChildAt(0);
                    if (view != null) {
                        tipList.add(new ViewBounds(
                                view.findViewById(R.id.title_text_view), statusBarHeight,
                                2, getString(R.string.tip_my_tasks_fragment_task_title),
                                0, 1, true));

                        tipList.add(new ViewBounds(
                                view.findViewById(R.id.time_reminder_text_view), statusBarHeight,
                                2, getString(R.string.tip_my_tasks_fragment_task_time_reminder),
                                0, 1, true));

                        tipList.add(new ViewBounds(
                                view.findViewById(R.id.location_reminder_text_view), statusBarHeight,
                                2, getString(R.string.tip_my_tasks_fragment_task_location_reminder),
                                0, 1, true));

                        tipList.add(new ViewBounds(
                                view.findViewById(R.id.category_text_view), statusBarHeight,
                                2, getString(R.string.tip_my_tasks_fragment_task_category),
                                0, 1, true));

                        // Each tip records a view, the status-bar height and placement values. The
                        // horizontal value for the progress bar and the add button is mirrored for
                        // right-to-left layouts.
                        tipList.add(new ViewBounds(
                                view.findViewById(R.id.progress_bar), statusBarHeight,
                                2, getString(R.string.tip_my_tasks_fragment_task_progress),
                                isRtlLayout ? 1 : -1, 1, false));

                        tipList.add(new ViewBounds(
                                view.findViewById(R.id.menu_layout), statusBarHeight,
                                2, getString(R.string.tip_my_tasks_fragment_task_actions),
                                0, 1, false));

                        tipList.add(new ViewBounds(
                                addTaskImageView, statusBarHeight,
                                0, getString(R.string.tip_my_tasks_fragment_add_new_task),
                                isRtlLayout ? 1 : -1, 0, false));

                        tipList.add(new ViewBounds(
                                quickTaskEditText, statusBarHeight,
                                2, getString(R.string.tip_my_tasks_fragment_add_new_task_quickly),
                                0, -1, false));

                        // The tips are passed as a list of ViewBounds objects, so ViewBounds must
                        // be serializable or parcelable for the extra.
                        intent.putExtra("TIP_LIST", tipList);
                        getActivity().startActivityForResult(intent, 8);
                    }
                }
            });
            return true;
        } else if (itemId == R.id.action_delete_tasks) {
            // Three-button dialog: "delete all" comes back as a positive click and "delete
            // completed" as a negative click, both with request code 61. Each then asks for a
            // second confirmation.
            AlertDialogFragment.newInstance(getString(R.string.delete),
                    getString(R.string.delete_tasks_question),
                    getString(R.string.delete_all), getString(R.string.delete_completed),
                    getString(R.string.cancel), R.drawable.delete, false,
                    61).show(getActivity().getSupportFragmentManager(), "AlertDialog");
            return true;
        } else if (itemId == R.id.action_filter_tasks) {
            CategoryPickerDialogFragment.newInstance(getString(R.string.filter), getString(R.string.filter),
                    getString(R.string.remove_filter), getString(R.string.cancel), true, selectedCategories,
                    45).show(getActivity().getSupportFragmentManager(), "CategoryPicker");
            return true;
        } else if (itemId == R.id.action_sort_tasks) {
            String[] entries = getResources().getStringArray(R.array.sort_tasks_entries_array);
            // The index the user picks is mapped to a stored value in onItemSelected under request
            // code 59.
            ListPickerDialog.newInstance(getString(R.string.sort_by), null, entries,
                    59).show(getActivity().getSupportFragmentManager(), "ListPicker");
        }
        return super.onOptionsItemSelected(item);
    }

    // Ads
    private void loadAds(Location location) {
        // The banner and the interstitial both receive the same location, which may be null.
        loadBannerAd(location);
        loadInterstitialAd(location);
    }

    private void loadBannerAd(Location location) {
        if (getActivity() != null) {
            AdView adView = getActivity().findViewById(R.id.ad_view);
            AppUtils.setupAds(getActivity(), adView, location,
                    (LinearLayout) getActivity().findViewById(R.id.self_ad_banner_layout),
                    getString(R.string.app_name_premium), getString(R.string.without_ads), premiumClickListener,
                    ReminderManager.getDeviceConfig());
        }
    }

    private void loadInterstitialAd(Location location) {
        if (getActivity() != null) {
            // Creating the ad object once keeps one instance per fragment. Whether it is shown is
            // decided by showInterstitialIfAllowed, and display happens in adListener after
            // loading.
            if (interstitialAd == null) {
                interstitialAd = new InterstitialAd(getActivity());
                interstitialAd.setAdUnitId(getString(R.string.my_tasks_fragment_interstitial_ad_unit_id));
                interstitialAd.setAdListener(adListener);
            }
            AppUtils.showInterstitialIfAllowed(getActivity(), TaskHelper.getLaunchCount(getActivity()), interstitialAd, location, ReminderManager.getDeviceConfig());
        }
    }

    // Progress dialog fragment listener interface
    @Override
    public void onPositive(DialogFragment dialog, int progress, int requestCode) {
        // Stores the chosen progress on the selected task, saves it and redraws that row. Nothing
        // happens when no task is selected.
        if (requestCode == 38) {
            Task2 task = adapter.getSelectedTask();
            if (task != null) {
                task.progress = progress;
                taskRepository.updateTask(task);
                AppUtils.ensureItemVisible(adapter.replaceTask(adapter.selectedIndex, task), layoutManager);
            }
        }
    }

    @Override
    public void onNeutral(DialogFragment dialog, int progress, int requestCode) {
        if (requestCode == 38) {
            Task2 task = adapter.getSelectedTask();
            if (task != null) {
                // The neutral button marks the task complete by setting progress to the configured
                // maximum, ignoring the value passed in.
                task.progress = getResources().getInteger(R.integer.max_progress);
                taskRepository.updateTask(task);
                AppUtils.ensureItemVisible(adapter.replaceTask(adapter.selectedIndex, task), layoutManager);
            }
        }
    }

    /**
     * These empty callbacks exist to satisfy the listener interfaces. This fragment has nothing to
     * do for those events.
     */
    @Override
    public void onPositiveClick(int requestCode) {
    }

    @Override
    public void onNeutralClick(int requestCode) {
    }

    // Category picker dialog fragment listener interface
    @Override
    public void onCategoryChecked(DialogFragment dialog, Category category, boolean checked, int requestCode) {
        // For the filter picker, each tick edits selectedCategories at once. The contains check
        // keeps ids unique. The list is reloaded only when the positive button is pressed.
        if (requestCode == 45) {
            if (checked) {
                if (!selectedCategories.contains(category.id)) {
                    selectedCategories.add(category.id);
                }
            } else {
                // Boxing to Integer makes this remove the id by value. Passing the int would
                // remove by position instead.
                selectedCategories.remove(Integer.valueOf(category.id));
            }
        } else if (requestCode == 44) {
            // For the task-category picker, one click assigns the category to the selected task,
            // saves it and redraws its row.
            Task2 task = adapter.getSelectedTask();
            if (task != null) {
                task.category = category.id;
                taskRepository.updateTask(task);
                AppUtils.ensureItemVisible(adapter.replaceTask(adapter.selectedIndex, task), layoutManager);
            }
        }
    }

    @Override
    public void onPositiveClicked(DialogFragment dialog, int requestCode) {
        // Applies the ticked categories: reloads the list and shows the filter icon only if any
        // category remains selected.
        if (requestCode == 45) {
            adapter.setTasks(filterTasks(taskRepository.searchTasks(selectedCategories, searchQuery), viewFilter));
            if (selectedCategories.isEmpty()) {
                filterImageView.setVisibility(View.GONE);
            } else {
                filterImageView.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 44) {
            // The positive button of the task-category picker opens the category editor. A
            // successful result (request code 69) reopens this picker.
            Intent intent = new Intent(getActivity(), MenuEditorActivity.class);
            intent.putExtra("REQ_CODE", 69);
            getActivity().startActivityForResult(intent, 69);
        }
    }

    @Override
    public void onNegativeClicked(DialogFragment dialog, int requestCode) {
        // "Remove filter" clears the categories but keeps the search query and the view filter.
        if (requestCode == 45) {
            resetFilters(false, false);
        }
    }

    // Alert dialog fragment listener interface
    @Override
    public void onPositiveClick(DialogFragment dialog, int requestCode) {
        // Deletes the selected task through ReminderManager, which also receives the geofencing
        // client, and then removes its row from the adapter.
        if (requestCode == 75) {
            Task2 task = adapter.getSelectedTask();
            if (task != null) {
                ReminderManager.deleteTask(getActivity().getBaseContext(), task, taskRepository, geofencingClient);
                adapter.removeTask(adapter.selectedIndex);
            }
        } else if (requestCode == 61) {
            // Second confirmation for "delete all". Only its own positive click (request code 62)
            // performs the purge.
            AlertDialogFragment.newInstance(getString(R.string.delete_all).replace('\n', ' '),
                    getString(R.string.are_you_sure_question), getString(R.string.yes), getString(R.string.no),
                    null, R.drawable.delete, false, 62).show(getActivity().getSupportFragmentManager(), "AlertDialog");
        } else if (requestCode == 62) {
            // Purges with false for "all" and true (request code 63) for "completed only". The
            // adapter is cleared or trimmed to match, without a reload from the database.
            ReminderManager.purgeTasks(getActivity().getBaseContext(), taskRepository, geofencingClient, false);
            adapter.clearTasks();
        } else if (requestCode == 63) {
            ReminderManager.purgeTasks(getActivity().getBaseContext(), taskRepository, geofencingClient, true);
            adapter.removeCompleted();
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog, int requestCode) {
        // The negative button of the first delete dialog means "delete completed". It also asks
        // for confirmation before anything is removed.
        if (requestCode == 61) {
            AlertDialogFragment.newInstance(getString(R.string.delete_completed).replace('\n', ' '),
                    getString(R.string.are_you_sure_question), getString(R.string.yes), getString(R.string.no),
                    null, R.drawable.delete, false, 63).show(getActivity().getSupportFragmentManager(), "AlertDialog");
        }
    }

    @Override
    public void onAlertDialogDismissed(int requestCode) {
    }

    @Override
    public void onListPickerBackPressed() {
    }

    @Override
    public void onCategoryPickerDismissed() {
    }

    @Override
    public void onDialogCancelled() {
    }

    @Override
    public void onDismissed() {
    }

    // List picker dialog fragment listener interface
    @Override
    public void onItemSelected(DialogFragment dialog, int index, int requestCode) {
        // Looks up the value at the same index in the values array, so the entries and values
        // arrays must line up one to one. The choice is stored and then used right away to re-sort
        // a fresh load.
        if (requestCode == 59) {
            String[] values = getResources().getStringArray(R.array.sort_tasks_values_array);
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit().putString(getString(R.string.preference_sort_tasks_key), values[index]).apply();
            adapter.setTasksSorted(filterTasks(taskRepository.searchTasks(selectedCategories, searchQuery), viewFilter), values[index]);
        }
    }

    // Refresh and filter functions
    private boolean resetFilters(boolean resetSearch, boolean resetViewFilter) {
        // The picker edits the selection as boxes are ticked, so the shown filter icon also tells
        // that the list is still filtered.
        boolean hasSelectedCategories = !selectedCategories.isEmpty() || filterImageView.getVisibility() == View.VISIBLE;
        // Any non-null query counts as an active search.
        boolean hasSearchQuery = searchQuery != null;
        boolean hasViewFilter = viewFilter != 0;
        selectedCategories.clear();
        filterImageView.setVisibility(View.GONE);
        if (resetSearch) {
            searchQuery = null;
        }
        if (resetViewFilter) {
            // Resets the filter in memory only. The stored "ae" value, the navigation item and the
            // action bar title are left as they are.
            viewFilter = 0;
        }
        // Reloads only when something that was active got cleared, and tells the caller so.
        // Callers use the result to choose between selecting a task in the fresh list and adding
        // it to the current one.
        if (hasSelectedCategories || (hasSearchQuery && resetSearch) || (hasViewFilter && resetViewFilter)) {
            adapter.setTasks(filterTasks(taskRepository.searchTasks(selectedCategories, searchQuery), viewFilter));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes by result code first. The help tour's sample task is removed whatever the result.
        // The category editor's result counts only on RESULT_OK.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 8) {
                    dismissPendingTask();
                } else if (requestCode == 69) {
                    // Redraws rows so edited categories show. The picker is reopened after 250 ms
                    // on the fragment's activity, which must still be attached when the delay
                    // ends.
                    adapter.notifyDataSetChanged();
                    (new Handler()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            CategoryPickerDialogFragment.newInstance(getString(R.string.category),
                                    getString(R.string.edit_menu), null, null, false, null,
                                    44).show(getActivity().getSupportFragmentManager(), "CategoryPicker");
                        }
                    }, 250);
                }
                break;
            default:
                if (requestCode == 8) {
                    dismissPendingTask();
                }
                break;
        }
    }

    private void dismissPendingTask() {
        // Removes the sample task's category from the database and drops row 0, which holds the
        // sample task while pendingTask is set. Clearing the field makes a second call do nothing.
        if (pendingTask != null) {
            taskRepository.deleteCategory(pendingTask.category);
            adapter.removeTask(0);
            pendingTask = null;
        }
    }

    public void setViewFilter(int viewFilter) {
        // Acts only on a real change. It persists the new filter to "ae", reloads the list and
        // retitles the action bar, unlike the in-memory reset in resetFilters.
        if (viewFilter != this.viewFilter) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            this.viewFilter = viewFilter;
            sp.edit().putInt("ae", this.viewFilter).apply();
            adapter.setTasks(filterTasks(taskRepository.searchTasks(selectedCategories, searchQuery), this.viewFilter));
            updateActionBarTitle(((AppCompatActivity) getActivity()).getSupportActionBar());

        }
    }

    public void updateActionBarTitle(ActionBar actionBar) {
        if (actionBar != null) {
            // The title reads "<My tasks> - <filter name>".
            actionBar.setTitle(String.format("%s - %s", getString(R.string.my_tasks), titleForViewFilter(viewFilter)));
        }
    }

    private String titleForViewFilter(int viewFilter) {
        // An unknown filter value yields an empty name, so the title ends with " - ".
        String title = "";
        switch (viewFilter) {
            case 0:
                title = getString(R.string.all);
                break;
            case 1:
                title = getString(R.string.overdue);
                break;
            case 2:
                title = getString(R.string.today);
                break;
            case 3:
                title = getString(R.string.this_week);
                break;
            default:
                break;
        }
        return title;
    }
}
