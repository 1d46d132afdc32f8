import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator once for all tests, headless, with the phone's file system in a temporary
 * folder, and presses the phone's keys on the MIDlet's canvases.
 */
final class Phone {
    static File disk;

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static synchronized MrAn start() throws Exception {
        if (disk == null) {
            System.setProperty("java.awt.headless", "true");
            File home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
            disk = new File(home, ".microemulator/filesystem");
            new File(disk, "c").mkdirs();
            new File(disk, "e").mkdirs();
        }
        if (MrAn.instance == null || MIDletBridge.getMIDletContext(MrAn.instance) == null) {
            MrAn.instance = null;
            Thread host = new Thread(() -> Headless.main(new String[] {"--impl",
                    "org.microemu.cldc.file.FileSystem", "--rms", "memory", "--appclassloader",
                    "system", "MrAn"}));
            host.setDaemon(true);
            host.start();
            until(() -> MrAn.instance != null && MrAn.instance.mainMenu != null);
        }
        return MrAn.instance;
    }

    /** A new empty folder c/name/ on the phone, and its path as the panes write it. */
    static String folder(String name) throws IOException {
        File dir = new File(disk, "c/" + name);
        delete(dir);
        dir.mkdirs();
        return "/c/" + name + "/";
    }

    static File file(String path) {
        return new File(disk, path);
    }

    static File write(String path, byte[] data) throws IOException {
        File f = file(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    static File write(String path, String text) throws IOException {
        return write(path, text.getBytes("UTF-8"));
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
    }

    static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                delete(k);
            }
        }
        f.delete();
    }

    /** Shows a folder in a pane, as FavoritesScreen opens one, with the cursor on name. */
    static void show(FileBrowserCanvas pane, String path, String name) {
        pane.pasteMode = false;
        pane.currentPath = path;
        pane.entries = pane.fileManager.listFiles(path);
        pane.selectedFlags = new boolean[pane.entries.length];
        BrowserActions.focusItem(name, pane);
    }

    /** Marks each entry with key 0. */
    static void mark(FileBrowserCanvas pane, String... names) throws InterruptedException {
        for (String name : names) {
            BrowserActions.focusItem(name, pane);
            press(pane, '0');
        }
    }

    /** The marked entries, sorted by name. */
    static java.util.Set<String> marked(FileBrowserCanvas pane) {
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (int i = 0; i < pane.entries.length; i++) {
            if (pane.selectedFlags[i]) {
                names.add(pane.entries[i]);
            }
        }
        return names;
    }

    /**
     * A key that is no arrow, fire or 0 arms a 400 ms hold timer, and a timer that runs out
     * clears the hold of the next key: so such a key waits for the last one to run out, as a
     * person does.
     */
    static void press(FileBrowserCanvas pane, int key) throws InterruptedException {
        int mapped = KeyMapper.mapKeyCode(key);
        if (mapped > 4 && mapped != 19) {
            Thread.sleep(450);
        }
        pane.keyPressed(key);
        pane.keyReleased(key);
    }

    static void hold(FileBrowserCanvas pane, int key) throws InterruptedException {
        Thread.sleep(450);
        pane.keyPressed(key);
        Thread.sleep(600);
        pane.keyReleased(key);
    }

    /** Waits until the pane's worker is done: screenState 0 or -1, twice in a row. */
    static void idle(FileBrowserCanvas pane) throws InterruptedException {
        for (int seen = 0; seen < 2;) {
            Thread.sleep(150);
            seen = pane.screenState == 0 || pane.screenState == -1 ? seen + 1 : 0;
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static String name(FileBrowserCanvas pane) {
        return pane.entries[pane.scrollOffset + pane.selectedIndex];
    }
}
