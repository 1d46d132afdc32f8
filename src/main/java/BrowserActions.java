/**
 * Keeps a FileBrowserCanvas's parallel entries and selectedFlags arrays in step. It toggles or
 * clears the flags, selects entries by extension, and moves topIndex and cursorRow so that a named
 * entry is in view. The selection methods finish with repaint(). focusItem only sets the two view
 * fields. countSelected and getSelectedItems read flag i against entry i, so both arrays must be
 * the same length.
 */
public class BrowserActions {
    public static void invertSelection(FileBrowserCanvas browser) {
        for (int i = 0; i < browser.selectedFlags.length; i++) {
            // With a non-empty currentPath, entry 0 keeps its flag and every other entry toggles.
            // With an empty path, every entry toggles.
            if (browser.currentPath.length() <= 0 || i != 0) {
                browser.selectedFlags[i] = !browser.selectedFlags[i];
            }
        }

        browser.repaint();
    }

    public static void clearSelection(FileBrowserCanvas fileBrowser) {
        // A fresh all-false array sized to entries both clears the selection and matches its
        // length to the current entries.
        fileBrowser.selectedFlags = new boolean[fileBrowser.entries.length];

        fileBrowser.repaint();
    }

    public static void selectCurrentDirectory(FileBrowserCanvas fileBrowser) {
        // With nothing selected, this falls back to invertSelection and selects everything, except
        // entry 0 under a non-empty path.
        if (countSelected(fileBrowser) == 0) {
            invertSelection(fileBrowser);
            return;
        }

        // Builds a slash-delimited set of extensions, for example "/txt/jpg/" for a.txt and b.JPG.
        // Wrapping the probe in slashes below stops "tx" from matching inside "/txt/".
        String extensions = "/";
        StringList selectedItems = getSelectedItems(fileBrowser);
        int selectedCount = selectedItems.size();

        for (int i = 0; i < selectedCount; i++) {
            String extension = getFileExtension(selectedItems.get(i));
            extensions = extensions + extension.concat("/");
        }

        for (int i = 0; i < fileBrowser.entries.length; i++) {
            String extension = getFileExtension(fileBrowser.entries[i]);

            int check = extensions.indexOf("/".concat(extension).concat("/"));

            // Flags are only set here, never cleared, so entries selected earlier stay selected.
            if ((check > -1)) {
                fileBrowser.selectedFlags[i] = true;
            }
        }

        fileBrowser.repaint();
    }

    public static void focusItem(String item, FileBrowserCanvas fileBrowser) {
        // The match ignores case and trims the argument but not the entries.
        item = item.trim().toLowerCase();

        for (int i = 0; i < fileBrowser.entries.length; i++) {
            if (fileBrowser.entries[i].toLowerCase().equals(item)) {
                if ((fileBrowser.entries.length >= fileBrowser.visibleRows)
                        && (i >= fileBrowser.visibleRows)) {
                    // Near the end of the list, the last full page is shown instead. With 25
                    // entries, visibleRows 10 and i 20, topIndex is 15 and cursorRow is 5.
                    if (i + fileBrowser.visibleRows > fileBrowser.entries.length) {
                        fileBrowser.topIndex = fileBrowser.entries.length
                                - fileBrowser.visibleRows;
                        fileBrowser.cursorRow = i - fileBrowser.topIndex;
                    } else {
                        // Puts the view at the start of the page holding i: visibleRows 10 and i
                        // 23 give topIndex 20 and cursorRow 3.
                        fileBrowser.topIndex = ((i / fileBrowser.visibleRows) * fileBrowser.visibleRows);
                        fileBrowser.cursorRow = i - fileBrowser.topIndex;
                    }
                } else {
                    fileBrowser.topIndex = 0;
                    fileBrowser.cursorRow = i;
                }

                return;
            }
        }

        // When no entry matches, the view resets to the top.
        fileBrowser.topIndex = 0;
        fileBrowser.cursorRow = 0;
    }

    public static int countSelected(FileBrowserCanvas fileBrowser) {
        int count = 0;
        for (int i = 0; i < fileBrowser.selectedFlags.length; i++) {
            if (fileBrowser.selectedFlags[i]) {
                count++;
            }
        }

        return count;
    }

    public static StringList getSelectedItems(FileBrowserCanvas fileBrowser) {
        StringList selectedItems = new StringList();

        for (int i = 0; i < fileBrowser.selectedFlags.length; i++) {
            if (fileBrowser.selectedFlags[i]) {
                selectedItems.add(fileBrowser.entries[i]);
            }
        }

        return selectedItems;
    }

    /**
     * Text after the last dot can never contain a dot, so "..", used for names ending in "/", and
     * ".", used for names with no dot, cannot collide with a real extension.
     */
    public static String getFileExtension(String fileName) {
        if (fileName.endsWith("/")) {
            return "..";
        }

        int pos = fileName.lastIndexOf('.');

        if (pos > -1) {
            return fileName.substring(pos + 1, fileName.length()).toLowerCase();
        }

        return ".";
    }

}
