/*
 * Draws a scrollable window onto a 2-D grid of tile frames, with optional overlay sprites, scroll
 * bars and a cursor pointer, and moves a cursor or the view in response to direction flags polled
 * from AppState. The constructor stores sizes through setGrid and then runs computeLayout to size
 * the scroll bars. paint either draws only the visible tiles or blits a full-map cached image
 * shifted by the scroll offset. onShow works in one of three ways: free cursor movement when
 * navMode is 0, view-only scrolling for other modes, or jumping between the packed cells given to
 * setCells. When a move would leave the grid in the first two ways, the key code is passed to
 * parent.handleKey.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollGrid extends Panel {
    /**
     * In navMode 0, when either flag is set, the last direction repeats once pressCount reaches 2
     * with no fresh direction press.
     */
    public static boolean confirmHeld;
    public static boolean fireHeld;
    protected int borderColor = UiHelper.borderColorC;
    protected int fillColor = UiHelper.borderColorD;
    /**
     * Stays -1 until the constructor stores its argument, and nothing in this class reads it
     * except getSelected.
     */
    private int selectedIndex = -1;
    private int cellCount;
    private int cellWidth;
    private int cellHeight;
    private int pixelWidth;
    private int pixelHeight;
    private int viewWidth;
    private int viewHeight;
    private int rowCount;
    private int columnCount;
    private int cursorRow;
    private int cursorCol;
    private int visibleRows;
    private int visibleCols;
    private int scrollRow;
    private int scrollCol;
    private boolean hasVScroll;
    private boolean hasHScroll;
    /**
     * vBarLength is the vertical track length in pixels and vBarStep is the pixels per row, using
     * integer division, so the step can be 0 when there are more rows than track pixels.
     */
    private int vBarLength;
    private int vBarStep;
    private int hBarLength;
    private int hBarStep;
    private Sprite2 tileSet;
    private short[][] tiles;
    private int[] packedCells;
    /**
     * Scratch buffer the same length as packedCells, refilled on each packed-cell move, so the
     * candidate count can never exceed its size.
     */
    private int[] candidates;
    private int originX;
    private int originY;
    /**
     * 0 moves a cursor and draws the pointer; any other value makes direction keys scroll the view
     * directly.
     */
    private int navMode;
    private SpriteSheet spriteSheet;
    private short[] spriteX;
    private short[] spriteY;
    private short[] spriteIds;
    /**
     * Set to -1 by a direction press. Each navMode-0 call adds one, so the first repeat comes on
     * the third following call and later repeats every second call.
     */
    private byte pressCount;
    /**
     * When true, paint builds cacheImage once for the whole map and blits a shifted part of it
     * each frame.
     */
    private boolean cachedRender;
    private Image cacheImage;
    private int lastRow;
    private int lastCol;
    private int lastScrollRow;
    private int lastScrollCol;
    private boolean drawBorder;
    private boolean skillTreeLayout;
    private int actionCodeA;
    private int actionCodeB;
    private int scrollStep;

    /**
     * A "SkillTree" label turns on the checkerboard and the extra frame in paint, and it resets
     * viewHeight to 168 when it is at most 240 or to 216 when it is at least 320; heights in
     * between are kept. label must not be null, because equals is called on it.
     */
    public ScrollGrid(String label, int cellWidth, int cellHeight, int viewWidth, int viewHeight, short[][] tiles, Sprite2 tileSet, int navMode, int selectedIndex) {
        pressCount = 0;
        cachedRender = false;
        lastRow = -1;
        lastCol = -1;
        lastScrollRow = -1;
        lastScrollCol = -1;
        drawBorder = true;
        skillTreeLayout = false;
        actionCodeA = UiHelper.uiMainSprite.getFrameHeight(37);
        actionCodeB = UiHelper.uiMainSprite.getFrameWidth(37);
        scrollStep = 10;
        text = label;
        if (text.equals("SkillTree")) {
            skillTreeLayout = true;
            if (viewHeight <= 240) {
                viewHeight = 168;
            } else if (viewHeight >= 320) {
                viewHeight = 216;
            }
        }
        // width and height take the possibly adjusted height before setGrid derives visibleRows
        // from it.
        width = viewWidth;
        height = viewHeight;
        this.selectedIndex = selectedIndex;
        setGrid(cellWidth, cellHeight, viewWidth, viewHeight, tiles, tileSet, navMode);
        computeLayout();
    }

    /**
     * Turning caching on keeps any existing image; paint creates one only when cacheImage is null.
     */
    public void setOptions(boolean cache, boolean border) {
        cachedRender = cache;
        if (!cachedRender) {
            cacheImage = null;
        }
        drawBorder = border;
    }

    /**
     * tiles must have at least one row. The column count comes from the length of tiles[0], so
     * dividing the pixel sizes back gives columnCount = tiles[0].length and rowCount =
     * tiles.length. Visible counts use floor division, for example a 168-pixel view with 24-pixel
     * cells shows 7 rows. The method always returns 1.
     */
    public int setGrid(int cellWidth, int cellHeight, int viewWidth, int viewHeight, short[][] tiles, Sprite2 tileSet, int mode) {
        navMode = mode;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.tiles = tiles;
        pixelHeight = tiles.length * cellHeight;
        pixelWidth = tiles[0].length * cellWidth;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        columnCount = pixelWidth / cellWidth;
        rowCount = pixelHeight / cellHeight;
        visibleRows = viewHeight / cellHeight;
        visibleCols = viewWidth / cellWidth;
        cellCount = rowCount * columnCount;
        borderColor = 4068355;
        fillColor = 4668708;
        this.tileSet = tileSet;
        // The cache is dropped because the grid may have changed size. With caching on, the
        // collector is run twice with 600 ms of sleeps before returning, and any exception from
        // the sleeps is ignored.
        cacheImage = null;
        if (cachedRender) {
            try {
                System.gc();
                Thread.sleep(200L);
                System.gc();
                Thread.sleep(400L);
            } catch (Exception e) {
            }
        }
        return 1;
    }

    /**
     * computeLayout is private and is called only from the constructor, so a later setGrid does
     * not refresh the scroll-bar values.
     */
    private void computeLayout() {
        scrollRow = 0;
        // Only visibleRows is clamped to the grid; visibleCols may stay larger than columnCount.
        if (rowCount <= visibleRows) {
            visibleRows = rowCount;
        }
        // Example: 10 rows, 7 visible and 24-pixel cells give a 168-pixel track and a 16-pixel
        // step per row.
        if (rowCount > visibleRows) {
            hasVScroll = true;
            vBarLength = cellHeight * visibleRows;
            vBarStep = vBarLength / rowCount;
        } else {
            hasVScroll = false;
        }
        if (columnCount > visibleCols) {
            hasHScroll = true;
            hBarLength = cellWidth * visibleCols;
            hBarStep = hBarLength / columnCount;
        } else {
            hasHScroll = false;
        }
    }

    /**
     * The three arrays are parallel by index. The positions are in map pixels from the grid's
     * top-left corner, and paint shifts them by the scroll offset.
     */
    public void setSprites(Sprite2 sheet, short[] ids, short[] xs, short[] ys) {
        spriteSheet = sheet.frameSet;
        spriteX = xs;
        spriteY = ys;
        spriteIds = ids;
    }

    /**
     * Each entry packs the row in its high 16 bits and the column in its low 16 bits, so (3 << 16)
     * | 5 is row 3, column 5. A non-null array switches onShow to cell-jumping mode, and the
     * cursor starts on the first entry; an empty array leaves the cursor where it is.
     */
    public void setCells(int[] cells) {
        packedCells = cells;
        candidates = new int[cells.length];
        if (packedCells.length > 0) {
            int col = packedCells[0] & 0xffff;
            moveCursorTo((packedCells[0] & ~0xffff) >> 16, col);
        }
    }

    /** The index passed to the constructor. */
    public int getSelected() {
        return selectedIndex;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getCursorRow() {
        return cursorRow;
    }

    public int getCursorCol() {
        return cursorCol;
    }

    /**
     * Returns 1 and moves the cursor only when both indices are inside the grid; otherwise it
     * returns 0 and changes nothing. Scrolling is minimal: with 7 visible rows, scrollRow 0 and a
     * target row of 9, scrollRow becomes 3, showing rows 3 to 9.
     */
    public int moveCursorTo(int row, int col) {
        if (row < rowCount && row >= 0 && col < columnCount && col >= 0) {
            cursorRow = row;
            cursorCol = col;
            if (cursorRow < scrollRow) {
                scrollRow = cursorRow;
            } else {
                while (cursorRow >= scrollRow + visibleRows) {
                    ++scrollRow;
                }
            }
            if (cursorCol < scrollCol) {
                scrollCol = cursorCol;
            } else {
                while (cursorCol >= scrollCol + visibleCols) {
                    ++scrollCol;
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Fills rect with left, top, right and bottom screen pixels, where the right and bottom values
     * sit one cell past the start. It uses the origin stored by the last paint, so results are
     * valid only after a paint. checkVisible tests rows only, not columns. Example: originX 10,
     * scrollCol 2, col 4 and 20-pixel cells give left 50 and right 70.
     */
    public int getCellRect(int row, int col, int[] rect, boolean checkVisible) {
        if (checkVisible && (row >= scrollRow + visibleRows || row < scrollRow)) {
            return 0;
        }
        rect[0] = originX + (col - scrollCol) * cellWidth;
        rect[1] = originY + (row - scrollRow) * cellHeight;
        rect[2] = rect[0] + cellWidth;
        rect[3] = rect[1] + cellHeight;
        return 1;
    }

    /**
     * Converts a map pixel to a screen pixel using the current x or y rather than the origin
     * cached by paint. Axis 0 is horizontal and any other value is vertical.
     */
    public int computeOffset(int axis, int pos) {
        if (axis == 0) {
            return pos + x - scrollCol * cellWidth;
        }
        return pos + y - scrollRow * cellHeight;
    }

    @Override
    public void paint(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        final int ox = x;
        originX = ox;
        final int ox2 = y;
        originY = ox2;
        int col = 0;
        int row = 0;
        int cursorPixelX = -1;
        int cursorPixelY = -1;
        // Built only once while caching is on: every tile is drawn at its full-map position.
        // Because rowCount equals tiles.length, only a short (ragged) row takes the fillRect
        // branch, using the image Graphics' current colour.
        if (cachedRender && cacheImage == null) {
            cacheImage = Image.createImage(pixelWidth, pixelHeight);
            final Graphics cg = cacheImage.getGraphics();
            for (int r = 0; r < rowCount; ++r) {
                for (int c = 0; c < columnCount; ++c) {
                    if (c < tiles[r].length && r < tiles.length) {
                        final short tile = tiles[r][c];
                        tileSet.drawFrame(cg, tile, col, row);
                    } else {
                        cg.fillRect(col, row, cellWidth, cellHeight);
                    }
                    col += cellWidth;
                }
                col = 0;
                row += cellHeight;
            }
        }
        int px = originX;
        int py = originY;
        cursorPixelX = -1;
        cursorPixelY = -1;
        if (drawBorder) {
            g.setColor(borderColor);
            // Each axis with a scroll bar widens the border by 4 pixels, so it also encloses the
            // 5-pixel bar track that sits just past the view.
            g.drawRect(px - 1, py - 1, viewWidth + 1 + (hasVScroll ? 4 : 0), viewHeight + 1 + (hasHScroll ? 4 : 0));
        }
        if (!cachedRender) {
            // The cursor's pixel position is recorded only if its cell is drawn here, so an
            // off-screen cursor leaves -1 and suppresses the pointer.
            for (int r = scrollRow; r < scrollRow + visibleRows; ++r) {
                for (int c2 = scrollCol; c2 < scrollCol + visibleCols; ++c2) {
                    if (c2 < tiles[r].length && r < tiles.length) {
                        int offset = 0;
                        final short tile2 = tiles[r][c2];
                        // Drawn before the tile so the tile frame covers it; cells whose row plus
                        // column is even get the first colour and odd sums get the second.
                        if (skillTreeLayout) {
                            // checkerboard background
                            if (r % 2 == 0) {
                                if (c2 % 2 == 0) {
                                    g.setColor(9730890);
                                } else {
                                    g.setColor(8087615);
                                }
                                g.fillRect(px, py, cellWidth, cellHeight);
                            } else {
                                if (c2 % 2 == 0) {
                                    g.setColor(8087615);
                                } else {
                                    g.setColor(9730890);
                                }
                                g.fillRect(px, py, cellWidth, cellHeight);
                            }
                        }
                        tileSet.drawFrame(g, tile2, px, py);
                    } else {
                        g.fillRect(px, py, cellWidth, cellHeight);
                    }
                    if (c2 == cursorCol && r == cursorRow) {
                        cursorPixelX = px;
                        cursorPixelY = py;
                    }
                    px += cellWidth;
                }
                px = originX;
                py += cellHeight;
            }
        } else {
            // Anchor 20 is TOP|LEFT. The image is offset by the scroll position in pixels, and the
            // clip limits it to the view rectangle.
            g.setClip(originX, originY, viewWidth, viewHeight);
            g.drawImage(cacheImage, originX - scrollCol * cellWidth, originY - scrollRow * cellHeight, 20);
            cursorPixelX = originX + (cursorCol - scrollCol) * cellWidth;
            cursorPixelY = originY + (cursorRow - scrollRow) * cellHeight;
        }
        final int viewX = originX;
        final int viewY = originY;
        // worldPxX and worldPxY are the screen position of map pixel (0,0) and are added to each
        // sprite's map position.
        final int worldPxX = viewX - scrollCol * cellWidth;
        final int clipRight = viewX + viewWidth;
        final int worldPxY = viewY - scrollRow * cellHeight;
        final int clipBottom = viewY + viewHeight;
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        if (spriteSheet != null && spriteX != null && spriteY != null && spriteIds != null) {
            for (int i = 0; i < spriteIds.length; ++i) {
                final int sw = spriteSheet.getFrameWidth(spriteIds[i]);
                final int sh = spriteSheet.getFrameHeight(spriteIds[i]);
                // A sprite is skipped only when its box lies wholly left of or above screen 0, or
                // starts past the view's right or bottom edge; the clip set just above trims
                // partial overlaps.
                if (spriteX[i] + worldPxX + sw > 0 && spriteX[i] + worldPxX < clipRight && spriteY[i] + worldPxY + sh > 0 && spriteY[i] + worldPxY < clipBottom) {
                    spriteSheet.draw(g, spriteIds[i], spriteX[i] + worldPxX, spriteY[i] + worldPxY, 0);
                }
            }
        }
        // The clip is reset so the frame and scroll bars, which lie outside the view, can be
        // drawn.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (skillTreeLayout) {
            g.setColor(2892322);
            g.drawRect(x - 2, y - 2, viewWidth + 4, viewHeight + 2);
            g.setColor(16559727);
            g.drawRect(x - 1, y - 1, viewWidth + 3, viewHeight);
        }
        if (hasVScroll) {
            final int scrollTrack = 16703602;
            g.setColor(991291);
            g.fillRect(viewX + viewWidth, viewY - 1, 5, vBarLength + 1);
            // The thumb starts scrollRow steps down the track. Example: a 16-pixel step with
            // scrollRow 3 places it 48 pixels below the view top.
            final int thumbPos = viewY + scrollRow * vBarStep;
            g.setColor(16748310);
            // Once the window reaches the last row, the thumb stretches to the view bottom so that
            // rounding in vBarStep leaves no gap.
            if (visibleRows + scrollRow >= rowCount) {
                g.fillRect(viewX + viewWidth + 1, thumbPos, 3, viewY + viewHeight - thumbPos - 1);
            } else {
                g.fillRect(viewX + viewWidth + 1, thumbPos, 3, visibleRows * vBarStep - 1);
            }
        }
        if (hasHScroll) {
            final int scrollTrack2 = 16703602;
            g.setColor(991291);
            g.fillRect(viewX - 1, viewY + viewHeight, hBarLength + 1, 5);
            final int thumbPos2 = viewX + scrollCol * hBarStep;
            g.setColor(16748310);
            // The same rule as the vertical bar, applied to columns, hBarStep and the view's right
            // edge.
            if (visibleCols + scrollCol >= columnCount) {
                g.fillRect(thumbPos2, viewY + viewHeight + 1, viewX + viewWidth - thumbPos2 - 1, 3);
            } else {
                g.fillRect(thumbPos2, viewY + viewHeight + 1, visibleCols * hBarStep - 1, 3);
            }
        }
        // The pointer is drawn only in cursor mode, 5 pixels in from the bottom-right corner of
        // the cursor cell.
        if (navMode == 0 && cursorPixelX >= 0 && cursorPixelY >= 0) {
            UiHelper.pointerSprite.drawFrame(g, 0, cursorPixelX + cellWidth - 5, cursorPixelY + cellHeight - 5);
        }
    }

    /**
     * Flags 3/17 step right, 2/15 left, 0/13 up and 1/19 down. Each branch tests two flags, and
     * the matching code 3, 2, 0 or 1 is passed to parent.handleKey when a move would leave the
     * grid.
     */
    public void onShow() {
        if (packedCells == null) {
            if (navMode == 0) {
                ++pressCount;
                // The right test stands alone rather than starting the else-if chain, so one call
                // can also act on a left, up or down flag, or on the repeat branch.
                if (AppState.checkFlag(3, true) || AppState.checkFlag(17, true)) {
                    // An unselected panel does not move, but the press still resets pressCount.
                    if (selected) {
                        ++cursorCol;
                        if (cursorCol > columnCount - 1) {
                            cursorCol = columnCount - 1;
                            parent.handleKey(3);
                        }
                    }
                    pressCount = -1;
                }
                if (AppState.checkFlag(2, true) || AppState.checkFlag(15, true)) {
                    if (selected) {
                        --cursorCol;
                        if (cursorCol < 0) {
                            parent.handleKey(2);
                            cursorCol = 0;
                        }
                    }
                    pressCount = -1;
                } else if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) {
                    if (selected) {
                        --cursorRow;
                        if (cursorRow < 0) {
                            parent.handleKey(0);
                            cursorRow = 0;
                        }
                    }
                    pressCount = -1;
                } else if (AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) {
                    if (selected) {
                        ++cursorRow;
                        if (cursorRow > rowCount - 1) {
                            parent.handleKey(1);
                            cursorRow = rowCount - 1;
                        }
                    }
                    pressCount = -1;
                } else if (pressCount == 2 && (confirmHeld || fireHeld)) {
                    // key held: repeat the last direction
                    pressCount = 0;
                    // The repeat moves the cursor even when the panel is not selected; only the
                    // call to parent.handleKey at the edge needs selection.
                    if (AppState.getLastFlagIndex() == 3 || AppState.getLastFlagIndex() == 17) {
                        ++cursorCol;
                        if (cursorCol >= columnCount) {
                            if (selected) parent.handleKey(3);
                            cursorCol = columnCount - 1;
                        }
                    } else if (AppState.getLastFlagIndex() == 2 || AppState.getLastFlagIndex() == 15) {
                        --cursorCol;
                        if (cursorCol < 0) {
                            if (selected) parent.handleKey(2);
                            cursorCol = 0;
                        }
                    } else if (AppState.getLastFlagIndex() == 0 || AppState.getLastFlagIndex() == 13) {
                        --cursorRow;
                        if (cursorRow < 0) {
                            if (selected) parent.handleKey(0);
                            cursorRow = 0;
                        }
                    } else if (AppState.getLastFlagIndex() == 1 || AppState.getLastFlagIndex() == 19) {
                        ++cursorRow;
                        if (cursorRow > rowCount - 1) {
                            if (selected) parent.handleKey(1);
                            cursorRow = rowCount - 1;
                        }
                    }
                }
                // Pulls the scroll window back around the cursor after any move. Example:
                // cursorRow 9 with 7 visible rows gives scrollRow 3.
                if (scrollRow + visibleRows <= cursorRow) {
                    scrollRow = cursorRow - visibleRows + 1;
                }
                if (scrollRow > cursorRow) {
                    scrollRow = cursorRow;
                }
                if (scrollCol + visibleCols <= cursorCol) {
                    scrollCol = cursorCol - visibleCols + 1;
                }
                if (scrollCol > cursorCol) {
                    scrollCol = cursorCol;
                }
            } else {
                // View-only mode moves the window one cell and leaves the cursor alone. At the
                // edge the key goes to the parent instead.
                if (AppState.checkFlag(3, true) || AppState.checkFlag(17, true)) {
                    if (scrollCol + visibleCols < columnCount) {
                        ++scrollCol;
                    } else {
                        parent.handleKey(3);
                    }
                } else if (AppState.checkFlag(2, true) || AppState.checkFlag(15, true)) {
                    if (scrollCol > 0) {
                        --scrollCol;
                    } else {
                        parent.handleKey(2);
                    }
                } else if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) {
                    if (scrollRow > 0) {
                        --scrollRow;
                    } else {
                        parent.handleKey(0);
                    }
                } else if (AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) {
                    if (scrollRow + visibleRows < rowCount) {
                        ++scrollRow;
                    } else {
                        parent.handleKey(1);
                    }
                }
            }
        } else {
            // Cell-jumping mode: only packed cells lying strictly in the pressed direction become
            // candidates, and moveCursorTo moves to the nearest one. Nothing is passed to the
            // parent here, and when there is no candidate the cursor stays.
            int bestIdx = -1;
            int bestDist = 0;
            int count = 0;
            if (AppState.checkFlag(0, true) || AppState.checkFlag(13, true)) {
                if (cursorRow > 0) {
                    for (int i = 0; i < packedCells.length; ++i) {
                        final int cell = packedCells[i];
                        final int col = cell & 0xFFFF;
                        final int row = (cell & 0xFFFF0000) >> 16;
                        if (row < cursorRow) {
                            candidates[count++] = cell;
                        }
                    }
                    int closest = 100000;
                    for (int j = 0; j < count; ++j) {
                        final int cell2 = candidates[j];
                        // The column gap is weighted by 256, so the candidate in the nearest
                        // column wins first and the row gap breaks ties. Example: from (5,2), cell
                        // (3,2) scores 2 and (4,3) scores 257. On equal scores the earlier entry
                        // is kept.
                        final int d2 = (Math.abs(cursorCol - (cell2 & 0xFFFF)) << 8) + Math.abs(cursorRow - ((cell2 & 0xFFFF0000) >> 16));
                        if (d2 < closest) {
                            closest = d2;
                            bestIdx = j;
                        }
                    }
                    if (bestIdx >= 0) {
                        final int pick = candidates[bestIdx];
                        moveCursorTo((pick & 0xFFFF0000) >> 16, pick & 0xFFFF);
                    }
                }
            } else if (AppState.checkFlag(1, true) || AppState.checkFlag(19, true)) {
                final int maxRow = rowCount - 1;
                if (cursorRow < maxRow) {
                    for (int j = 0; j < packedCells.length; ++j) {
                        final int cell3 = packedCells[j];
                        final int col2 = cell3 & 0xFFFF;
                        final int row2 = (cell3 & 0xFFFF0000) >> 16;
                        if (row2 > cursorRow) {
                            candidates[count++] = cell3;
                        }
                    }
                    int closest2 = 100000;
                    for (int j2 = 0; j2 < count; ++j2) {
                        final int cand = candidates[j2];
                        final int d3 = (Math.abs(cursorCol - (cand & 0xFFFF)) << 8) + Math.abs(cursorRow - ((cand & 0xFFFF0000) >> 16));
                        if (d3 < closest2) {
                            closest2 = d3;
                            bestIdx = j2;
                        }
                    }
                    if (bestIdx >= 0) {
                        final int pick2 = candidates[bestIdx];
                        moveCursorTo((pick2 & 0xFFFF0000) >> 16, pick2 & 0xFFFF);
                    }
                }
            } else if (AppState.checkFlag(2, true) || AppState.checkFlag(15, true)) {
                final int maxRow = rowCount - 1;
                final int maxCol = rowCount;
                for (int j = 0; j < packedCells.length; ++j) {
                    final int cell4 = packedCells[j];
                    final int col3 = cell4 & 0xFFFF;
                    final int row3 = (cell4 & 0xFFFF0000) >> 16;
                    if (col3 < cursorCol) {
                        candidates[count++] = cell4;
                    }
                }
                int closest3 = 100000;
                for (int j3 = 0; j3 < count; ++j3) {
                    final int entry3 = candidates[j3];
                    // For horizontal moves the weighting swaps: the row gap is multiplied by 256,
                    // so cells on the cursor's own row are preferred.
                    final int d4 = (Math.abs(((entry3 & 0xFFFF0000) >> 16) - cursorRow) << 8) + Math.abs(cursorCol - (entry3 & 0xFFFF));
                    if (d4 < closest3) {
                        closest3 = d4;
                        bestIdx = j3;
                    }
                }
                if (bestIdx >= 0) {
                    final int pick3 = candidates[bestIdx];
                    moveCursorTo((pick3 & 0xFFFF0000) >> 16, pick3 & 0xFFFF);
                }
            } else if (AppState.checkFlag(3, true) || AppState.checkFlag(17, true)) {
                final int maxRow = rowCount - 1;
                final int maxCol = rowCount;
                for (int j = 0; j < packedCells.length; ++j) {
                    final int cell5 = packedCells[j];
                    final int col4 = cell5 & 0xFFFF;
                    final int row4 = (cell5 & 0xFFFF0000) >> 16;
                    if (col4 > cursorCol) {
                        candidates[count++] = cell5;
                    }
                }
                int closest4 = 100000;
                for (int j4 = 0; j4 < count; ++j4) {
                    final int entry4 = candidates[j4];
                    final int d5 = (Math.abs(((entry4 & 0xFFFF0000) >> 16) - cursorRow) << 8) + Math.abs((entry4 & 0xFFFF) - cursorCol);
                    if (d5 < closest4) {
                        closest4 = d5;
                        bestIdx = j4;
                    }
                }
                if (bestIdx >= 0) {
                    final int pick4 = candidates[bestIdx];
                    moveCursorTo((pick4 & 0xFFFF0000) >> 16, pick4 & 0xFFFF);
                }
            }
        }
    }

    static {
        // Both hold flags start cleared when the class is loaded.
        ScrollGrid.confirmHeld = false;
        ScrollGrid.fireHeld = false;
    }
}
