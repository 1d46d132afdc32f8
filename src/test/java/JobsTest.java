/*
 * Drives the MIDlet through its jobs with key presses and checks both the files on disk and the
 * state fields of a and b, such as currentPath, entries, cursorRow, topIndex, screenState and
 * statusMessage. Each test makes its own folder with Phone.folder, writes its input with
 * Phone.write and places the cursor with Phone.show before pressing keys. current() and shows()
 * compare the Display's current screen by identity, and properties() reaches the property form's
 * FileScanner through reflection. java5Class builds the bytecode input for the preverify test with
 * ASM.
 */
import static org.junit.Assert.*;

import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** One test a job, run through the MIDlet in MicroEmulator with the phone's keys. */
public class JobsTest extends OnThePhone {
    /**
     * Comparing this result with == lets a test tell two screens of the same type apart.
     */
    Object current() {
        return Display.getDisplay(app).getCurrent();
    }

    /**
     * Passes only when the shown screen is this exact object, not just an equal one or one of the
     * same type.
     */
    void shows(Object screen) throws Exception {
        Phone.until(() -> current() == screen);
    }

    @Test
    public void startListsTheRootsInBothPanesSideBySide() throws Exception {
        // The listing must hold exactly these two roots, in this order.
        assertArrayEquals(new String[] {"c/", "e/"}, a.fileManager.listFiles("/"));
        Image screen = Image.createImage(a.getWidth(), a.getHeight());
        a.paint(screen.getGraphics());
        // The scan starts lineHeight + 2 pixels down, so the header row is not counted. left
        // covers x below w/2 - 4. right covers x from w/2 + 3 up to w - 5. With w = 240 that is x
        // < 116 and 122 < x < 236.
        int w = a.getWidth(), top = a.lineHeight + 2, left = 0, right = 0;
        int[] pixels = new int[w * (a.getHeight() - top)];
        screen.getRGB(pixels, 0, w, 0, top, w, a.getHeight() - top);
        for (int i = 0; i < pixels.length; i++) {
            // The low byte of each ARGB pixel is its blue channel, and a value below 100 counts as
            // dark. i % w is the pixel's x coordinate.
            if ((pixels[i] & 0xff) < 100 && i % w < w / 2 - 4) left++;
            if ((pixels[i] & 0xff) < 100 && i % w > w / 2 + 2 && i % w < w - 4) right++;
        }
        // More than 20 dark pixels in each half means text was drawn in both columns.
        assertTrue("names in both columns: " + left + " " + right, left > 20 && right > 20);
    }

    @Test
    public void browseEntersLeavesWrapsPagesRepeatsAndReloads() throws Exception {
        String dir = Phone.folder("browse");
        // There are visibleRows + 3 files, and with "..." and "sub/" the list has visibleRows + 5
        // entries, so it is longer than one page.
        for (int i = 0; i < a.visibleRows + 3; i++) {
            Phone.write("c/browse/f" + (char) ('a' + i) + ".txt", "x");
        }
        Phone.file("c/browse/sub").mkdir();
        Phone.show(a, "/c/", "browse/");
        Phone.press(a, Phone.FIRE);
        assertEquals(dir, a.currentPath);
        assertEquals("...", a.entries[0]);
        // The folder comes right after "..." and before every file.
        assertEquals("sub/", a.entries[1]);
        // UP on the first entry wraps to the last one, and the DOWN that follows wraps back to 0.
        Phone.press(a, Phone.UP);
        assertEquals(a.entries.length - 1, a.cursorRow + a.topIndex);
        Phone.press(a, Phone.DOWN);
        assertEquals(0, a.cursorRow + a.topIndex);
        // From entry 0, one RIGHT moves to visibleRows - 1. The next RIGHT stops on the last
        // entry, and two LEFTs come back to 0.
        Phone.press(a, Phone.RIGHT);
        assertEquals(a.visibleRows - 1, a.cursorRow + a.topIndex);
        Phone.press(a, Phone.RIGHT);
        assertEquals(a.entries.length - 1, a.cursorRow + a.topIndex);
        Phone.press(a, Phone.LEFT);
        Phone.press(a, Phone.LEFT);
        assertEquals(0, a.cursorRow + a.topIndex);
        // Holding DOWN for 1000 ms must move more than two rows. After a further 400 ms the
        // position must not have changed, so the repeat stops on release.
        Phone.hold(a, Phone.DOWN, 1000);
        int row = a.cursorRow + a.topIndex;
        assertTrue("held down repeats", row > 2);
        Thread.sleep(400);
        assertEquals("the repeat stops on release", row, a.cursorRow + a.topIndex);
        // The file is written outside the browser, so it only shows up after holding '1' reloads
        // the listing.
        Phone.write("c/browse/new.txt", "");
        Phone.hold(a, '1');
        assertTrue(java.util.Arrays.asList(a.entries).contains("new.txt"));
        // UP then DOWN wraps out and back to entry 0, which is "...". FIRE on it goes to the
        // parent and puts the cursor on the folder just left.
        Phone.press(a, Phone.UP);
        Phone.press(a, Phone.DOWN);
        Phone.press(a, Phone.FIRE);
        assertEquals("/c/", a.currentPath);
        assertEquals("browse/", Phone.name(a));
    }

