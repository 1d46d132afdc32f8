public class FileOperationThread implements Runnable {
	
	String bufferLine;
	
	boolean moveToPath;
	
	StringList queufiles;
	
	FileBrowserCanvas countString;
	
	public static Thread worker;
	
	public void run() {
		if ( bufferLine != null ) {
			FileCopier.startCopy( bufferLine, countString, moveToPath );
		} else {
			FileCopier.copyFiles( queufiles, countString, moveToPath );
		}
	}
	
	/**
	 * Fields are set before start(), so run() sees them. worker keeps only the latest thread.
	 */
	public FileOperationThread( String s, FileBrowserCanvas p, boolean m ) {
		worker = new Thread( this );
		bufferLine = s;
		countString = p;
		moveToPath = m;
		worker.start();
	}
	
	public FileOperationThread( StringList list, FileBrowserCanvas p, boolean m ) {
		worker = new Thread( this );
		countString = p;
		queufiles = list;
		moveToPath = m;
		worker.start();
	}
	
}
