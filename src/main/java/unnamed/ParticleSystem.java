/*
 * Turns menu responses into one-shot ready flags and cooldowns in GameRole, then opens the
 * matching UI script when the widget is shown. onMenuKey first clears every ready flag, then sets
 * one index chosen by the pair (code, state). onShow checks the indices in priority order and
 * opens at most one script. The static pending flag blocks a second opening until the next menu
 * response resets it. Indices 2 and 4 also need canOpen, which is used up when the script opens.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ParticleSystem
  extends BaseWidget
{
  private static boolean pending = false;
  public static boolean canOpen = false;
  private TextBox hintBar;
  
  /**
   * Clearing every flag first ensures that at most one index is ready after each response.
   */
  public static void clearFlags()
  {
    for (int i = GameRole.skillReady.length - 1; i >= 0; i--) {
      GameRole.skillReady[i] = false;
    }
  }
  
  public static void onMenuKey(int code, int state)
  {
    // The same code maps to different indices depending on state. For example, 1003 with state 0
    // readies index 5, while with state 1 it readies index 2 and shows a waiting popup.
    if (state == 0)
    {
      switch (code)
      {
      case 1002: 
      case 1014: 
        clearFlags();
        pending = false;
        GameRole.cooldowns[0] = 1;
        
        GameRole.skillReady[0] = true;
        GameScreen.overlay.show("<cff0000> 提示：</c> 选择箭头处学习技能，<c00ff00> 绿色名字 </c>是当前等级可学技能，<cff0000> 红色名字 </c>为目前暂不可学技能，需达到相应等级。", 200, 3);
        
        GameScreen.overlay.show();
        break;
      case 1006: 
      case 1018: 
        // onShow opens no script for indices 3 and 5; those indices only get their flag and
        // cooldown set.
        clearFlags();
        pending = false;
        GameRole.cooldowns[3] = 1;
        
        GameRole.skillReady[3] = true;
        break;
      case 1003: 
      case 1015: 
        clearFlags();
        pending = false;
        GameRole.cooldowns[5] = 1;
        
        GameRole.skillReady[5] = true;
        break;
      case 1025: 
      case 1026: 
        clearFlags();
        pending = false;
        UiManager.showPopup("", -1, "请稍候...", true, false, true);
        
        GameRole.cooldowns[4] = 1;
        
        GameRole.skillReady[4] = true;
      }
    }
    else if (state == 1)
    {
      switch (code)
      {
      case 1006: 
      case 1018: 
        clearFlags();
        pending = false;
        break;
      case 1003: 
      case 1015: 
        clearFlags();
        pending = false;
        UiManager.showPopup("", -1, "请稍候...", true, false, true);
        
        GameRole.cooldowns[2] = 1;
        
        GameRole.skillReady[2] = true;
        break;
      case 1000: 
      case 1013: 
        clearFlags();
        pending = false;
        GameRole.cooldowns[1] = 1;
        
        GameRole.skillReady[1] = true;
        break;
      case 1025: 
      case 1026: 
        clearFlags();
        pending = false;
      }
    }
  }
  
  public ParticleSystem()
  {
    pending = false;
  }
  
  public void onShow()
  {
    // The priority order is 0, 1, 2, 4. When several flags are set, only the first one found opens
    // its script.
    if (!pending) {
      if (GameRole.skillReady[0])
      {
        UiManager.loadScript("learnskill");
        pending = true;
      }
      else if (GameRole.skillReady[1])
      {
        UiManager.loadScript("playerinfo");
        pending = true;
      }
      else if ((GameRole.skillReady[2]) && (canOpen))
      {
        // This removes the waiting popup that onMenuKey showed for the same index.
        UiManager.clearPopup();
        UiManager.loadScript("equipment");
        
        pending = true;
        canOpen = false;
      }
      else if ((GameRole.skillReady[4]) && (canOpen))
      {
        UiManager.clearPopup();
        UiManager.loadScript("ride");
        
        pending = true;
        canOpen = false;
      }
    }
  }
  
  public void paint(Graphics g)
  {
    // Draws a translucent strip 40 px above the bottom of the screen with scrolling text on it,
    // but only while a hint bar is set.
    if (this.hintBar != null)
    {
      g.setColor(0);
      UiHelper.fillAlphaRect(g, -1879048192, 0, GameScreen.screenHeight - 40, GameScreen.screenWidth, AppState.lineSpacing, false);
      
      this.hintBar.draw(g, 0, GameScreen.screenHeight - 40, 3407667, 0);
    }
  }
}
