/*
 * Lets the user browse directories and return either a directory or, in save mode, a file path
 * built from a typed name, with the behaviour set by intent extras. The directory being shown is
 * held in currentFile, where null means the adapter is given no directory and the path text is
 * empty. That value is kept in step with pathView and the adapter, and it is saved across
 * recreation under S01. On tablets, on-screen buttons take over from the action bar and call the
 * same handlers as the menu items. Confirming checks writability, adds the extension and asks
 * before overwriting, then returns the path as extra P03 and as a file URI.
 */
package it.valrevan.common.filepicker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.common.textfield.TextInputLayout;
import it.valrevan.tftpcs.R;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;

import unnamed.BaseActivity;
import unnamed.ClickListener;
import unnamed.ConfirmDialog;
import unnamed.DeviceUtils;
import unnamed.FileListAdapter;
import unnamed.InputDialog;
import unnamed.ItemTouchListener;
import unnamed.Listener;
import unnamed.PreferenceKeys;
import unnamed.RequiredValidator;

public class FilePickerActivity extends BaseActivity {

    public TextInputLayout fileNameInput;
    public RecyclerView recyclerView;
    public TextView pathView;
    public View saveModeGroup;

    /**
     * Shows the name field; confirmSelection then joins currentFile and the typed name.
     */
    public boolean saveMode;
    /**
     * Only read when computing the visibility of the confirm and new-folder items.
     */
    public boolean readOnly;
    public boolean folderMode;
    /**
     * Forced to false on tablets, whatever the intent says.
     */
    public boolean selectionEnabled;

    /**
     * Null lists the adapter's null directory, and the confirm and new-folder items are then
     * hidden.
     */
    public File currentFile;
    /**
     * Filter passed to the adapter; in save mode only the first entry is appended to names.
     */
    public ArrayList<String> extensions;
    public String title;

    public FileListAdapter adapter;

    /**
     * Only created in folder mode, and onBackPressed only reads it in that mode.
     */
    public ArrayDeque<File> history;

