import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Display;

import org.junit.Before;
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
            until(() -> MrAn.instance != null && MrAn.instance.textEditor != null);
        }
        return MrAn.instance;
    }

    /** Both panes at the root, pane A shown and active. */
    static MrAn reset() throws Exception {
        MrAn app = start();
        show(app.canvasA, "/", "c/");
        show(app.canvasB, "/", "c/");
        app.canvasA.screenState = app.canvasB.screenState = 0;
        Display.getDisplay(app).setCurrent(app.canvasA);
        app.showingFirst = false;
        until(() -> Display.getDisplay(app).getCurrent() == app.canvasA);
        return app;
    }

    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    /** Each entry's text, read with java.util.zip. */
    static Map<String, String> unzip(File f) throws IOException {
        Map<String, String> all = new HashMap<>();
        try (ZipFile z = new ZipFile(f)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                byte[] data = new byte[(int) e.getSize()];
                new DataInputStream(z.getInputStream(e)).readFully(data);
                all.put(e.getName(), new String(data, "UTF-8"));
            }
        }
        return all;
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
        pane.inArchive = false;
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
        // Presses a few ms apart get time stamps of their own, as a person's do.
        Thread.sleep(mapped > 4 && mapped != 19 ? 450 : 3);
        pane.keyPressed(key);
        pane.keyReleased(key);
    }

    static void hold(FileBrowserCanvas pane, int key) throws InterruptedException {
        hold(pane, key, 600);
    }

    static void hold(FileBrowserCanvas pane, int key, int ms) throws InterruptedException {
        Thread.sleep(450);
        pane.keyPressed(key);
        Thread.sleep(ms);
        pane.keyReleased(key);
    }

    /** A key that asks, fire to confirm it, and the wait for the work to end. */
    static void confirm(FileBrowserCanvas pane, int key) throws InterruptedException {
        press(pane, key);
        press(pane, FIRE);
        idle(pane);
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
        return pane.entries[pane.cursorRow + pane.topIndex];
    }
}

/** The MIDlet and its panes, both at the root and pane A shown before each test. */
abstract class OnThePhone {
    MrAn app;
    FileBrowserCanvas a, b;

    @Before
    public void setUp() throws Exception {
        app = Phone.reset();
        a = app.canvasA;
        b = app.canvasB;
    }
}
