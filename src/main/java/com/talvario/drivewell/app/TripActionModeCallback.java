/*
 * Connects a support action mode to TripListFragment's bulk editing. Creating the mode inflates
 * the edit menu, sets the fragment's mIsBulkEditActive flag and switches the adapter into bulk
 * edit. Clicking the bulk-edit item passes the mode to the fragment. Destroying the mode clears
 * the flag and switches editing off again.
 */
package com.talvario.drivewell.app;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.talvario.drivewell.R;

public class TripActionModeCallback implements ActionMode.Callback {

    public TripActionModeCallback(TripListFragment fragment) {
        this.fragment = fragment;
    }

    final TripListFragment fragment;

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_context_edit, menu);
        mode.setTitle(R.string.menu_trip_list_edit);
        // The first item of menu_context_edit gets the dark edit icon.
        menu.getItem(0).setIcon(R.drawable.ic_action_edit_dark);
        fragment.mIsBulkEditActive=true;
        fragment.enableEditMode(true);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed, because nothing here
        // updates it after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == R.id.menu_bulk_edit) {
            fragment.onBulkEdit(mode);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        fragment.mIsBulkEditActive=false;
        fragment.enableEditMode(false);
    }
}
