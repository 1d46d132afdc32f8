/**
 * Key handlers for the file-browser panels; each takes a raw key code and the panel it came from,
 * and passes the code through KeyMapper.mapKeyCode before choosing what to do. The move, copy and
 * delete handlers act on the marked items when any are marked, or else on the entry under the
 * cursor. They hand folders and groups of items to worker threads and handle a single file
 * directly. A copy into an archive open in the sibling panel goes to ArchiveInstaller.
 * handleNavigation moves the cursor and the window, toggles marks and opens entries.
 */
public final class KeyActions {
    /**
     * Sets the static FileCopier.conflictOption: mapped keys 5 to 8 give options 1 to 4, and
     * mapped key 4 gives option 0 and also sets the cancel flag. Any other key leaves the option
     * unchanged.
     */
    public static void chooseConflictOption(final int key, final FileBrowserCanvas browser) {
        switch (KeyMapper.mapKeyCode(key)) {
            case 4: {
                FileCopier.conflictOption = 0;
                browser.cancelled = true;
                break;
            }
            case 5: {
                FileCopier.conflictOption = 1;
                break;
            }
            case 6: {
                FileCopier.conflictOption = 2;
                break;
            }
            case 7: {
                FileCopier.conflictOption = 3;
                break;
            }
            case 8: {
                FileCopier.conflictOption = 4;
                break;
            }
            default:
                break;
        }
    }

    public static void cancelOperation(final int key, final FileBrowserCanvas browser) {
        // Only mapped key 4 sets the cancel flag; other keys are ignored, and the flag is never
        // cleared here.
        if (KeyMapper.mapKeyCode(key) != 4) {
            return;
        }
        browser.cancelled = true;
    }

    /**
     * Mapped keys 17 and 19 confirm; any other key returns to screen state 0. Marked items and
     * folders go to a FileOperationThread. A single file is moved to the sibling panel's folder
     * under the same name.
     */
    public static void moveEntries(final int key, final FileBrowserCanvas browser) {
        if (KeyMapper.mapKeyCode(key) != 17 && KeyMapper.mapKeyCode(key) != 19) {
            browser.screenState = 0;
            return;
        }
        // The cancel flag is cleared before a new operation starts, so a cancel left from an
        // earlier operation does not stop this one.
        browser.cancelled = false;

        if (BrowserActions.countSelected(browser) != 0) {
            new FileOperationThread(BrowserActions.getSelectedItems(browser), browser, false);
        } else if (browser.entries[browser.cursorRow + browser.topIndex].endsWith("/")) {
            new FileOperationThread(browser.entries[browser.cursorRow + browser.topIndex],
                    browser, false);
        } else {
            new SingleFileCopier("file://" + browser.currentPath
                    + browser.entries[browser.cursorRow + browser.topIndex],
                    "file://" + browser.siblingBrowser.currentPath
                            + browser.entries[browser.cursorRow + browser.topIndex],
                    browser, false);
        }
    }

    /**
     * Same dispatch as moveEntries, except that each worker gets true as its last argument where
     * moveEntries passes false.
     */
    public static void copyEntries(final int key, final FileBrowserCanvas browser) {
        if (KeyMapper.mapKeyCode(key) != 17 && KeyMapper.mapKeyCode(key) != 19) {
            browser.screenState = 0;
            return;
        }
        // When the sibling panel is browsing inside an archive, the work goes to
        // ArchiveInstaller.start with this panel as the source instead of the plain copy.
        if (browser.siblingBrowser.inArchive) {
            MrAn.instance.archiveInstaller.start(browser);
            return;
        }
        browser.cancelled = false;

        if (BrowserActions.countSelected(browser) != 0) {
            new FileOperationThread(BrowserActions.getSelectedItems(browser), browser, true);
        } else if (browser.entries[browser.cursorRow + browser.topIndex].endsWith("/")) {
            new FileOperationThread(browser.entries[browser.cursorRow + browser.topIndex],
                    browser, true);
        } else {
            new SingleFileCopier("file://" + browser.currentPath
                    + browser.entries[browser.cursorRow + browser.topIndex],
                    "file://" + browser.siblingBrowser.currentPath
                            + browser.entries[browser.cursorRow + browser.topIndex],
                    browser, true);
        }
    }

