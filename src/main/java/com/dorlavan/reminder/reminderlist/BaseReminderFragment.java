package com.dorlavan.reminder.reminderlist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.MessageUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dorlavan.reminder.R;
import com.dorlavan.reminder.ReminderDatabase;
import com.dorlavan.reminder.alarm.receiver.CallReceiver;
import com.dorlavan.reminder.alarm.receiver.SubmitReceiver;
import com.dorlavan.reminder.edit.ReminderEditActivity;
import com.dorlavan.reminder.eventrecyclerview.EventAdapter;
import com.dorlavan.reminder.smallclass.Reminder;
import com.dorlavan.reminder.smallclass.ReminderList;
import com.dorlavan.reminder.smallclass.ScrollAwareFABBehavior;
import com.dorlavan.reminder.smallclass.SnoozeActivity;

import java.util.Calendar;

/**
 * A fragment which holds the list of reminders and basic menu
 * options used for different reminder lists
 */
abstract public class BaseReminderFragment extends Fragment {

    /// The filter for what data to show
    protected String baseWhere = "";

    // The query/search text to filter on
    protected String searchQuery = "";

    // List order
    protected String orderBy = "";

    // This handles the layout of reminders, one note gets pulled from the list and inserted
    // into the recycler view to build
    protected EventAdapter adapter;
    protected RecyclerView recyclerView;

    // The data that the adapter uses
    protected ReminderList reminders = new ReminderList();

    // The fragment will notify its listener when the data is changed
    public interface OnDataChangedListener {
        void onDataChanged();
    }
    protected OnDataChangedListener listener = null;

    // Fab button item, though not always used
    private FloatingActionButton fab = null;

    private MenuItem searchMenuItem = null;

    // Selection mode for reminders, these vars keep track of selected elements
    private int selectedCount = 0;
    private Menu selectionMenu = null;
    private ActionMode actionMode = null;

    /** Confirm an action will take place */
    private void confirmActionAt(final int position) {
        // The snackbar needs a view to attach to.
        if (getView() == null) {
            return;
        }

        // Adapter positions include the header, so they are converted to a list index. Anything
        // past the end is ignored.
        final int fixedPos = adapter.toDataPosition(position);
        if (fixedPos >= reminders.size()) {
            return;
        }

        MessageUtil.showSnackbar(getView(), R.string.m_to_perform, view->{
            // Checked again because the list may have been reloaded and shrunk before the snackbar
            // action is pressed.
            if (fixedPos >= reminders.size()) {
                return;
            }
            Reminder reminder = reminders.get(fixedPos);

            SubmitReceiver.submitReminders(getContext(), ReminderList.of(reminder));

            // Reload the data
            refresh();
            notifyDataChanged();
        });
    }

