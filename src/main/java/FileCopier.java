/*
 * Copies or moves a list of entries from the active pane's folder to the other pane's folder,
 * reporting progress through the pane's statusMessage and screenState. copyFiles first walks the
 * entries, with copyDirectory recursing into folders, to fill parallel source and target file
 * lists and a list of folders to create. It then creates the folders, copies each file through
 * copyFileWithProgress and reloads both panes. Each phase checks the pane's cancelled flag between
 * steps.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Static state, so only one operation can run at a time. With copy false each source file is
 * deleted after copying and the source folders are removed at the end; with copy true sources stay.
 */
public class FileCopier {
	/**
	 * Set from the copy argument of copyFiles; false means a move, which also fills srcDirs and
	 * deletes sources.
	 */
	static boolean copying;

	/**
	 * Full source paths of files; the entry at each index pairs with the same index in dstFiles,
	 * so the two lists are always appended together.
	 */
	static StringList srcFiles;

	static StringList dstFiles;

	/**
	 * dstDirs holds folders to create at the destination. srcDirs holds source folders to remove
	 * at the end and is null when copying.
	 */
	static StringList dstDirs;

	static StringList srcDirs;

	/**
	 * Wraps one entry name, relative to the active pane's folder, in a list; with only one entry,
	 * copyFiles overwrites existing targets without asking.
	 */
	public static void startCopy(String f, FileBrowserCanvas activeBrowser, boolean copy) {
		StringList src=new StringList();
		src.add(f);
		FileCopier.copyFiles(src, activeBrowser, copy);
		src = null;
    }

	/**
	 * Answer to a replace prompt: -1 while waiting, 1 and 2 copy over the file, 2 also stops later
	 * prompts, 4 skips this and every later conflict, any other value skips just this file.
	 */
	public static volatile int conflictOption = 0;

	public static void copyFiles(StringList fs, FileBrowserCanvas activeFileBrowser,	boolean copy) {
		// A single entry, even a folder holding many files, never prompts on conflicts.
		boolean noConfirm =(fs.size() == 1);
		copying = copy;
		activeFileBrowser.statusMessage = "\u0110ang x\u01b0\u0309 li\u0301..\n0\nB\u00e2\u0301m 0 \u0111\u00ea\u0309 hu\u0309y";
		activeFileBrowser.repaint();
		String srcPath = activeFileBrowser.currentPath;
		String dstPath = activeFileBrowser.siblingBrowser.currentPath;
		srcFiles = new StringList();
		dstFiles = new StringList();
		dstDirs = new StringList();
		srcDirs = null;
		if (!copying) {
			srcDirs = new StringList();
		}
		int i;
		String n;
		int j = fs.size();
		activeFileBrowser.cancelled = false;
		activeFileBrowser.screenState = 4;
		// Names ending in "/" are folders: the folder and everything below it are queued, so
		// folders precede their contents in dstDirs.
		for (i = 0; i < j; i++) {
			n = fs.get(i);
			if (n.endsWith("/")) {
				dstDirs.add(dstPath + n);
				if (!copying) {
					srcDirs.add(srcPath + n);
				}
				copyDirectory(srcPath + n, dstPath + n, activeFileBrowser);
			} else {
				srcFiles.add(srcPath + n);
				dstFiles.add(dstPath + n);
			}
		}
		srcPath = null;
		j = dstDirs.size();
		for (i = 0; i < j; i++) {
			if (activeFileBrowser.cancelled) {
				activeFileBrowser.screenState = 0;
				activeFileBrowser.statusMessage = "";
				activeFileBrowser.repaint();
				return;
			}
			n = dstDirs.get(i);
			FileEditScreen.makeDirectory(n);
			activeFileBrowser.statusMessage = new StringBuffer("\u0110ang ta\u0323o th\u01b0 mu\u0323c (").
					append(i + 1).append("/").append(j).append(")\n").append(n).
					append("\nB\u00e2\u0301m 0 \u0111\u00ea\u0309 hu\u0309y").toString();
			activeFileBrowser.repaint();
		}
		n = null;
		j = srcFiles.size();
		// Reset per run so an earlier run's skip-all or overwrite-all answer does not carry over.
		conflictOption = 0;
		boolean exists;
		for (i = 0; i < j; i++) {
			if (activeFileBrowser.cancelled) {
				activeFileBrowser.screenState = 0;
				activeFileBrowser.statusMessage = "";
				activeFileBrowser.repaint();
				return;
			}
			exists = FileEditScreen.exists(dstFiles.get(i));
			if (exists && conflictOption != 2 && !noConfirm) {
				if (!exists || conflictOption == 4) {
					continue;
				}
				// ask the user and wait for the answer
				activeFileBrowser.screenState = 5;
				activeFileBrowser.statusMessage = dstFiles.get(i);
				activeFileBrowser.repaint();
				// Polls every 100 ms until other code replaces -1 with an answer; the copy stalls
				// here meanwhile.
				conflictOption = -1;
				while (conflictOption == -1) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
				if (conflictOption == 2 || conflictOption == 1) {
					activeFileBrowser.screenState = 4;
					copyFileWithProgress(srcFiles.get(i), dstFiles.get(i),
							activeFileBrowser, copying, i + 1, j);
				}
				activeFileBrowser.screenState = 4;
				continue;
			}
			copyFileWithProgress(srcFiles.get(i), dstFiles.get(i),
					activeFileBrowser, copying, i + 1, j);
		}
		// Removes source folders in reverse order of discovery, so nested folders go before their
		// parents: with a/ queued before a/b/, a/b/ is deleted first.
		if (!copying) {
			i = srcDirs.size();
			for (j = 1; j <= i && !activeFileBrowser.cancelled; j++) {
				FileEditScreen.deleteFile(srcDirs.get(i - j));
			}
			i = 0;
		}
		activeFileBrowser.screenState = 0;
		// The target pane is always reloaded and its selections cleared; its cursor resets only
		// when the visible window reaches past the new list.
		activeFileBrowser.siblingBrowser.entries =
			activeFileBrowser.siblingBrowser.fileManager.listFiles(
					activeFileBrowser.siblingBrowser.currentPath);
		activeFileBrowser.siblingBrowser.selectedFlags =
			new boolean[activeFileBrowser.siblingBrowser.entries.length];
		// The cursor returns to the top when visibleRows plus topIndex exceeds the new
		// length, e.g. 10 + 5 > 12.
		if (((activeFileBrowser.siblingBrowser.visibleRows +
				activeFileBrowser.siblingBrowser.topIndex) >
				activeFileBrowser.siblingBrowser.entries.length)) {
			activeFileBrowser.siblingBrowser.cursorRow = 0;
			activeFileBrowser.siblingBrowser.topIndex = 0;
		}		if (activeFileBrowser.currentPath.startsWith(
				activeFileBrowser.siblingBrowser.currentPath)||!copying) {
			// The source pane is reloaded after a move, or when the target folder's path is a
			// prefix of its own.
			activeFileBrowser.entries = activeFileBrowser.
				fileManager.listFiles(activeFileBrowser.currentPath);
		}
		if (((activeFileBrowser.visibleRows +
				activeFileBrowser.topIndex) >
				activeFileBrowser.entries.length)) {
			activeFileBrowser.cursorRow = 0;
			activeFileBrowser.topIndex = 0;
		}
		activeFileBrowser.selectedFlags =
			new boolean[activeFileBrowser.entries.length];
		activeFileBrowser.statusMessage = "";
		activeFileBrowser.repaint();
	}