    @Test
    public void softKeySwitchesPanesAndLongFiveShowsThisFolderInTheOther() throws Exception {
        // SOFT1 on a shows b, and SOFT2 on b shows a again.
        Phone.press(a, Phone.SOFT1);
        shows(b);
        Phone.press(b, Phone.SOFT2);
        shows(a);
        String dir = Phone.folder("panes");
        Phone.show(a, dir, "...");
        // Holding '5' makes b show the folder and entries of a.
        Phone.hold(a, '5');
        assertEquals(dir, b.currentPath);
        assertArrayEquals(a.entries, b.entries);
    }

    @Test
    public void marksToggleInvertSelectAllAndClear() throws Exception {
        String dir = Phone.folder("marks");
        Phone.write("c/marks/a.txt", "");
        Phone.write("c/marks/b.jpg", "");
        Phone.write("c/marks/c.txt", "");
        Phone.show(a, dir, "a.txt");
        int row = a.cursorRow;
        // The listing is "...", a.txt, b.jpg and c.txt, four rows. '0' marks the entry and moves
        // the cursor down one, wrapping past the last row, hence the % 4.
        Phone.press(a, '0');
        assertEquals((row + 1) % 4, a.cursorRow);
        assertEquals("[a.txt]", Phone.marked(a).toString());
        // These expectations fix the behaviour. Holding '*' with a.txt marked adds c.txt but not
        // b.jpg. '#' then inverts the marks over the files, a plain '*' clears them, and holding
        // '*' with none marked marks all three.
        Phone.hold(a, '*');
        assertEquals("[a.txt, c.txt]", Phone.marked(a).toString());
        Phone.press(a, '#');
        assertEquals("[b.jpg]", Phone.marked(a).toString());
        Phone.press(a, '*');
        assertEquals("[]", Phone.marked(a).toString());
        Phone.hold(a, '*');
        assertEquals("[a.txt, b.jpg, c.txt]", Phone.marked(a).toString());
        // The first '#' inverts all three marks to none. A second tap 300 ms later, released after
        // 250 ms, stays under the 400 ms hold delay, so it must invert them back.
        Phone.press(a, '#');
        Thread.sleep(300);
        a.keyPressed('#');
        Thread.sleep(250);
        a.keyReleased('#');
        assertEquals("a second tap within 400 ms acts too", "[a.txt, b.jpg, c.txt]", Phone.marked(a).toString());
    }

