/*
 * A centered modal box that shows wrapped text page by page through PagedText and optionally a row
 * of up to three choices selected by a bit mask. update is polled each frame: it reads key flags
 * from AppState, moves between pages or choices, and closes. close passes result and the selected
 * index to GameScreen.handleAction when choices exist, then fires the Callback. draw renders
 * either the text panel or a looping progress bar depending on drawMode, while closeMode, timeout
 * and autoRelease change when input or time dismisses the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class OptionDialog {
  /**
   * Default labels indexed by mask bit, used when the caller's labels array is null or shorter
   * than the number of choices.
   */
  public static final String[] choiceLabels = { "是", "否", "取消" };

  public static boolean isEnabled = true;

  public boolean inputEnabled = true;
  public ValueListener listener;
  /**
   * Index into choiceFlags; set to -1 when flag 10 cancels.
   */
  public byte selected = 0;
  public byte[] choiceFlags;
  public String[] choiceTexts;
  public int choiceWidth;
  public int choiceX;
  public int choiceY;
  public int spacing = 5;
  /**
   * 0 keeps text pages open on confirm, 1 lets any pending flag close the box, 2 lets flag 10
   * close it; any nonzero value lets confirm on the last page close it.
   */
  public int closeMode = 0;

  public String title;

  private PagedText pages;
  private int left;
  private int top;
  private int width;
  private int height;
  private int visibleRows;
  private int drawMode;
  private boolean autoRelease = true;

  private boolean closed = false;

  private long timeout;

  private Callback callback;

  private int result;

  int lastSelected = 1;

  public OptionDialog(String text, int textWidth, int textHeight, byte choiceMask, String[] labels)
  {
    title = text;
    // 10 pixels of horizontal padding around the text.
    width = (textWidth + 10);
    height = textHeight;

    int i = countChoices(choiceMask);

    pages = new PagedText(text, textWidth, textHeight);

    // A single line shrinks the box to that line's width plus 15.
    if (pages.getLineCount() == 1) {
      width = (AppState.font.stringWidth(pages.lines[0]) + 15);
      visibleRows = 1;
    }
    else if (pages.getLineCount() >= textHeight / AppState.lineSpacing) {
      visibleRows = (textHeight / AppState.lineSpacing + 1);
    }
    else if (pages.getLineCount() < textHeight / AppState.lineSpacing) {
      visibleRows = pages.getLineCount();
    }

    // >> binds looser than -, so this is (screenWidth - width) / 2, centering the box.
    left = (GameScreen.screenWidth - getWidth() >> 1);
    top = (GameScreen.screenHeight - getPanelHeight() >> 1);

    // A mask of -1 means text only: choiceFlags stays null, which makes update page through the
    // text instead of moving a selection.
    if (choiceMask == -1)
    {
      return;
    }
    choiceFlags = new byte[i];
    choiceTexts = new String[i];
    int j = 0;

    for (int k = 0; k < 3; k++) {
      if ((choiceMask >> k & 0x1) != 0) {
        // Each button keeps its single mask bit. Caller labels are indexed by button position j,
        // defaults by bit k. Example: mask 5 gives flags {1, 4} and defaults choiceLabels[0] and
        // choiceLabels[2].
        choiceFlags[j] = (byte)(1 << k);
        if ((labels != null) && (j < labels.length))
          choiceTexts[j] = labels[j];
        else {
          choiceTexts[j] = choiceLabels[k];
        }
        choiceWidth += AppState.font.stringWidth(choiceTexts[j]);
        j++;
      }

    }

    // choiceWidth ends as the larger of the summed label widths and the widest padded label, each
    // padded label being at least 35. Example: two labels 12 wide sum to 24, pad to 35, so 35 is
    // kept, then one gap adds 17 for 52.
    for (int k = 0; k < choiceTexts.length; k++) {
      int m = AppState.font.stringWidth(choiceTexts[k]) + 10;

      if (m < 35)
        m = 35;

      if (m > choiceWidth) {
        choiceWidth = m;
      }

    }

    choiceWidth += (12 + spacing) * (i - 1);
    // Centers the choice row inside the box; choiceY places it on the reserved bottom line.
    choiceX = ((width - choiceWidth >> 1) + left);
    choiceY = (top + getPanelHeight() - 15);
    // The last choice starts selected.
    selected = (byte)(i - 1);
  }

  public void close()
  {
    // Set first so later update calls return at once.
    closed = true;

    if (choiceFlags != null)
      GameScreen.handleAction(result, selected);
    if (callback != null)
      callback.invoke(0);
  }

  public void update()
  {
    if (closed)
    {
      return;
    }
    try
    {
      // A timeout of 0 means none; setTimeout stores an absolute deadline.
      if ((timeout != 0L) && (System.currentTimeMillis() > timeout)) {
        close();
        return;
      }

      // Text mode: flags 2/15 go back a page, 3/17 go forward, 16/4 confirm; confirm on the last
      // page closes only when closeMode is nonzero, otherwise it turns the page.
      if ((inputEnabled) && (choiceFlags == null)) {
        if ((AppState.checkFlag(2, true)) || (AppState.checkFlag(15, true))) {
          pages.previousPage();

          if (listener != null) {
            listener.accept(2);
          }
        }
        else if ((AppState.checkFlag(3, true)) || (AppState.checkFlag(17, true))) {
          pages.nextPage();

          if (listener != null)
            listener.accept(3);
        }
        else if ((AppState.checkFlag(16, true)) || (AppState.checkFlag(4, true)))
          if ((pages.getCurrentPage() == pages.getPageCount() - 1) && (closeMode != 0))
            close();
          else {
            pages.nextPage();
          }
      }

      if (choiceFlags != null) {
        if ((AppState.checkFlag(2, true)) || (AppState.checkFlag(15, true))) {
          // Moving left past the first choice wraps to the last, and right past the last wraps to
          // 0.
          selected = (byte)(selected - 1);

          if (selected < 0) {
            selected = (byte)(choiceFlags.length - 1);
          }
        }
        else if ((AppState.checkFlag(3, true)) || (AppState.checkFlag(17, true))) {
          selected = (byte)(selected + 1);

          if (selected >= choiceFlags.length) {
            selected = 0;
          }
        }

        // Flag 9 closes with the current selection, flag 10 with -1; in both the listener hears
        // the key before close runs.
        if (AppState.checkFlag(9, true)) {
          if (listener != null)
            listener.accept(9);
          close();
          return;
        }

        if (AppState.checkFlag(10, true)) {
          if (listener != null) {
            listener.accept(10);
          }
          selected = -1;
          close();
          return;
        }

        lastSelected = selected;

        // Confirm or any pending flag closes; here the listener is told after close.
        if ((AppState.checkFlag(4, true)) || (AppState.checkFlag(16, true)) || (AppState.hasFlags()))
        {
          close();

          if (listener != null) {
            listener.accept(4);
          }
          return;
        }
      }

      // Reached by text-only dialogs too, so a listener still hears confirm and flag 9 closes the
      // box.
      if (listener != null) {
        if ((AppState.checkFlag(4, true)) || (AppState.checkFlag(16, true)))
          listener.accept(4);

        if (AppState.checkFlag(9, true)) {
          listener.accept(9);
          close();
        }
      }

      if ((closeMode == 1) && (AppState.hasFlags())) {
        close();
        return;
      }

      // Only closeMode 2 closes on flag 10 at this point.
      if ((closeMode != 2) || (!AppState.checkFlag(10, true)))
        return;
      if (listener != null) {
        listener.accept(10);
      }
      close();
    }
    finally
    {
      // Runs on every early return as well, clearing AppState timers after each update unless
      // disableAutoRelease was called.
      if (autoRelease)
        AppState.resetTimers();
    }
  }

  public void setResult(int result)
  {
    this.result = result;
  }

  public void drawPanel(Graphics g)
  {
    int panelLeft = left;
    int panelTop = top;
    int panelHeight = getPanelHeight();

    // The frame is 15 pixels taller than the content to hold the page counter.
    BaseWidget.drawFilledFrame(g, left, top, width, panelHeight + 15, 5912103, 15984063);

    if (pages != null) {
      pages.draw(g, left + 5, top + 8, -1, 2892322);

      if (pages.getPageCount() > 1) {
        // Shows a one-based "current/total" page counter only when there is more than one page.
        UiHelper.drawText(new StringBuffer().append(pages.getCurrentPage() + 1).append("/").append(pages.getPageCount()).toString(), g, left + 17, panelTop + panelHeight + 5, 36, -1);
      }
    }

    int m;
    int n;
    if (choiceFlags != null) {
      m = choiceX;
      n = choiceY;

      for (int index = 0; index < choiceFlags.length; index++)
      {
        BaseWidget.drawMarker(g, m, n + (AppState.lineSpacing >> 1) + 1, selected == index);

        int textColor = 13682880;
        int outlineColor = 991291;

        if (selected == index)
        {
          outlineColor = 991291;
          textColor = 16777215;
        }
        UiHelper.drawOutlinedStringDefault(g, choiceTexts[index], m + 8, n + AppState.lineSpacing - 1, textColor, outlineColor, 36);

        // Advances by the same 12 + spacing gap the constructor added into choiceWidth.
        m += spacing + AppState.font.stringWidth(choiceTexts[index]) + 12;
      }
    }
  }

  public void drawProgress(Graphics g) {
    int i = 50;
    int j = GameScreen.screenWidth - i >> 1;
    int k = GameScreen.screenHeight - 20 >> 1;

    BaseWidget.drawAlignedFrame(g, j - 5, k, i + 10, 20, 991291, 15984063, 13411183, 0);

    int m = k + 11;

    g.setColor(538728);
    g.fillRect(j, m - 2, i, 5);

    g.setColor(991291);
    g.fillRect(j + 1, m - 1, i - 2, 3);

    // The green fill grows from 0 to 49 pixels as tickCount rises, then restarts, so the bar
    // loops.
    int n = (int)(0 + GameScreen.tickCount % i);

    g.setClip(j + 1, m - 2, i - 2, 5);
    g.setColor(65280);
    g.fillRect(j, m - 1, n, 3);
  }

  public void draw(Graphics g)
  {
    if (drawMode == 0) {
      drawPanel(g);
    }
    else if (drawMode == 1)
      drawProgress(g);
  }

  /**
   * Counts only bits 0 to 2; higher bits are ignored.
   */
  public int countChoices(byte choiceMask)
  {
    int i = 0;

    if ((choiceMask & 0x1) != 0)
      i++;
    if ((choiceMask & 0x2) != 0)
      i++;
    if ((choiceMask & 0x4) != 0) {
      i++;
    }

    return i;
  }

  private int getPanelHeight()
  {
    // One extra line is reserved for the choice row when choices exist.
    int i = AppState.lineSpacing * visibleRows;

    if (choiceFlags != null) {
      i += AppState.lineSpacing;
    }
    return i;
  }

  private int getWidth()
  {
    return width;
  }

  public boolean isClosed()
  {
    return closed;
  }

  public void markDismissOnBack()
  {
    closeMode = 1;
  }

  public void markDismissOnSelect()
  {
    closeMode = 2;
  }

  public void setCallback(Callback callback)
  {
    this.callback = callback;
  }

  public void disableAutoRelease()
  {
    autoRelease = false;
  }

  public void setTimeout(long delay)
  {
    timeout = (System.currentTimeMillis() + delay);
  }

  public void setDrawMode(int drawMode)
  {
    this.drawMode = drawMode;
  }
}
