/*
 * Draws the two-column browser screen with MIDP Graphics: a gradient header showing the current
 * path, the entries of MrAn.instance.canvasA on the left and canvasB on the right, a highlight
 * bar, and a scroll marker per column. The three dialog methods build a multi-line message from
 * either the selection count or the focused entry. They hand that message to drawMessageBox, which
 * splits it on newlines and turns an "[ask]" line into two button labels. drawFileBrowser clamps
 * the cursor before it draws. drawFileNames colours each name by suffix, and a selected entry's
 * colour overrides the suffix colour.
 */
import javax.microedition.lcdui.Graphics;

public final class BrowserPainter {
    public static void drawMoveDialog(FileBrowserCanvas browser,
            Graphics graphics) {
        // Shortens the sibling browser's path to its last component. For "/a/b/c/",
        // lastIndexOf('/', 5) is 4, which gives "/c/".
        String destinationDir = browser.siblingBrowser.currentPath;

        if (destinationDir.length() > 1) {
            // If there is no slash before the trailing one, lastIndexOf returns -1 and substring
            // throws. The catch then keeps the full path.
            try {
                destinationDir = destinationDir.substring(destinationDir
                        .lastIndexOf('/', destinationDir.length() - 2),
                        destinationDir.length());
            } catch (Exception e) {
            }
        }

        int selectedCount = BrowserActions.countSelected(browser);

        // A multi-selection takes priority, and the message reports its count rather than a name.
        if (selectedCount != 0) {
            drawMessageBox("Chuy\u00ea\u0309n\n" + String.valueOf(selectedCount)
                    + "Files\nT\u01a1\u0301i " + destinationDir + "\n[ask]", browser,
                    graphics);
            return;
        }

        // The focused entry sits at cursorRow + topIndex. When conflictFound is set, the other
        // message is used, and it leaves out the destination.
        if (!browser.conflictFound) {
            drawMessageBox("Chuy\u00ea\u0309n\n"
                    + browser.entries[browser.cursorRow
                            + browser.topIndex] + "\nT\u01a1\u0301i "
                    + destinationDir + "\n[ask]", browser, graphics);
        } else {
            drawMessageBox("[Chuy\u00ea\u0309n] Thay th\u00ea\u0301 file cu\u0303?\n"
                    + browser.entries[browser.cursorRow
                            + browser.topIndex] + "\n[ask]", browser,
                    graphics);
        }

    }

    /**
     * Follows the same steps as drawMoveDialog, including shortening the sibling browser's path,
     * and differs only in its message text.
     */
    public static void drawCopyDialog(FileBrowserCanvas browser,
            Graphics graphics) {
        String destinationDir = browser.siblingBrowser.currentPath;

        if (destinationDir.length() > 1) {
            try {
                destinationDir = destinationDir.substring(destinationDir
                        .lastIndexOf('/', destinationDir.length() - 2),
                        destinationDir.length());
            } catch (Exception e) {
            }
        }

        int selectedCount = BrowserActions.countSelected(browser);

        if (selectedCount != 0) {
            drawMessageBox("Copy\n" + String.valueOf(selectedCount)
                    + "Files\nT\u01a1\u0301i " + destinationDir + "\n[ask]", browser,
                    graphics);
            return;
        }

        if (!browser.conflictFound) {
            drawMessageBox("Copy\n"
                    + browser.entries[browser.cursorRow
                            + browser.topIndex] + "\nT\u01a1\u0301i "
                    + destinationDir + "\n[ask]", browser, graphics);
        } else {
            drawMessageBox("[Copy] Thay th\u00ea\u0301 file cu\u0303?\n"
                    + browser.entries[browser.cursorRow
                            + browser.topIndex] + "\n[ask]", browser,
                    graphics);
        }
    }

    public static void drawDeleteDialog(FileBrowserCanvas browser,
            Graphics graphics) {
        // Uses this browser's own path, shortened in the same way as the sibling path in the other
        // two dialogs.
        String currentDir = browser.currentPath;

        if (currentDir.length() > 1) {
            try {
                currentDir = currentDir.substring(currentDir.lastIndexOf('/',
                        currentDir.length() - 2), currentDir.length());
            } catch (Exception e) {
            }
        }

        int selectedCount = BrowserActions.countSelected(browser);

        // The branch order is reversed compared with the other dialogs: a count of zero names the
        // focused entry.
        if (selectedCount == 0) {
            drawMessageBox("Xo\u0301a\n"
                    + browser.entries[browser.cursorRow
                            + browser.topIndex] + "\nT\u01b0\u0300 " + currentDir
                    + "\n[ask]", browser, graphics);
        } else {
            drawMessageBox("Xo\u0301a\n" + String.valueOf(selectedCount)
                    + "Files\nT\u01b0\u0300 " + currentDir + "\n[ask]", browser, graphics);
        }
    }