    /**
     * Confirm keys delete. Marked items and folders are handed to a DeleteThread. A single file is
     * deleted here and the listing is refreshed.
     */
    public static void deleteEntry(final int key, final FileBrowserCanvas browser) {
        // Only mapped keys 17 and 19 delete; any other key just returns the panel to state 0.
        if (KeyMapper.mapKeyCode(key) == 17 || KeyMapper.mapKeyCode(key) == 19) {
            if (BrowserActions.countSelected(browser) != 0) {
                new DeleteThread(BrowserActions.getSelectedItems(browser), browser);
            } else if (browser.entries[browser.cursorRow + browser.topIndex].endsWith("/")) {
                new DeleteThread(browser.entries[browser.cursorRow + browser.topIndex],
                        browser);
            } else {
                // A failed single deletion sets state -1 and returns before the final reset to 0,
                // so the error stays on screen.
                if (!FileEditScreen.deleteFile(browser.currentPath
                        + browser.entries[browser.cursorRow + browser.topIndex])) {
                    browser.statusMessage = "X\u00f3a th\u1ea5t b\u1ea1i!";
                    browser.screenState = -1;
                    browser.repaint();
                    return;
                }
                // Runs before the list is re-read, so the length is still the old one. If the
                // window already reaches the last entry, the window moves up one; otherwise the
                // cursor moves up one row, unless it is on the top row.
                if (browser.entries.length > browser.visibleRows
                        && browser.topIndex + browser.visibleRows > browser.entries.length - 1) {
                    // With 10 entries, 5 visible rows, topIndex 5 and cursorRow 4, deleting entry
                    // 9 sets topIndex to 4, which leaves the cursor on entry 8, the new last
                    // entry.
                    --browser.topIndex;
                } else if (browser.cursorRow > 0) {
                    --browser.cursorRow;
                }
                browser.screenState = 0;
                browser.entries = browser.fileManager.listFiles(browser.currentPath);
                browser.selectedFlags = new boolean[browser.entries.length];
                // A sibling panel on the same folder shares the new array and gets fresh marks.
                // Its window goes back to the top only if it would reach past the end: at topIndex
                // 5 with 5 rows and 9 entries left, 10 > 9 resets it.
                if (browser.currentPath.equals(browser.siblingBrowser.currentPath)) {
                    browser.siblingBrowser.entries = browser.entries;
                    browser.siblingBrowser.selectedFlags = new boolean[browser.entries.length];
                    if (browser.siblingBrowser.topIndex + browser.siblingBrowser.visibleRows > browser.entries.length) {
                        browser.siblingBrowser.cursorRow = 0;
                        browser.siblingBrowser.topIndex = 0;
                        browser.siblingBrowser.repaint();
                    }
                }
                browser.repaint();
            }
        }
        // Reached after a hand-off to a thread, after a single deletion and for any non-confirm
        // key.
        browser.screenState = 0;
    }

