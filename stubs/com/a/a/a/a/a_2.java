/*
 * Stand-in for the file chooser library that MainActivity calls (not served by any registry
 * here): a dialog listing the folders and the files with the given extensions of a folder,
 * starting from the given one. A folder opens in a new dialog; a file goes to the listener as its
 * path and File. Its members are the calls MainActivity makes:
 * a(context), a(dirsOnly, showHidden, extensions...), a(startPath), a(listener), a() builds, b() shows.
 */
package com.a.a.a.a;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class a_2 {

    public interface OnChosen {
        void onChosen(String path, File file);
    }

    private Context context;
    private boolean dirsOnly = false;
    private boolean showHidden = false;
    private String[] extensions = new String[0];
    private File folder;
    private OnChosen listener;
    private AlertDialog dialog;

    public a_2 a(Context context) {
        this.context = context;
        return this;
    }

    public a_2 a(boolean dirsOnly, boolean showHidden, String... extensions) {
        this.dirsOnly = dirsOnly;
        this.showHidden = showHidden;
        this.extensions = extensions;
        return this;
    }

    public a_2 a(String startPath) {
        folder = new File(startPath);
        return this;
    }

    public a_2 a(OnChosen listener) {
        this.listener = listener;
        return this;
    }

    public a_2 a() {
        dialog = build(folder);
        return this;
    }

    public a_2 b() {
        dialog.show();
        return this;
    }

    private AlertDialog build(File folder) {
        List<File> entries = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if ((showHidden || !file.isHidden()) && (file.isDirectory() || (!dirsOnly && hasExtension(file)))) {
                    entries.add(file);
                }
            }
        }
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = entries.get(i).getName() + (entries.get(i).isDirectory() ? File.separator : "");
        }
        return new AlertDialog.Builder(context)
                .setTitle(folder.getAbsolutePath())
                .setItems(names, (dialogInterface, which) -> {
                    File chosen = entries.get(which);
                    if (chosen.isDirectory()) {
                        build(chosen).show();
                    } else {
                        listener.onChosen(chosen.getAbsolutePath(), chosen);
                    }
                })
                .create();
    }

    private boolean hasExtension(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return extensions.length == 0;
    }
}
