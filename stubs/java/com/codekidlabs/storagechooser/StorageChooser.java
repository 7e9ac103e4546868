/* Stand-in for StorageChooser (not served): a dialog that lists the folders under the first storage path, lets the user go into one and pick it, and reports the picked folder's path to the OnSelectListener. */
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageChooser {

    private static final String PARENT = "..";

    // The last folder picked, where a resumed session starts again.
    private static String lastPath;

    private final Activity activity;
    private final boolean showHidden;
    private final boolean resumeSession;
    private OnSelectListener onSelectListener;
    private File current;

    private StorageChooser(Builder builder) {
        this.activity = builder.activity;
        this.showHidden = builder.showHidden;
        this.resumeSession = builder.resumeSession;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    public void show() {
        // Only the primary external storage is browsed; the library first lets the user pick among
        // the device's storage volumes, such as an SD card.
        final File root = Environment.getExternalStorageDirectory();
        current = root;
        if (resumeSession && lastPath != null && new File(lastPath).isDirectory()) {
            current = new File(lastPath);
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(current.getAbsolutePath())
                .setView(list)
                .setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        lastPath = current.getAbsolutePath();
                        // The listener is read now, so one set after show() is still told.
                        if (onSelectListener != null) {
                            onSelectListener.onSelect(lastPath);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                current = PARENT.equals(name) ? current.getParentFile() : new File(current, name);
                listFolders(adapter, root);
                dialog.setTitle(current.getAbsolutePath());
            }
        });
        listFolders(adapter, root);
        dialog.show();
    }

    /** Fills the list with the current folder's subfolders, after ".." unless it is the storage root. */
    private void listFolders(ArrayAdapter<String> adapter, File root) {
        List<String> names = new ArrayList<>();
        File[] children = current.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && (showHidden || !child.getName().startsWith("."))) {
                    names.add(child.getName());
                }
            }
        }
        String[] sorted = names.toArray(new String[0]);
        Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        adapter.clear();
        if (!current.equals(root) && current.getParentFile() != null) {
            adapter.add(PARENT);
        }
        adapter.addAll(sorted);
    }

    public interface OnSelectListener {
        void onSelect(String path);
    }

    public static class Builder {

        private Activity activity;
        private boolean showHidden;
        private boolean resumeSession;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /** The stand-in shows a plain dialog, so no fragment manager is needed. */
        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        /** The dialog lists folders alone, whatever the type. */
        public Builder setType(String type) {
            return this;
        }

        /** The stand-in shows no memory bar. */
        public Builder withMemoryBar(boolean memoryBar) {
            return this;
        }

        /** The stand-in always browses from the first storage path. */
        public Builder allowCustomPath(boolean allowCustomPath) {
            return this;
        }

        /** The stand-in does not make new folders. */
        public Builder allowAddFolder(boolean allowAddFolder) {
            return this;
        }

        public Builder showHidden(boolean showHidden) {
            this.showHidden = showHidden;
            return this;
        }

        /** With true, the dialog opens on the folder picked last. */
        public Builder shouldResumeSession(boolean resumeSession) {
            this.resumeSession = resumeSession;
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(this);
        }
    }
}