    /**
     * Throughout, topIndex is the first visible row and cursorRow the cursor row inside the
     * window. The entry under the cursor is their sum.
     */
    public static void handleNavigation(final int key, final FileBrowserCanvas browser) {
        switch (KeyMapper.mapKeyCode(key)) {
            // Mapped key 0 moves up. When every entry fits in the window, the cursor wraps from
            // the first entry to the last.
            case 0: {
                if (browser.entries.length <= browser.visibleRows) {
                    --browser.cursorRow;
                    if (browser.cursorRow < 0) {
                        browser.cursorRow = browser.entries.length - 1;
                    }
                } else {
                    // In a longer list, the window scrolls up when the cursor leaves the top row,
                    // and from the very top it wraps to the last page. With 20 entries and 8 rows,
                    // topIndex 0 and cursorRow 0 become topIndex 12 and cursorRow 7, which is
                    // entry 19.
                    --browser.cursorRow;
                    if (browser.cursorRow < 0) {
                        --browser.topIndex;
                        browser.cursorRow = 0;
                        if (browser.topIndex < 0) {
                            browser.topIndex = browser.entries.length - browser.visibleRows;
                            browser.cursorRow = browser.visibleRows - 1;
                        }
                    }
                }
                break;
            }
            case 1: {
                // Mapped key 1 moves down and mirrors key 0: a short list wraps to the first
                // entry, and a long one scrolls the window and wraps to the top after the last
                // entry.
                if (browser.entries.length <= browser.visibleRows) {
                    ++browser.cursorRow;
                    if (browser.cursorRow > browser.entries.length - 1) {
                        browser.cursorRow = 0;
                    }
                } else {
                    ++browser.cursorRow;
                    if (browser.cursorRow > browser.visibleRows - 1) {
                        ++browser.topIndex;
                        browser.cursorRow = browser.visibleRows - 1;
                        if (browser.topIndex > browser.entries.length - browser.visibleRows) {
                            browser.topIndex = 0;
                            browser.cursorRow = 0;
                        }
                    }
                }
                break;
            }
            case 2: {
                // Mapped key 2 pages up. The first press only moves the cursor to the top row;
                // after that, the window goes back one page but not below 0. With 8 rows, topIndex
                // 10 gives 2 and topIndex 5 gives 0.
                if (browser.cursorRow != 0) {
                    browser.cursorRow = 0;
                } else if (browser.entries.length > browser.visibleRows) {
                    if (browser.topIndex > browser.visibleRows) {
                        browser.topIndex -= browser.visibleRows;
                    } else {
                        browser.topIndex = 0;
                    }
                    browser.cursorRow = 0;
                } else {
                    browser.cursorRow = 0;
                }
                break;
            }
            case 3: {
                // Mapped key 3 pages down. The first press moves to the bottom row; after that,
                // the window goes forward one page, clamped so the last page fills it. With 20
                // entries and 8 rows, topIndex 8 gives 16, and 16 + 8 >= 20 clamps it to 12. A
                // short list jumps to its last entry.
                if (browser.entries.length > browser.visibleRows) {
                    if (browser.cursorRow != browser.visibleRows - 1) {
                        browser.cursorRow = browser.visibleRows - 1;
                    } else {
                        browser.topIndex += browser.visibleRows;
                        if (browser.topIndex + browser.visibleRows >= browser.entries.length) {
                            browser.topIndex = browser.entries.length - browser.visibleRows;
                        }
                    }
                } else {
                    browser.cursorRow = browser.entries.length - 1;
                }
                break;
            }
            case 4: {
                final int selectedIndex = browser.cursorRow + browser.topIndex;
                // Mapped key 4 toggles the mark on the entry under the cursor, then handles raw
                // key 6 as another key press. Entry 0 is left unmarked unless currentPath is at
                // most one character long.
                if (selectedIndex == 0 && browser.currentPath.length() > 1) {
                    handleNavigation(6, browser);
                    break;
                }
                browser.selectedFlags[selectedIndex] = !browser.selectedFlags[selectedIndex];
                handleNavigation(6, browser);
                break;
            }
            // In an archive its browser handles selection. Otherwise folders, "...", archives and
            // class files are each opened differently.
            case 19: {
                browser.repeatIdle = true;
                if (browser.inArchive) {
                    browser.archive.select();
                    return;
                }
                final int selectedIndex = browser.cursorRow + browser.topIndex;
                if (browser.entries[selectedIndex].endsWith("/")) {
                    // The count of "/" in currentPath indexes the history arrays, and a listing is
                    // saved or reused only when that index is below 201.
                    final int pathDepth = browser.countOccurrences(browser.currentPath, "/");
                    if (pathDepth < 201) {
                        browser.pathHistory[pathDepth] = browser.entries;
                        browser.pathHistoryNames[pathDepth] = browser.currentPath;
                    }
                    browser.currentPath = String.valueOf(browser.currentPath)
                            + browser.entries[selectedIndex];
                    // A listing saved one level down for this same path is reused instead of
                    // reading the folder again.
                    if (pathDepth + 1 < 201
                            && browser.pathHistoryNames[pathDepth + 1] != null
                            && browser.pathHistoryNames[pathDepth + 1].equals(browser.currentPath)) {
                        browser.entries = browser.pathHistory[pathDepth + 1];
                    }
                    else {
                        browser.entries = browser.fileManager.listFiles(browser.currentPath);
                    }
                    browser.cursorRow = 0;
                    browser.topIndex = 0;
                    browser.selectedFlags = new boolean[browser.entries.length];
                    break;
                }
                if (browser.entries[selectedIndex].equals("...")) {
                    final int pathDepth = browser.countOccurrences(browser.currentPath, "/");
                    if (pathDepth < 201) {
                        browser.pathHistoryNames[pathDepth] = browser.currentPath;
                        browser.pathHistory[pathDepth] = browser.entries;
                    }
                    // Going up cuts the last folder, with its slash, off the path; the search
                    // starts at length - 2 to pass the trailing slash. "e/music/rock/" gives
                    // folderName "rock/" and currentPath "e/music/".
                    final String folderName = browser.currentPath.substring(browser.currentPath
                            .lastIndexOf('/', browser.currentPath.length() - 2) + 1, browser.currentPath
                            .length());
                    browser.currentPath = browser.currentPath.substring(0, browser.currentPath
                            .lastIndexOf('/', browser.currentPath.length() - 2) + 1);
                    if (pathDepth - 1 < 201
                            && browser.pathHistoryNames[pathDepth - 1] != null
                            && browser.pathHistoryNames[pathDepth - 1].equals(browser.currentPath)) {
                        browser.entries = browser.pathHistory[pathDepth - 1];
                    }
                    else {
                        browser.entries = browser.fileManager.listFiles(browser.currentPath);
                    }
                    // The cursor is placed back on the folder just left.
                    BrowserActions.focusItem(folderName, browser);
                    browser.selectedFlags = new boolean[browser.entries.length];
                    break;
                }
                // Names ending in ".jar", ".zip" or "_jar", in any case, open in an ArchiveBrowser
                // inside this panel.
                if (browser.entries[selectedIndex].toLowerCase().endsWith(".jar")
                        || browser.entries[selectedIndex].toLowerCase().endsWith(".zip")
                        || browser.entries[selectedIndex].toLowerCase().endsWith("_jar")) {
                    browser.archive = new ArchiveBrowser(String.valueOf(browser.currentPath)
                            + browser.entries[browser.cursorRow + browser.topIndex], browser);
                    browser.archive.load();
                    break;
                }
                if (browser.entries[selectedIndex].toLowerCase().endsWith(".class")) {
                    // PreverifyTask works on the marked items if any are marked, not only on this
                    // entry.
                    new PreverifyTask(browser);
                    break;
                }
                // Any other file type does nothing here.
                break;
            }
            // All other mapped keys start a LongPressTimer.
            default: {
                browser.heldKey = new LongPressTimer(browser, key);
                break;
            }
        }
    }
}
