/*
 * Handles a tap on an entry of the save-to list. A directory becomes the activity's current
 * directory, its path is shown, and the list is reloaded from it. A plain file leaves the activity
 * unchanged.
 */
package unnamed;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;

import java.io.File;

/** Save-to taps: a folder is entered; files are only shown. */
public final class AdapterListener implements Listener<File> {
    private final SaveToDeviceStorageActivity activity;

    public AdapterListener(SaveToDeviceStorageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(File file) {
        if (file.isDirectory()) {
            activity.currentDir = file;
            activity.pathText.setText(file.getPath());
            activity.adapter.setDirectory(file);
            // Rebuilds the options menu so it is prepared again against the new current directory.
            activity.invalidateOptionsMenu();
        }
    }
}