    public static void drawFileBrowser(FileBrowserCanvas browserA,
            Graphics graphics) {
        // The focused entry's index is cursorRow + topIndex. If either part is negative or
        // the sum lies past the entries, both reset to the top.
        if (browserA.cursorRow < 0
                || browserA.topIndex < 0
                || browserA.entries.length <= browserA.cursorRow
                        + browserA.topIndex) {
            browserA.cursorRow = 0;
            browserA.topIndex = 0;
        }

        // This is the right edge of the left column's highlight bar. It is later shifted by 2 to
        // become the right column's left edge.
        int columnMidPoint = (browserA.screenWidth / 2 - 1);
        int lineHeightPlusOne = (browserA.lineHeight + 1);
        // With lineHeight 17: lineHeightPlusOne is 18, the step is 10 and midLine is 9.
        int colorIncrement = 180 / (lineHeightPlusOne); // (255 - 75)
        int midLine = lineHeightPlusOne / 2;

        // Draws rows from y = 18 up to y = 0. Intensity climbs from 30 to 110 for i from 0 to 8,
        // then drops from 120 back to 30, so the header is brightest in its middle.
        for (int i = 0; i <= lineHeightPlusOne; i++) {
            if (i < midLine) {
                int intensity = ((i + 1) * colorIncrement) + 20;
                graphics.setColor(intensity, intensity, intensity);
            } else {
                int intensity = ((lineHeightPlusOne - i + 1) * colorIncrement) + 20;
                graphics.setColor(intensity, intensity, intensity);
            }

            graphics.drawLine(0, (lineHeightPlusOne - i), browserA.screenWidth,
                    (lineHeightPlusOne - i));
        }

        int pathWidth = 0;
        // The path's pixel width is summed one character at a time with font.charWidth.
        for (int i = 0; i < browserA.currentPath.length(); i++) {
            pathWidth += browserA.font
                    .charWidth(browserA.currentPath.charAt(i));
        }

        graphics.setColor(255, 255, 255);
        // 0x14 is TOP|LEFT and 0x18 is TOP|RIGHT. A path too wide to fit is right-anchored so its
        // end stays visible.
        if (pathWidth < browserA.screenWidth) {
            graphics.drawString(browserA.currentPath, 1, 0, 0x14);
        } else {
            graphics.drawString(browserA.currentPath, browserA.screenWidth - 1,
                    0, 0x18);
        }

        graphics.setColor(0xe7e7e7);
        graphics.fillRect(0, lineHeightPlusOne, (browserA.screenWidth / 2),
                browserA.screenHeight);

        // The left column gets the highlight when showingFirst is false. With lineHeight 17, the
        // step is 60/17 = 3, so intensities stay between 203 and 227.
        if (!MrAn.instance.showingFirst) {
            colorIncrement = 60 / browserA.lineHeight;
            for (int i = 0; i <= browserA.lineHeight; i++) {
                if (i < midLine) {
                    int intensity = ((i + 1) * colorIncrement) + 200;
                    graphics.setColor(intensity, intensity, intensity);
                } else {
                    int intensity = ((browserA.lineHeight - i + 1) * colorIncrement) + 200;
                    graphics.setColor(intensity, intensity, intensity);
                }

                // Row cursorRow is drawn one line down to clear the header, plus a 5-pixel
                // margin.
                graphics.drawLine(0, (browserA.cursorRow + 1)
                        * browserA.lineHeight + i + 5, columnMidPoint,
                        (browserA.cursorRow + 1) * browserA.lineHeight + i
                                + 5);
            }
        }

        // The row count is capped by both visibleRows and the number of entries from the first
        // visible one on.
        int filesToDisplay = Math.min(browserA.visibleRows,
                MrAn.instance.canvasA.entries.length - MrAn.instance.canvasA.topIndex);

        // The left column's names start at x 0.
        drawFileNames(filesToDisplay, 0, MrAn.instance.canvasA, graphics);

        // The divider's grey depends on which value colorIncrement holds at this point:
        // 60/lineHeight after the left highlight loop, otherwise 180/lineHeightPlusOne. Each is
        // then raised by 20.
        colorIncrement = colorIncrement + 20;
        graphics.setColor(colorIncrement, colorIncrement, colorIncrement);

        // A dark divider runs at screenWidth/2, with a light line one pixel to its left.
        graphics.drawLine(browserA.screenWidth / 2, lineHeightPlusOne,
                browserA.screenWidth / 2, browserA.screenHeight);

        graphics.setColor(0xe7e7e7);
        graphics.drawLine(browserA.screenWidth / 2 - 1, lineHeightPlusOne,
                browserA.screenWidth / 2 - 1, browserA.screenHeight);

        // The marker appears only with more than one entry, which also keeps the divisor non-zero.
        // The focused index is scaled to the track height. With screenHeight 200, an 18-pixel
        // header, 11 entries and index 5: 5*172/10 is 86, so sy is 104.
        if (MrAn.instance.canvasA.entries.length > 1) {
            int sx = browserA.screenWidth / 2 - 2;
            int sy = ((MrAn.instance.canvasA.topIndex + MrAn.instance.canvasA.cursorRow)
                    * (browserA.screenHeight - lineHeightPlusOne - 10) / (MrAn.instance.canvasA.entries.length - 1))
                    + lineHeightPlusOne;
            graphics.setColor(0);
            graphics.drawLine(sx - 1, sy + 1,
                    sx - 1, sy + 8);
            // The marker is three vertical lines: a 10-pixel centre and right line, and a shorter
            // left line.
            graphics.drawLine(sx, sy, sx, sy + 10);
            graphics.drawLine(sx + 1, sy,
                    sx + 1, sy + 10);
        }

        // ****************BROWSERB************//

        columnMidPoint += 2;

        // From here on the right column is drawn the same way, starting at screenWidth/2 + 1.
        graphics.setColor(0xe7e7e7);

        graphics.fillRect(columnMidPoint, lineHeightPlusOne,
                browserA.screenWidth, browserA.screenHeight);

        // The right column gets the highlight only when showingFirst is true, the reverse of the
        // left column's test.
        if (MrAn.instance.showingFirst) {
            colorIncrement = 60 / (browserA.lineHeight);
            for (int i = 0; i <= browserA.lineHeight; i++) {
                if (i < midLine) {
                    int intensity = ((i + 1) * colorIncrement) + 200;
                    graphics.setColor(intensity, intensity, intensity);
                } else {
                    int intensity = ((browserA.lineHeight - i + 1) * colorIncrement) + 200;
                    graphics.setColor(intensity, intensity, intensity);
                }

                graphics.drawLine(columnMidPoint,
                        (browserA.cursorRow + 1) * browserA.lineHeight + i
                                + 5,
                        browserA.screenWidth, (browserA.cursorRow + 1)
                                * browserA.lineHeight + i + 5);
            }
        }

        // The row count is capped by canvasB's remaining entries, so the loop in drawFileNames
        // stays inside its array.
        filesToDisplay = Math.min(browserA.visibleRows,
                MrAn.instance.canvasB.entries.length - MrAn.instance.canvasB.topIndex);
        drawFileNames(filesToDisplay, browserA.screenWidth / 2 + 1,
                MrAn.instance.canvasB, graphics);

        if (MrAn.instance.canvasB.entries.length > 1) {
            // The right column's marker sits at screenWidth - 2, mirroring the left one at the
            // divider.
            int sx = browserA.screenWidth - 2;
            int sy = ((MrAn.instance.canvasB.topIndex + MrAn.instance.canvasB.cursorRow)
                    * (browserA.screenHeight - lineHeightPlusOne - 10) / (MrAn.instance.canvasB.entries.length - 1))
                    + lineHeightPlusOne;
            graphics.setColor(0);
            graphics.drawLine(sx - 1, sy + 1,
                    sx - 1, sy + 8);
            graphics.drawLine(sx, sy, sx, sy + 10);
            graphics.drawLine(sx + 1, sy,
                    sx + 1, sy + 10);
        }
    }