    @Test
    public void copyFileFolderAndMarkedEntriesAndAnswerTheReplacePrompt() throws Exception {
        // b is set on the destination folder before each copy from a. The two old files in to/ are
        // there to trigger the replace prompt.
        String src = Phone.folder("copy"), dst = "/c/copy/to/";
        Phone.write("c/copy/one.txt", "one");
        Phone.write("c/copy/tree/in/deep.txt", "deep");
        Phone.write("c/copy/m1.txt", "m1");
        Phone.write("c/copy/m2.txt", "m2");
        Phone.write("c/copy/to/m1.txt", "old1");
        Phone.write("c/copy/to/m2.txt", "old2");
        Phone.show(b, dst, "...");
        Phone.show(a, src, "one.txt");
        // '5' copies a single file.
        Phone.confirm(a, '5');
        assertEquals("one", Phone.read("c/copy/to/one.txt"));
        Phone.show(a, src, "tree/");
        // A folder copy is started with '5' and then SOFT1, and idle waits for the work to end.
        Phone.press(a, '5');
        Phone.press(a, Phone.SOFT1);
        Phone.idle(a);
        assertEquals("deep", Phone.read("c/copy/to/tree/in/deep.txt"));
        Phone.show(a, src, "...");
        Phone.mark(a, "m1.txt", "m2.txt");
        Phone.press(a, '5');
        Phone.press(a, Phone.FIRE);
        // screenState 5 is the prompt for one existing target, and its message ends with that
        // file's name. '1' replaces m1.txt and '3' leaves m2.txt as it was.
        Phone.until(() -> a.screenState == 5);
        assertTrue(a.statusMessage.endsWith("m1.txt"));
        Phone.press(a, '1');
        Phone.until(() -> a.screenState == 5 && a.statusMessage.endsWith("m2.txt"));
        Phone.press(a, '3');
        Phone.idle(a);
        assertEquals("m1", Phone.read("c/copy/to/m1.txt"));
        assertEquals("old2", Phone.read("c/copy/to/m2.txt"));
        // A copy keeps every source.
        assertTrue(Phone.file("c/copy/one.txt").exists() && Phone.file("c/copy/tree/in/deep.txt").exists());
        assertTrue(Phone.file("c/copy/m2.txt").exists());
        // With b showing the source folder itself, the copy must end in screenState -1.
        Phone.show(b, src, "...");
        Phone.show(a, src, "one.txt");
        Phone.press(a, '5');
        assertEquals(-1, a.screenState);
    }

    @Test
    public void moveFileFolderAndMarkedEntries() throws Exception {
        // Here '6' moves a single file, a folder and two marked files into to/. Afterwards only
        // to/ may remain in the source folder.
        String src = Phone.folder("move"), dst = "/c/move/to/";
        Phone.write("c/move/one.txt", "one");
        Phone.write("c/move/tree/in/deep.txt", "deep");
        Phone.write("c/move/m1.txt", "m1");
        Phone.write("c/move/m2.txt", "m2");
        Phone.file("c/move/to").mkdir();
        Phone.show(b, dst, "...");
        Phone.show(a, src, "one.txt");
        Phone.confirm(a, '6');
        Phone.show(a, src, "tree/");
        Phone.confirm(a, '6');
        Phone.show(a, src, "...");
        Phone.mark(a, "m1.txt", "m2.txt");
        Phone.confirm(a, '6');
        assertEquals("one", Phone.read("c/move/to/one.txt"));
        assertEquals("deep", Phone.read("c/move/to/tree/in/deep.txt"));
        assertEquals("m2", Phone.read("c/move/to/m2.txt"));
        assertArrayEquals(new String[] {"to"}, Phone.file("c/move").list());
        // A move from the top row of a scrolled list keeps the cursor on that row.
        int rows = a.visibleRows;
        // The 3 * rows files make the list "...", "to/" and 3 * rows files, 3 * rows + 2 entries,
        // so with topIndex = rows the view is far from the end.
        for (int i = 0; i < 3 * rows; i++) {
            Phone.write("c/move/f" + (100 + i) + ".txt", "");
        }
        Phone.show(a, src, "...");
        // next is the entry just below the one moved. After the move it must slide up into row 0,
        // so the cursor stays put while the name under it changes.
        String next = a.entries[rows + 1];
        Phone.show(a, src, a.entries[rows]);
        assertEquals(0, a.cursorRow);
        Phone.confirm(a, '6');
        assertEquals(0, a.cursorRow);
        assertEquals(next, Phone.name(a));
        // With three entries marked and the cursor on rows + 1, the move must still leave topIndex
        // at rows and cursorRow at 0.
        Phone.mark(a, a.entries[rows + 2], a.entries[rows + 3], a.entries[rows + 4]);
        BrowserActions.focusItem(a.entries[rows + 1], a);
        Phone.confirm(a, '6');
        assertEquals(rows, a.topIndex);
        assertEquals(0, a.cursorRow);
    }

