/*
 * Keeps the set of files chosen by long presses in the file picker. FileListAdapter asks
 * isSelected when it binds a row, so a selection survives scrolling and row recycling.
 */
package unnamed;

import android.view.View;

import it.valrevan.common.filepicker.FilePickerActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Item selection of the file picker: a long press on a row selects or deselects its file. */
public final class ItemTouchListener implements View.OnLongClickListener {
    private final FilePickerActivity activity;
    /**
     * Files are compared by File.equals, so two File objects with the same path count as one
     * entry.
     */
    private final Set<File> selected = new HashSet<>();

    public ItemTouchListener(FilePickerActivity activity) {
        this.activity = activity;
    }

    public boolean isSelected(File file) {
        return selected.contains(file);
    }

    @Override
    public boolean onLongClick(View v) {
        FileListAdapter adapter = activity.adapter;
        // Maps the pressed row to its file through the adapter's position, so the row view itself
        // holds no file.
        File file = adapter.getItem(adapter.recyclerView.getChildAdapterPosition(v));
        // remove returns false when the file was not selected, so one call both clears a selected
        // file and adds an unselected one.
        if (!selected.remove(file))
            selected.add(file);
        v.setActivated(isSelected(file));
        // Consumes the long press, so no click is delivered for the same gesture.
        return true;
    }
}
