import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One of two file panes; copy, move and delete compare this pane's currentPath with
 * siblingBrowser's. Paths end with "/", so entry names append directly, and "/" is the root.
 */
public class FileBrowserCanvas extends Canvas implements Runnable {

  public FileBrowserCanvas          siblingBrowser;
  public String[]                   entries;
  public String                     currentPath = "/", savedPath, statusMessage;
  public Font                       font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
  public int                        cursorRow = 0, topIndex = 0;
  public String[][]                 pathHistory = new String[200][];
  public String[]                   pathHistoryNames = new String[200];
  public int                        lineHeight, visibleRows, lastKeyCode, screenWidth, screenHeight, screenState = 0;
  public boolean                    repeatIdle   = true, holdPending = false, conflictFound = false, cancelled = false;
  public boolean[]                  selectedFlags;
  Thread                            keyThread;
  public FileEditScreen             fileManager = new FileEditScreen();
  LongPressTimer                    heldKey;
  public ArchiveBrowser             archive;
  public boolean                    inArchive = false;
  public long                       lastKeyTime, keyTime;

  public void run()
  {
    // Repeat timer for keys numbered 0 to 4. A release or any other key sets repeatIdle, and a new
    // timer restamps keyTime, so after the 270 ms sleep either one makes this run stale.
    long t2 = keyTime;
    try {
      Thread.sleep( 270 );
    }
    catch (Exception e) {
    }

    // the same arrow key is still held after the delay
    if ( repeatIdle || t2 != keyTime ) return;
    int m = KeyMapper.mapKeyCode( lastKeyCode );
    if ( m == 0 || m == 1 || m == 2 || m == 3 || m == 4 )
      new KeyRepeater( this, t2 );
  }

  protected void paint(Graphics g)
  {
    g.setFont( font );
    // State 4 draws its progress message alone, without the list under it.
    if ( screenState != 4 ) BrowserPainter.drawFileBrowser( this, g );
    switch (screenState) 
    {
    case -2: // exit confirmation
      BrowserPainter.drawMessageBox( "Ba\u0323m co\u0301 mu\u00f4\u0301n thoa\u0301t MP?\n[ask]", this, g );
      break;

    case -1:
      BrowserPainter.drawMessageBox( statusMessage, this, g );
      break;

    case 1:
      BrowserPainter.drawDeleteDialog( this, g );
      break;
    case 2:
      // When the other pane is inside an archive, a plain message replaces the copy dialog: the
      // selection count if there is one, else the entry under the cursor.
      if ( siblingBrowser.inArchive ) {
        int selected = BrowserActions.countSelected( this );

        if ( selected != 0 )
          BrowserPainter.drawMessageBox( "Click l\u01b0\u0323a cho\u0323n nhe\u0301" + selected + "Files\n[ask]", this, g );
        else
          BrowserPainter.drawMessageBox( "Ch\u00e2\u0301p nh\u00e2\u0323n ne\u0301n"
                  + entries[cursorRow + topIndex] + "\n[ask]", this, g );
        break;
      }
      BrowserPainter.drawCopyDialog( this, g );
      break;
    case 3:
      BrowserPainter.drawMoveDialog( this, g );
      break;
    case 4: // progress of a running operation
      BrowserPainter.drawMessageBox( statusMessage, this, g );
      break;
    case 5: // replace an existing file
      BrowserPainter.drawMessageBox( "Thay th\u00ea\u0301 file cu\u0303\n" + statusMessage
              + "\n[1-Tr\u00ean cu\u0300ng]  [2-Th\u00f4ng tin]\n[3-Bo\u0309 qua]  [4-Bo\u0309 qua h\u00ea\u0301t]\nB\u00e2\u0301m 0 \u0111\u00ea\u0309 hu\u0309y", this, g );
      break;
    }

  }

  public void keyPressed(int keyCode)
  {
    lastKeyTime = System.currentTimeMillis();

    // lastKeyCode becomes -888 on release, so pressing the same key again still counts as a new key
    // and restarts the timer.
    if ( keyCode != lastKeyCode )// press different key
    {
      repeatIdle = true;
      lastKeyCode = keyCode;
      int m = KeyMapper.mapKeyCode( keyCode );
      if ( m == 0 || m == 1 || m == 2 || m == 3 || m == 4 )
      {
        keyThread = new Thread( this );
        keyTime = System.currentTimeMillis();
        repeatIdle = false; // in press
        keyThread.start();
      }
    }

    switch (screenState) 
    {
    case -2:
      // Only keys numbered 17 and 19 confirm; any other key goes back to browsing.
      if ( KeyMapper.mapKeyCode( keyCode ) != 17
              && KeyMapper.mapKeyCode( keyCode ) != 19 ) {
        screenState = 0;
        break;
      }
      MrAn.instance.exit();
      break;

    case -1:
      // Any key dismisses the message.
      screenState = 0;
      break;

    case 0:// normal browsing
      KeyActions.handleNavigation( keyCode, this );
      break;

    case 1:
      KeyActions.deleteEntry( keyCode, this );
      break;
    case 2:
      KeyActions.copyEntries( keyCode, this );
      break;
    case 3:
      KeyActions.moveEntries( keyCode, this );
      break;
    case 4:
      KeyActions.cancelOperation( keyCode, this );
      break;
    case 5:
      KeyActions.chooseConflictOption( keyCode, this );
      break;
    }
    repaint();
  }