    @Test
    public void deleteFileFolderTreeAndMarkedEntries() throws Exception {
        // '8' followed by FIRE deletes. Folder and marked deletes finish later, so Phone.until
        // waits for the files to go before idle.
        String dir = Phone.folder("del");
        Phone.write("c/del/one.txt", "");
        Phone.write("c/del/tree/in/deep.txt", "");
        Phone.write("c/del/m1.txt", "");
        Phone.write("c/del/m2.txt", "");
        Phone.write("c/del/keep.txt", "");
        Phone.show(a, dir, "one.txt");
        Phone.press(a, '8');
        Phone.press(a, Phone.FIRE);
        assertFalse(Phone.file("c/del/one.txt").exists());
        // b is left showing a folder inside the tree. The check at the end expects b back on dir
        // once the tree has been deleted.
        Phone.show(b, "/c/del/tree/", "...");
        Phone.show(a, dir, "tree/");
        Phone.press(a, '8');
        Phone.press(a, Phone.FIRE);
        Phone.until(() -> !Phone.file("c/del/tree").exists());
        Phone.idle(a);
        Phone.show(a, dir, "...");
        Phone.mark(a, "m1.txt", "m2.txt");
        Phone.press(a, '8');
        Phone.press(a, Phone.FIRE);
        Phone.until(() -> !Phone.file("c/del/m2.txt").exists());
        Phone.idle(a);
        assertArrayEquals(new String[] {"keep.txt"}, Phone.file("c/del").list());
        assertEquals(dir, b.currentPath);
        // A delete on the top row of a scrolled list keeps the cursor on that row.
        for (int i = 0; i < 2 * a.visibleRows; i++) {
            // 2 * visibleRows more files give a scrolled list. In it, the delete on the top row
            // must keep cursorRow at 0 and bring up the next name.
            Phone.write("c/del/f" + (100 + i) + ".txt", "");
        }
        Phone.show(a, dir, "...");
        String next = a.entries[a.visibleRows + 1];
        Phone.show(a, dir, a.entries[a.visibleRows]);
        assertEquals(0, a.cursorRow);
        Phone.press(a, '8');
        Phone.press(a, Phone.FIRE);
        assertEquals(0, a.cursorRow);
        assertEquals(next, Phone.name(a));
    }

    @Test
    public void newMakesAFolderOrAnEmptyFile() throws Exception {
        // '7' opens the name box, and OK is sent straight to commandAction. A name ending in '/'
        // makes a folder, and other names make an empty file, which gets the cursor.
        String dir = Phone.folder("new");
        Phone.show(a, dir, "...");
        Phone.press(a, '7');
        a.fileManager.textBox.setString("made/");
        a.fileManager.commandAction(a.fileManager.okCommand, a.fileManager.textBox);
        assertTrue(Phone.file("c/new/made").isDirectory());
        shows(a);
        Phone.press(a, '7');
        a.fileManager.textBox.setString("empty.txt");
        a.fileManager.commandAction(a.fileManager.okCommand, a.fileManager.textBox);
        assertEquals(0, Phone.file("c/new/empty.txt").length());
        assertEquals("empty.txt", Phone.name(a));
        Phone.press(a, '7');
        // A blank name must create nothing, so the folder keeps only made and empty.txt.
        a.fileManager.textBox.setString("  ");
        a.fileManager.commandAction(a.fileManager.okCommand, a.fileManager.textBox);
        assertEquals(2, Phone.file("c/new").list().length);
    }

    @Test
    public void renameFileAndFolder() throws Exception {
        // Holding '6' fills the box with the current name. A folder renamed without a trailing '/'
        // is still listed as "newdir/".
        String dir = Phone.folder("ren");
        Phone.write("c/ren/old.txt", "x");
        Phone.write("c/ren/olddir/in.txt", "y");
        Phone.show(a, dir, "old.txt");
        Phone.hold(a, '6');
        assertEquals("old.txt", a.fileManager.textBox.getString());
        a.fileManager.textBox.setString("new.txt");
        a.fileManager.commandAction(a.fileManager.okCommand, a.fileManager.textBox);
        assertEquals("x", Phone.read("c/ren/new.txt"));
        assertEquals("new.txt", Phone.name(a));
        Phone.show(a, dir, "olddir/");
        Phone.hold(a, '6');
        a.fileManager.textBox.setString("newdir");
        a.fileManager.commandAction(a.fileManager.okCommand, a.fileManager.textBox);
        assertEquals("y", Phone.read("c/ren/newdir/in.txt"));
        assertEquals("newdir/", Phone.name(a));
    }

