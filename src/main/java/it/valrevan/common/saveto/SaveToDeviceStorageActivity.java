/*
 * Lets the user pick a directory and copy one or more shared content URIs into it, from an
 * ACTION_SEND single stream or an EXTRA_STREAM list. onCreate reads the optional theme ("P02") and
 * the start directory, which comes from the "P01" extra on first creation or "S01" after
 * recreation. It then builds the file list and turns the name field on only for a single item. The
 * save handler copies each URI into currentDir and returns "P01" with the directory or "P03" with
 * an error message. Home and new-folder actions change currentDir, and onCreateOptionsMenu
 * re-derives what is enabled from whether that directory is writable.
 */
package it.valrevan.common.saveto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.valrevan.common.textfield.TextInputLayout;
import it.valrevan.tftpcs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.AdapterListener;
import unnamed.DeviceUtils;
import unnamed.FileListAdapter;
import unnamed.InputDialog;
import unnamed.RequiredValidator;

public class SaveToDeviceStorageActivity extends AppCompatActivity {

    /**
     * Zero means "no theme override"; it doubles as the getIntExtra default, so a missing "P02"
     * keeps the manifest theme.
     */
    public static final int DEFAULT_CODE = 0;

    public TextInputLayout fileNameInput;
    public View saveAsGroup;
    public Button saveButton;
    /**
     * Null means no directory is chosen: the path text is empty, and the save button and
     * new-folder action are disabled.
     */
    public File currentDir;
    public RecyclerView recyclerView;
    public FileListAdapter adapter;
    public TextView pathText;
    public Button cancelButton;
    /**
     * Stays null when the intent carries no stream, and then Save just finishes without setting a
     * result.
     */
    public ArrayList<Uri> sharedUris;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 1 is the one onRequestPermissionsResult checks; a denial closes the
        // activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            }, 1);
        }
        // The theme must be applied before setContentView for the inflated views to use it; any
        // failure keeps the default theme.
        try {
            int theme = getIntent().getIntExtra("P02", DEFAULT_CODE);
            if (theme != DEFAULT_CODE) {
                setTheme(theme);
            }
        } catch (Exception ignore) {
        }
        setContentView(R.layout.save_to_device_storage);
        pathText = findViewById(R.id.current_path);
        saveAsGroup = findViewById(R.id.save_as_grp) ;
        fileNameInput = findViewById(R.id.save_as) ;
        recyclerView = findViewById(R.id.recycler_view);
        saveButton = findViewById(R.id.save);
        cancelButton = findViewById(R.id.cancel);
        saveButton.setOnClickListener((v) -> {
            if (sharedUris != null) {
                // One 1024-byte buffer is reused for every URI, so each file is copied in chunks
                // of at most that size.
                byte[] buf = new byte[1024];
                boolean failed = false;
                for (Uri uri : sharedUris) {
                    try {
                        String filename;
                        // With exactly one item the typed name is used; with several, each file
                        // keeps its URI's last path segment.
                        if (sharedUris.size() == 1) {
                            // An empty name aborts the whole save without finishing the activity.
                            if (fileNameInput.isInvalid()) {
                                return;
                            }
                            filename = fileNameInput.getText();
                        } else {
                            filename = uri.getLastPathSegment();
                        }
                        // Names that escape currentDir, such as "../x", throw here and are
                        // recorded as a failure for this item; the loop then moves on to the next
                        // URI.
                        File outputFile = resolveInDirectory(currentDir, filename);
                        // Both streams are closed, also when the copy fails.
                        try (InputStream is = getContentResolver().openInputStream(uri);
                             FileOutputStream fos = new FileOutputStream(outputFile)) {
                            int len;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                        }
                        Intent intent = new Intent();
                        intent.putExtra("P01", currentDir.getAbsolutePath());
                        // The result is set once per item until one fails; a failure is kept, so
                        // a later success does not hide it. A failure yields RESULT_OK with
                        // "P03" holding the message, not a cancel code.
                        if (!failed)
                            setResult(RESULT_OK, intent);
                    } catch (Exception ex) {
                        failed = true;
                        Intent intent = new Intent();
                        intent.putExtra("P03", ex.getMessage());
                        setResult(RESULT_OK, intent);
                    }
                }
            }
            finish();
        });
        cancelButton.setOnClickListener((v) -> {
            finish();
        });
        setTitle(R.string.save_to_device_storage);
        // On tablets the action bar is hidden, and in-layout title, home and new-folder views take
        // over the menu actions.
        if (DeviceUtils.isTablet(this)) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            ((TextView) findViewById(R.id.title)).setText(R.string.save_to_device_storage);
            (findViewById(R.id.home)).setOnClickListener((v) -> {
                // Same effect as the home menu item: the selection is cleared and the menu is
                // rebuilt, which disables Save.
                currentDir = null;
                pathText.setText("");
                adapter.setDirectory(currentDir);
                invalidateOptionsMenu();
            });
            (findViewById(R.id.new_folder)).setOnClickListener((v) -> showNewFolderDialog());
        }
        String path;
        Intent intent = getIntent();
        String action = intent.getAction();
        // ACTION_SEND carries a single stream; any other action is read as a list, which may be
        // null.
        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                sharedUris = new ArrayList<>();
                sharedUris.add(uri);
            }
        } else {
            sharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        // The name field is shown only for exactly one URI. It is prefilled with the URI's last
        // path segment and checked as required while the user types.
        if ((sharedUris != null) && (sharedUris.size() == 1)) {
            saveAsGroup.setVisibility(View.VISIBLE);
            fileNameInput.setText(sharedUris.get(0).getLastPathSegment());
            fileNameInput.setValidator(new RequiredValidator(), true);
        } else {
            saveAsGroup.setVisibility(View.GONE);
            fileNameInput.setText("");
            fileNameInput.setValidator(null, false);
        }
        // Only a fresh start reads the caller's "P01"; after recreation the directory saved in
        // onSaveInstanceState wins, and if none was saved, currentDir stays null.
        if (savedInstanceState == null) {
            currentDir = null;
            path = getIntent().getStringExtra("P01");
        } else {
            path = savedInstanceState.getString("S01");
        }
        if (path != null) {
            currentDir = new File(path);
        }
        // A path naming a file falls back to its parent, e.g. ".../docs/a.txt" becomes ".../docs";
        // whatever is still not a readable directory is dropped to null.
        if ((currentDir != null) && (!currentDir.isDirectory())) {
            currentDir = currentDir.getParentFile();
        }
        if ((currentDir != null) && ((!currentDir.isDirectory() || (!currentDir.canRead())))) {
            currentDir = null;
        }
        if (currentDir != null) {
            saveButton.setEnabled(currentDir.canWrite());
            pathText.setText(currentDir.getPath());
        } else {
            saveButton.setEnabled(false);
            pathText.setText("");
        }
        LinearLayoutManager layout;
        adapter = new FileListAdapter(this, currentDir, null);
        // Large layouts use a 4-column grid; otherwise a vertical list with divider lines between
        // rows.
        if (getResources().getBoolean(R.bool.large_layout)) {
            layout = new GridLayoutManager(this, 4);
        } else {
            layout = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                    ((LinearLayoutManager) layout).getOrientation());
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(adapter);
        adapter.clickListener = new AdapterListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home clears the directory like the tablet home view and then falls through to the super
        // call; new-folder returns true.
        if (itemId == R.id.home) {
            currentDir = null;
            pathText.setText("");
            adapter.setDirectory(currentDir);
            invalidateOptionsMenu();
        } else if (itemId == R.id.new_folder) {
            showNewFolderDialog();
            return true;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_to, menu);
        // Runs again after every invalidateOptionsMenu, so the save button and new-folder item
        // track whether the current directory is writable.
        boolean write = ((currentDir != null) && currentDir.canWrite());
        saveButton.setEnabled(write);
        menu.findItem(R.id.new_folder).setVisible(write);
        if (DeviceUtils.isTablet(this)) {
            (findViewById(R.id.new_folder)).setEnabled(write);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty results array or a first result that is not granted closes the
                // activity; grantResults[0] is the write permission, as it was requested first.
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when no directory is chosen, so after recreation "S01" is null and the
        // screen starts with no directory.
        if (currentDir != null) {
            outState.putString("S01", currentDir.getAbsolutePath());
        }
    }

    /**
     * Resolves name under dir and rejects it unless its canonical path lies strictly inside dir;
     * canonicalisation resolves "..". The trailing separator keeps "/sd/ab/x" from passing for
     * base "/sd/a". Example: dir "/sd/Download" and name "../x" give "/sd/x", which fails
     * "/sd/Download/" and throws. An empty name resolves to the directory itself and also throws.
     */
    private static File resolveInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    public final void showNewFolderDialog() {
        // Creates a single subdirectory of currentDir from the typed name and moves into it only
        // if mkdir succeeds; a name that exists or cannot be created leaves the state unchanged.
        InputDialog.newInstance(getString(R.string.new_folder), getString(R.string.folder_name), result -> {
            InputDialog dialog = (InputDialog) result;
            if (dialog.isConfirmed() && (!dialog.getInputText().isEmpty())) {
                File newDir = new File(currentDir, dialog.getInputText());
                if (newDir.mkdir()) {
                    currentDir = newDir;
                    pathText.setText(currentDir.getPath());
                    adapter.setDirectory(currentDir);
                }
            }
        }).show(getSupportFragmentManager(), "IDF");
    }
}