  protected void keyReleased(int keyCode)
  {
    repeatIdle = true;
    // A short press runs only on release of the key that armed heldKey, while holdPending is
    // still set and the pane is browsing.
    if ( heldKey != null && heldKey.keyCode == keyCode
            && holdPending && screenState == 0 ) {
      holdPending = false;
      shortPressAction();
      heldKey = null;
    }

    holdPending = false;
    lastKeyCode = -888;
    repaint();
  }

  public void longPressAction()
  {
    // root: only the list of drives is shown
    if ( currentPath.length() == 1 ) {
      // Key 9 points the other pane at this folder, or at savedPath inside an archive. Outside an
      // archive both panes share one names array, but each keeps its own selection array.
      if ( KeyMapper.mapKeyCode( lastKeyCode ) == 9 ) {
        if ( inArchive ) {
          siblingBrowser.currentPath = savedPath;
          siblingBrowser.entries = fileManager.listFiles( siblingBrowser.currentPath );
        }
        else {
          // show this folder in the other browser
          siblingBrowser.entries = entries;
          siblingBrowser.currentPath = currentPath;
        }
        siblingBrowser.selectedFlags = new boolean[siblingBrowser.entries.length];
        siblingBrowser.cursorRow = 0;
        siblingBrowser.topIndex = 0;
        siblingBrowser.inArchive = false;
        repaint();
      }
      // At the root, key 15 is the only other long-press action.
      if ( KeyMapper.mapKeyCode( lastKeyCode ) == 15 ) screenState = -2;
      return;
    }

    switch (KeyMapper.mapKeyCode( lastKeyCode )) 
    {
    case 5: // reload the folder
      // Ignored inside an archive. A reload clears selections and puts the cursor at the top.
      if ( !inArchive ) {
        entries = fileManager.listFiles( currentPath );
        selectedFlags = new boolean[entries.length];
        cursorRow = 0;
        topIndex = 0;
        repaint();
      }
      break;

    case 9:
    {
      if ( inArchive ) {
        siblingBrowser.currentPath = savedPath;
        siblingBrowser.entries = fileManager.listFiles( siblingBrowser.currentPath );
      }
      else {
        // show this folder in the other browser
        siblingBrowser.entries = entries;
        siblingBrowser.currentPath = currentPath;
      }
      siblingBrowser.selectedFlags = new boolean[siblingBrowser.entries.length];
      siblingBrowser.cursorRow = 0;
      siblingBrowser.topIndex = 0;
      siblingBrowser.inArchive = false;
      repaint();
      break;
    }

    case 10:
      // Rename is refused inside an archive and on the first entry of the list.
      if ( !inArchive && currentPath.length() > 0 && cursorRow + topIndex != 0 )
        fileManager.showRename( this );
      break;

    case 14:
      BrowserActions.selectCurrentDirectory( this );
      break;

    case 15:
      screenState = -2;
      break;
    }
  }

