/*
 * Shows the entries of a zip archive as a browsable directory tree on a FileBrowserCanvas, whose
 * path, entry array, cursor and selection flags it rewrites in place. load reads all entry names
 * once through ZipReader and switches the canvas into archive mode. enter and select then move
 * between directories by filtering the stored names with currentDir as a prefix, while the "..."
 * entry climbs one level or, at the archive root, restores the canvas listing saved by load.
 */
import java.util.Vector;

public class ArchiveBrowser
{

    String path;
    String currentDir;
    String rootName;
    public Vector entries;
    public StringList entryList;
    public int indices[];
    public int entryCount;
    FileBrowserCanvas state;

    /**
     * s is a full directory path such as "a/b/": the slash search skips the trailing one, giving i
     * = 2, currentDir "a/" and entry "b/", which select then appends to reach "a/b/".
     */
    public void enter(String s)
    {
        int i = s.lastIndexOf('/', s.length() - 2) + 1;
        currentDir = s.substring(0, i);
        state.currentPath = rootName + ">>" + currentDir;
        state.entries[state.cursorRow + state.topIndex] = s.substring(i, s.length());
        select();
    }

    public void select()
    {
        String s = state.entries[state.cursorRow + state.topIndex];
        // Names ending in "/" are directories; plain files and other names fall through without
        // any change.
        if(s.endsWith("/"))
        {
            currentDir += s;
            state.currentPath += s;
            state.entries = listEntries(currentDir);
            state.selectedFlags = new boolean[state.entries.length];
            state.cursorRow = state.topIndex = 0;
        } else
        if(s.equals("..."))
            if(currentDir.length() != 0)
            {
                int i;
                // With currentPath "x.zip>>a/b/" this finds the slash after "a", keeps "b/" in s
                // to refocus it, and cuts both paths back by one level; a top-level directory has
                // no such slash and resets to the root.
                if((i = state.currentPath.lastIndexOf('/', state.currentPath.length() - 2)) != -1)
                {
                    s = state.currentPath.substring(i + 1, state.currentPath.length());
                    state.currentPath = state.currentPath.substring(0, i + 1);
                    currentDir = currentDir.substring(0, currentDir.lastIndexOf('/', currentDir.length() - 2) + 1);
                } else
                {
                    state.currentPath = rootName + ">>";
                    s = currentDir;
                    currentDir = "";
                }
                state.entries = listEntries(currentDir);
                BrowserActions.focusItem(s, state);
                state.selectedFlags = new boolean[state.entries.length];
            } else
            {
                // At the archive root "..." leaves the archive and relists the folder that load
                // saved.
                state.inArchive = false;
                state.currentPath = state.savedPath;
                state.entries = state.fileManager.listFiles(state.currentPath);
                state.selectedFlags = new boolean[state.entries.length];
                BrowserActions.focusItem(rootName, state);
            }
    }

    public void load()
    {
        try
        {
            ZipReader reader = new ZipReader("file://" + path);
            entries = reader.getEntries();
            if(entries == null)
            {
                state.statusMessage = "Kh\u00f4ng m\u01a1\u0309 \u0111c file ne\u0301n na\u0300y";
                state.screenState = -1;
                return;
            }
            int i = entries.size();
            boolean skipReader = false;
            // The first vector element can be the reader itself; it is skipped so that indices[j]
            // maps list position j back to its vector index, e.g. indices[0] is 1.
            if(entries.elementAt(0) == reader)
                skipReader = true;
            entryList = new StringList();
            indices = new int[i - (skipReader ? 1 : 0)];
            int j = 0;
            for(int k = skipReader ? 1 : 0; k < i; k++)
            {
                ZipEntry entry = (ZipEntry)entries.elementAt(k);
                entryList.add(new String(entry.getNameBytes(), "utf-8"));
                indices[j++] = k;
            }

            entryCount = entryList.size();
            reader.close();
            // savedPath is where "..." at the root returns.
            state.inArchive = true;
            state.savedPath = state.currentPath;
            rootName = path.substring(path.lastIndexOf('/') + 1, path.length());
            state.currentPath = rootName + ">>";
            currentDir = "";
            state.entries = listEntries(currentDir);
            state.selectedFlags = new boolean[state.entries.length];
            state.cursorRow = state.topIndex = 0;
        }
        catch(Exception exception)
        {
            // Any failure while reading leaves the canvas on the same error state as an unreadable
            // archive.
            state.statusMessage = "Kh\u00f4ng m\u01a1\u0309 \u0111c file ne\u0301n na\u0300y";
            state.screenState = -1;
        }
    }

    public String[] listEntries(String s)
    {
        StringList list = filterEntries(s);
        int i = list.size();
        String names[] = new String[i];
        for(int j = 0; j < i; j++)
            names[j] = list.get(j);

        s = null;
        return names;
    }

    public StringList filterEntries(String s)
    {
        // An empty prefix means the archive root, so every stored name is grouped directly.
        if(s.length() < 1)
            return buildListing(entryList);
        StringList matches = new StringList();
        for(int i = 0; i < entryCount; i++)
        {
            String s1 = entryList.get(i);
            // Names under the prefix are kept relative to it, so "a/b.txt" under "a/" becomes
            // "b.txt".
            if(s1.startsWith(s))
                matches.add(s1.substring(s.length(), s1.length()));
        }

        return buildListing(matches);
    }

    // Starts with "...", puts each subdirectory once right after it and appends plain files;
    // seen directories are kept in s as "*name/*name/*".
    StringList buildListing(StringList source)
    {
        StringList listing = new StringList();
        listing.add("...");
        // i is the insertion point for the next directory, keeping directories after "..." in
        // first-seen order and ahead of all files.
        int i = 1;
        String s = "*";
        int j = source.size();
        for(int k = 0; k < j; k++)
        {
            String s1 = source.get(k);
            if(s1.indexOf("/") < 0)
                listing.add(s1);
            else
            if(s.indexOf("*" + dirPrefix(s1) + "*") < 0)
            {
                listing.insertAt(dirPrefix(s1), i);
                i++;
                s += dirPrefix(s1) + "*";
            }
        }

        return listing;
    }

    String dirPrefix(String s)
    {
        // Returns text up to and including the first slash, e.g. "a/" for "a/b/c.txt".
        return s.substring(0, s.indexOf("/") + 1);
    }

    public ArchiveBrowser(String s, FileBrowserCanvas canvas)
    {
        state = canvas;
        path = s;
    }
}