	/**
	 * Recursively queues the contents of srcPath, depth first: each subfolder goes to dstDirs, and
	 * to srcDirs when moving, before its own contents; each file goes to srcFiles and dstFiles. A
	 * listing failure leaves that folder's contents out, and a cancel stops the walk.
	 */
	static void copyDirectory(String srcPath, String dstPath,	FileBrowserCanvas browser) {
		Enumeration txt = null;
		FileConnection fb = null;
		if (srcPath.length() > 1) {
			try {
				fb = (FileConnection) Connector.open("file://" + srcPath,	Connector.READ);
				txt = fb.list("*", true);
				fb.close();
				fb = null;
			} catch (IOException e) {
				try { fb.close(); } catch (Exception e2) { }
				fb = null;
				return;
			}
		} else {
			// The path "/" is not opened as a connection; the filesystem roots are listed as its
			// entries instead.
			txt = FileSystemRegistry.listRoots();
		}
		String n;
		while (txt.hasMoreElements()) {
			if (browser.cancelled) {
				txt = null;
				return;
			}
			n = (String) txt.nextElement();
			if (n.endsWith("/")) {
				browser.statusMessage = "\u0110ang x\u01b0\u0309 li\u0301..\n" + (srcFiles.size() + dstDirs.size())
						+ "\nB\u00e2\u0301m 0 \u0111\u00ea\u0309 hu\u0309y";
				browser.repaint();
				dstDirs.add(dstPath + n);
				if (srcDirs != null) {
					srcDirs.add(srcPath + n);
				}
				copyDirectory(srcPath + n, dstPath + n, browser);
			} else {
				srcFiles.add(srcPath + n);
				dstFiles.add(dstPath + n);
			}
		}
		txt = null;
		n = null;
		fb = null;
	}

