/*
 * Writes preverified copies of class files into a "prev/" folder inside the current folder, on a
 * background thread. The constructor takes the marked items, or the entry under the cursor when
 * none are marked, and starts the thread. run passes each ".class" name through preverifyClass and
 * then refreshes the panel. The first failure ends the run with an error state. Either ending
 * clears the panel's cached listing for "prev/", so that folder is read afresh when entered.
 */
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class PreverifyTask implements Runnable {
    FileBrowserCanvas browser;
    Thread thread;
    StringList fileList;

    @Override
    public void run() {
        this.browser.statusMessage = "\u0110ang x\u01b0\u0309 li\u0301..";
        this.browser.screenState = 4;
        this.browser.repaint();

        final String base = "file://" + this.browser.currentPath;
        final String prevDir = String.valueOf(base) + "prev/";
        FileEditScreen.makeDirectory(prevDir);

        final int count = this.fileList.size();
        for (int i = 0; i < count; ++i) {
            final String name = this.fileList.get(i);
            // Names not ending in ".class", folders included, are skipped.
            if (name.endsWith(".class")) {
                this.browser.statusMessage = "\u0110ang ki\u00ea\u0309m tra\n" + name;
                this.browser.repaint();

                // Each class keeps its relative name, so "a.class" is written to "prev/a.class".
                if (!this.preverifyClass(String.valueOf(base) + name,
                        String.valueOf(prevDir) + name)) {
                    this.browser.statusMessage = String.valueOf(name)
                            + "\nKh\u00f4ng m\u01a1\u0309 \u0111\u01b0\u01a1\u0323c file \u0111a\u0303 l\u00f4\u0303i";
                    this.browser.screenState = -1;
                    this.browser.repaint();
                    final int i2 = this.browser.countOccurrences(String
                            .valueOf(this.browser.currentPath) + "prev/", "/");
                    if (i2 < 201) {
                        this.browser.pathHistoryNames[i2] = null;
                        this.browser.pathHistory[i2] = null;
                    }
                    return;
                }
            }
        }

        this.browser.entries = this.browser.fileManager.listFiles(this.browser.currentPath);
        this.browser.selectedFlags = new boolean[this.browser.entries.length];
        // A sibling panel on the same folder shares both the entries array and the marks array.
        if (this.browser.currentPath.equals(this.browser.siblingBrowser.currentPath)) {
            this.browser.siblingBrowser.entries = this.browser.entries;
            this.browser.siblingBrowser.selectedFlags = this.browser.selectedFlags;
        }
        BrowserActions.focusItem("prev/", this.browser);
        final int i2 = this.browser.countOccurrences(String
                .valueOf(this.browser.currentPath) + "prev/", "/");
        if (i2 < 201) {
            this.browser.pathHistoryNames[i2] = null;
            this.browser.pathHistory[i2] = null;
        }
        this.browser.screenState = 0;
        this.browser.repaint();
    }

    public boolean preverifyClass(final String sourcePath, final String destPath) {
        try {
            final ClassReader reader = new ClassReader(FileUtil.readFile(sourcePath));
            final ClassWriter writer = new ClassWriter(org.objectweb.asm.ClassWriter.COMPUTE_MAXS
                    | org.objectweb.asm.ClassWriter.COMPUTE_FRAMES);
            reader.preverify(writer);
            reader.preverify(writer, org.objectweb.asm.ClassReader.SKIP_FRAMES);
            final FileConnection conn = (FileConnection) Connector.open(destPath,
                    Connector.READ_WRITE, true);
            // An existing file is deleted and created again, so that old bytes beyond the new
            // length do not remain.
            if (!conn.exists()) {
                conn.create();
            } else {
                conn.delete();
                conn.create();
            }
            final DataOutputStream out = conn.openDataOutputStream();
            out.write(writer.toBytes());
            out.close();
            conn.close();
            System.gc();
            return true;
        } catch (Exception e2) {
            return false;
        }
    }

    public PreverifyTask(final FileBrowserCanvas browser) {
        this.browser = browser;
        if (BrowserActions.countSelected(browser) > 0) {
            this.fileList = BrowserActions.getSelectedItems(browser);
        } else {
            (this.fileList = new StringList())
                    .add(browser.entries[browser.cursorRow
                            + browser.topIndex]);
        }
        (this.thread = new Thread(this)).start();
    }
}
