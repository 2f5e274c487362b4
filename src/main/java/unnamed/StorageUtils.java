/*
 * Collects candidate external storage roots as File objects. Paths from the EXTERNAL_STORAGE,
 * EMULATED_STORAGE_TARGET and SECONDARY_STORAGE environment variables go into a set, which drops
 * duplicate strings. Entries that are directories or readable are kept. On API 23 and later, roots
 * derived from the app's external files directories are added and repeated "sdcard"/"0" entries
 * are pruned. If nothing survives, the default external storage directory is tried, and finally
 * the app's own external files directory is appended when one exists.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class StorageUtils {
    /**
     * Used to split an absolute path into its folder names.
     */
    public static final Pattern SLASH_PATTERN = Pattern.compile("/");

    public static File[] getExternalStorageDirs(Context context) {
        HashSet<String> names = new HashSet<>(); // paths of storage devices
        File f;
        String external = System.getenv("EXTERNAL_STORAGE");
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        String emulated = System.getenv("EMULATED_STORAGE_TARGET");

        // Without an emulated target, the primary path comes from EXTERNAL_STORAGE, or a fixed
        // fallback path when that variable is empty.
        if (TextUtils.isEmpty(emulated)) {
            if (TextUtils.isEmpty(external)) {
                names.add("/storage/sdcard0");
            } else {
                names.add(external);
            }
        } else {
            // emulated storage: append the numeric user folder when the primary storage path ends with one
            String rawUserId;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Example: "/storage/emulated/0" splits into "", "storage", "emulated", "0"; the
                // last part "0" parses as an integer, so the emulated target gets "/0" appended.
                String[] folders = SLASH_PATTERN.split(path);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    //noinspection ResultOfMethodCallIgnored
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                // A non-numeric last folder makes Integer.valueOf throw, leaving isDigit false and
                // the user id empty.
                rawUserId = isDigit ? lastFolder : "";
            } else {
                rawUserId = "";
            }
            if (TextUtils.isEmpty(rawUserId)) {
                names.add(emulated);
            } else {
                names.add(new StringBuilder(emulated).append(File.separator).append(rawUserId).toString());
            }
        }
        // Add all secondary storage
        if (!TextUtils.isEmpty(secondaryStorage)) {
            // All Secondary SD-CARDs split into array
            Collections.addAll(names, secondaryStorage.split(File.pathSeparator));
        }

        final List<File> dirs = new ArrayList<>();
        for (String path : names) {
            f = new File(path);
            // The set's iteration order is unspecified, so the order of dirs here is too.
            if (f.isDirectory() || f.canRead()) dirs.add(f);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null) {
            try {
                for (File f1 : context.getExternalFilesDirs(null)) {
                    // An unmounted volume has a null entry
                    if (f1 == null) continue;
                    // Cuts the app-specific suffix, so ".../emulated/0/Android/data/pkg/files"
                    // becomes ".../emulated/0"; this root must also be executable to be kept.
                    f1 = new File(f1.getAbsolutePath().split("/Android")[0]);
                    if (f1.isDirectory() && f1.canRead() && f1.canExecute())
                        dirs.add(f1);
                }
                // keep only the first "sdcard" or "0" entry
                boolean foundSdCard = false;
                Iterator<File> it = dirs.iterator();
                while (it.hasNext()) {
                    f = it.next();
                    // Only the first entry named "sdcard" or "0", by list order, is kept.
                    if (f.getName().equals("sdcard") || f.getName().equals("0")) {
                        if (foundSdCard) it.remove();
                        else foundSdCard = true;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        if (dirs.isEmpty()) { // if still empty try to add default external storage
            f = Environment.getExternalStorageDirectory();
            if (f != null && f.isDirectory() && f.canRead()) {
                dirs.add(f);
            }
        }
        // The app's own external files directory is appended without the readability checks
        // applied above; a null context skips it.
        File f2 = context != null ? context.getExternalFilesDir(null) : null;
        if (f2 != null) dirs.add(f2);
        return dirs.toArray(new File[dirs.size()]);
    }
}