    /** Ask to delete all selected reminders */
    private void confirmDelete(final ReminderList selectedRemind) {
        String message = getString(R.string.q_delete);
        MessageUtil.showConfirmDialog(getContext(), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReminderDatabase.deleteReminders(getContext(), selectedRemind);
                // Drops the deleted rows from the in-memory list as well as the database.
                reminders.removeAll(selectedRemind);
                refresh();
                notifyDataChanged();
            }
        });
    }

    /** Toggles the active state of a reminder */
    private void toggleActive(Reminder reminder) {
        // Scheduling happens only when the reminder is turned on. Turning it off only saves the
        // new state.
        reminder.active = !reminder.active;
        if (reminder.active) {
            ReminderEditActivity.scheduleReminder(reminder);
        }
        ReminderDatabase.saveAndRefresh(getContext(), reminder);
        refresh();
        notifyDataChanged();
    }

    /** Toggle the selection state of a reminder */
    private void toggleSelection(Reminder reminder) {
        // The count changes before the flag flips. If it reaches 0, finishing the action mode
        // clears every flag in onDestroyActionMode, so the flip is skipped.
        selectedCount += reminder.flagged ? -1 : 1;
        if (selectedCount == 0) {
            actionMode.finish();
            return;
        }

        reminder.flagged = !reminder.flagged;

        adapter.notifyDataSetChanged();
        // The first selection starts the action mode. onCreateActionMode stores selectionMenu,
        // which updateSelectionMenu needs below.
        if (actionMode == null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            actionMode = activity.startSupportActionMode(new SelectionCallback());
        }

        // After a deselection the menu follows a reminder that is still selected.
        Reminder shown = reminder;
        for (int i = 0; i < reminders.size() && !shown.flagged; i++) {
            shown = reminders.get(i);
        }
        updateSelectionMenu(shown);
    }

    /** Called after looking for selected notes */
    protected void onSelectionAction(MenuItem item) {
        int count = reminders.size();

        int itemId = item.getItemId();
        if (itemId == R.id.sel_menu_select_all) {
            for (int i = 0; i < count; i++) {
                reminders.get(i).flagged = true;
            }
            selectedCount = count;
            adapter.notifyDataSetChanged();
            // With null, the call item is hidden because no single contact applies.
            updateSelectionMenu(null);
            return;
        }

        ReminderList selectedRemind = new ReminderList();
        for (int i = 0; i < count; i++) {
            if (reminders.get(i).flagged) {
                selectedRemind.add(reminders.get(i));
            }
        }

        // Exit if there was nothing selected
        if (selectedRemind.isEmpty()) {
            return;
        }

        switch (item.getItemId()) {
            // Returns without finishing the action mode. If the delete is confirmed, refresh
            // reloads the list and finishes it.
            case R.id.sel_menu_delete:
                confirmDelete(selectedRemind);
                return;

            case R.id.sel_menu_snooze:
                Bundle bundle = new Bundle();
                bundle.putSerializable("reminder", selectedRemind);

                Intent intent = new Intent(getContext(), SnoozeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.sel_menu_call:
                // Call and copy act on the first selected reminder. updateSelectionMenu shows them
                // only when exactly one is selected.
                CallReceiver.dialNumber(getContext(), selectedRemind.get(0).getContactName());
                break;

            case R.id.sel_menu_copy:
                Reminder newReminder = selectedRemind.get(0).clone();
                newReminder.reminderId = -1L;
                ReminderDatabase.saveAndRefresh(getContext(), newReminder);
                // Add the copy at the position of the one that was copied
                int newPos = reminders.indexOf(selectedRemind.get(0)) + 1;
                reminders.add(newPos - 1, newReminder);
                notifyDataChanged();
                break;
        }

        // Hide selection once a menu item was clicked
        actionMode.finish();
    }

    protected void setupList(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        setupRecyclerView(recyclerView);
        // The adapter holds the same reminders list object. Loading into that list and notifying
        // the adapter updates the view.
        adapter = new EventAdapter(R.layout.record_row, reminders);
        recyclerView.setAdapter(adapter);

        adapter.setTimeClickListener(new EventAdapter.OnTimeClickListener() {
            @Override
            public void onClick(int position) {
                toggleActive(reminders.get(adapter.toDataPosition(position)));
            }
        });

        adapter.setContentClickListener(new EventAdapter.OnContentClickListener() {
            @Override
            public void onClick(int position) {
                int pos = adapter.toDataPosition(position);
                // Outside selection mode, a tap opens the editor. In selection mode, it toggles
                // the tapped reminder.
                if (actionMode == null) {
                    Intent intent = new Intent(getContext(), ReminderEditActivity.class);
                    intent.putExtra("reminder", reminders.get(pos));
                    startActivity(intent);
                } else {
                    toggleSelection(reminders.get(pos));
                }
            }
        });

        adapter.setContentLongClickListener(new EventAdapter.OnContentLongClickListener() {
            @Override
            public void onLongClick(int position) {
                // A long press only starts selection and is ignored while a selection exists.
                if (selectedCount == 0) {
                    toggleSelection(reminders.get(adapter.toDataPosition(position)));
                }
            }
        });

        adapter.setCompleteClickListener(new EventAdapter.OnCompleteClickListener() {
            @Override
            public void onClick(int position) {
                confirmActionAt(position);
            }
        });

    }

    /** Setup the recycler view layout */
    protected void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);

        // Show the FAB button again when scrolled back to the top of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // This cast assumes the list uses a LinearLayoutManager.
                LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
                if (fab != null && manager.findFirstVisibleItemPosition() == 0) {
                    ScrollAwareFABBehavior.showButton(fab);
                }
            }
        });
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    public void setListener(OnDataChangedListener listener) {
        this.listener = listener;
    }

    /** Hide some menu items if they are not useful for the selection */
    protected void updateSelectionMenu(Reminder lastRemind) {
        // The call item needs exactly one selected reminder that has a contact name. A null
        // reminder always hides it.
        boolean hasContact = lastRemind != null
                && !lastRemind.getContactName().isEmpty();

        selectionMenu.findItem(R.id.sel_menu_call)
                .setVisible(selectedCount == 1 && hasContact);
        selectionMenu.findItem(R.id.sel_menu_copy).setVisible(selectedCount == 1);
    }

    /** Let the notes container know that our data has been changed */
    protected void notifyDataChanged() {
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    /** rebuild the note list based on the query */
    protected void loadReminders(String queryData) {

        if (!searchQuery.isEmpty()) {
            // Appended with AND, so the base filter must be a single condition. The date filter is
            // wrapped in parentheses for this reason. The escaped text is an argument, so it is
            // inserted as it is: "5^%" from setSearchText matches a literal "5%".
            queryData += String.format(" AND name LIKE '%%%1$s%%' ESCAPE '^'", searchQuery);
        }

        if (orderBy.isEmpty()) {
            reminders.loadWhere(getContext(), queryData);
        } else {
            reminders.loadSorted(getContext(), queryData, orderBy);
        }

        // data has been reset so are the selections and search
        selectedCount = 0;
        if (actionMode != null) {
            actionMode.finish();
        }
        searchQuery = "";

        adapter.notifyDataSetChanged();
    }

    /** close search on the menu bar */
    public void collapseSearch() {
        if (searchMenuItem != null && !((SearchView)searchMenuItem.getActionView()).isIconified()) {
            searchMenuItem.collapseActionView();
        }
    }

    public void setSearchText(String text) {
        // Escape characters that have a meaning in the SQL LIKE clause

        searchQuery = text.replaceAll("'", "''");
        searchQuery = searchQuery.replaceAll("\\^", "^^");
        searchQuery = searchQuery.replaceAll("%", "^%");
        searchQuery = searchQuery.replaceAll("_", "^_");

        refresh();
    }

    /** Replaces the :time_now placeholder of the base filter with the current time */
    String buildQuery() {
        String query = baseWhere;
        Calendar current = Calendar.getInstance();
        long now = current.getTimeInMillis();
        // Every occurrence of :time_now becomes the current epoch milliseconds. A filter without
        // it is returned unchanged.
        return query.replaceAll(":time_now", Long.toString(now));
    }

    public void refresh() {
        loadReminders(buildQuery());
    }

    /** Contains callbacks for selection menu events */
    final class SelectionCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            onSelectionAction(item);
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.menu_selected_rems, menu);
            // Kept for updateSelectionMenu, which calls findItem on it.
            selectionMenu = menu;
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Remove selection from all notes
            int count = reminders.size();
            for (int i = 0; i < count; i++) {
                reminders.get(i).flagged = false;
            }
            actionMode = null;
            selectedCount = 0;
            adapter.notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false means the menu was not changed.
            return false;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Methods below are normal fragment overrides
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflated before subclasses add their own menus after calling super, so the base items
        // come first. The search item must exist in this menu.
        inflater.inflate(R.menu.menu_fr_simple, menu);
        super.onCreateOptionsMenu(menu, inflater);

        searchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setQueryHint(menu.findItem(R.id.menu_search).getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_simplelist, container, false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // searchMenuItem is set in onCreateOptionsMenu, which must have run first.
        SearchView searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke reloads the list through refresh.
                setSearchText(newText);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the fragment, which also clears any search and selection.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList(view);
    }
}
