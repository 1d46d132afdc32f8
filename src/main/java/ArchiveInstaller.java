/*
 * Adds files to the archive open in the sibling panel by rebuilding it into a temporary file on a
 * background thread. start picks the source mode and launches run, which chains the steps in
 * order: collecting names, opening the target, adding new entries, copying the old entries that
 * survive, and swapping the files. Each step reads fields set by the steps before it. New entries
 * come from the local file system in mode 1 or from the archive this panel is browsing in mode 0.
 * The finished archive replaces the original, which is kept beside it with a ".bak" suffix.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class ArchiveInstaller implements Runnable {
    /**
     * The panel the user acted on; its status text and screen state report progress for the whole
     * run.
     */
    FileBrowserCanvas browser;
    /**
     * The sibling panel, whose open archive is the target of the update.
     */
    FileBrowserCanvas parentBrowser;
    /**
     * 0 when this panel is inside an archive, 1 when it shows the file system; run branches on it.
     */
    int mode;
    /**
     * Reader over the target archive as it was before the update; old entries are copied from it.
     */
    ZipReader archive;
    /**
     * Writer for the rebuilt archive at tempPath.
     */
    ZipFileWriter writer;
    /**
     * The target URL plus ".mtzip" while building; finish later reuses the field for a folder
     * name.
     */
    String tempPath;
    /**
     * Lowercased copy of the listing, searched for " name " so that matches ignore case and cover
     * whole names only.
     */
    String lowerListing;
    /**
     * Starts as one space and gets each name plus a space, so every name sits between two spaces,
     * e.g. " res/a.png lib/b.txt ".
     */
    StringBuffer listingBuffer;
    String targetPath;
    String sourceUrl;
    /**
     * Relative names of every file to add, with folders already expanded to the files under them.
     */
    StringList fileList;
    /**
     * The items the user chose; the first one gets focus in the sibling panel when the run ends.
     */
    StringList selectedList;
    /**
     * Entries of the target archive; slot 0 may hold the reader itself instead of an entry.
     */
    Vector archiveEntries;
    /**
     * Entries of the source archive, used in mode 0 only.
     */
    Vector zipEntries;

    public void start(FileBrowserCanvas browser) {
        // With nothing marked and the cursor on the first entry, no install starts.
        if (BrowserActions.countSelected(browser) == 0
                && browser.cursorRow + browser.topIndex == 0) {
            return;
        }
        this.browser = browser;
        this.parentBrowser = browser.siblingBrowser;
        this.mode = this.browser.inArchive ? 0 : 1;
        // The work runs on its own thread, so start returns at once and progress shows through
        // repaints of the panel.
        new Thread(this).start();
    }

    /**
     * New entries are written first and old ones copied second. updateEntries skips every old
     * entry whose name is in the listing that the first step built, so an added name replaces the
     * old entry rather than duplicating it. A step that fails sets screenState -1, and the steps
     * after it do not run, so the target archive is left as it was.
     */
    public void run() {
        if (this.mode == 1) {
            this.collectLocalFiles();
            this.openArchive();
            if (this.browser.screenState != -1) this.writeEntries();
            if (this.browser.screenState != -1) this.updateEntries();
            if (this.browser.screenState != -1) this.finish();
        }
        else if (this.mode == 0) {
            this.collectSourceFiles();
            this.openArchive();
            if (this.browser.screenState != -1) this.readDescriptorEntries();
            if (this.browser.screenState != -1) this.updateEntries();
            if (this.browser.screenState != -1) this.finish();
        }
    }

    /**
     * Gathers archive-relative names from the archive this panel is browsing. Folders (names
     * ending in "/") are expanded through the panel's archive browser.
     */
    public void collectSourceFiles() {
        this.sourceUrl = "file://" + this.browser.archive.currentDir;
        // targetPath points at the sibling's archive file: its saved folder plus the archive's
        // root name.
        this.targetPath = "file://" + this.parentBrowser.savedPath
                + this.parentBrowser.archive.rootName;
        this.fileList = new StringList();
        this.browser.statusMessage = "\u0110ang x\u01b0\u0309 li\u0301..";
        // Screen state 4 is set while the work runs; finish sets 0 and any failed step sets -1.
        this.browser.screenState = 4;
        this.browser.repaint();
        // With nothing marked, the entry under the cursor (cursorRow + topIndex) becomes
        // the single selected item.
        if (BrowserActions.countSelected(this.browser) == 0) {
            (this.selectedList = new StringList())
                    .add(this.browser.entries[this.browser.cursorRow
                            + this.browser.topIndex]);
        }
        else {
            this.selectedList = BrowserActions.getSelectedItems(this.browser);
        }
        final int count = this.selectedList.size();
        for (int i = 0; i < count; ++i) {
            final String name = this.selectedList.get(i);
            if (name.endsWith("/")) {
                // A folder name ends in "/", and walkTree adds the files beneath it to fileList;
                // plain file names go in as they are.
                FileUtil.walkTree(String.valueOf(this.browser.archive.currentDir) + name, name,
                        this.fileList, this.browser.archive);
            }
            else {
                this.fileList.add(name);
            }
        }
    }

    /**
     * Works like collectSourceFiles, but for a panel showing the file system: sourceUrl is the
     * panel's folder URL, and folders are expanded with walkFileSystem.
     */
    public void collectLocalFiles() {
        this.sourceUrl = "file://" + this.browser.currentPath;
        this.targetPath = "file://" + this.parentBrowser.savedPath
                + this.parentBrowser.archive.rootName;
        this.fileList = new StringList();
        this.browser.statusMessage = "\u0110ang x\u01b0\u0309 li\u0301..";
        this.browser.screenState = 4;
        this.browser.repaint();
        if (BrowserActions.countSelected(this.browser) == 0) {
            (this.selectedList = new StringList())
                    .add(this.browser.entries[this.browser.cursorRow
                            + this.browser.topIndex]);
        }
        else {
            this.selectedList = BrowserActions.getSelectedItems(this.browser);
        }
        final int count = this.selectedList.size();
        for (int i = 0; i < count; ++i) {
            final String name = this.selectedList.get(i);
            if (name.endsWith("/")) {
                FileUtil.walkFileSystem(String.valueOf(this.browser.currentPath) + name, name,
                        this.fileList);
            }
            else {
                this.fileList.add(name);
            }
        }
    }

    public void openArchive() {
        this.tempPath = String.valueOf(this.targetPath) + ".mtzip";
        try {
            // ZipReader loads the whole target file into memory and parses its central directory;
            // if it throws, the run ends with state -1.
            this.archive = new ZipReader(this.targetPath);
        }
        catch (Exception e1) {
            this.browser.statusMessage = "File \u0111\u01b0a va\u0300o l\u00f4\u0303i.";
            this.browser.screenState = -1;
            this.browser.repaint();
            return;
        }
        this.archiveEntries = this.archive.getEntries();
        try {
            // If this fails, the reader is released and state -1 stops run before any step uses
            // the writer.
            this.writer = new ZipFileWriter(this.tempPath);
        }
        catch (Exception e1) {
            this.browser.statusMessage = "L\u00f4\u0303i!";
            this.browser.screenState = -1;
            this.browser.repaint();
            this.archive.close();
        }
    }

    /**
     * Each added file goes under the sibling panel's current folder in the archive, and its full
     * name is appended to the listing. With folder "res/" and file "a.png", the listing gains "
     * res/a.png ", and updateEntries then skips an old entry of that name.
     */
    public void writeEntries() {
        try {
            this.listingBuffer = new StringBuffer(" ");
            final int count = this.fileList.size();
            for (int i = 0; i < count; ++i) {
                final String name = this.fileList.get(i);
                this.browser.statusMessage = "\u0110\u01b0a va\u0300o " + String.valueOf(i + 1) + "/"
                        + String.valueOf(count) + "\n" + name;
                this.browser.repaint();
                this.listingBuffer.append(String.valueOf(this.parentBrowser.archive.currentDir)
                        + name + " ");
                this.writer.putEntry(String.valueOf(this.parentBrowser.archive.currentDir) + name);
                // The contents are read whole from sourceUrl plus the relative name.
                this.writer.write(FileUtil.readFile(String.valueOf(this.sourceUrl) + name));
                this.writer.closeEntry();
            }
        }
        catch (Exception e1) {
            // On any failure both files are closed and the later steps do not run, so the original
            // archive is not renamed or replaced.
            this.browser.statusMessage = "L\u00f4\u0303i!";
            this.browser.screenState = -1;
            this.browser.repaint();
            this.archive.close();
            this.writer.close();
        }
    }

    /**
     * Copies the chosen entries from the archive this panel browses into the new archive. It
     * builds the listing from fileList in the same way as writeEntries, maps each source entry to
     * its name under the sibling's folder, and copies the entries whose mapped name is in the
     * listing.
     */
    public void readDescriptorEntries() {
        ZipReader source;
        try {
            // The source is opened again from its file on disk, using this panel's saved folder
            // and archive root name.
            source = new ZipReader("file://" + this.browser.savedPath
                    + this.browser.archive.rootName);
        }
        catch (Exception e1) {
            this.browser.statusMessage = "File \u0111\u01b0a va\u0300o l\u00f4\u0303i 2!";
            this.browser.screenState = -1;
            this.browser.repaint();
            this.archive.close();
            this.writer.close();
            return;
        }
        this.listingBuffer = new StringBuffer(" ");
        final int count = this.fileList.size();
        for (int i = 0; i < count; ++i) {
            this.listingBuffer.append(String.valueOf(this.parentBrowser.archive.currentDir)
                    + this.fileList.get(i) + " ");
        }
        // Both the listing and the looked-up names are lowercased, so the match ignores case.
        this.lowerListing = this.listingBuffer.toString().toLowerCase();
        this.zipEntries = source.getEntries();
        if (this.zipEntries != null) {
            final int total = this.zipEntries.size();
            // The reader keeps itself in slot 0 unless a manifest entry took that slot, so the
            // scan starts at 1 only in that case.
            int idx = (this.zipEntries.elementAt(0) == source) ? 1 : 0;
            while (idx < total) {
                final ZipEntry e = (ZipEntry) this.zipEntries.elementAt(idx);
                // An entry under the folder this panel shows is named as it goes under the folder
                // the sibling panel shows, as the listing names it.
                final String name = e.name.startsWith(this.browser.archive.currentDir)
                        ? this.parentBrowser.archive.currentDir
                                + e.name.substring(this.browser.archive.currentDir.length())
                        : null;
                // For example, with this panel in "lib/" and the sibling in "res/", "lib/a.png"
                // becomes "res/a.png" and is copied only if " res/a.png " is in the listing;
                // entries outside "lib/" map to null and are skipped.
                if (name != null && this.lowerListing.indexOf(" " + name.toLowerCase() + " ") != -1) {
                    this.browser.statusMessage = "\u0110\u01b0a va\u0300o " + String.valueOf(idx + 1) + "/"
                            + String.valueOf(total) + "\n" + e.name;
                    this.browser.repaint();
                    try {
                        final byte[] bytes = name.getBytes("utf-8");
                        // The entry is renamed in place, using the UTF-8 bytes of the new name,
                        // before copyEntry writes it.
                        e.setName(bytes, 0, bytes.length);
                        this.writer.copyEntry(e, source);
                    }
                    catch (Exception e1) {
                        this.browser.statusMessage = "L\u00f4\u0303i!";
                        this.browser.screenState = -1;
                        this.browser.repaint();
                        this.archive.close();
                        source.close();
                        this.writer.close();
                        this.lowerListing = null;
                        return;
                    }
                }
                ++idx;
            }
        }
        source.close();
    }

    /**
     * Copies into the new archive each old entry whose lowercased name is absent from the listing.
     * With listing " res/a.png ", an old "RES/A.PNG" is dropped as well.
     */
    public void updateEntries() {
        // Rebuilt here because in mode 1 only the buffer exists; the buffer is then released.
        this.lowerListing = this.listingBuffer.toString().toLowerCase();
        this.listingBuffer = null;
        if (this.archiveEntries != null) {
            final int total = this.archiveEntries.size();
            // Same slot-0 rule as for the source archive.
            int idx = (this.archiveEntries.elementAt(0) == this.archive) ? 1 : 0;
            while (idx < total) {
                final ZipEntry originalEntry = (ZipEntry) this.archiveEntries.elementAt(idx);
                if (this.lowerListing
                        .indexOf(" " + originalEntry.name.toLowerCase() + " ") < 0) {
                    this.browser.statusMessage = "\u0110ang c\u00e2\u0323p nh\u00e2\u0323t" + String.valueOf(idx + 1) + "/"
                            + String.valueOf(total) + "\n" + originalEntry.name;
                    this.browser.repaint();
                    try {
                        this.writer.copyEntry(originalEntry, this.archive);
                    }
                    catch (Exception e1) {
                        // A copy failure closes both files and returns before finish, so the
                        // original stays in place.
                        this.browser.statusMessage = "L\u00f4\u0303i!";
                        this.browser.screenState = -1;
                        this.browser.repaint();
                        this.archive.close();
                        this.writer.close();
                        this.lowerListing = null;
                        return;
                    }
                }
                ++idx;
            }
        }
    }

    public void finish() {
        try {
            this.lowerListing = null;
            this.archive.close();
            // A false result from close is turned into an exception so that the renames below are
            // skipped.
            if (!this.writer.close()) {
                throw new IOException();
            }
            final String baseName = this.targetPath.substring(
                    this.targetPath.lastIndexOf('/') + 1, this.targetPath.length());
            // An older backup is deleted first, so the rename to ".bak" has a free name; the
            // original becomes "app.jar.bak", then "app.jar.mtzip" takes the name "app.jar".
            FileEditScreen.deleteFile(String.valueOf(this.targetPath) + ".bak");
            final FileConnection conn1 = (FileConnection) Connector.open(this.targetPath);
            conn1.rename(String.valueOf(baseName) + ".bak");
            conn1.close();
            final FileConnection conn2 = (FileConnection) Connector.open(this.tempPath);
            conn2.rename(baseName);
            conn2.close();
            System.gc();
            this.parentBrowser.currentPath = this.parentBrowser.savedPath;
            // tempPath is reused to remember the folder inside the archive before its browser is
            // rebuilt. An empty value means the archive root, so there is nothing to re-enter.
            this.tempPath = this.parentBrowser.archive.currentDir;
            // The sibling's archive view is rebuilt from the new file, because its old entries
            // describe the replaced one.
            this.parentBrowser.archive = new ArchiveBrowser(this.parentBrowser.archive.path,
                    this.parentBrowser);
            this.parentBrowser.archive.load();
            if (this.tempPath.length() != 0) {
                this.parentBrowser.archive.enter(this.tempPath);
            }
            BrowserActions.focusItem(this.selectedList.get(0), this.parentBrowser);
            // When this panel lists the folder that holds the archive, the listing is read again
            // so that the new ".bak" file shows.
            if (!this.browser.inArchive
                    && this.browser.currentPath.equals(this.parentBrowser.savedPath)) {
                this.browser.entries = this.browser.fileManager
                        .listFiles(this.browser.currentPath);
            }
            // Marks are cleared because the entries may have changed.
            this.browser.selectedFlags = new boolean[this.browser.entries.length];
            this.browser.screenState = 0;
            this.browser.repaint();
        }
        catch (Exception e1) {
            this.browser.statusMessage = "L\u00f4\u0303i!";
            this.browser.screenState = -1;
            this.browser.repaint();
        }
    }
}