  /**
   * At the root only keys 17 and 18 (switch screen) and 5 (favorites) act.
   */
  public void shortPressAction()
  {
    // root: only the list of drives is shown
    if ( currentPath.length() == 1 ) {
      if ( KeyMapper.mapKeyCode( lastKeyCode ) != 18
              && KeyMapper.mapKeyCode( lastKeyCode ) != 17 ) {
        if ( KeyMapper.mapKeyCode( lastKeyCode ) == 5 )
          MrAn.instance.favorites.show();
      }
      else
        MrAn.instance.switchScreen();
      return;
    }

    switch (KeyMapper.mapKeyCode( lastKeyCode )) {
    case 5:
      MrAn.instance.favorites.show();
      break;

    case 6:
      if ( !entries[cursorRow + topIndex].equals( "..." ) && !inArchive )
        new FileScanner( currentPath + entries[cursorRow + topIndex], this );
      break;

    case 8:
      // Only for entries not ending in "/", so folders never open the text editor.
      if ( !entries[cursorRow + topIndex].endsWith( "/" ) && !inArchive )
        MrAn.instance.textEditor.open();
      break;

    case 9: // copy
      // With a selection no existence check is made and conflictFound keeps its old value. State 2 asks
      // for confirmation.
      if ( BrowserActions.countSelected( this ) != 0 ) {
        if ( currentPath.equals( siblingBrowser.currentPath ) ) {
          statusMessage =
            "L\u00f4\u0303i!\nKh\u00f4ng copy va\u0300o cu\u0300ng 1 \u0111\u01b0\u01a1\u0300ng d\u00e2\u0303n";
          screenState = -1;
          break;
        }
        if ( siblingBrowser.currentPath.equals( "/" ) ) {
          statusMessage =
            "L\u00f4\u0303i!\nKh\u00f4ng copy va\u0300o th\u01b0 mu\u0323c g\u00f4\u0301c";
          screenState = -1;
          break;
        }
        screenState = 2;
        break;
      }
      // A single-entry copy needs a real entry under the cursor. The target may be neither this
      // folder nor the root.
      if ( entries[cursorRow + topIndex].equals( "..." ) ) break;
      if ( currentPath.equals( siblingBrowser.currentPath ) ) {
        statusMessage =
          "L\u00f4\u0303i!\nKh\u00f4ng copy va\u0300o cu\u0300ng 1 \u0111\u01b0\u01a1\u0300ng d\u00e2\u0303n";
        screenState = -1;
        break;
      }
      if ( siblingBrowser.currentPath.equals( "/" ) ) {
        statusMessage =
          "L\u00f4\u0303i!\nKh\u00f4ng copy va\u0300o th\u01b0 mu\u0323c g\u00f4\u0301c";
        screenState = -1;
        break;
      }

      screenState = 2;

      // While the other pane is inside an archive, conflictFound keeps its previous value.
      if ( siblingBrowser.inArchive ) break;

      // does the target already exist?
      if ( FileEditScreen.exists( "file://" + siblingBrowser.currentPath
              + entries[cursorRow + topIndex] ) ) {
        conflictFound = true;
        break;
      }
      conflictFound = false;
      break;

    case 10: // move
      // Unlike copy, move is refused while this pane is inside an archive.
      if ( inArchive ) break;
      if ( BrowserActions.countSelected( this ) != 0 ) {
        if ( currentPath.equals( siblingBrowser.currentPath ) ) {
          statusMessage =
            "L\u00f4\u0303i!\nKh\u00f4ng chuy\u00ea\u0309n va\u0300o cu\u0300ng 1 \u0111\u01b0\u01a1\u0300ng d\u00e2\u0303n";
          screenState = -1;
          break;
        }
        if ( siblingBrowser.currentPath.equals( "/" ) ) {
          statusMessage =
            "L\u00f4\u0303i!\nKh\u00f4ng chuy\u00ea\u0309n va\u0300o th\u01b0 mu\u0323c g\u00f4\u0301c";
          screenState = -1;
          break;
        }
        screenState = 3;
        break;
      }
      if ( entries[cursorRow + topIndex].equals( "..." ) ) break;
      if ( currentPath.equals( siblingBrowser.currentPath ) ) {
        statusMessage =
          "L\u00f4\u0303i!\nKh\u00f4ng chuy\u00ea\u0309n va\u0300o cu\u0300ng 1 \u0111\u01b0\u01a1\u0300ng d\u00e2\u0303n";
        screenState = -1;
        break;
      }
      if ( siblingBrowser.currentPath.equals( "/" ) ) {
        statusMessage =
          "L\u00f4\u0303i!\nKh\u00f4ng chuy\u00ea\u0309n va\u0300o th\u01b0 mu\u0323c g\u00f4\u0301c";
        screenState = -1;
        break;
      }
      screenState = 3;
      if ( FileEditScreen.exists( "file://" + siblingBrowser.currentPath
              + entries[cursorRow + topIndex] ) ) {
        conflictFound = true;
        break;
      }
      conflictFound = false;
      break;

    case 11:
      if ( currentPath.length() > 0 && !inArchive )
        fileManager.showNewFolder( this );
      break;

    case 12: // delete
      // "..." alone is never deleted, but with a selection the dialog opens anyway.
      if ( entries[cursorRow + topIndex].equals( "..." )
              && BrowserActions.countSelected( this ) == 0 )
        break;
      screenState = 1;
      break;

    case 14:
      BrowserActions.clearSelection( this );
      break;

    case 15:
      BrowserActions.invertSelection( this );
      break;

    case 17:
    case 18:
      MrAn.instance.switchScreen();
      break;
    }
  }

  /**
   * Counts overlapping hits, since each search resumes one character after the last:
   * countOccurrences("aaa", "aa") is 2.
   */
  public int countOccurrences(String str, String key)
  {
    int length = 0;
    int index = str.indexOf(key);

    while (index != -1) {
      length++;
      index = str.indexOf(key, index + 1);
    }
    return length;
  }

  public FileBrowserCanvas()
  {
    // Comes first so getWidth and getHeight report the full-screen size.
    setFullScreenMode( true );
    screenWidth = getWidth();
    screenHeight = getHeight();
    lineHeight = font.getHeight() + 1;
    visibleRows = screenHeight / lineHeight - 1;
    entries = fileManager.listFiles( currentPath );
    // Drops one more row if the list, one extra row and 4 pixels overflow. Example: screenHeight 320 and font
    // height 15 give lineHeight 16 and 320/16 - 1 = 19 rows. Since 16*19 + 16 + 4 = 324 > 320,
    // this leaves 18.
    if ( lineHeight * visibleRows + lineHeight + 4 > screenHeight ) visibleRows -= 1;
    // selectedFlags must match entries in length; every reload replaces both.
    selectedFlags = new boolean[entries.length];
  }

}