    /**
     * '2' opens the property form. Displayable has no public getter for its command listener, so
     * the declared method is opened with setAccessible and invoked to reach the FileScanner.
     */
    FileScanner properties(String name) throws Exception {
        Phone.show(a, "/c/props/", name);
        Phone.press(a, '2');
        Phone.until(() -> current() instanceof javax.microedition.lcdui.Form);
        java.lang.reflect.Method listener =
                javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        return (FileScanner) listener.invoke(current());
    }

    @Test
    public void propertiesShowSizesAndApplyTheAttributes() throws Exception {
        Phone.folder("props");
        // 1536 bytes are 1536 / 1024 = 1.5 KB, so the text must read "1.5KB(1536)".
        Phone.write("c/props/a.txt", new byte[1536]);
        Phone.write("c/props/d/x.bin", new byte[100]);
        Phone.write("c/props/d/e/y.bin", new byte[200]);
        FileScanner info = properties("a.txt");
        String text = ((StringItem) info.mForm.get(0)).getText();
        assertTrue(text, text.contains("a.txt") && text.contains("/c/props/") && text.contains("1.5KB(1536)"));
        // Clearing choice 1 and pressing OK must take the owner's write permission off the file on
        // disk.
        info.mAttrChoice.setSelectedIndex(1, false);
        info.commandAction(info.mCmdOk, info.mForm);
        shows(a);
        assertFalse(java.nio.file.Files.getPosixFilePermissions(Phone.file("c/props/a.txt").toPath())
                .contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE));
        info = properties("d/");
        text = ((StringItem) info.mForm.get(0)).getText();
        // For folder d the size is 100 + 200 = 300 bytes. The counts 2 and 1 must each appear on a
        // line of their own.
        assertTrue(text, text.contains("300B") && text.contains("\n2\n") && text.contains("\n1\n"));
    }

    @Test
    public void textEditorShowsAndSavesUtf8AndRefusesBigFiles() throws Exception {
        // '4' opens a text file in the editor, and saving writes the edited text back as UTF-8.
        // big.txt is 20 * 1024 + 1 = 20481 bytes and must be refused with screenState -1.
        String dir = Phone.folder("edit");
        Phone.write("c/edit/note.txt", "xin ch\u00e0o");
        Phone.write("c/edit/big.txt", new byte[20 * 1024 + 1]);
        Phone.show(a, dir, "note.txt");
        Phone.press(a, '4');
        shows(app.textEditor.textBox);
        assertEquals("xin ch\u00e0o", app.textEditor.textBox.getString());
        app.textEditor.textBox.setString("t\u1ea1m bi\u1ec7t");
        app.textEditor.commandAction(app.textEditor.saveCommand, null);
        assertEquals("t\u1ea1m bi\u1ec7t", Phone.read("c/edit/note.txt"));
        shows(a);
        Phone.show(a, dir, "big.txt");
        Phone.press(a, '4');
        assertEquals(-1, a.screenState);
        assertTrue(a.statusMessage.startsWith("File txt"));
    }

    @Test
    public void favouritesAddOpenDropAndDeleteAndAreKept() throws Exception {
        // The loop deletes every entry but the first, so the test starts from a list of one.
        String dir = Phone.folder("fav"), gone = Phone.folder("fav/gone");
        FavoritesScreen fav = app.favorites;
        while (fav.list.size() > 1) {
            fav.list.setSelectedIndex(1, true);
            fav.commandAction(fav.deleteCommand, fav.list);
        }
        assertEquals(1, fav.list.size());
        Phone.show(a, dir, "...");
        Phone.press(a, '1');
        shows(fav.list);
        fav.commandAction(fav.addCommand, fav.list);
        Phone.show(a, gone, "...");
        fav.commandAction(fav.addCommand, fav.list);
        // The two added folders are stored under "mt_s", joined by '\n'. A new FavoritesScreen
        // reads them back, giving three items with the first entry.
        assertEquals(dir + "\n" + gone, new PersistedString("mt_s").load());
        assertEquals(3, new FavoritesScreen().list.size());
        Phone.show(a, "/", "c/");
        fav.list.setSelectedIndex(1, true);
        fav.commandAction(fav.openCommand, fav.list);
        assertEquals(dir, a.currentPath);
        shows(a);
        // Opening a favourite whose folder was deleted drops it from the list. Deleting the last
        // one stores "".
        Phone.delete(Phone.file("c/fav/gone"));
        fav.list.setSelectedIndex(2, true);
        fav.commandAction(fav.openCommand, fav.list);
        assertEquals(2, fav.list.size());
        fav.list.setSelectedIndex(1, true);
        fav.commandAction(fav.deleteCommand, fav.list);
        assertEquals(1, fav.list.size());
        assertEquals("", new PersistedString("mt_s").load());
    }

    @Test
    public void browseAnArchiveAsAFolderTree() throws Exception {
        String dir = Phone.folder("zip");
        // The entries top.txt, d/in.txt and d/e/deep.txt go through buildListing as "...", "d/"
        // and "top.txt". d/ is inserted after "..." once, and top.txt is appended.
        Phone.write("c/zip/a.zip", Phone.zip("top.txt", "t", "d/in.txt", "i", "d/e/deep.txt", "x"));
        Phone.write("c/zip/bad.jar", "not a zip");
        Phone.show(a, dir, "a.zip");
        Phone.press(a, Phone.FIRE);
        assertEquals("a.zip>>", a.currentPath);
        assertArrayEquals(new String[] {"...", "d/", "top.txt"}, a.entries);
        Phone.press(a, Phone.DOWN);
        Phone.press(a, Phone.FIRE);
        assertEquals("a.zip>>d/", a.currentPath);
        // Inside d/ the names cut down to in.txt and e/deep.txt, giving "...", "e/" and "in.txt".
        assertArrayEquals(new String[] {"...", "e/", "in.txt"}, a.entries);
        // With the cursor on "..." and currentPath "a.zip>>d/", no '/' comes before the last
        // character. The view goes back to the archive root and focuses "d/".
        Phone.press(a, Phone.FIRE);
        assertEquals("a.zip>>", a.currentPath);
        assertEquals("d/", Phone.name(a));
        Phone.press(a, Phone.UP);
        // "..." at the archive root leaves the archive and puts the cursor on a.zip.
        Phone.press(a, Phone.FIRE);
        assertEquals(dir, a.currentPath);
        assertEquals("a.zip", Phone.name(a));
        Phone.show(a, dir, "bad.jar");
        Phone.press(a, Phone.FIRE);
        // A file that is not a zip gets load()'s failure message.
        assertEquals(-1, a.screenState);
        assertEquals("Kh\u00f4ng m\u01a1\u0309 \u0111c file ne\u0301n na\u0300y", a.statusMessage);
    }

    @Test
    public void addFilesFromDiskAndFromAnotherArchiveIntoAnArchive() throws Exception {
        String dir = Phone.folder("add");
        Phone.write("c/add/t.zip", Phone.zip("old.txt", "old", "d/keep.txt", "keep"));
        Phone.write("c/add/src.zip", Phone.zip("z.txt", "from zip"));
        Phone.write("c/add/new.txt", "new file text, new file text");
        Phone.write("c/add/f/g.txt", "g");
        // b is placed inside t.zip at d/. Then a file, a folder and an entry from another archive
        // are copied from a into that archive folder.
        Phone.show(b, dir, "t.zip");
        Phone.press(b, Phone.FIRE);
        Phone.press(b, Phone.DOWN);
        Phone.press(b, Phone.FIRE);
        assertEquals("t.zip>>d/", b.currentPath);
        Phone.show(a, dir, "new.txt");
        Phone.confirm(a, '5');
        Phone.show(a, dir, "f/");
        Phone.confirm(a, '5');
        // The archive pane must still be at d/ after the adds.
        assertEquals("t.zip>>d/", b.currentPath);
        Phone.show(a, dir, "src.zip");
        Phone.press(a, Phone.FIRE);
        Phone.press(a, Phone.DOWN);
        Phone.confirm(a, '5');
        Map<String, String> all = Phone.unzip(Phone.file("c/add/t.zip"));
        assertEquals("old", all.get("old.txt"));
        assertEquals("keep", all.get("d/keep.txt"));
        assertEquals("new file text, new file text", all.get("d/new.txt"));
        assertEquals("g", all.get("d/f/g.txt"));
        assertEquals("from zip", all.get("d/z.txt"));
        // The archive now holds the two old entries and the three added ones. A .bak copy of t.zip
        // is left beside it, and the added file is stored DEFLATED.
        assertEquals(5, all.size());
        assertTrue(Phone.file("c/add/t.zip.bak").exists());
        try (ZipFile z = new ZipFile(Phone.file("c/add/t.zip"))) {
            assertEquals(ZipEntry.DEFLATED, z.getEntry("d/new.txt").getMethod());
        }
        // A marked file that is gone by the time it is read leaves the archive as it was.
        Phone.write("c/add/h1.txt", "h1");
        // h2.txt is deleted after it is marked, so the copy fails with screenState -1. The archive
        // must then match the earlier map entry for entry.
        Phone.write("c/add/h2.txt", "h2");
        Phone.show(a, dir, "...");
        Phone.mark(a, "h1.txt", "h2.txt");
        Phone.file("c/add/h2.txt").delete();
        Phone.confirm(a, '5');
        assertEquals(-1, a.screenState);
        assertEquals(all, Phone.unzip(Phone.file("c/add/t.zip")));
    }

    /**
     * Builds a version 1.5 class whose static sign(int) branches to return 1 or -1. COMPUTE_MAXS
     * works out only the stack and local sizes and no frames, so the input has no StackMap.
     */
    static byte[] java5Class() {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, "Sign", null, "java/lang/Object", null);
        MethodVisitor m = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "sign", "(I)I", null, null);
        Label neg = new Label();
        m.visitVarInsn(Opcodes.ILOAD, 0);
        m.visitJumpInsn(Opcodes.IFLT, neg);
        m.visitInsn(Opcodes.ICONST_1);
        m.visitInsn(Opcodes.IRETURN);
        m.visitLabel(neg);
        m.visitInsn(Opcodes.ICONST_M1);
        m.visitInsn(Opcodes.IRETURN);
        m.visitMaxs(0, 0);
        cw.visitEnd();
        return cw.toByteArray();
    }

    @Test
    public void preverifyWritesAClassWithAStackMapIntoPrev() throws Exception {
        String dir = Phone.folder("pv");
        byte[] in = java5Class();
        // In ISO-8859-1 each byte maps to one char, so an attribute name in the constant pool
        // shows up as plain text.
        assertFalse(new String(in, "ISO-8859-1").contains("StackMap"));
        Phone.write("c/pv/Sign.class", in);
        Phone.write("c/pv/Bad.class", "no class");
        Phone.show(a, dir, "Sign.class");
        // FIRE on a .class file writes the result to prev/ under the same name.
        Phone.press(a, Phone.FIRE);
        Phone.idle(a);
        assertEquals(0, a.screenState);
        byte[] out = java.nio.file.Files.readAllBytes(Phone.file("c/pv/prev/Sign.class").toPath());
        String text = new String(out, "ISO-8859-1");
        // The output must carry a StackMap attribute but not StackMapTable. Loading it and calling
        // sign(-5) must give -1.
        assertTrue(text.contains("StackMap") && !text.contains("StackMapTable"));
        Class<?> c = new ClassLoader() {
            Class<?> load() {
                return defineClass("Sign", out, 0, out.length);
            }
        }.load();
        assertEquals(-1, c.getMethod("sign", int.class).invoke(null, -5));
        // Bytes that are not a class must end in screenState -1 with no file in prev/.
        Phone.show(a, dir, "Bad.class");
        Phone.press(a, Phone.FIRE);
        Phone.idle(a);
        assertEquals(-1, a.screenState);
        assertFalse(Phone.file("c/pv/prev/Bad.class").exists());
    }

    @Test
    public void zzExitAsksThenDestroysTheMidlet() throws Exception {
        // Holding '#' asks first, which is screenState -2, and '9' returns to 0. Holding '#' again
        // and pressing FIRE destroys the MIDlet, after which MIDletBridge has no context for app.
        Phone.hold(a, '#');
        assertEquals(-2, a.screenState);
        Phone.press(a, '9');
        assertEquals(0, a.screenState);
        Phone.hold(a, '#');
        Phone.press(a, Phone.FIRE);
        Phone.until(() -> MIDletBridge.getMIDletContext(app) == null);
    }
}
