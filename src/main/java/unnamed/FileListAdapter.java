/*
 * Lists the entries a file picker shows and routes row gestures to its listeners. setDirectory
 * rebuilds the list and redraws it. A tap hands the row's File to clickListener. A long press goes
 * to itemTouchListener, whose selection state also sets each row's activated look.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists a directory: its folders, then its files that end with one of the extensions (all files
 * when none are given), each group sorted by name. A null directory lists the storage roots.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.Holder> {
    /**
     * When true, rows get no long-press handler and are never drawn as selected, even if an
     * itemTouchListener is set.
     */
    public boolean selectionDisabled;
    public RecyclerView recyclerView;
    public ItemTouchListener itemTouchListener;
    public Listener<File> clickListener;

    private final Context context;
    private final String[] extensions;
    /**
     * Rebuilt by each setDirectory call: folders first, then the files that passed matches.
     */
    private final List<File> files = new ArrayList<>();
    private File directory;

    public FileListAdapter(Context context, File directory, String[] extensions) {
        this.context = context;
        this.extensions = extensions != null ? extensions : new String[0];
        setDirectory(directory);
    }

    /**
     * The entries are sorted by name, ignoring case, before they are split, so each group keeps
     * that order. With extensions {".txt"} and entries "b.txt", "A" (a folder) and "c.bin", the
     * sort gives A, b.txt, c.bin, and the list becomes [A, b.txt]. listFiles returns null for a
     * path it cannot list, which leaves the list empty.
     */
    public void setDirectory(File directory) {
        this.directory = directory;
        files.clear();
        if (directory == null) {
            Collections.addAll(files, StorageUtils.getExternalStorageDirs(context));
        } else {
            File[] entries = directory.listFiles();
            List<File> plain = new ArrayList<>();
            if (entries != null) {
                Arrays.sort(entries, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                });
                for (File f : entries) {
                    if (f.isDirectory())
                        files.add(f);
                    else if (matches(f.getName()))
                        plain.add(f);
                }
            }
            files.addAll(plain);
        }
        notifyDataSetChanged();
    }

    /**
     * An empty extension array lets every file through. endsWith compares case by case, so ".txt"
     * does not match "NOTE.TXT".
     */
    private boolean matches(String name) {
        if (extensions.length == 0)
            return true;
        for (String extension : extensions) {
            if (name.endsWith(extension))
                return true;
        }
        return false;
    }

    public File getItem(int position) {
        return files.get(position);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Effectively final so the click handler below hands back the File bound to this row.
        final File file = files.get(position);
        // Roots show their whole path, entries their name; folders end with "/".
        String name = directory == null ? file.getAbsolutePath() : file.getName();
        holder.text.setText(file.isDirectory() ? name + "/" : name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onResult(file);
            }
        });
        // Recycled rows are reset on each bind: the long-press handler is removed and the row
        // deactivated when selection is off.
        boolean selectable = !selectionDisabled && itemTouchListener != null;
        holder.itemView.setOnLongClickListener(selectable ? itemTouchListener : null);
        holder.itemView.setActivated(selectable && itemTouchListener.isSelected(file));
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
