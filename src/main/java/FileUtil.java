/*
 * Reads whole files through the MIDP file connection API and collects file paths by walking
 * directories recursively. readFile returns a file's bytes, or null on any failure. walkTree walks
 * the entry listing of an ArchiveBrowser, and walkFileSystem walks device file systems, starting
 * from the roots when the path is one character or shorter. Both descend into each entry ending in
 * '/' and add the path of every other entry, built onto the result prefix, to the caller's
 * StringList.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileUtil {

    /**
     * Read file on absolute path and return its contents as bytes.
     */
    public static byte[] readFile(final String fullFilePath) {
        try {
            final FileConnection fc = (FileConnection) Connector.open(fullFilePath);
            // The size is cast to int, and the whole file is read into one array of exactly that
            // size.
            final int fileSize = (int) fc.fileSize();
            final DataInputStream dis = fc.openDataInputStream();
            final byte[] rawdata = new byte[fileSize];
            dis.readFully(rawdata);
            dis.close();
            fc.close();
            return rawdata;
        } catch (final Exception e) {
            // Any failure, including a missing file, returns null instead of throwing, so callers
            // must check for null.
            return null;
        }
    }

    public static void walkTree(final String firstLevelRelative,
            final String resultRelative, final StringList results,
            final ArchiveBrowser browser) {

        final String[] pathFiles = browser.listEntries(firstLevelRelative);
        final int max = pathFiles.length;
        for (int i = 0; i < max; i++) {
            // if directory was found before we walk the tree again
            if (pathFiles[i].endsWith("/")) {
                // Both prefixes grow by the directory name; e.g. entry "b/" under "a/" with result
                // prefix "" recurses on "a/b/" and "b/", so file "c" there is added as "b/c".
                walkTree(firstLevelRelative + pathFiles[i], resultRelative + pathFiles[i],
                        results, browser);
            } else {
                results.add(resultRelative + pathFiles[i]);
            }
        }

    }

    public static void walkFileSystem(final String firstLevelAbsolute,
            final String resultRelative, final StringList results) {
        Enumeration fileList = null;
        FileConnection fc = null;
        // A path of length 0 or 1 lists the file system roots instead of opening a connection.
        if (firstLevelAbsolute.length() > 1) {
            try {
                fc = (FileConnection) Connector.open("file://" + firstLevelAbsolute,
                        Connector.READ);
                // The "*" filter with true matches every entry, hidden ones included.
                fileList = fc.list("*", true);
                fc.close();
            } catch (final IOException e) {
            }
        } else {
            // List roots
            try {
                fileList = FileSystemRegistry.listRoots();
            } catch (final SecurityException e) {
            }
        }

        // If opening, listing or root enumeration failed, fileList stays null and this level adds
        // nothing.
        if (fileList != null) {
            while (fileList.hasMoreElements()) {
                final String file = (String) fileList.nextElement();

                // if directory was found before we walk the tree again
                if (file.endsWith("/")) {

                    walkFileSystem(firstLevelAbsolute + file, resultRelative + file,
                            results);
                } else {
                    results.add(resultRelative + file);
                }
            }
        }

    }

}
