import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One of two file panes; copy, move and delete compare this pane's currentPath with
 * otherBrowser's. Paths end with "/", so entry names append directly, and "/" is the root.
 */
public class FileBrowserCanvas extends Canvas implements Runnable {

  public FileBrowserCanvas          otherBrowser;
  public String[]                   allEntryNames;
  public String                     currentPath = "/", bufferPath, statusMessage;
  public Font                       font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
  public int                        offset = 0, selectedIndex = 0;
  public String[][]                 pathHistoryNames = new String[200][];
  public String[]                   pathHistoryList = new String[200];
  public int                        lineHeight, visibleRows, keyCode1, W, H, state = 0;
  public boolean                    isIdle   = true, longKeyPress = false, conflict = false, cancel = false;
  public boolean[]                  selectedFile;
  Thread                            keyThread;
  public FileEditScreen             fileManager = new FileEditScreen();
  LongPressTimer                    defaultPath;
  public FileBrowser                menuYeu;
  public boolean                    pasteMode = false;
  public long                       d1, d2;

  public void run()
  {
    // Long-press timer for keys numbered 0 to 4. A release or any other key sets isIdle, and a new
    // timer restamps d2, so after the 270 ms sleep either one makes this run stale.
    long t2 = d2;
    try {
      Thread.sleep( 270 );
    }
    catch (Exception e) {
    }

    // the same arrow key is still held after the delay
    if ( isIdle || t2 != d2 ) return;
    int m = KeyConverter.codeToNumber( keyCode1 );
    if ( m == 0 || m == 1 || m == 2 || m == 3 || m == 4 )
      new DelayedRefresh( this, t2 );
  }

  protected void paint(Graphics g)
  {
    g.setFont( font );
    // State 4 draws its progress message alone, without the list under it.
    if ( state != 4 ) CanvasPainter.drawList( this, g );
    switch (state) 
    {
    case -2: // exit confirmation
      CanvasPainter.drawMessage( "Ba\u0323m co\u0301 mu\u00f4\u0301n thoa\u0301t MP?\n[ask]", this, g );
      break;

    case -1:
      CanvasPainter.drawMessage( statusMessage, this, g );
      break;

    case 1:
      CanvasPainter.drawDeleteConfirm( this, g );
      break;
    case 2:
      // When the other pane is in paste mode, a plain message replaces the copy dialog: the
      // selection count if there is one, else the entry under the cursor.
      if ( otherBrowser.pasteMode ) {
        int selected = SelectionHelper.countSelected( this );

        if ( selected != 0 )
          CanvasPainter.drawMessage( "Click l\u01b0\u0323a cho\u0323n nhe\u0301" + selected + "Files\n[ask]", this, g );
        else
          CanvasPainter.drawMessage( "Ch\u00e2\u0301p nh\u00e2\u0323n ne\u0301n"
                  + allEntryNames[offset + selectedIndex] + "\n[ask]", this, g );
        break;
      }
      CanvasPainter.drawCopyConfirm( this, g );
      break;
    case 3:
      CanvasPainter.drawMoveConfirm( this, g );
      break;
    case 4: // progress of a running operation
      CanvasPainter.drawMessage( statusMessage, this, g );
      break;
    case 5: // replace an existing file
      CanvasPainter.drawMessage( "Thay th\u00ea\u0301 file cu\u0303\n" + statusMessage
              + "\n[1-Tr\u00ean cu\u0300ng]  [2-Th\u00f4ng tin]\n[3-Bo\u0309 qua]  [4-Bo\u0309 qua h\u00ea\u0301t]\nB\u00e2\u0301m 0 \u0111\u00ea\u0309 hu\u0309y", this, g );
      break;
    }

  }

  public void keyPressed(int keyCode)
  {
    d1 = System.currentTimeMillis();

    // keyCode1 becomes -888 on release, so pressing the same key again still counts as a new key
    // and restarts the timer.
    if ( keyCode != keyCode1 )// press different key
    {
      isIdle = true;
      keyCode1 = keyCode;
      int m = KeyConverter.codeToNumber( keyCode );
      if ( m == 0 || m == 1 || m == 2 || m == 3 || m == 4 )
      {
        keyThread = new Thread( this );
        d2 = System.currentTimeMillis();
        isIdle = false; // in press
        keyThread.start();
      }
    }

    switch (state) 
    {
    case -2:
      // Only keys numbered 17 and 19 confirm; any other key goes back to browsing.
      if ( KeyConverter.codeToNumber( keyCode ) != 17
              && KeyConverter.codeToNumber( keyCode ) != 19 ) {
        state = 0;
        break;
      }
      MrAn.instance.exit();
      break;

    case -1:
      // Any key dismisses the message.
      state = 0;
      break;

    case 0:// normal browsing
      KeyHandler.browseKey( keyCode, this );
      break;

    case 1:
      KeyHandler.deleteConfirmKey( keyCode, this );
      break;
    case 2:
      KeyHandler.copyConfirmKey( keyCode, this );
      break;
    case 3:
      KeyHandler.moveConfirmKey( keyCode, this );
      break;
    case 4:
      KeyHandler.progressKey( keyCode, this );
      break;
    case 5:
      KeyHandler.replaceKey( keyCode, this );
      break;
    }
    repaint();
  }

