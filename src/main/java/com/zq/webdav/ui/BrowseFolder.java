/*
 * Shows a folder-browsing dialog kept under a root path. It lists readable subfolders, plus files
 * filtered by extension when directory selection is off, and a ".." entry when not at the root.
 * Paths passed in and reported out are relative to the root; ToFullPath and ToRelativePath convert
 * them. Clicking a folder reloads fileList and currentPath and opens a new dialog, while picking a
 * file or pressing the select button fires the registered listeners. The constructor lists the
 * first folder with the current options, so setFileEndsWith or setSelectDirectoryOption called
 * later apply only from the next folder load.
 */
package com.zq.webdav.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zq.webdav.app_free.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class BrowseFolder {

    public static interface DirectorySelectedListener {
        void directorySelected(String dir);
    }

    public static interface FileSelectedListener {
        public void fileSelected(String file);
    }

    private static final String PARENT_DIR = "..";
    private final Context context;
    /**
     * Always ends with "/" once the constructor has run; ToRelativePath relies on that trailing
     * slash.
     */
    private String m_strRoot = "/";

    /**
     * Names shown as dialog items. It stays null when the initial folder is missing and is the
     * root.
     */
    private String[] fileList;
    private File currentPath;

    public boolean selectDirectoryOption = true;

    private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
    private ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();
    private String fileEndsWith = null;

    /**
     * @param context
     * @param root
     * @param initialPath
     */
    public BrowseFolder(Context context, String root, String initialPath) {
        this.context = context;
        // Normalises the root, so "/mnt/data" becomes "/mnt/data/"; a null or empty root means
        // "/".
        if (root != null && root.isEmpty() == false) {
            m_strRoot = root;
            if (m_strRoot.endsWith("/") == false) {
                m_strRoot += "/";
            }
        } else {
            m_strRoot = "/";
        }

        String initial = ToFullPath(initialPath);
        File path = new File(initial);
        if (path.exists()) {
            loadFileList(path);
        } else {
            // A missing starting folder is kept as currentPath with only ".." listed, unless it is
            // the root.
            currentPath = path;
            if (IsRoot(initial) == false) {
                fileList = new String[1];
                fileList[0] = PARENT_DIR;
            } else {
                fileList = null;
            }
        }
    }

    public Dialog createFileDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        // The title shows the absolute path, while listeners receive root-relative paths.
        dialog.setTitle(currentPath.getPath());
        if (selectDirectoryOption) {
            dialog.setPositiveButton(context.getResources().getString(R.string.browser_select_dir), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fireDirectorySelectedEvent(ToRelativePath(currentPath.getPath()));
                }
            });
        }
        dialog.setItems(fileList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String fileChosen = fileList[which];
                File chosenFile = getChosenFile(fileChosen);
                // Opening a directory, or the parent even when it does not exist, closes this
                // dialog and opens a new one for the new folder; a file click leaves the dialog to
                // close on its own.
                if (chosenFile.isDirectory() || fileChosen.equals(PARENT_DIR)) {
                    // loadFileList replaces the shared currentPath and fileList before showDialog
                    // builds the next dialog from them.
                    loadFileList(chosenFile);
                    dialog.cancel();
                    dialog.dismiss();
                    showDialog();
                } else {
                    fireFileSelectedEvent(ToRelativePath(chosenFile.getPath()));
                }
            }
        });
        return dialog.show();
    }

    private String ToFullPath(String path) {
        String strFullPath = null;

        // Null, "" and "/" map to the root. A leading slash is dropped to avoid a double slash, so
        // with root "/mnt/data/" both "/docs" and "docs" give "/mnt/data/docs".
        if (path == null || (path != null && path.equalsIgnoreCase("/"))) {
            //no path. use the root path as default
            strFullPath = m_strRoot;
        } else if (path != null) {
            //path should be a sub-path of root
            if (path.isEmpty() == false) {
                if (path.startsWith("/")) {
                    strFullPath = m_strRoot + path.substring(1);
                } else {
                    strFullPath = m_strRoot + path;
                }
            } else {
                //as no path param. use the root path
                strFullPath = m_strRoot;
            }
        }

        return strFullPath;
    }

    private String ToRelativePath(String path) {
        String strRpath = null;

        if (path.startsWith(m_strRoot)) {
            // Keeps the root's trailing slash as a leading one: with root "/mnt/data/",
            // "/mnt/data/docs" becomes "/docs". The root without its slash, "/mnt/data", becomes
            // "/", and any other path is returned unchanged.
            strRpath = path.substring(m_strRoot.length() - 1);
        } else {
            if ((path + "/").equals(m_strRoot)) {
                strRpath = "/";
            } else {
                strRpath = path;
            }
        }
        return strRpath;
    }

    private boolean IsRoot(String path) {
        // A substring test: the root itself, with or without its slash, counts as root, and so
        // does any string it contains, such as "/mnt" or "/". No ".." entry is offered for these.
        if (m_strRoot.contains(path)) {
            return true;
        } else {
            if (path.startsWith(m_strRoot)) {
                if (path.length() == m_strRoot.length()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListenerList.add(listener);
    }

    public void removeFileListener(FileSelectedListener listener) {
        fileListenerList.remove(listener);
    }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
    }

    public void addDirectoryListener(DirectorySelectedListener listener) {
        dirListenerList.add(listener);
    }

    public void removeDirectoryListener(DirectorySelectedListener listener) {
        dirListenerList.remove(listener);
    }

    /**
     * Show file dialog
     */
    public void showDialog() {
        createFileDialog().show();
    }

    private void fireFileSelectedEvent(final String file) {
        fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
            public void fireEvent(FileSelectedListener listener) {
                listener.fileSelected(file);
            }
        });
    }

    private void fireDirectorySelectedEvent(final String directory) {
        dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
            public void fireEvent(DirectorySelectedListener listener) {
                listener.directorySelected(directory);
            }
        });
    }

    private void loadFileList(File path) {
        this.currentPath = path;
        List<String> r = new ArrayList<String>();
        String path_string = path.getAbsolutePath();
        if (path_string != null && path_string.isEmpty() == false) {
            // ".." is added first so it appears at the top of the list.
            if (IsRoot(path_string) == false) {
                r.add(PARENT_DIR);
            }
        }
        // A folder that does not exist lists only the ".." entry, if any.
        if (path.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    if (!sel.canRead())
                        return false;
                    // In folder mode only readable directories are shown. Otherwise, directories
                    // stay visible for navigation, and files pass when their lowercased name ends
                    // with fileEndsWith, or all files pass when it is null.
                    if (selectDirectoryOption) {
                        return sel.isDirectory();
                    } else {
                        boolean endsWith = true;
                        if (fileEndsWith != null) {
                            endsWith = filename.toLowerCase().endsWith(fileEndsWith);
                        }
                        return endsWith || sel.isDirectory();
                    }
                }
            };

            // File.list returns null on an I/O error and gives names in no guaranteed order.
            String[] fileNames = path.list(filter);
            if (fileNames != null) {
                for (String file : fileNames) {
                    r.add(file);
                }
            }
        }
        fileList = r.toArray(new String[]{});
    }

    private File getChosenFile(String fileChosen) {
        File chosenFile = null;

        // ".." resolves to the parent of the current folder rather than to a child named "..".
        if (fileChosen.equals(PARENT_DIR)) {
            //return the file path of parent folder
            chosenFile = currentPath.getParentFile();
        } else {
            chosenFile = new File(currentPath, fileChosen);
        }
        return chosenFile;
    }

    public void setFileEndsWith(String fileEndsWith) {
        // Stored in lower case to match the lowercased names in the filter, so ".JKS" matches
        // "key.jks".
        this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : fileEndsWith;
    }
}
