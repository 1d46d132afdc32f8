import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * This screen presents detailed information about files and directories.
 */
public class FileScanner implements Runnable, CommandListener {

    /** Form to display */
    Form mForm;
    /** Command to confirm the attribute changes */
    Command mCmdOk;
    /** Inputs for the file attributes */
    ChoiceGroup mAttrChoice;
    /** Thread for scanning directories (could take a while) */
    Thread mThread;
    /** Tracks the current attributes */
    boolean[] mAttrFlags;
    /** Communication with the browser through shared data. */
    FileBrowserCanvas mBrowser;
    /** The file connection being inspected */
    FileConnection mFile;
    /** The path to the file to gather information about */    
    String mPath;
    /** The total size of all files in the folder tree */
    long mTotalSize;
    /** Number of files seen so far */
    int mFileCnt;
    /** Number of directories seen so far */
    int mDirCnt;
    /**
     * Run the scanning thread.
     */
    public void run() {
        // Read, write, & hidden may not be supported and can be silently ignored
        String choices[] = { "\u0110o\u0323c", "Ghi", "\u00c2\u0309n"};
        // The three choices match mAttrFlags indices 0 read, 1 write and 2 hidden, and
        // commandAction applies them back in that same order.
        mAttrChoice = new ChoiceGroup("", Choice.MULTIPLE, choices, null);
        mForm = new Form("Create by Minh Khoa");
        // Add a cancel and done command to the form
        mForm.addCommand(new Command("Hu\u0309y", Command.EXIT, 2));
        mForm.addCommand(mCmdOk = new Command("Ok", Command.OK, 2));
        mAttrFlags = new boolean[3];
        try {
            // Open the file and find out its attributes
            mFile = (FileConnection) Connector.open("file://" + mPath);
            mAttrFlags[0] = mFile.canRead();
            mAttrFlags[1] = mFile.canWrite();
            mAttrFlags[2] = mFile.isHidden();
            String title;
            String size;
            // A trailing slash marks a directory, following the FileConnection naming convention.
            if (mPath.endsWith("/")) { 
                // For a directory, scan all the files
                String u =  mPath.substring(0,mPath.length()-1);
                int a = u.lastIndexOf('/');
                int b = a+1;
                title = "T\u00ean th\u01b0 mu\u0323c:\n"+ u.substring(b,u.length())+"\n\nVi\u0323 tri\u0301: \n"+u.substring(0,b);
                // These totals are fields that scanDirectory adds to, so they must start at zero
                // for each scan.
                mTotalSize = mFileCnt = mDirCnt = 0;
                // Clearing the flag first stops a cancel left over from an earlier scan from
                // ending this one at once.
                mBrowser.cancelled = false;
                mBrowser.screenState = 4;
                // Perform a recursive scan of the directory
                scanDirectory(mPath);
                mBrowser.screenState = 0;
                // A cancelled scan returns without showing the form, so commandAction never runs
                // for it and the connection is closed here.
                if (mBrowser.cancelled) {
                    mFile.close();
                    return;
                }
                size = formatSize(mTotalSize)+"\nS\u00f4\u0301 file\uff1a\n" + mFileCnt
                        + "\n\nS\u00f4\u0301 file ne\u0301n:\n" + mDirCnt+"\n ";
            } 
            else {
                // For a single file, just display the size
            	int a = mPath.lastIndexOf('/');
            	int b = a+1;
                title = "File name:\n"+mPath.substring(b,mPath.length())+"\n\nVi\u0323 tri\u0301: \n"+mPath.substring(0,b);
                size = formatSize(mFile.fileSize());
            }
            mForm.append(title+"\n\n"+size);
        } catch (Exception e) { }
        // Add the file attribute choices
        mAttrChoice.setSelectedFlags(mAttrFlags);
        mAttrChoice.setSelectedFlags(mAttrFlags);
        // This is also reached when opening or scanning failed. The form then holds only the
        // checkboxes, and any flag not yet read stays false.
        mForm.append(mAttrChoice);
        // Display the completed form
        Display.getDisplay(MrAn.instance).setCurrent(mForm);
        mForm.setCommandListener(this);
    }
    /**
     * Called to process user actions when the form is dismissed.
     * @param c the command used to exit the form
     * @param d the form
     */
    public void commandAction(Command c, Displayable d) {
        // Only OK applies the attributes. Any other command just closes the connection and returns
        // to the browser.
        if (c == mCmdOk) {
            // Set the new file attributes
            mAttrChoice.getSelectedFlags(mAttrFlags);
            // The setters share one try, so one failing setter skips the setters after it.
            try {
                mFile.setReadable(mAttrFlags[0]);
                mFile.setWritable(mAttrFlags[1]);
                mFile.setHidden(mAttrFlags[2]);
            } catch (Exception ex) { }
        }
        try {
            // Free the file connection
            if (mFile != null) mFile.close();
        } catch (Exception ex) { }
        Display.getDisplay(MrAn.instance).setCurrent(mBrowser);
    }
    /**
     * Prints the size of a file in an easy to read format.
     *
     * @param size the file size in bytes
     * @return a readable size string
     */
    public String formatSize(long size) {
        // The decimal is truncated, not rounded. For example, 1536 gives "1.5KB(1536)", while
        // exactly 1024 still prints as "1024B".
        String code = "Size: \n";
        if (size <= 1024) {
            return code+ size+"B\n";
        } 
        else if (size <= 1024*1024) {
            return code+ (int) (size/1024)+ "."+ (int)(size%1024 *10/1024)+"KB("+ size+")\n";
        } 
        else if (size <= 1024*1024*1024) {
            return code+ (int) (size/(1024*1024))+ "."+ (int)(size % (1024*1024 )
                    *10/(1024*1024))+"MB("+size+")\n";
        } 
        else {
            return code+(int) (size/(1024*1024*1024))+ "."+ (int)(size % (1024*1024*1024)
                    * 10 / (1024*1024*1024)) +"GB("+size+")\n";
        }
    }
    /**
     * Recursively scan a directory and update the progress screen.
     * @param dirname the directory to scan
     */
    public void scanDirectory(String dirname) {
        Enumeration e = null;
        FileConnection l = null;
        // A path longer than the root is listed directly
        if (dirname.length() > 1) {
            try {
                // Open the directory and get all the files inside
                FileConnection c = (FileConnection) Connector.open("file://" + dirname,
                        Connector.READ);
                // The true argument includes hidden entries. Directory names end in a slash, which
                // is how the loop tells them apart from files.
                e = c.list("*", true);
                c.close();
            } catch (IOException ex) {
                // An unreadable directory is skipped, but the caller has already counted it in
                // mDirCnt.
                return;
            }
           
            
        } 
        else {
            // List the root volumes in the file system
            try {
                e = FileSystemRegistry.listRoots();
            } catch (SecurityException ex) {
                return;
            }
        }
        while (e.hasMoreElements()) {
            // Check if the "cancel" command has been issued
            if (mBrowser.cancelled) {
                return;
            }
            // Build up the absolute file name to pass to the recursive call
            String fn = (String) e.nextElement();
            if (fn.endsWith("/")) {
                // Update the progress screen
                mDirCnt++;
                // The progress text is refreshed only when a directory is entered, so the shown
                // file count can lag behind.
                mBrowser.statusMessage= "\u0110ang x\u01b0\u0309 li\u0301 file..\n"+ mFileCnt+ "\nB\u00e2\u0301m 0 \u0111\u00ea\u0309 hu\u0309y";
                mBrowser.repaint();
                // Recursively update all files in this sub-directory
                scanDirectory(dirname+fn);
            } else {
                // Update the totals for the file
                mFileCnt++;
                try {
                    // A file whose size cannot be read is still counted, but adds no bytes.
                    FileConnection c2 = (FileConnection) Connector.open(
                            "file://" + dirname+fn);
                    mTotalSize += c2.fileSize();
                    c2.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    /**
     * Starts gathering information about the given path.
     * @param path the path to inspect
     * @param browser the browser to return to
     */
    public FileScanner(String path, FileBrowserCanvas browser) {
        mBrowser = browser;
        mPath = path;
        mThread = new Thread(this);
        mThread.start();
    }
}