  protected void keyReleased(int keyCode)
  {
    isIdle = true;
    // A short press runs only on release of the key that armed defaultPath, while longKeyPress is
    // still set and the pane is browsing.
    if ( defaultPath != null && defaultPath.token == keyCode
            && longKeyPress && state == 0 ) {
      longKeyPress = false;
      shortPressAction();
      defaultPath = null;
    }

    longKeyPress = false;
    keyCode1 = -888;
    repaint();
  }

  public void longPressAction()
  {
    // root: only the list of drives is shown
    if ( currentPath.length() == 1 ) {
      // Key 9 points the other pane at this folder, or at bufferPath in paste mode. Outside paste
      // mode both panes share one names array, but each keeps its own selection array.
      if ( KeyConverter.codeToNumber( keyCode1 ) == 9 ) {
        if ( pasteMode ) {
          otherBrowser.currentPath = bufferPath;
          otherBrowser.allEntryNames = fileManager.listFiles( otherBrowser.currentPath );
        }
        else {
          // show this folder in the other browser
          otherBrowser.allEntryNames = allEntryNames;
          otherBrowser.currentPath = currentPath;
        }
        otherBrowser.selectedFile = new boolean[otherBrowser.allEntryNames.length];
        otherBrowser.offset = 0;
        otherBrowser.selectedIndex = 0;
        otherBrowser.pasteMode = false;
        repaint();
      }
      // At the root, key 15 is the only other long-press action.
      if ( KeyConverter.codeToNumber( keyCode1 ) == 15 ) state = -2;
      return;
    }

    switch (KeyConverter.codeToNumber( keyCode1 )) 
    {
    case 5: // reload the folder
      // Ignored in paste mode. A reload clears selections and puts the cursor at the top.
      if ( !pasteMode ) {
        allEntryNames = fileManager.listFiles( currentPath );
        selectedFile = new boolean[allEntryNames.length];
        offset = 0;
        selectedIndex = 0;
        repaint();
      }
      break;

    case 9:
    {
      if ( pasteMode ) {
        otherBrowser.currentPath = bufferPath;
        otherBrowser.allEntryNames = fileManager.listFiles( otherBrowser.currentPath );
      }
      else {
        // show this folder in the other browser
        otherBrowser.allEntryNames = allEntryNames;
        otherBrowser.currentPath = currentPath;
      }
      otherBrowser.selectedFile = new boolean[otherBrowser.allEntryNames.length];
      otherBrowser.offset = 0;
      otherBrowser.selectedIndex = 0;
      otherBrowser.pasteMode = false;
      repaint();
      break;
    }

    case 10:
      // Rename is refused in paste mode and on the first entry of the list.
      if ( !pasteMode && currentPath.length() > 0 && offset + selectedIndex != 0 )
        fileManager.showRename( this );
      break;

    case 14:
      SelectionHelper.selectAll( this );
      break;

    case 15:
      state = -2;
      break;
    }
  }

