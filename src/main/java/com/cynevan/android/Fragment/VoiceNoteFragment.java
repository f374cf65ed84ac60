/*
 * Keeps a static pointer to the fragment whose list is on screen: it is set once the activity is
 * created and cleared when that view is destroyed. The static notifyDataChanged uses it to swap a
 * fresh database cursor into that fragment's adapter, and it can be called from anywhere in the
 * app.
 */
package com.cynevan.android.Fragment;

import android.app.ListFragment;
import android.database.Cursor;
import android.os.Bundle;

import com.cynevan.android.Adapter.VoiceNoteAdapter;
import com.cynevan.android.Manager.VoiceNotesDatabaseHandler;

/**
 * The list of voice notes, newest first. notifyDataChanged reloads the shown list from the
 * database and does nothing while no list is shown.
 */
public class VoiceNoteFragment extends ListFragment {

    private static VoiceNoteFragment shownFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new VoiceNoteAdapter(getActivity(), getVoiceNotesCursor()));
        shownFragment = this;
    }

    @Override
    public void onDestroyView() {
        // Only the fragment the pointer names may clear it, so an older fragment whose view goes
        // later does not clear a newer one set in the meantime.
        if (shownFragment == this) {
            shownFragment = null;
        }
        super.onDestroyView();
    }

    public static void notifyDataChanged() {
        if (shownFragment != null) {
            ((VoiceNoteAdapter) shownFragment.getListAdapter()).changeCursor(shownFragment.getVoiceNotesCursor());
        }
    }

    private Cursor getVoiceNotesCursor() {
        return VoiceNotesDatabaseHandler.getInstance(getActivity().getApplicationContext()).getAllVoiceNotesCursor();
    }
}