    public static void drawFileNames(int filesToDisplay, int columnOffset,
            FileBrowserCanvas browser, Graphics graphics) {
        // The caller bounds filesToDisplay, so i + topIndex is expected to index a real entry.
        for (int i = 0; i < filesToDisplay; i++) {
            // topIndex is the first visible entry; row i shows the entry i places after it.
            String name = browser.entries[i + browser.topIndex]
                    .toLowerCase();

            graphics.setColor(0);

            // Suffixes are checked on the lowercased name. The first matching group sets the
            // colour, and names that match no group stay black.
            if (name.endsWith(".jar") || name.endsWith("_jar")
                    || name.endsWith(".zip") || name.endsWith(".nth")) {
                graphics.setColor(0xff00ff);
            } else if (name.endsWith(".jpg") || name.endsWith(".png")
                    || name.endsWith(".bmp") || name.endsWith(".gif")) {
                graphics.setColor(0xba55d3);
            } else if (name.endsWith(".mp4") || name.endsWith(".3gp")
                    || name.endsWith(".mp3") || name.endsWith(".wav")
                    || name.endsWith(".mid")) {
                graphics.setColor(0x20aa20);
            } else if (name.endsWith(".class")) {
                graphics.setColor(0xff0000);
            } else if (name.endsWith(".txt") || name.endsWith(".php")
                    || name.endsWith(".htm") || name.endsWith(".html")
                    || name.endsWith(".css") || name.endsWith(".java")
                    || name.endsWith(".jad")) {
                graphics.setColor(0x6495ed);
            }

            // Selection colour replaces any suffix colour.
            if (browser.selectedFlags.length >= (browser.topIndex + i)) {
                if (browser.selectedFlags[browser.topIndex + i]) {
                    graphics.setColor(0xcd7f32);
                }
            }

            // The original-case name is drawn at y = (i+1)*lineHeight + 6, one row below the
            // header.
            graphics.drawString(
                    browser.entries[i + browser.topIndex],
                    columnOffset,
                    i * browser.lineHeight + browser.lineHeight + 6, 0x14);
        }
    }

