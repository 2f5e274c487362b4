package unnamed;

import it.valrevan.common.filepicker.FilePickerActivity;

import java.io.File;

/**
 * File picker taps: a folder is entered (in folder mode the folder left is kept for Back); a file
 * names the file to save in save mode, and is the result in plain file mode.
 */
public final class ClickListener implements Listener<File> {
    private final FilePickerActivity activity;

    public ClickListener(FilePickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(File file) {
        if (file.isDirectory()) {
            // Nothing is pushed when no folder was open yet (currentFile null), so Back never
            // returns to null.
            if (activity.folderMode && activity.currentFile != null)
                activity.history.push(activity.currentFile);
            activity.currentFile = file;
            activity.adapter.setDirectory(file);
            activity.pathView.setText(file.getAbsolutePath());
            activity.invalidateOptionsMenu();
        } else if (activity.saveMode) {
            activity.fileNameInput.setText(file.getName());
        } else if (!activity.folderMode) {
            activity.setResultAndFinish(file.getAbsolutePath());
        }
    }
}
