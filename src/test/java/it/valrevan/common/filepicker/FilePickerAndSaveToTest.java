/*
 * Drives the file picker and the save-to screen under Robolectric, using real files in a temporary
 * folder. Small static helpers idle the main looper after each action, read a RecyclerView's rows
 * as text, tap a row by its text, and find or press dialog buttons by fragment tag, so each test
 * reads as a series of user steps. A picker is either opened through a browse button on the main
 * screen, with the started intent kept in request so the result can be handed back, or built
 * directly from an intent with extras. Results are checked on the activity's result intent or on
 * the files written to disk.
 */
package it.valrevan.common.filepicker;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;
import it.valrevan.tftpcs.MainActivity;
import it.valrevan.tftpcs.R;
import unnamed.BaseDialogFragment;
import unnamed.InputDialog;
import unnamed.TftpClientFragment;

/** The file picker as the Client and Server tabs open it; Save to device storage as a share opens it. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerAndSaveToTest {
    /**
     * Gives each test a fresh folder and deletes it afterwards, so tests can create files and
     * change write bits without affecting one another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The error text expected whenever a name field is empty or blank; it is read once from the
     * app's resources.
     */
    private final String required = RuntimeEnvironment.getApplication().getString(R.string.error_mandatory_field);
    /**
     * Set by open, so a test can hand the picker's result back to the main activity as the answer
     * to that same request.
     */
    private Intent request;

    {
        // Instance initializer: grants both storage permissions to the application before any test
        // builds an activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
    }

    /**
     * Runs the tasks queued on the main looper, so posted UI work such as fragment transactions is
     * finished before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so pending list updates are applied, then returns each attached child's text in
     * order; each row must be a TextView, and only children currently laid out are seen.
     */
    static List<String> rows(RecyclerView list) {
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        return rows;
    }

    static void tap(RecyclerView list, String row) {
        // indexOf gives -1 for a missing row and getChildAt(-1) gives null, so a wrong row name
        // fails with a NullPointerException.
        list.getChildAt(rows(list).indexOf(row)).performClick();
        idle();
    }

    /**
     * Idles first so a dialog shown by a pending fragment transaction is already added; returns
     * null when no fragment has the tag.
     */
    static BaseDialogFragment find(AppCompatActivity a, String tag) {
        idle();
        return (BaseDialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static BaseDialogFragment click(AppCompatActivity a, String tag, int button) {
        // A missing dialog is tolerated: nothing is clicked, the looper still idles, and null is
        // returned, which confirm uses to signal that no dialog appeared.
        BaseDialogFragment d = find(a, tag);
        if (d != null)
            d.getView().findViewById(button).performClick();
        idle();
        return d;
    }

    /**
     * Types the name into the dialog tagged IDF and presses its positive button, then returns the
     * dialog so a test can check any error left on it.
     */
    static InputDialog newFolder(AppCompatActivity a, String name) {
        ((InputDialog) find(a, "IDF")).inputLayout.setText(name);
        return (InputDialog) click(a, "IDF", R.id.positive_button);
    }

    /**
     * Clicks the browse button, takes the intent the main activity started for a result, and
     * builds the picker from that same intent.
     */
    private FilePickerActivity open(MainActivity main, View browse) {
        browse.performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FilePickerActivity.class, request).setup().get();
    }

    /** Confirms, then cancels the dialog that this shows and returns its message. */
    static String confirm(FilePickerActivity a) {
        shadowOf(a).clickMenuItem(R.id.confirm);
        // A null return means no MDF dialog was shown, so confirm went through without asking.
        BaseDialogFragment d = click(a, "MDF", R.id.negative_button);
        return d == null ? null : d.message.toString();
    }

    /**
     * Reads a string extra from the result the activity set; this throws if no result intent was
     * set.
     */
    static String result(AppCompatActivity a, String key) {
        return shadowOf(a).getResultIntent().getStringExtra(key);
    }

    /**
     * Folder mode from the Server tab: entering a folder updates the path, back goes up one level,
     * an empty folder name is refused, and confirm returns the new folder as a URI, which the tab
     * stores as an absolute path.
     */
    @Test
    public void serverTabPicksOrMakesAFolder() throws Exception {
        File root = tmp.newFolder("r");
        new File(root, "a").mkdir();
        new File(root, "b.txt").createNewFile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The picker starts from the path already in the directory field, so root's contents are
        // listed first.
        main.tftpServerFragment.directoryEdit.setText(root.getPath());
        FilePickerActivity a = open(main, main.tftpServerFragment.getView().findViewById(R.id.browse));
        assertEquals(asList("a/", "b.txt"), rows(a.recyclerView));
        // Builds a menu and lets the activity fill it, to check that confirm is offered when
        // picking a folder.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.confirm).isVisible());
        // Entering a/ shows its path and an empty list; onBackPressed then goes up one level
        // instead of closing.
        tap(a.recyclerView, "a/");
        assertEquals(new File(root, "a").getPath(), a.pathView.getText().toString());
        assertEquals(asList(), rows(a.recyclerView));
        a.onBackPressed();
        assertEquals(asList("a/", "b.txt"), rows(a.recyclerView));

        shadowOf(a).clickMenuItem(R.id.new_folder);
        // An empty name leaves the dialog open with the required error; typing a name clears the
        // error at once, before any button is pressed.
        InputDialog d = newFolder(a, "");
        assertEquals(required, "" + d.inputLayout.getError());
        d.inputLayout.setText("n");
        assertNull(d.inputLayout.getError());
        assertTrue(d.isAdded());
        // Submitting n creates root/n and moves into it, which is why the list is empty and
        // confirm returns n.
        newFolder(a, "n");
        File n = new File(root, "n");
        assertEquals(asList(), rows(a.recyclerView));
        shadowOf(a).clickMenuItem(R.id.confirm);
        assertEquals(Uri.fromFile(n), shadowOf(a).getResultIntent().getData());
        // Hands the picker's result back to the main activity as the answer to request; the tab
        // stores the absolute path taken from the URI.
        shadowOf(main).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals(n.getAbsolutePath(), main.tftpServerFragment.directoryEdit.getText().toString());
    }

    /**
     * With get selected, the Client tab asks for a file to save: the picker shows its save-mode
     * controls, splits the local path into folder and name, and confirms without a dialog because
     * new.bin does not exist yet.
     */
    @Test
    public void clientTabNamesTheFileToGet() throws Exception {
        File root = tmp.newFolder("c");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TftpClientFragment form = (TftpClientFragment) main.getSupportFragmentManager().findFragmentById(R.id.tftp_client);
        form.actionGroup.check(R.id.get);
        form.localFileText.setText(new File(root, "new.bin").getPath());
        FilePickerActivity a = open(main, form.getView().findViewById(R.id.browse));
        assertEquals(View.VISIBLE, a.saveModeGroup.getVisibility());
        assertEquals("new.bin", a.fileNameInput.getText());
        // Returns null because the file is absent, so no overwrite question is asked and the
        // result is set at once.
        assertNull(confirm(a));
        shadowOf(main).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals(new File(root, "new.bin").getAbsolutePath(), form.localFileText.getText().toString());
    }

    /**
     * The picker is built directly from an intent: P06 is true, P02 is a path whose name is y.txt,
     * and P04 is a list of two extensions. x.txt already exists in root.
     */
    @Test
    public void saveModeAddsTheExtensionAndAsksOrRefuses() throws Exception {
        File root = tmp.newFolder("s");
        File x = new File(root, "x.txt");
        x.createNewFile();
        Intent intent = new Intent().putExtra("P06", true).putExtra("P02", new File(root, "y.txt").getPath())
                .putStringArrayListExtra("P04", new ArrayList<>(asList(".txt", ".log")));
        FilePickerActivity a = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        // A blank name counts as empty: the required error shows and confirm raises no dialog.
        a.fileNameInput.setText(" ");
        assertEquals(required, "" + a.fileNameInput.getError());
        assertNull(confirm(a));
        // The first extension, .txt, is appended, so x becomes x.txt. z.log below also becomes
        // z.log.txt, even though .log is in the list. Because x.txt exists, confirm asks to
        // overwrite and the field now shows x.txt.
        a.fileNameInput.setText("x");
        assertNull(a.fileNameInput.getError());
        String overwrite = a.getString(R.string.confirm_file_overwrite, "x.txt");
        assertEquals(overwrite, confirm(a));
        assertEquals("x.txt", a.fileNameInput.getText());
        // The file and then its folder are made read-only in turn. Where setWritable takes effect,
        // the matching read-only error replaces the question. A process that can still write gets
        // the overwrite question instead, which is why canWrite is checked.
        for (File f : asList(x, root)) {
            f.setWritable(false);
            String readOnly = a.getString(f == x ? R.string.error_readonly_file : R.string.error_readonly_directory);
            assertEquals(f.canWrite() ? overwrite : readOnly, confirm(a));
            f.setWritable(true);
        }
        // None of the refusals or cancelled questions so far has finished the activity.
        assertFalse(a.isFinishing());
        shadowOf(a).clickMenuItem(R.id.confirm);
        // Accepting the overwrite returns the existing file's absolute path under P03.
        click(a, "MDF", R.id.positive_button);
        assertEquals(x.getAbsolutePath(), result(a, "P03"));

        // A fresh activity from the same intent, so the name is typed from scratch.
        a = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        a.fileNameInput.setText("z.log");
        assertNull(confirm(a));
        // z.log.txt does not exist, so confirm sets the result without a dialog.
        assertEquals(new File(root, "z.log.txt").getAbsolutePath(), result(a, "P03"));
    }

    /**
     * Builds the save screen as a share would. One file uses ACTION_SEND with a single stream URI;
     * several files use ACTION_SEND_MULTIPLE with a list. P01 holds the folder path the screen
     * starts in.
     */
    private SaveToDeviceStorageActivity share(File dir, File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : files)
            uris.add(Uri.fromFile(f));
        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra("P01", dir.getPath());
        // files.length > 1 picks the list form; with one file the action is switched to
        // ACTION_SEND and uris.get(0) is used, so calling with no files throws.
        i = files.length > 1 ? i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                : i.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        return Robolectric.buildActivity(SaveToDeviceStorageActivity.class, i).setup().get();
    }

    /**
     * Creates a file in the temporary root whose content is its own name, so a copy can be traced
     * back to its source by reading it.
     */
    private File file(String name) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    /**
     * Decodes with the platform charset, matching getBytes in file.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * One shared file: the name field starts with the source name, the user walks into sub and
     * makes folder m, an empty name blocks saving, and the copy lands as m/out.dat with the
     * folder's path as the result.
     */
    @Test
    public void savesASharedFileUnderTheTypedName() throws Exception {
        File root = tmp.newFolder("t");
        new File(root, "sub").mkdir();
        SaveToDeviceStorageActivity a = share(root, file("in.dat"));
        assertEquals("in.dat", a.fileNameInput.getText());
        tap(a.recyclerView, "sub/");
        shadowOf(a).clickMenuItem(R.id.new_folder);
        newFolder(a, "m");
        File m = new File(root, "sub/m");
        // Making a folder also moves into it, so the path label shows sub/m.
        assertEquals(m.getPath(), a.pathText.getText().toString());
        a.fileNameInput.setText("");
        assertEquals(required, "" + a.fileNameInput.getError());
        // With the name empty, save does not finish the activity.
        a.saveButton.performClick();
        assertFalse(a.isFinishing());
        a.fileNameInput.setText("out.dat");
        a.saveButton.performClick();
        assertEquals("in.dat", read(new File(m, "out.dat")));
        // The result carries the destination folder under P01, the same key the starting intent
        // used.
        assertEquals(m.getAbsolutePath(), result(a, "P01"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveToRefusesALeavingNameAndAReadOnlyFolder() throws Exception {
        File root = tmp.newFolder("t");
        File in = file("in.dat");
        SaveToDeviceStorageActivity a = share(root, in);
        // After saving under ../x, no file x appears one level above root, and the result under
        // P03 contains the typed name.
        a.fileNameInput.setText("../x");
        a.saveButton.performClick();
        assertTrue(result(a, "P03").contains("../x"));
        assertFalse(new File(tmp.getRoot(), "x").exists());
        a = share(root, in);
        // Cancel finishes with no result intent and copies nothing, so root stays empty.
        a.cancelButton.performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent());
        assertEquals(0, root.list().length);
        // Save is enabled exactly when the folder is writable; comparing with canWrite keeps the
        // check true where the process ignores the read-only bit.
        root.setWritable(false);
        assertEquals(root.canWrite(), share(root, in).saveButton.isEnabled());
        root.setWritable(true);
    }

    /**
     * With the large qualifier, both screens hide the action bar and use a bar in their layout: a
     * title view plus new_folder and confirm as plain views.
     */
    @Test
    @Config(qualifiers = "large")
    public void largeScreensShowTheirOwnBar() throws Exception {
        File root = tmp.newFolder("L");
        // Here P01 gives the picker its title, Pick, and P02 gives the folder it starts in; P05
        // and P07 are set to true.
        FilePickerActivity a = Robolectric.buildActivity(FilePickerActivity.class, new Intent().putExtra("P01", "Pick")
                .putExtra("P02", root.getPath()).putExtra("P05", true).putExtra("P07", true)).setup().get();
        SaveToDeviceStorageActivity b = share(root, file("p.dat"), file("q.dat"));
        AppCompatActivity[] screens = {a, b};
        String[] titles = {"Pick", b.getString(R.string.save_to_device_storage)};
        // On each screen, the bar's button makes folder k0 or k1 and moves into it.
        for (int i = 0; i < 2; i++) {
            assertFalse(screens[i].getSupportActionBar().isShowing());
            assertEquals(titles[i], ((TextView) screens[i].findViewById(R.id.title)).getText().toString());
            screens[i].findViewById(R.id.new_folder).performClick();
            newFolder(screens[i], "k" + i);
        }
        // Confirm in the bar returns the folder the picker is in, root/k0.
        a.findViewById(R.id.confirm).performClick();
        assertEquals(new File(root, "k0").getAbsolutePath(), result(a, "P03"));
        // home lists starting points, including the app's external files folder with a trailing
        // slash; confirm is hidden there.
        a.findViewById(R.id.home).performClick();
        assertTrue(rows(a.recyclerView).contains(a.getExternalFilesDir(null).getAbsolutePath() + "/"));
        assertEquals(View.GONE, a.findViewById(R.id.confirm).getVisibility());
        // With several shared files there is no name to type, so the save-as group is gone and
        // each file keeps its own name inside k1.
        assertEquals(View.GONE, b.saveAsGroup.getVisibility());
        b.saveButton.performClick();
        for (String n : asList("p.dat", "q.dat"))
            assertEquals(n, read(new File(root, "k1/" + n)));
    }
}