    public FilePickerActivity() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request code 1 is matched in onRequestPermissionsResult, where a denial finishes the
        // activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                new String[]{
                   Manifest.permission.WRITE_EXTERNAL_STORAGE,
                   Manifest.permission.READ_EXTERNAL_STORAGE
                },
                1);
        }

        try {
            // The theme must be applied before setContentView so the layout inflates with it; any
            // failure keeps the default theme.
            int theme = getIntent().getIntExtra("P09", 0);
            if (theme != 0) {
                setTheme(theme);
            }
        } catch (Exception ignored) {

        }

        setContentView(R.layout.file_picker);

        pathView = findViewById(R.id.current_path);
        fileNameInput = findViewById(R.id.file_name);
        saveModeGroup = findViewById(R.id.save_mode_grp);
        recyclerView = findViewById(R.id.recycler_view);

        Intent intent = getIntent();
        folderMode = intent.getBooleanExtra("P05", false);
        saveMode = intent.getBooleanExtra("P06", false);
        readOnly = intent.getBooleanExtra("P07", false);
        selectionEnabled = intent.getBooleanExtra("P10", false);
        extensions = intent.getStringArrayListExtra("P04");
        title = intent.getStringExtra("P01");

        // The tablet layout replaces the action bar with its own title and buttons, whose handlers
        // mirror onOptionsItemSelected.
        if (DeviceUtils.isTablet(this)) {
            // Hide the toolbar selection
            selectionEnabled = false;

            // Hide the action bar
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }

            // Set the file picker title
            if (title != null) {
                ((TextView) findViewById(R.id.title)).setText(title);
            }

            // Set the Button return to the root directory
            findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going home sets a null directory; invalidateOptionsMenu recomputes
                    // visibility, which hides confirm and new folder because currentFile is null.
                    currentFile = null;
                    adapter.setDirectory(null);
                    pathView.setText("");
                    invalidateOptionsMenu();
                }
            });

            // Set the Button for Create a New Directory using a dialog
            findViewById(R.id.new_folder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNewFolderDialog();
                }
            });

            // Set the Button that confirms the current selection
            findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmSelection();
                }
            });
        }

        // An empty list replaces null so the later isEmpty and toArray calls work.
        if (extensions == null) {
            extensions = new ArrayList<>();
        }

        String selectedFile;
        // A fresh start reads P02. Recreation reads S01, which is only written when currentFile
        // was non-null, so selectedFile can still be null.
        if (savedInstanceState == null) {
            selectedFile = intent.getStringExtra("P02");
        } else {
            selectedFile = savedInstanceState.getString("S01");
        }

        if (selectedFile != null) {
            currentFile = new File(selectedFile);
        }

        if (saveMode) {
            // Current file reference a real file, get the directory and copy filename to EditText
            if (currentFile != null && !currentFile.isDirectory()) {
                File parent = currentFile.getParentFile();
                if (parent != null && parent.isDirectory()) {
                    fileNameInput.setText(currentFile.getName());
                    fileNameInput.setValidator(new RequiredValidator(), true);
                    currentFile = currentFile.getParentFile();
                }
            }
            saveModeGroup.setVisibility(View.VISIBLE);
        } else {
            saveModeGroup.setVisibility(View.GONE);
        }

        // Current file is not a directory and has not been a real file managed by save mode
        if (currentFile != null && !currentFile.isDirectory()) {
            // Reset to the real file parent folder
            currentFile = currentFile.getParentFile();
        }
        // Check whether has permission for read the current folder
        if (currentFile != null && (!currentFile.isDirectory() || !currentFile.canRead())) {
            currentFile = null;
        }
        // If specified, set the activity title
        if (title != null) {
            setTitle(title);
        }
        // Initialize the toolbar with the pwd
        if (currentFile != null) {
            pathView.setText(currentFile.getAbsolutePath());
        } else {
            pathView.setText("");
        }

        // Create the adapter and set click/toggle listeners
        adapter = new FileListAdapter(this, currentFile, this.extensions.toArray(new String[0]));

        RecyclerView.LayoutManager layoutManager;
        // A resource flag picks a 4-column grid, or a vertical list with dividers on smaller
        // layouts.
        if (getResources().getBoolean(R.bool.large_layout)) {
            layoutManager = new GridLayoutManager(this, 4);
        } else {
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Touch-based selection is wired only when enabled; otherwise the adapter is told
        // selection is off.
        if (!selectionEnabled) {
            adapter.selectionDisabled = true;
        } else {
            ItemTouchListener itemTouchListener = new ItemTouchListener(this);
            adapter.recyclerView = recyclerView;
            adapter.itemTouchListener = itemTouchListener;
        }

        adapter.clickListener = new ClickListener(this);

        // Folder mode shows the Up arrow, which onOptionsItemSelected turns into finish, and
        // creates the back-navigation history.
        if (folderMode) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }

            history = new ArrayDeque<>();
        }

        // Keeps the keyboard hidden at start even though save mode shows a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onBackPressed() {
        if (!folderMode) {
            super.onBackPressed();
            return;
        }
        // Polls the head of the history and updates the path text; with an empty history Back
        // leaves the activity.
        if (!history.isEmpty()) {
            currentFile = history.poll();
            adapter.setDirectory(currentFile);
            if (currentFile != null) {
                pathView.setText(currentFile.getAbsolutePath());
            } else {
                pathView.setText("");
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is consumed in every mode but only finishes the activity in folder mode.
        if (id == android.R.id.home) {
            if (folderMode) {
                finish();
            }
            return true;
        }
        if (id == R.id.home) {
            currentFile = null;
            adapter.setDirectory(null);
            pathView.setText("");
            invalidateOptionsMenu();
            return true;
        }
        if (id == R.id.confirm) {
            confirmSelection();
            return true;
        }
        if (id == R.id.new_folder) {
            showNewFolderDialog();
            return true;
        }
        return false;
    }

    public final void confirmSelection() {
        String file;
        if (saveMode) {
            // Outside save mode the result is simply the current directory's path.
            if (fileNameInput.isInvalid()) {
                return;
            }
            // Check if current folder is writable
            if (!currentFile.canWrite()) {
                ConfirmDialog.newInstance(
                        getString(R.string.error),
                        getString(R.string.error_readonly_directory)
                ).show(getSupportFragmentManager(), "MDF");
                return;
            }
            // Check for extension
            String filename = fileNameInput.getText().trim();
            // Only the first extension is enforced; a name like "notes.txt" with ".txt" is kept
            // unchanged.
            if (!extensions.isEmpty()) {
                String extension = extensions.get(0);
                if (!filename.endsWith(extension)) {
                    filename = PreferenceKeys.withExtension(filename, extension);
                    // Update edit text with fixed file name
                    fileNameInput.setText(filename);
                }
            }
            // The return statements below keep the activity open until a dialog is answered; for
            // an overwrite, only a confirmed answer finishes.
            final File newFile = new File(currentFile.getAbsolutePath() + "/" + filename);
            if (!newFile.exists()) {
                file = newFile.getAbsolutePath();
            } else {
                if (newFile.canWrite()) {
                    ConfirmDialog overwriteDialog = new ConfirmDialog();
                    overwriteDialog.title = getString(R.string.confirm);
                    overwriteDialog.message = getString(R.string.confirm_file_overwrite, filename);
                    overwriteDialog.showNegativeButton = true;
                    overwriteDialog.listener = new Listener() {
                        @Override
                        public void onResult(Object result) {
                            ConfirmDialog dialog = (ConfirmDialog) result;
                            if (dialog.isConfirmed()) {
                                setResultAndFinish(newFile.getAbsolutePath());
                            }
                        }
                    };
                    overwriteDialog.show(getSupportFragmentManager(), "MDF");
                } else {
                    ConfirmDialog.newInstance(
                            getString(R.string.error),
                            getString(R.string.error_readonly_file)
                    ).show(getSupportFragmentManager(), "MDF");
                }
                return;
            }
        } else {
            file = currentFile.getAbsolutePath();
        }
        setResultAndFinish(file);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file_picker, menu);

        // Update menu items and button visibility
        boolean grayOut = !saveMode && !readOnly || (currentFile == null || !currentFile.canWrite());
        // Because && binds tighter than ||, grayOut is (!saveMode && !readOnly) || no directory ||
        // directory not writable. So a plain picker that is not readOnly always hides these items,
        // while save mode in a writable folder shows them.
        menu.findItem(R.id.confirm).setVisible(!grayOut);
        menu.findItem(R.id.new_folder).setVisible(!grayOut);

        // Update the toolbar buttons
        if (DeviceUtils.isTablet(this)) {
            // On large screens the toolbar buttons follow the same visibility as the menu items.
            View menuConfirm = findViewById(R.id.confirm);
            // The on-screen buttons are hidden or shown in step with the menu items.
            if (grayOut) {
                menuConfirm.setVisibility(View.GONE);
                findViewById(R.id.new_folder).setVisibility(View.GONE);
            } else {
                menuConfirm.setVisibility(View.VISIBLE);
                findViewById(R.id.new_folder).setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] results) {
        // An empty results array, as when the request is interrupted, also finishes; only the
        // first permission's result is checked.
        if (requestCode == 1) {
            if (results.length <= 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Root (null) is not saved, so recreation falls back to a null directory.
        if (currentFile != null) {
            outState.putString("S01", currentFile.getAbsolutePath());
        }
    }

    /**
     * The folder is created inside currentFile; on success the picker moves into it. mkdir returns
     * false if the name already exists or cannot be created, which shows an error dialog.
     */
    public final void showNewFolderDialog() {
        InputDialog.newInstance(
                getString(R.string.new_folder),
                getString(R.string.folder_name),
                new Listener() {
                    @Override
                    public void onResult(Object result) {
                        InputDialog dialog = (InputDialog)result;

                        if (dialog.isConfirmed()) {
                            File newFolder = new File(currentFile, dialog.getInputText());
                            if (newFolder.mkdir()) {
                                currentFile = newFolder;
                                pathView.setText(newFolder.getAbsolutePath());
                                adapter.setDirectory(currentFile);
                            } else {
                                ConfirmDialog.newInstance(
                                        getString(R.string.error),
                                        getString(R.string.error_cant_create_folder)
                                ).show(getSupportFragmentManager(), "MDF");
                            }
                        }
                    }
                }
        )
        .show(getSupportFragmentManager(), "IDF");
    }

    /**
     * Returns the path as extra P03 and as a file URI, and hands back the P08 extra received from
     * the caller.
     */
    public final void setResultAndFinish(String file) {
        Intent result = new Intent();
        result.putExtra("P03", file);
        result.putExtra("P08", getIntent().getSerializableExtra("P08"));
        result.setData(Uri.fromFile(new File(file)));
        setResult(RESULT_OK, result);
        finish();
    }
}
