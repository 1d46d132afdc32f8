/*
 * Deletes a list of entries from the active pane's folder, showing progress through the pane's
 * statusMessage and screenState. deleteAll queues each entry and, via deleteDirectory, everything
 * inside folders, then deletes the queue from last to first, stopping on cancel or at the first
 * failure. Afterwards it reloads the active pane and moves the other pane out of a deleted folder
 * it was showing.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileDeleter {
	
	/**
	 * Full paths in discovery order; a folder always comes before anything inside it, which the
	 * reverse deletion loop relies on.
	 */
	static StringList deleteList;
	
	/**
	 * n is a name relative to the active pane's folder.
	 */
	public static void startDelete(String n, FileBrowserCanvas activeFileBrowser) {
		StringList list = new StringList();
		list.add(n);
		deleteAll( list, activeFileBrowser );
		list = null;
	}
	
	public static void deleteAll(StringList list, FileBrowserCanvas activeFileBrowser) {
		activeFileBrowser.statusMessage = "\u0110amg x\u01b0\u0309 li\u0301..\n\nB\u1ea5m 0 \u0111\u1ec3 h\u1ee7y";
		activeFileBrowser.repaint();
		String n = "";
		deleteList = new StringList();
		int i = 0;
		int j = list.size();
		activeFileBrowser.cancelled = false;
		activeFileBrowser.screenState = 4;
		// deleted folders, each surrounded by spaces
		String detectLoop = " ";
		for ( i = 0; i < j; i++) {
			n = list.get( i );
			n = activeFileBrowser.currentPath + n;
			deleteList.add( n );
			if (n.endsWith("/")) {
				deleteDirectory( n, activeFileBrowser );
				detectLoop = detectLoop + n + " ";
			}
		}
		n = null;
		j = deleteList.size();
		// delete in reverse order so folder contents go before the folder
		for ( i = 1; i <= j; i++ ) {
			if ( activeFileBrowser.cancelled ){
				
				activeFileBrowser.screenState = 0;
				activeFileBrowser.statusMessage = "";
				activeFileBrowser.repaint();
				
				return;
			}
			n = deleteList.get( j - i);
			// A failed delete stops the whole run with an error; entries already removed stay
			// removed.
			if ( !FileEditScreen.deleteFile( n ) ) {
				activeFileBrowser.screenState = -1;
				activeFileBrowser.statusMessage = "L\u1ed7i! " + n + "\nXo\u0301a kh\u00f4ng";
				activeFileBrowser.repaint();
				return;
			} else {
				activeFileBrowser.statusMessage = new StringBuffer("X\u00f3a (").
						append( i ).append("/").append( j ).append(")\n").
						append( n ).append("\nB\u00e2\u0301m 0 \u0111\u00ea\u0309 hu\u0309y").toString();
				activeFileBrowser.repaint();
			}
		}
		activeFileBrowser.screenState = 0;
		activeFileBrowser.entries =
			activeFileBrowser.fileManager.listFiles(
					activeFileBrowser.currentPath);
		activeFileBrowser.selectedFlags =
			new boolean[activeFileBrowser.entries.length];
		if (((activeFileBrowser.visibleRows +
				activeFileBrowser.topIndex) >
				activeFileBrowser.entries.length)) {
			activeFileBrowser.cursorRow = 0;
			activeFileBrowser.topIndex = 0;
		}
		// With both panes on the same folder, the other pane shares the reloaded names array but
		// keeps its own selection flags.
		if (activeFileBrowser.currentPath.equals(
				activeFileBrowser.siblingBrowser.currentPath)) {
			activeFileBrowser.siblingBrowser.entries =
				activeFileBrowser.entries;
		}
		// the other browser showed a deleted folder
		if ( detectLoop.indexOf( " " + activeFileBrowser.siblingBrowser.currentPath + " ") > -1) {
			// Matching against the space-wrapped list counts only an exact path, so a deleted a/
			// does not match a pane showing a/b/.
			activeFileBrowser.siblingBrowser.currentPath = activeFileBrowser.currentPath;
			activeFileBrowser.siblingBrowser.entries = activeFileBrowser.entries;
			activeFileBrowser.siblingBrowser.selectedFlags =
				new boolean[activeFileBrowser.entries.length];
		}
		j = 0;
		detectLoop = null;
		if (((activeFileBrowser.siblingBrowser.visibleRows +
				activeFileBrowser.siblingBrowser.topIndex) >
				activeFileBrowser.siblingBrowser.entries.length)) {
			activeFileBrowser.siblingBrowser.cursorRow = 0;
			activeFileBrowser.siblingBrowser.topIndex = 0;
		}
		activeFileBrowser.statusMessage = "";
		activeFileBrowser.repaint();
	}

	/**
	 * Appends every entry under srcPath, hidden ones included, to deleteList and recurses into
	 * each subfolder right after adding it. At "/" it lists the filesystem roots; a listing error
	 * leaves that folder's contents unqueued, and a cancel stops the walk.
	 */
	static void deleteDirectory(String srcPath, FileBrowserCanvas activeFileBrowser) {
		Enumeration txt = null;
		FileConnection fb = null;
		if (srcPath.length() > 1) {
			try {
				fb = (FileConnection) Connector.open("file://" + srcPath,
						Connector.READ);
				txt = fb.list("*", true);
				fb.close();
				fb = null;
			} catch (IOException e) {
				try { fb.close(); } catch (Exception e2) { }
				fb = null;
				return;
			}
		} else {
			txt = FileSystemRegistry.listRoots();
		}
		String n;
		while ( txt.hasMoreElements() ) {
			if ( activeFileBrowser.cancelled ){
				txt = null;
				return;
			}
			n = (String) txt.nextElement();
			deleteList.add( srcPath + n );
			if (n.endsWith("/")) {
				activeFileBrowser.statusMessage = "\u0110ang x\u01b0\u0309 li\u0301.. " + deleteList.size() + "\n" + "B\u00e2\u0301m 0 \u0111\u00ea\u0309 hu\u0309y";
				activeFileBrowser.repaint();
				deleteDirectory(srcPath + n, activeFileBrowser);
			}
		}
	}
}
