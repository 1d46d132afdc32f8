/**
 * Runs one copy or move on a new background thread started by either constructor; a single path
 * goes to startCopy, a list to copyFiles. worker holds the most recently started thread.
 */
public class FileOperationThread implements Runnable {
	
	String path;
	
	boolean copy;
	
	StringList files;
	
	FileBrowserCanvas browser;
	
	public static Thread worker;
	
	public void run() {
		if ( path != null ) {
			FileCopier.startCopy( path, browser, copy );
		} else {
			FileCopier.copyFiles( files, browser, copy );
		}
	}
	
	public FileOperationThread( String s, FileBrowserCanvas p, boolean m ) {
		worker = new Thread( this );
		path = s;
		browser = p;
		copy = m;
		worker.start();
	}
	
	public FileOperationThread( StringList list, FileBrowserCanvas p, boolean m ) {
		worker = new Thread( this );
		browser = p;
		files = list;
		copy = m;
		worker.start();
	}
	
}