  /**
   * At the root only keys 17 and 18 (switch screen) and 5 (palette) act.
   */
  public void shortPressAction()
  {
    // root: only the list of drives is shown
    if ( currentPath.length() == 1 ) {
      if ( KeyConverter.codeToNumber( keyCode1 ) != 18
              && KeyConverter.codeToNumber( keyCode1 ) != 17 ) {
        if ( KeyConverter.codeToNumber( keyCode1 ) == 5 )
          MrAn.instance.palette.show();
      }
      else
        MrAn.instance.switchScreen();
      return;
    }

    switch (KeyConverter.codeToNumber( keyCode1 )) {
    case 5:
      MrAn.instance.palette.show();
      break;

    case 6:
      if ( !allEntryNames[offset + selectedIndex].equals( "..." ) && !pasteMode )
        new FileOpener( currentPath + allEntryNames[offset + selectedIndex], this );
      break;

    case 8:
      // Only for entries not ending in "/", so folders never open this menu.
      if ( !allEntryNames[offset + selectedIndex].endsWith( "/" ) && !pasteMode )
        MrAn.instance.mainMenu.show();
      break;

    case 9: // copy
      // With a selection no existence check is made and conflict keeps its old value. State 2 asks
      // for confirmation.
      if ( SelectionHelper.countSelected( this ) != 0 ) {
        if ( currentPath.equals( otherBrowser.currentPath ) ) {
          statusMessage =
            "L\u00f4\u0303i!\nKh\u00f4ng copy va\u0300o cu\u0300ng 1 \u0111\u01b0\u01a1\u0300ng d\u00e2\u0303n";
          state = -1;
          break;
        }
        if ( otherBrowser.currentPath.equals( "/" ) ) {
          statusMessage =
            "L\u00f4\u0303i!\nKh\u00f4ng copy va\u0300o th\u01b0 mu\u0323c g\u00f4\u0301c";
          state = -1;
          break;
        }
        state = 2;
        break;
      }
      // A single-entry copy needs a real entry under the cursor. The target may be neither this
      // folder nor the root.
      if ( allEntryNames[offset + selectedIndex].equals( "..." ) ) break;
      if ( currentPath.equals( otherBrowser.currentPath ) ) {
        statusMessage =
          "L\u00f4\u0303i!\nKh\u00f4ng copy va\u0300o cu\u0300ng 1 \u0111\u01b0\u01a1\u0300ng d\u00e2\u0303n";
        state = -1;
        break;
      }
      if ( otherBrowser.currentPath.equals( "/" ) ) {
        statusMessage =
          "L\u00f4\u0303i!\nKh\u00f4ng copy va\u0300o th\u01b0 mu\u0323c g\u00f4\u0301c";
        state = -1;
        break;
      }

      state = 2;

      // While the other pane is in paste mode, conflict keeps its previous value.
      if ( otherBrowser.pasteMode ) break;

      // does the target already exist?
      if ( FileEditScreen.exists( "file://" + otherBrowser.currentPath
              + allEntryNames[offset + selectedIndex] ) ) {
        conflict = true;
        break;
      }
      conflict = false;
      break;

    case 10: // move
      // Unlike copy, move is refused while this pane is in paste mode.
      if ( pasteMode ) break;
      if ( SelectionHelper.countSelected( this ) != 0 ) {
        if ( currentPath.equals( otherBrowser.currentPath ) ) {
          statusMessage =
            "L\u00f4\u0303i!\nKh\u00f4ng chuy\u00ea\u0309n va\u0300o cu\u0300ng 1 \u0111\u01b0\u01a1\u0300ng d\u00e2\u0303n";
          state = -1;
          break;
        }
        if ( otherBrowser.currentPath.equals( "/" ) ) {
          statusMessage =
            "L\u00f4\u0303i!\nKh\u00f4ng chuy\u00ea\u0309n va\u0300o th\u01b0 mu\u0323c g\u00f4\u0301c";
          state = -1;
          break;
        }
        state = 3;
        break;
      }
      if ( allEntryNames[offset + selectedIndex].equals( "..." ) ) break;
      if ( currentPath.equals( otherBrowser.currentPath ) ) {
        statusMessage =
          "L\u00f4\u0303i!\nKh\u00f4ng chuy\u00ea\u0309n va\u0300o cu\u0300ng 1 \u0111\u01b0\u01a1\u0300ng d\u00e2\u0303n";
        state = -1;
        break;
      }
      if ( otherBrowser.currentPath.equals( "/" ) ) {
        statusMessage =
          "L\u00f4\u0303i!\nKh\u00f4ng chuy\u00ea\u0309n va\u0300o th\u01b0 mu\u0323c g\u00f4\u0301c";
        state = -1;
        break;
      }
      state = 3;
      if ( FileEditScreen.exists( "file://" + otherBrowser.currentPath
              + allEntryNames[offset + selectedIndex] ) ) {
        conflict = true;
        break;
      }
      conflict = false;
      break;

    case 11:
      if ( currentPath.length() > 0 && !pasteMode )
        fileManager.showNewFolder( this );
      break;

    case 12: // delete
      // "..." alone is never deleted, but with a selection the dialog opens anyway.
      if ( allEntryNames[offset + selectedIndex].equals( "..." )
              && SelectionHelper.countSelected( this ) == 0 )
        break;
      state = 1;
      break;

    case 14:
      SelectionHelper.toggleCurrent( this );
      break;

    case 15:
      SelectionHelper.invertAll( this );
      break;

    case 17:
    case 18:
      MrAn.instance.switchScreen();
      break;
    }
  }

  /**
   * Counts overlapping hits, since each search resumes one character after the last:
   * countchar("aaa", "aa") is 2.
   */
  public int countchar(String str, String key)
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
    W = getWidth();
    H = getHeight();
    lineHeight = font.getHeight() + 1;
    visibleRows = H / lineHeight - 1;
    allEntryNames = fileManager.listFiles( currentPath );
    // Drops one more row if the list, one extra row and 4 pixels overflow. Example: H 320 and font
    // height 15 give lineHeight 16 and 320/16 - 1 = 19 rows. Since 16*19 + 16 + 4 = 324 > 320,
    // this leaves 18.
    if ( lineHeight * visibleRows + lineHeight + 4 > H ) visibleRows -= 1;
    // selectedFile must match allEntryNames in length; every reload replaces both.
    selectedFile = new boolean[allEntryNames.length];
  }

}
