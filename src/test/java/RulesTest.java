/*
 * Tests the browser's rules against the running MIDlet, with both panes at the root and pane A
 * shown before each test. Each test builds files on the emulator's disk through Phone, puts the
 * panes in folders, and presses keys as a person would. It then waits with idle or until before
 * checking the disk, the pane's fields or the favourites list.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipFile;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends OnThePhone {
    @Test
    public void zipWriterDeflatesEmptyRandomAndRepetitiveEntriesToTheirExactBytes() throws Exception {
        Phone.folder("zw");
        // Seed 1 gives the same data on every run: 70000 random bytes that barely compress, and
        // 300000 bytes with long repeats, plus an empty entry and a single byte.
        Random r = new Random(1);
        byte[] random = new byte[70000];
        r.nextBytes(random);
        byte[] repeated = new byte[300000];
        for (int i = 0; i < repeated.length; i++) {
            // Every seventh byte is 0, 1 or 2, and the rest count up modulo 251: i=7 draws
            // r.nextInt(3), i=8 stores 8, i=251 stores 0.
            repeated[i] = (byte) (i % 7 == 0 ? r.nextInt(3) : i % 251);
        }
        byte[][] data = {new byte[0], random, repeated, {'a'}};
        ZipFileWriter out = new ZipFileWriter("file:///c/zw/o.zip");
        for (int i = 0; i < data.length; i++) {
            out.putEntry("e" + i);
            out.write(data[i]);
            out.closeEntry();
        }
        out.close();
        // Reads back with java.util.zip, not the writer's own code; the read of -1 after readFully
        // shows the entry holds no extra bytes.
        try (ZipFile zip = new ZipFile(Phone.file("c/zw/o.zip"))) {
            for (int i = 0; i < data.length; i++) {
                DataInputStream in = new DataInputStream(zip.getInputStream(zip.getEntry("e" + i)));
                byte[] back = new byte[data[i].length];
                in.readFully(back);
                assertEquals("entry " + i + " ends", -1, in.read());
                assertArrayEquals("entry " + i, data[i], back);
            }
        }
    }

    @Test
    public void archiveListsTheManifestFolderAndLeavesOutFolderEntries() throws Exception {
        String dir = Phone.folder("jar");
        // The archive has a folder entry img/ and a file under it, plus META-INF/ that only a file
        // name implies; the listing shows each folder once, after the ... row.
        Phone.write("c/jar/app.jar", Phone.zip("META-INF/MANIFEST.MF", "Manifest-Version: 1.0",
                "img/", "", "img/a.png", "png", "X.class", "x"));
        Phone.show(a, dir, "app.jar");
        Phone.press(a, Phone.FIRE);
        assertArrayEquals(new String[] {"...", "META-INF/", "img/", "X.class"}, a.entries);
        // The cursor starts on the ... row, so one DOWN reaches META-INF/.
        Phone.press(a, Phone.DOWN);
        Phone.press(a, Phone.FIRE);
        assertArrayEquals(new String[] {"...", "MANIFEST.MF"}, a.entries);
    }

    @Test
    public void replacePromptTwoOverwritesAllFourSkipsAllZeroCancels() throws Exception {
        String src = Phone.folder("rp");
        // Each round rewrites the sources and the old targets, because the round before overwrote
        // them or left them. Only answer 2 overwrites, so only it leaves "new".
        for (char answer : new char[] {'2', '4', '0'}) {
            Phone.write("c/rp/m1.txt", "new");
            Phone.write("c/rp/m2.txt", "new");
            Phone.write("c/rp/to/m1.txt", "old");
            Phone.write("c/rp/to/m2.txt", "old");
            Phone.show(b, "/c/rp/to/", "...");
            Phone.show(a, src, "...");
            Phone.mark(a, "m1.txt", "m2.txt");
            // Key 5 then FIRE copies the marked files to pane B's folder; screenState 5 is the
            // replace prompt that the answer key goes to.
            Phone.press(a, '5');
            Phone.press(a, Phone.FIRE);
            Phone.until(() -> a.screenState == 5);
            Phone.press(a, answer);
            Phone.idle(a);
            String kept = answer == '2' ? "new" : "old";
            assertEquals(kept, Phone.read("c/rp/to/m1.txt"));
            assertEquals(kept, Phone.read("c/rp/to/m2.txt"));
            // Answer 0 cancels the job and sets cancelled; answers 2 and 4 let it finish.
            assertEquals(answer == '0', a.cancelled);
        }
    }

    @Test
    public void copyAndMoveRefuseTheRootAndMoveRefusesTheSameFolder() throws Exception {
        String dir = Phone.folder("refuse");
        Phone.write("c/refuse/f.txt", "f");
        Phone.show(a, dir, "f.txt");
        // Pane B is still at the root from setUp, so the copy is refused and screenState -1 holds
        // the message until FIRE.
        Phone.press(a, '5');
        assertEquals(-1, a.screenState);
        assertTrue(a.statusMessage.endsWith("th\u01b0 mu\u0323c g\u00f4\u0301c"));
        Phone.press(a, Phone.FIRE);
        assertEquals(0, a.screenState);
        Phone.press(a, '6');
        assertTrue(a.statusMessage.startsWith("L\u00f4\u0303i!\nKh\u00f4ng chuy\u00ea\u0309n"));
        Phone.press(a, Phone.FIRE);
        // With both panes in one folder, move is refused too; the listing at the end shows f.txt
        // never moved.
        Phone.show(b, dir, "...");
        Phone.press(a, '6');
        assertTrue(a.statusMessage.endsWith("cu\u0300ng 1 \u0111\u01b0\u01a1\u0300ng d\u00e2\u0303n"));
        Phone.press(a, Phone.FIRE);
        assertEquals(0, a.screenState);
        assertArrayEquals(new String[] {"f.txt"}, Phone.file("c/refuse").list());
    }

    @Test
    public void markAllGroupsByWholeExtensionAndRowZeroIsNeverMarked() throws Exception {
        String dir = Phone.folder("kinds");
        for (String name : new String[] {"a.png", "b.PNG", "c.pn", "d", "e", "s/x", "t/y"}) {
            Phone.write("c/kinds/" + name, "");
        }
        Phone.show(a, dir, "...");
        // Key 0 on the ... row marks nothing but still moves the cursor down one row.
        Phone.press(a, '0');
        assertEquals(1, a.cursorRow);
        assertEquals("[]", Phone.marked(a).toString());
        String[][] groups = {{"a.png", "[a.png, b.PNG]"}, {"d", "[d, e]"}, {"s/", "[s/, t/]"}};
        for (String[] group : groups) {
            // Each round presses * once, marks one entry and holds *. The marks must match the
            // whole extension, ignoring case: a.png with b.PNG, but not c.pn. Names with no
            // extension group together, and so do the folders s/ and t/.
            Phone.press(a, '*');
            Phone.mark(a, group[0]);
            Phone.hold(a, '*');
            assertEquals(group[1], Phone.marked(a).toString());
        }
    }

    @Test
    public void reloadOfAFolderThatIsGoneFallsBackToTheRoot() throws Exception {
        String dir = Phone.folder("gone");
        Phone.show(a, dir, "...");
        // The folder is deleted under the pane, so holding 1 to reload must fall back to the root.
        Phone.delete(Phone.file("c/gone"));
        Phone.hold(a, '1');
        assertEquals("/", a.currentPath);
        assertArrayEquals(new String[] {"c/", "e/"}, a.entries);
    }

    @Test
    public void favouriteAddedInsideAnArchiveIsTheFolderThatHoldsIt() throws Exception {
        String dir = Phone.folder("favzip");
        Phone.write("c/favzip/x.zip", Phone.zip("in.txt", "i"));
        Phone.show(a, dir, "x.zip");
        Phone.press(a, Phone.FIRE);
        Phone.press(a, '1');
        // Adding a favourite while inside x.zip stores the folder that holds it, not a path into
        // the archive.
        app.favorites.commandAction(app.favorites.addCommand, app.favorites.list);
        assertEquals(dir, app.favorites.list.getString(app.favorites.list.size() - 1));
        app.favorites.commandAction(app.favorites.backCommand, app.favorites.list);
    }

    @Test
    public void preverifyOfMarkedEntriesSkipsNamesThatAreNoClass() throws Exception {
        String dir = Phone.folder("pvm");
        Phone.write("c/pvm/Sign.class", JobsTest.java5Class());
        Phone.write("c/pvm/notes.txt", "n");
        Phone.show(a, dir, "...");
        // Both entries are marked, but preverify writes only the class into prev/ and leaves the
        // cursor on that folder.
        Phone.mark(a, "Sign.class", "notes.txt");
        BrowserActions.focusItem("Sign.class", a);
        Phone.press(a, Phone.FIRE);
        Phone.idle(a);
        assertEquals("[Sign.class]", Arrays.toString(Phone.file("c/pvm/prev").list()));
        assertEquals("prev/", Phone.name(a));
    }

    @Test
    public void renameIsRefusedOnTheFirstRowAndAnUnchangedNameChangesNothing() throws Exception {
        String dir = Phone.folder("same");
        Phone.write("c/same/f.txt", "f");
        Phone.show(a, dir, "...");
        // Clearing textBox first means a null after the hold proves no rename box opened on row 0.
        a.fileManager.textBox = null;
        Phone.hold(a, '6');
        assertNull(a.fileManager.textBox);
        Phone.show(a, dir, "f.txt");
        Phone.hold(a, '6');
        // OK with the name unchanged: once pane A is back, the file keeps its content and
        // screenState returns to 0.
        a.fileManager.commandAction(a.fileManager.okCommand, a.fileManager.textBox);
        Phone.until(() -> Display.getDisplay(app).getCurrent() == a);
        assertEquals("f", Phone.read("c/same/f.txt"));
        assertEquals(0, a.screenState);
    }
}