	/**
	 * Writes to dstPath plus ".sc-bak", then deletes any existing target and renames the temporary
	 * file into place, so an error before that point leaves the old target as it was. On a move
	 * the source is deleted once its data is written.
	 */
	public static void copyFileWithProgress(String srcPath,	String dstPath, FileBrowserCanvas activeFileBrowser, boolean copy, int index, int num) {
		int pos = srcPath.length();
		String n = srcPath.substring(srcPath.lastIndexOf('/') + 1, pos);
		String cp;
		if (copy) {
			cp = "Copy";
		} else {
			cp = "Chuy\u00ea\u0309n";
		}
		// Block size in bytes: a 250000-byte file gives np 2 and rest 45200, with progress 0% and
		// 33% after the two blocks and 100% before the tail.
		int sz = 102400;
		try {
			FileConnection srcFile = (FileConnection) Connector.open("file://" + srcPath);
			if (srcFile.exists() && !srcFile.canRead()) {
				activeFileBrowser.screenState = -1;
				activeFileBrowser.statusMessage = "\u0110o\u0323c l\u00f4\u0303i";
				activeFileBrowser.repaint();
				srcFile.close();
				return;
			}
			// write to a temporary file first, rename it when done
			FileConnection dstFile = (FileConnection) Connector.open("file://" + dstPath + ".sc-bak", Connector.READ_WRITE, true);
			if (dstFile.exists()) {
				dstFile.delete();
			}
			dstFile.create();
			DataOutputStream dst_m = dstFile.openDataOutputStream();
			long tot_l = srcFile.fileSize();
			DataInputStream src_m = srcFile.openDataInputStream();
			int np = (int) (tot_l / sz);
			int rest = (int) (tot_l % sz);
			activeFileBrowser.statusMessage = new StringBuffer(String.valueOf(cp))
					.append("(").append(index).append("/").append(num).append(
							")\n0%\n").append(n).append("\nB\u00e2\u0301m 0 \u0111\u00ea\u0309 hu\u0309y")
					.toString();
			activeFileBrowser.repaint();
			if (np > 0) {
				for (int j = 0; j < np; j++) {
					if (activeFileBrowser.cancelled) {
						activeFileBrowser.statusMessage = "Loa\u0323i bo\u0309";
						activeFileBrowser.repaint();
						dstFile.delete();
						src_m.close();
						dst_m.close();
						dstFile.close();
						srcFile.close();
						activeFileBrowser.screenState = 0;
						activeFileBrowser.statusMessage = "";
						activeFileBrowser.repaint();
						return;
					}
					byte[] buf = new byte[sz];
					src_m.readFully(buf, 0, sz);
					dst_m.write(buf);
					dst_m.flush();
					activeFileBrowser.statusMessage = new StringBuffer(String
							.valueOf(cp)).append("(").append(index).append(
							"/").append(num).append(")\n").append(j * 100 / (np + 1)).append(
							"%\n").append(n).append("\nB\u00e2\u0301m 0 \u0111\u00ea\u0309 hu\u0309y")
							.toString();
					activeFileBrowser.repaint();
				}
			}
			
			if (rest > 0) 
				// the part of the file after the last full block
			{
				byte[] buf = new byte[rest];
				src_m.readFully(buf, 0, rest);
				activeFileBrowser.statusMessage = new StringBuffer(String.valueOf(cp))
						.append("(").append(index).append("/").append(num)
						.append(")\n100%\n").append(n).append(
								"\nB\u00e2\u0301m 0 \u0111\u00ea\u0309 hu\u0309y").toString();
				activeFileBrowser.repaint();
				dst_m.write(buf);
				dst_m.flush();
			}
			src_m.close();
			dst_m.close();
			// Each removed source moves the active pane's cursor back one row, but not above the
			// top row.
			if (!copy) {
				srcFile.delete();
				// When the list is longer than a screen and the window already reaches its end,
				// the window scrolls up instead of the cursor moving.
				if (activeFileBrowser.entries.length > activeFileBrowser.visibleRows
						&& (activeFileBrowser.topIndex + activeFileBrowser.visibleRows) > activeFileBrowser.entries.length - 1) {
					activeFileBrowser.topIndex = activeFileBrowser.topIndex - 1;
				} else if (activeFileBrowser.cursorRow > 0) {
					activeFileBrowser.cursorRow = activeFileBrowser.cursorRow - 1;
				}
			}
			srcFile.close();
			FileConnection oldFile = (FileConnection) Connector.open("file://" + dstPath, Connector.READ_WRITE, true);
			if (oldFile.exists()) {
				oldFile.delete();
			}
			oldFile.close();
			// rename takes only the name after the last "/", so the file stays in the target
			// folder.
			dstFile.rename(dstPath.substring(dstPath.lastIndexOf('/') + 1, dstPath.length()));
			dstFile.close();
		} catch (Exception e) {
			activeFileBrowser.statusMessage = "L\u00f4\u0303i!\n" + e.toString();
			activeFileBrowser.screenState = -1;
			activeFileBrowser.repaint();
			activeFileBrowser.cancelled = true;
		}

	}
}