    public static void drawMessageBox(String message, FileBrowserCanvas browser,
            Graphics graphics) {
        StringList lines = new StringList();

        if (message.indexOf("\n") != -1) {
            int offset = 0;
            int pos = -1;
            int lineCount = 0;

            // Adding a trailing newline ensures the final segment is terminated and collected. For
            // example, "A\nB" yields the lines "A" and "B".
            if (!message.endsWith("\n")) {
                message += "\n";
            }

            pos = message.indexOf("\n");

            while (pos != -1) {
                lines.add(message.substring(offset, pos).trim());
                offset = pos + 1;
                pos = message.indexOf("\n", pos + 1);
                lineCount++;
            }
        } else {
            lines.add(message.trim());
        }

        // Centres the box vertically. With screenHeight 200, lineHeight 17 and 4 lines: textHeight
        // is 68 and startY is 66. The black fill then spans y 59 to 141, and the white frame sits
        // inside it.
        int textHeight = browser.lineHeight * (lines.size());
        int startY = (browser.screenHeight - textHeight) / 2;

        graphics.setColor(0);

        graphics.fillRect(0, startY - 7, browser.screenWidth, textHeight + 14);

        graphics.setColor(255, 255, 255);

        graphics.drawRect(3, startY - 4, browser.screenWidth - 6,
                textHeight + 8);

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            // A trimmed line equal to "[ask]" is replaced by two labels, centred at one quarter
            // and three quarters of the width.
            if (!line.equals("[ask]")) {
                int lineWidth = 0;
                for (int j = 0; j < line.length(); j++) {
                    lineWidth += browser.font.charWidth(line.charAt(j));
                }

                // 0x11 is TOP|HCENTER. Text too wide for the screen is right-anchored 3 pixels
                // from the edge instead.
                if (lineWidth < browser.screenWidth) {
                    graphics.drawString(line, browser.screenWidth / 2,
                            (browser.lineHeight * i) + startY, 0x11);
                } else {
                    graphics.drawString(line, browser.screenWidth - 3,
                            (browser.lineHeight * i) + startY, 0x18);
                }
            } else {

                graphics.drawString(" [Ok]", browser.screenWidth / 4,
                        (browser.lineHeight * i) + startY, 0x11);
                graphics.drawString("[Hu\u0309y] ", browser.screenWidth / 4 * 3,
                        (browser.lineHeight * i) + startY, 0x11);
            }
        }
    }

}
