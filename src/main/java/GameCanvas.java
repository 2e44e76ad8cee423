/*
 * Runs a game's whole screen flow on one MIDP canvas: logos, menus, help and about pages, level
 * entry, play, fades and result screens, each selected by screenState. A separate thread runs
 * run(), which each 85 ms frame advances the current state's counters and game objects and then
 * forces a synchronous paint; paint() draws that state and also times and advances the logo
 * screens itself. Key callbacks arrive on the UI thread: outside play they move menuIndex or
 * scrollIndex or switch states directly, and during play they only set or clear bits in keyState.
 * The hero, enemies, bullets and actors all work on the one MapScene created in the constructor.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable so the game loop runs on its own thread while the canvas receives paint and
 * key callbacks on the UI thread; the fields below are shared by both.
 */
public class GameCanvas extends Canvas implements Runnable {
   /** 每帧毫秒数 */
   static final int FRAME_MS = 85;

   /** 下个关卡信息提示 */
   static final String[] levelMessages = {
           "\u6e38\u620f\u5931\u8d25!", //游戏失败!
           "\u4e0b \u4e00 \u5173", //下 一 关
           "\u606d\u559c\u4f60,\u901a\u5173!"}; //恭喜你,通关!
   /**
    * Text lines for the two about screens: ABOUT_ID scrolls through all of them, while
    * HELP_ABOUT_ID shows all but the last two on a single page.
    */
   static final String[] infoLines = {
           "\u793a\u4f8b\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c", //示例无线代理发行
           "\u53d1\u884c\u5546\u7f51\u7ad9\uff1a", //发行商网站
           "http://www.publisher.example",
           "\u5ba2\u670d\u7535\u8bdd\uff1a", //客服电话
           "000-00000000",
           "\u5ba2\u670dEmail\uff1a", //客服Email
           "support@publisher.example",
           "devstudio \u5236\u4f5c", //制作
           "www.devstudio.example"};

   /** 帮助文本：故事背景、游戏说明、按键说明 */
   static final String[] storyTexts = {
           "\u5728\u57ce\u5e02\u7684\u7801\u5934\u7684\u51fa\u73b0\u4e00\u7fa4\u7c7b\u4f3c\u87f9\u72b6\u7684\u5f02\u5f62\u751f\u7269\uff0c\u4ed6\u4eec\u75af\u72c2\u7684\u653b\u51fb\u9644\u8fd1\u7684\u4eba\u7c7b\uff0c\u5e76\u5360\u636e\u4e86\u4ed6\u4eec\u7684\u8eab\u4f53\u5bc4\u751f\u4e8e\u5176\u4e2d\u3002\u653f\u5e9c\u5f53\u5c40\u5bf9\u6b64\u4e8b\u5c55\u5f00\u4e86\u5468\u5bc6\u7684\u8c03\u67e5\uff0c\u53d1\u73b0\u662f\u751f\u5316\u96c6\u56e2\u5a01\u68ee\u516c\u53f8\u6697\u81ea\u5730\u4e0b\u7814\u5236\u7684\u6050\u6016\u751f\u7269\u6b66\u5668\u9020\u6210\u7684\u7ed3\u679c\u3002\u53d7\u751f\u7269\u6b66\u5668\u7684\u5f71\u54cd\uff0c\u5927\u91cf\u7684\u53d8\u5f02\u751f\u7269\u4e0d\u53d7\u63a7\u5236\u7684\u4ece\u5730\u4e0b\u722c\u51fa\u5730\u9762\u653b\u51fb\u7740\u4eba\u7c7b\u3002\u4e3a\u4e86\u5316\u89e3\u8fd9\u4e00\u5371\u673a\uff0c\u653f\u5e9c\u5f53\u5c40\u6d3e\u51fa\u6700\u6770\u51fa\u7684\u7279\u79cd\u5175\u6d77\u4f26\u5c11\u6821\u53bb\u6267\u884c\u6467\u6bc1\u53d8\u5f02\u57fa\u5730\u7684\u4efb\u52a1\uff0c\u9762\u5bf9\u5982\u6b64\u4f17\u591a\u7684\u53d8\u5f02\u751f\u7269\uff0c\u9762\u5bf9\u60c5\u51b5\u4e0d\u660e\u7684\u5730\u4e0b\u57fa\u5730\uff0c\u6d77\u4f26\u4e0a\u6821\u53ef\u4ee5\u5b8c\u6210\u8fd9\u4e00\u8270\u5de8\u7684\u4efb\u52a1\u5417\uff1f",
           "\u6e38\u620f\u4e3a\u6a2a\u7248\u5377\u8f74\u8fc7\u5173\u6e38\u620f\uff0c\u73a9\u5bb6\u901a\u8fc7\u6709\u6548\u7684\u501f\u7528\u5730\u7406\u73af\u5883\u5bf9\u654c\u4eba\u8fdb\u884c\u6c89\u91cd\u7684\u6253\u51fb\uff0c\u653b\u51fb\u65b9\u5f0f\u6709\u67aa\u5c04\u548c\u5200\u780d\u3002\u5c04\u51fb\u5206\u4e3a\u659c\u4e0a\u3001\u659c\u4e0b\u548c\u6c34\u5e73\u4e09\u4e2a\u65b9\u5411\u3002\u624b\u67aa\u7684\u653b\u51fb\u5bf9\u5f02\u5f62\u87f9\u662f\u65e0\u6548\u7684\uff0c\u53ea\u6709\u8fd1\u8eab\u7684\u5200\u780d\u6709\u6548\u679c\u3002\u8fdb\u5165\u8ff7\u5bab\u5730\u56fe\u65f6\uff0c\u8981\u6ce8\u610f\u89c2\u5bdf\u5730\u56fe\u4e4b\u95f4\u7684\u5dee\u5f02\u3002\u6e38\u620f\u5bf9\u6bcf\u5173\u90fd\u505a\u51fa\u4e86\u65f6\u95f4\u9650\u5236\uff0c\u8d85\u51fa\u89c4\u5b9a\u65f6\u95f4\uff0c\u4f1a\u88ab\u5224\u5b9a\u4e3a\u5931\u8d25\u3002\u672c\u6e38\u620f\u7684\u76ee\u7684\u5c31\u662f\u4ee5\u82b1\u6700\u5c11\u7684\u65f6\u95f4\u901a\u5173\uff01\uff01",
           "\u5de6\u8f6f\u952e:\u786e\u5b9a/\u6682\u505c\n\u53f3\u8f6f\u952e:\u8fd4\u56de/\u83dc\u5355\n\u4e0a\u952e/2\u952e:\u8df3\u8dc3\n\u4e0b\u952e/8\u952e:\u8fdb\u95e8\n\u5de6\u952e/4\u952e:\u5411\u5de6\u8d70\n\u53f3\u952e/6\u952e:\u5411\u53f3\u8d70\n3\u952e:\u5411\u659c\u4e0a\u5f00\u67aa\n9\u952e:\u5411\u659c\u4e0b\u5f00\u67aa\n5\u952e:\u6c34\u5e73\u65b9\u5411\u5f00\u67aa\n0\u952e:\u5315\u9996\u653b\u51fb"};
   /**
    * Raw key codes as passed to keyPressed and keyReleased; the arrows, fire and soft keys arrive
    * as these negative values, and -11 is folded into KEY_BACK outside gameplay.
    */
   static final byte KEY_LEFT = -3;
   static final byte KEY_RIGHT = -4;
   static final byte KEY_UP = -1;
   static final byte KEY_DOWN = -2;
   static final byte KEY_FIRE = -5;
   static final byte KEY_SOFT_LEFT = -6;
   static final byte KEY_BACK = -7;
   /** 左键 */
   static final int FLAG_LEFT = 1 << 0;
   /** 右键 */
   static final int FLAG_RIGHT = 1 << 1;
   /** 上键 */
   static final int FLAG_UP = 1 << 2;
   /** 下键 */
   static final int FLAG_DOWN = 1 << 3;
   /** 中间键 */
   static final int FLAG_FIRE = 1 << 4;
   /** 左软键 */
   static final int FLAG_SOFT_LEFT = 1 << 5;
   /** 右软键 */
   static final int FLAG_BACK = 1 << 6;
   /**[ * ]键 */
   static final int FLAG_STAR = 1 << 7;
   /**[ # ]键 */
   static final int FLAG_POUND = 1 << 8;
   /** 0 */
   static final int FLAG_NUM0 = 1 << 9;
   /** 1 */
   static final int FLAG_NUM1 = 1 << 10;
   /** 2 */
   static final int FLAG_NUM2 = 1 << 11;
   /** 3 */
   static final int FLAG_NUM3 = 1 << 12;
   /** 4 */
   static final int FLAG_NUM4 = 1 << 13;
   /** 5 */
   static final int FLAG_NUM5 = 1 << 14;
   /** 6 */
   static final int FLAG_NUM6 = 1 << 15;
   /** 7 */
   static final int FLAG_NUM7 = 1 << 16;
   /** 8 */
   static final int FLAG_NUM8 = 1 << 17;
   /** 9 */
   static final int FLAG_NUM9 = 1 << 18;

   /** 发行商标志 */
   static final byte MOBILE_LOGO_ID = 0;
   /** 制作商标志 */
   static final byte STUDIO_LOGO_ID = 1;
   /** 闪屏 */
   static final byte SPLASH_ID = 2;
   /** 主菜单 */
   static final byte MAIN_MENU_ID = 3;
   /** 进关闪屏 */
   static final byte ENTER_LEVEL_ID = 4;
   /** 游戏进行中 */
   static final byte GAME_PLAYING_ID = 5;
   /** 淡出后重置地图 */
   static final byte LEVEL_RESET_ID = 6;
   /** 游戏失败 */
   static final byte GAME_OVER_ID = 7;
   /** 下一关 */
   static final byte NEXT_LEVEL_ID = 8;
   /** 通关 */
   static final byte GAME_CLEAR_ID = 9;
   /** 淡出后重置英雄 */
   static final byte HERO_RESET_ID = 10;
   /** 关于 */
   static final byte ABOUT_ID = 11;
   /** 帮助菜单 */
   static final byte HELP_MENU_ID = 12;
   /** 故事背景 */
   static final byte HELP_STORY_ID = 13;
   /** 游戏说明 */
   static final byte HELP_GUIDE_ID = 14;
   /** 按键说明 */
   static final byte HELP_KEYS_ID = 15;
   /** 帮助中的关于 */
   static final byte HELP_ABOUT_ID = 16;
   /** 暂停菜单 */
   static final byte PAUSE_MENU_ID = 17;
   /** 音乐选择菜单 */
   static final byte AUDIO_MUSICSELECT_ID = 18;
   /** 游戏暂停 */
   static final byte PAUSE_GAME_ID = 19;
   /** 第二个制作商标志 */
   static final byte STUDIO_LOGO2_ID = 20;

   /** 故事文本容器 */
   Vector textLines = new Vector();
   /** 小字体 */
   Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /** 大字体 */
   Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
   /** 行高 */
   int lineHeight = smallFont.getHeight();

   /**
    * Images are loaded in stages as the logo sequence advances, and the logo images are set to
    * null once shown, so only the menu and in-game sheets stay referenced; the loadImage result is
    * null if a file fails to load.
    */
   Image mobileLogo;
   Image studioLogo;
   Image splashImage;
   Image backgroundImage;
   Image menuSheet;
   Image iconSheet;
   Image arrowImage;
   Image lifeImage;
   /**
    * Created in the constructor to execute run(); its loop lasts as long as running stays true.
    */
   Thread gameThread;
   AMIDlet midlet;
   /** 菜单游标位置 */
   int menuIndex = 0;
   /**
    * When set, leaving the help or music screens returns to the pause menu instead of the main
    * menu; resuming play or choosing the main menu from the pause menu clears it.
    */
   boolean hasSavedGame = false;
   /**
    * Loop condition for run(); cleared by the quit entries of the main and pause menus, after
    * which run() releases the player and destroys the MIDlet.
    */
   boolean running;
   /** 按键状态位 */
   volatile int keyState;
   /**
    * Current screen, read by both paint() and run() every frame; it is written from the key
    * callbacks, from the game loop and, for the logo screens, from paint() itself.
    */
   byte screenState = MOBILE_LOGO_ID;
   /** 当前状态的帧计数 */
   int frameCounter;
   /** 当前状态开始时间 */
   long stateStartTime;
   /**
    * Static so the static drawing helpers can restore the full-screen clip; set once from the
    * canvas size in the constructor.
    */
   static int screenWidth;
   static int screenHeight;
   /**
    * Shared generator behind randomRange.
    */
   static Random random = new Random();

   /**
    * Returns min plus the remainder of |nextInt()| divided by max - min; for min 2 and max 5 a
    * draw of 7 gives 7 % 3 + 2 = 3. max must be greater than min, since equal bounds divide by
    * zero.
    */
   static int randomRange(int min, int max) {
      return Math.abs(random.nextInt()) % (max - min) + min;
   }

   /** 当前游戏关卡 */
   int levelIndex;

   /** 游戏地图 */
   MapScene world;
   /** 英雄人物 */
   Hero hero;
   /** 音乐播放器 */
   MidiPlayer sound;

   /** 每行字数 */
   int charsPerLine;
   /** 文本左边距 */
   int textOffsetX;
   /**
    * Top of the help text area; lines are drawn from textTopY + 4 downward.
    */
   int textTopY;
   /**
    * Number of lines that fit in a 122-pixel text area at lineHeight + 1 pixels per line; a
    * 13-pixel font gives 122 / 14 = 8.
    */
   int linesPerPage;
   /**
    * Index of the first visible line on the scrolling text screens; it moves only while more lines
    * remain below, and is reset to 0 on entering or leaving those screens.
    */
   int scrollIndex;
   /**
    * Shown by STUDIO_LOGO2_ID, which runs before STUDIO_LOGO_ID, and released when that screen
    * ends.
    */
   Image studioLogo2;

   /**
    * Splits a help text into lines that fit the screen width.
    */
   private void wrapText(int line) {
      // Appends the wrapped lines to textLines without clearing it, so the vector must be emptied
      // between pages; keyPressed clears it when a help page is left. An empty text adds no line.
      int len = storyTexts[line].length();
      int start = 0;
      int idx = 0;
      int lastBreak = -1;
      while (idx < len) {
         char ch = storyTexts[line].charAt(idx++);

         // A newline ends the current line and is itself dropped; two newlines in a row do not add
         // a blank line, because the piece between them is empty and skipped.
         if (ch == '\n') {
            if (idx - 1 > start) {
               textLines.addElement(storyTexts[line].substring(start, idx - 1));
            }

            start = idx;
         } else if (idx == len) {
            //end
            textLines.addElement(storyTexts[line].substring(start, len));
            break;
         } else if (idx - start > charsPerLine) {
            // A line is cut once it would exceed charsPerLine, so each full line holds
            // charsPerLine + 1 characters: with charsPerLine 11 the text is cut into 12-character
            // pieces. The end-of-text test comes first, so the final piece is added whole, never
            // longer than that same limit.
            textLines.addElement(storyTexts[line].substring(start, idx));
            start = idx;
         }
      }
   }

   /**
    * Creates the canvas, the level and loads the logo images.
    *
    * @param m the MIDlet
    */
   public GameCanvas(AMIDlet m) {
      super();
      // Full-screen mode is requested before the size is read, and the layout below uses that
      // size, including the soft key corners where the arrows are drawn.
      setFullScreenMode(true);
      midlet = m;
      screenState = MOBILE_LOGO_ID;
      screenWidth = getWidth();
      screenHeight = getHeight();
      // The pixel width of one wide character in the small font sizes the text wrapping; a
      // non-positive width falls back to 12 pixels so the divisions below stay valid.
      int chSize = smallFont.stringWidth("\u4e00");
      if (chSize <= 0) {
         chSize = 12;
      } //must big enough
      // Leaves 12 pixels on each side and then one character less: a 176-pixel screen with
      // 12-pixel characters gives (152 / 12) - 1 = 11. Since wrapText puts charsPerLine + 1
      // characters on a full line, the centring uses that count: (176 - 12 * 12) / 2 = 16.
      charsPerLine = ((screenWidth - 24) / chSize) - 1;
      textOffsetX = (screenWidth - (charsPerLine + 1) * chSize) / 2;

      textTopY = 54;
      linesPerPage = 122 / (lineHeight + 1);
      world = new MapScene(this);
      // The enemy, bullet and actor classes reach the level through these static fields, so they
      // are set once here, before the hero is built and before any level content is loaded.
      Enemy.level = world;
      Bullet.level = world;
      Actor.world = world;
      hero = new Hero(world);
      // Only the start-up images are loaded here; the menu, icon and arrow sheets are loaded by
      // paint() as each logo screen finishes.
      mobileLogo = loadImage("mobile");
      studioLogo = loadImage("bbmf0");
      studioLogo2 = loadImage("bbmf1");
      splashImage = loadImage("splash");
      lifeImage = loadImage("lifes");
      sound = new MidiPlayer();
      running = true;
      // The thread is only created here; running is already true, so run()'s loop proceeds once
      // the thread starts.
      gameThread = new Thread(this);
   }

   /**
    * Draws the level, the actors, the hero, the lives and the remaining time.
    */
   private void drawWorld(Graphics g) {
      // 绘制地图
      world.paint(g);

      // 绘制人物
      for (int i = 0; i < world.actors.length; ++i) {
         // Halted actors and those outside the view are skipped. Because of the drawing order,
         // actors appear under the hero, while enemies and bullets appear above it.
         if (world.actors[i].phase == Actor.MODE_HALT
                 || world.actors[i].isOffscreen()) {
            continue;
         }

         world.actors[i].paint(g);
      }

      // 绘制英雄
      hero.draw(g);

      // Enemies with frame -1 or positioned off screen are not drawn, yet run() still updates them
      // while they are not dead.
      for (int i = 0; i < world.enemies.length; ++i) {
         // The same STATE_DEAD test also skips these enemies in run()'s update.
         if (world.enemies[i].state == Enemy.STATE_DEAD
                 || world.enemies[i].frame == -1
                 || world.enemies[i].isOffScreen()) {
            continue;
         }
         world.enemies[i].draw(g);
      }

      for (int i = 0; i < world.bullets.length; ++i) {
         // Bullets with state 2 are unused and skipped here and in run()'s update.
         if (world.bullets[i].state == 2) {
            continue;
         }

         world.bullets[i].draw(g);
      }

      // soft key arrows
      drawClipped(g, arrowImage, 2, screenHeight - 11, 18,
              0, 9, 9);
      // The left corner takes the 9 by 9 arrow piece at source x 18 and the right corner the piece
      // at 27; the arrow pieces used in this class start at x 0, 9, 18 and 27.
      drawClipped(g, arrowImage, screenWidth - 11, screenHeight - 11, 27,
              0, 9, 9);

      // lives
      for (int i = 0; i < hero.lives; ++i) {
         // One icon per remaining life, placed 13 pixels apart starting at x 4; zero lives draws
         // none.
         g.drawImage(lifeImage, 4 + i * 13, 4, Graphics.LEFT | Graphics.TOP);
      }

      // remaining time, red below 30 seconds
      g.setColor(0xFFFFFF);
      // timeLeft is the remaining time in milliseconds, counted down in run().
      if (world.timeLeft < 30000) {
         g.setColor(0xFF0000);
      }

      g.setFont(smallFont);

      // Converts milliseconds to minutes and seconds, with a leading 0 before the minutes and a
      // zero-padded second count: 95000 gives 95 s, that is 1 minute 35 seconds, and the text
      // 01:35.
      int num = world.timeLeft / 1000;
      int sec = num % 60;
      int min = num / 60;
      StringBuffer sb = new StringBuffer("0");
      sb.append(min).append(":");

      if (sec < 10) {
         sb.append("0").append(sec);
      } else {
         sb.append(sec);
      } // if

      // Right-aligns the time 4 pixels from the screen edge by measuring the finished string.
      int start = screenWidth - smallFont.stringWidth(sb.toString()) - 4;
      g.drawString(sb.toString(), start, 4, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Draws the current screen. For the logo and splash screens it also times the screen and
    * advances screenState, so those transitions happen on repaint, not in run(). For the fading
    * states the counter was already advanced by run() in the same loop pass, because run() calls
    * serviceRepaints() after its update.
    */
   protected void paint(Graphics g) {
      int x;
      switch (screenState) {
         case MOBILE_LOGO_ID:
            // A zero start time means the screen is being shown for the first time; each timed
            // screen stamps its own start and resets the value to 0 on leaving, so the next screen
            // restarts the clock.
            if (stateStartTime == 0) {
               stateStartTime = System.currentTimeMillis();
            }

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(mobileLogo, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);

            // After 1.2 seconds the logo is dropped, the menu background is loaded, and the second
            // studio logo screen follows.
            if (System.currentTimeMillis() - stateStartTime > 1200) {
               mobileLogo = null;
               System.gc();
               backgroundImage = loadImage("UI1");
               stateStartTime = 0;
               screenState = STUDIO_LOGO2_ID;
            }
            break;
         case STUDIO_LOGO_ID:
            if (stateStartTime == 0) {
               stateStartTime = System.currentTimeMillis();
            }

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(studioLogo, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);

            // Leaving this logo loads the menu item sheet and calls sound.play(0, 1) before the
            // splash screen starts.
            if (System.currentTimeMillis() - stateStartTime > 1200) {
               studioLogo = null;
               System.gc();
               // menu options
               menuSheet = loadImage("UI2");
               stateStartTime = 0;
               sound.play(0, 1);
               screenState = SPLASH_ID;
            }
            break;
         case SPLASH_ID:
            if (stateStartTime == 0) {
               stateStartTime = System.currentTimeMillis();
            }

            g.setColor(0xFFFFFF);
            g.drawImage(splashImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);

            // The splash lasts 2 seconds, then the icon and arrow sheets needed by the main menu
            // are loaded.
            if (System.currentTimeMillis() - stateStartTime > 2000) {
               splashImage = null;
               System.gc();

               iconSheet = loadImage("UI3");
               arrowImage = loadImage("arrow");
               stateStartTime = 0;
               screenState = MAIN_MENU_ID;
            }
            break;
         case MAIN_MENU_ID:
            g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            x = 30;
            // menu items
            for (int i = 0; i < 5; ++i) {
               // Items alternate between x 30 and x 87 and step down 24 pixels each; item i is
               // sheet row 15 * i, 61 by 15 pixels.
               x = 30;
               if (i % 2 != 0) {
                  x = 87;
               } // if
               drawClipped(g, menuSheet, x, 62 + i * 24, 0, (15 * i), 61, 15);
            } // for

            // The cursor icon follows the same left/right alternation, 20 pixels to the right of
            // its item: menuIndex 3 places it at x 107, y 134.
            x = 50;
            if (menuIndex % 2 != 0) {
               x = 107;
            } // if
            drawClipped(g, iconSheet, x, 62 + menuIndex * 24, 20, 0, 20, 20);

            // arrow
            drawClipped(g, arrowImage, 2, screenHeight - 11, 0, 0, 9, 9);
            break;

         case ENTER_LEVEL_ID:
            g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            // level number
            g.setColor(0xFFFFFF);
            g.setFont(largeFont);
            // Shows the level number counted from 1.
            g.drawString("\u7b2c " + (levelIndex + 1) + " \u5173",
                    screenWidth / 2, screenHeight / 2, Graphics.HCENTER |
                    Graphics.TOP);

            // Icons from the icon sheet appear one by one from frame 6 to frame 11, while run()
            // loads the level in frames 2 to 5 and spawns the hero at frame 7; at frame 8 two
            // icons appear together.
            if (frameCounter >= 6) {
               drawClipped(g, iconSheet, 90, 106, 40, 0, 20, 20);
            }
            if (frameCounter >= 7) {
               drawClipped(g, iconSheet, 65, 106, 20, 0, 20, 20);
            }
            if (frameCounter >= 8) {
               drawClipped(g, iconSheet, 72, 103, 0, 0, 20, 20);
            }
            if (frameCounter >= 8) {
               drawClipped(g, iconSheet, 113, 110, 40, 0, 20, 20);
            }
            if (frameCounter >= 9) {
               drawClipped(g, iconSheet, 46, 105, 0, 0, 20, 20);
            }
            if (frameCounter >= 10) {
               drawClipped(g, iconSheet, 82, 117, 20, 0, 20, 20);
            }
            if (frameCounter >= 11) {
               drawClipped(g, iconSheet, 102, 110, 20, 0, 20, 20);
            }

            break;
         case GAME_PLAYING_ID:
            drawWorld(g);
            break;
         // Fades out over frames 0 to 7 with squares growing from 0 to 14 pixels. Frame 8 falls to
         // the last branch with size (18 - 8) * 2 = 20, which covers every 16-pixel cell. Frame 9
         // is plain black; run() then respawns and resets behind the fully covered frame 10, and
         // frames 10 to 18 fade back in with sizes from 16 down to 0.
         case LEVEL_RESET_ID:
            // fade out
            if (frameCounter < 8) {
               drawWorld(g);
               drawFade(g, frameCounter * 2);
            } else if (frameCounter == 9) {
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               // fade in
            } else {
               drawWorld(g);
               drawFade(g, (18 - frameCounter) * 2);
            } // if
            break;
         case GAME_OVER_ID:
         case NEXT_LEVEL_ID:
         case GAME_CLEAR_ID:
            // The message is picked by screenState - GAME_OVER_ID, so the three ids must stay
            // consecutive and in the order of levelMessages: GAME_OVER_ID 7 takes index 0 and
            // GAME_CLEAR_ID 9 takes index 2.
            String info = levelMessages[screenState - GAME_OVER_ID];
            // fade out
            if (frameCounter < 8) {
               drawWorld(g);
               drawFade(g, frameCounter * 2);
            } else if (frameCounter == 9) {
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               // show the info
            } else {
               // From frame 10 on the level is no longer drawn, because run() frees its images at
               // that frame; the message is shown over the menu background and fades in until
               // frame 18.
               g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2,
                       Graphics.VCENTER | Graphics.HCENTER);
               g.setColor(0xFFFFFF);
               g.setFont(largeFont);
               g.drawString(info, screenWidth / 2, screenHeight / 2,
                       Graphics.HCENTER | Graphics.TOP);

               // the next level screen continues by itself
               if (screenState != NEXT_LEVEL_ID) {
                  drawClipped(g, arrowImage, screenWidth - 11, screenHeight - 11,
                          9, 0, 9, 9);
               } // if
               if (frameCounter < 18) {
                  drawFade(g, (18 - frameCounter) * 2);
               } // if
            } // if
            break;
         // Uses the same fade timing as LEVEL_RESET_ID; during the covered frames only the hero is
         // respawned.
         case HERO_RESET_ID:
            // fade out
            if (frameCounter < 8) {
               drawWorld(g);
               drawFade(g, frameCounter * 2);
            } else if (frameCounter == 9) {
               g.setColor(0);
               g.fillRect(0, 0, screenWidth, screenHeight);
               // fade in
            } else {
               drawWorld(g);
               drawFade(g, (18 - frameCounter) * 2);
            } // if
            break;
         // Shown after hideNotify pauses play; the arrow marks the left soft key, the only key
         // that resumes.
         case PAUSE_GAME_ID: // pause
            g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            g.setFont(largeFont);
            g.drawString("\u6682  \u505c", screenWidth / 2, screenHeight / 2, //暂  停
                    Graphics.HCENTER | Graphics.TOP);
            // arrow
            drawClipped(g, arrowImage, 2, screenHeight - 11, 9, 0, 9, 9);
            break;
         // The first studio logo screen, right after the mobile logo; after 1.2 seconds its image
         // is freed and STUDIO_LOGO_ID follows.
         case STUDIO_LOGO2_ID:
            if (stateStartTime == 0) {
               stateStartTime = System.currentTimeMillis();
            }

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(studioLogo2, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            if (System.currentTimeMillis() - stateStartTime > 1200) {
               studioLogo2 = null;
               System.gc();
               stateStartTime = 0;
               screenState = STUDIO_LOGO_ID; // displays the second logo screen
            }
            break;
         case ABOUT_ID: // about
            g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);

            // title
            drawClipped(g, menuSheet, screenWidth / 2 - 30, 2, 0, 45, 60, 15);

            // arrow
            drawClipped(g, arrowImage, screenWidth - 11, screenHeight - 11,
                    9, 0, 9, 9);

            // arrows to indicate more than one page
            if (scrollIndex > 0) {
               // The page markers at source x 118 and 125 of the menu sheet appear only when
               // scrolling in that direction is possible, using the same limits as keyPressed.
               drawClipped(g, menuSheet, 80, screenHeight - 14, 118, 64, 7, 12);

            } // if
            if (scrollIndex + linesPerPage < infoLines.length) {
               drawClipped(g, menuSheet, 90, screenHeight - 14, 125, 64, 7, 12);

            } // if

            // change font
            g.setColor(0xFFFFFF);
            g.setFont(smallFont);

            // Draws at most linesPerPage entries starting at scrollIndex, spaced lineHeight + 2
            // pixels apart from y 56.
            for (int i = scrollIndex; i < scrollIndex + linesPerPage &&
                    i < infoLines.length; ++i) {
               g.drawString(infoLines[i], screenWidth / 2,
                       56 + (lineHeight + 2) * (i - scrollIndex),
                       Graphics.HCENTER | Graphics.TOP);
            } // for

            break;
         case HELP_MENU_ID: // help menu
            g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            drawClipped(g, menuSheet, screenWidth / 2 - 30, 2, 0, 30, 60, 15);
            drawClipped(g, arrowImage, 2, screenHeight - 11, 0, 0, 9, 9);
            drawClipped(g, arrowImage, screenWidth - 11, screenHeight - 11,
                    9, 0, 9, 9);
            for (int i = 0; i < 4; ++i) {
               // Four entries 30 pixels apart, each taken from row 16 * i of the sheet column at x
               // 60; the two markers drawn next flank the selected entry at y 66 + 30 * menuIndex.
               drawClipped(g, menuSheet, screenWidth / 2 - 55, 60 + 30 * i, 60, (16 * i), 129, 16);
            } // for

            drawClipped(g, menuSheet, 20, 66 + 30 * menuIndex, 76, 66, 12, 7);
            drawClipped(g, menuSheet, 146, 66 + 30 * menuIndex, 64, 66, 12, 7);
            break;
         case HELP_STORY_ID: // story
         case HELP_GUIDE_ID: // guide
         case HELP_KEYS_ID: // keys
            g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);

            // The title row is (screenState - HELP_STORY_ID) * 16, so story, guide and keys use
            // rows 0, 16 and 32, the same rows as their help menu entries.
            drawClipped(g, menuSheet, screenWidth / 2 - 55, 2, 60, (screenState -
                    HELP_STORY_ID) * 16, 111, 16);

            //larger arrow
            drawClipped(g, arrowImage, screenWidth - 11, screenHeight - 11, 9,
                    0, 9, 9);

            // arrows to indicate more than one page
            if (scrollIndex > 0) {
               drawClipped(g, menuSheet, 80, screenHeight - 14, 118, 64, 7, 12);
            } // if
            if (scrollIndex + linesPerPage < textLines.size()) {
               drawClipped(g, menuSheet, 90, screenHeight - 14, 125, 64, 7, 12);
            } // if

            // text lines
            g.setColor(0xFFFFFF);
            g.setFont(smallFont);

            for (int i = scrollIndex; i < scrollIndex + linesPerPage &&
                    i < textLines.size(); ++i) {
               // textLines holds the page that wrapText produced when it was opened; lines start
               // at textOffsetX, which centres a full line.
               g.drawString((String) textLines.elementAt(i),
                       textOffsetX, textTopY + 4 + (i - scrollIndex) * (lineHeight + 1),
                       Graphics.LEFT | Graphics.TOP);
            } // for
            break;
         case HELP_ABOUT_ID: // about in the help menu

            // background
            g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);

            // For HELP_ABOUT_ID the same formula gives row 48, the title of the fourth help menu
            // entry.
            drawClipped(g, menuSheet, screenWidth / 2 - 55, 2, 60,
                    (screenState - HELP_STORY_ID) * 16, 111, 16);

            // larger arrow
            drawClipped(g, arrowImage, screenWidth - 11, screenHeight - 11,
                    9, 0, 9, 9);

            g.setColor(0xFFFFFF);
            g.setFont(smallFont);

            // all lines but the last two
            for (int i = 0; i < infoLines.length - 2; ++i) {
               // The last two info lines are left out, and this page does not scroll.
               g.drawString(infoLines[i], screenWidth / 2, 52 + (lineHeight + 1) * i,
                       Graphics.HCENTER | Graphics.TOP);
            } // for

            break;
         case PAUSE_MENU_ID: // pause menu
            // background
            g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);

            // arrow
            drawClipped(g, arrowImage, 2, screenHeight - 11, 0, 0, 9, 9);
            drawClipped(g, arrowImage, screenWidth - 11, screenHeight - 11,
                    9, 0, 9, 9);

            // Five entries 24 pixels apart use sheet rows 15 * 5, 1, 2, 6 and 4, matching the
            // menuIndex cases 0 to 4 in keyPressed; rows 5 and 6 are 103 pixels wide, so they are
            // centred from 52 pixels left of the middle.
            drawClipped(g, menuSheet, screenWidth / 2 - 52, 60, 0, (15 * 5), 103,
                    15);
            drawClipped(g, menuSheet, screenWidth / 2 - 30, 84, 0, (15 * 1), 60,
                    15);
            drawClipped(g, menuSheet, screenWidth / 2 - 30, 108, 0, (15 * 2),
                    60, 15);
            drawClipped(g, menuSheet, screenWidth / 2 - 52, 132, 0, (15 * 6),
                    103, 15);
            drawClipped(g, menuSheet, screenWidth / 2 - 30, 156, 0, (15 * 4),
                    60, 15);
            // options

            drawClipped(g, menuSheet, 20, 66 + 24 * menuIndex, 76, 66, 12, 7);
            drawClipped(g, menuSheet, 146, 66 + 24 * menuIndex, 64, 66, 12, 7);
            break;

         case AUDIO_MUSICSELECT_ID: // music select
            g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2,
                    Graphics.VCENTER | Graphics.HCENTER);
            drawClipped(g, arrowImage, 2, screenHeight - 11, 0, 0, 9, 9);

            // larger arrow
            drawClipped(g, arrowImage, screenWidth - 11, screenHeight - 11,
                    9, 0, 9, 9);

            // The two 31 by 28 option images sit 50 pixels apart, and the markers at 90 + 50 *
            // menuIndex line up with them: index 0 marks the upper image at y 80, and confirming
            // it turns autoPlay on.
            drawClipped(g, menuSheet, screenWidth / 2 - 16, 80, 135, 77, 31, 28);
            drawClipped(g, menuSheet, screenWidth / 2 - 16, 130, 104, 77, 31, 28);

            // draw indicators for selected item
            drawClipped(g, menuSheet, 45, 90 + 50 * menuIndex, 76, 66, 12, 7);
            drawClipped(g, menuSheet, 115, 90 + 50 * menuIndex, 64, 66, 12, 7);
            break;
         default:
            break;
      } // switch
   }

   /**
    * Called when the canvas is hidden. Play switches to the pause screen, where run() no longer
    * updates the level, and the player is released whatever the state.
    */
   protected void hideNotify() {
      // pause a running game
      if (screenState == GAME_PLAYING_ID) {
         screenState = PAUSE_GAME_ID;
      }

      sound.releasePlayer();
   }

   /**
    * Nothing is resumed on showing; a game paused by hideNotify waits for the left soft key.
    */
   protected void showNotify() {
   }

   /**
    * Covers every 16x16 cell with a black square of the given size.
    */
   private void drawFade(Graphics g, int fadeOut) {
      g.setColor(0);
      // Each square is anchored at its cell's top-left corner. A size of 16 or more covers the
      // whole cell, and a negative size clamps to 0, which draws nothing.
      if (fadeOut < 0) {
         fadeOut = 0;
      }
      // Covers visibleCols by visibleRows cells of 16 pixels each.
      for (int x = 0; x < MapScene.visibleCols; ++x) {
         for (int y = 0; y < MapScene.visibleRows; ++y) {
            g.fillRect(x * 16, y * 16,
                    fadeOut, fadeOut);
         } // for
      } // for
   }

   /**
    * Maps one pressed key to its FLAG_ bit and ORs it into keyState, so several held keys combine,
    * and an unknown code adds nothing. Bits are cleared only by keyReleased or when a state change
    * resets keyState to 0.
    */
   private void setKeyBits(int key) {
      int bit = 0;
      switch (key) {
         case KEY_BACK:
            bit |= FLAG_BACK;
            break;
         case KEY_SOFT_LEFT:
            bit |= FLAG_SOFT_LEFT;
            break;
         case KEY_FIRE:
            bit |= FLAG_FIRE;
            break;
         case KEY_RIGHT:
            bit |= FLAG_RIGHT;
            break;
         case KEY_LEFT:
            bit |= FLAG_LEFT;
            break;
         case KEY_DOWN:
            bit |= FLAG_DOWN;
            break;
         case KEY_UP:
            bit |= FLAG_UP;
            break;
         default:
            break;
      } // swtich

      // KEY_STAR, KEY_POUND and KEY_NUM0 to KEY_NUM9 are the standard positive Canvas codes, so
      // they never match the negative codes handled in the switch above.
      if (key == KEY_STAR) {
         bit |= FLAG_STAR;
      } else if (key == KEY_POUND) {
         bit |= FLAG_POUND;
      } else if (key >= KEY_NUM0 && key <= KEY_NUM9) {
         // Number keys 0 to 9 (codes 48 to 57) map to bits 9 to 18. Key 5 (53) sets FLAG_NUM0 <<
         // 5, which is FLAG_NUM5.
         bit |= FLAG_NUM0 << (key - KEY_NUM0);
      }
      keyState |= bit;
   }

   /**
    * 按键侦听
    *
    * @param k 按键码
    */
   public void keyPressed(int k) {
      // outside of gameplay key -11 acts as the back key
      if (k == -11 && screenState != GAME_PLAYING_ID) {
         k = KEY_BACK;
      } // if

      // Outside GAME_PLAYING_ID each press acts once, moving menuIndex or scrollIndex or switching
      // screenState directly; during play a press only becomes a held bit.
      switch (screenState) {
         case HELP_MENU_ID: // help menu
            if (k == KEY_BACK) {
               // Returns with the cursor on entry 2, which is the help entry in both the main and
               // pause menus.
               menuIndex = 2;
               if (hasSavedGame) {
                  screenState = PAUSE_MENU_ID;
               } else {
                  screenState = MAIN_MENU_ID;
               } // if
               // up and down for navigation
            } else if (k == KEY_UP) {
               // The four entries wrap around: up from 0 goes to 3, and down from 3 goes to 0.
               --menuIndex;
               if (menuIndex < 0) {
                  menuIndex = 3;
               } // if
            } else if (k == KEY_DOWN) {
               ++menuIndex;
               if (menuIndex > 3) {
                  menuIndex = 0;
               } // if
               // view details
            } else if (k == KEY_SOFT_LEFT || k == KEY_FIRE) {
               // Entries 0 to 2 wrap the matching storyTexts entry and open the screen
               // HELP_STORY_ID + menuIndex; entry 3 opens the short about page.
               if (menuIndex < 3) {
                  scrollIndex = 0;
                  wrapText(menuIndex);
                  screenState = (byte) (HELP_STORY_ID + menuIndex);
               } else {
                  screenState = HELP_ABOUT_ID;
               } // if
            } // if
            break;
         case HELP_STORY_ID: // story
         case HELP_GUIDE_ID: // guide
         case HELP_KEYS_ID: // keys
            if (k == KEY_FIRE || k == KEY_BACK) {
               // Clearing here stops wrapText from appending to the previous page the next time a
               // page opens.
               textLines.removeAllElements();
               scrollIndex = 0;
               screenState = HELP_MENU_ID;
            } else if (k == KEY_UP) {
               if (scrollIndex > 0) {
                  --scrollIndex;
               } // if
            } else if (k == KEY_DOWN) {
               if (scrollIndex + linesPerPage < textLines.size()) {
                  ++scrollIndex;
               } // if
            } // if
            break;
         case GAME_OVER_ID: // game over
            // Keys are ignored until frame 12, after the message has appeared; run() also returns
            // to the main menu by itself at frame 50.
            if (frameCounter < 12) {
               break;
            }

            if (k == KEY_BACK) {
               frameCounter = 0;
               menuIndex = 0;
               screenState = MAIN_MENU_ID;
            } // if
            break;
         case GAME_CLEAR_ID: // all levels cleared
            // Same 12-frame guard and return to the main menu as the game over screen.
            if (frameCounter < 12) {
               break;
            }

            if (k == KEY_BACK) {
               frameCounter = 0;
               menuIndex = 0;
               screenState = MAIN_MENU_ID;
            } // if
            break;
         case ABOUT_ID: // about

            if (k == KEY_BACK) {
               scrollIndex = 0;
               screenState = MAIN_MENU_ID;
            } else if (k == KEY_UP) {
               if (scrollIndex > 0) {
                  --scrollIndex;
               } // if
            } else if (k == KEY_DOWN) {
               // Scrolling stops once the last info line is on the page: with 9 lines and 8 per
               // page, scrollIndex goes no higher than 1.
               if (scrollIndex + linesPerPage < infoLines.length) {
                  ++scrollIndex;
               } // if
            } // if
            break;
         case HELP_ABOUT_ID: // about in the help menu
            if (k == KEY_BACK) {
               screenState = HELP_MENU_ID;
            } // if
            break;
         case PAUSE_MENU_ID: // pause menu

            // The five entries wrap from 0 to 4 and back.
            if (k == KEY_UP) {
               --menuIndex;
               if (menuIndex < 0) {
                  menuIndex = 4;
               } // if
            } else if (k == KEY_DOWN) {
               ++menuIndex;
               if (menuIndex > 4) {
                  menuIndex = 0;
               } // if
            } else if (k == KEY_BACK) {
               // resume the game
               sound.play(1, -1);
               // Back resumes play like entry 0; keyState and frameCounter are zeroed so no key
               // held before the pause carries into play.
               hasSavedGame = false;
               keyState = 0;
               frameCounter = 0;
               menuIndex = 0;
               screenState = GAME_PLAYING_ID;
            } else if (k == KEY_SOFT_LEFT || k == KEY_FIRE) {
               // Entries are 0 resume, 1 music, 2 help and 3 main menu; any other index, in
               // practice 4, ends the loop.
               switch (menuIndex) {
                  case 0:
                     sound.play(1, -1);
                     hasSavedGame = false;
                     keyState = 0;
                     frameCounter = 0;
                     screenState = GAME_PLAYING_ID;
                     break;
                  case 1:
                     menuIndex = 0;
                     // The cursor starts on 1 when autoPlay is set and on 0 otherwise.
                     if (sound.autoPlay) {
                        menuIndex = 1;
                     } // if
                     screenState = AUDIO_MUSICSELECT_ID;
                     break;
                  case 2:
                     menuIndex = 0;
                     screenState = HELP_MENU_ID;
                     break;
                  case 3:
                     menuIndex = 0;
                     hasSavedGame = false;
                     screenState = MAIN_MENU_ID;
                     break;
                  default:
                     running = false;
                     break;
               } // swtich
            } // if
            break;
         case AUDIO_MUSICSELECT_ID: // music select

            if (k == KEY_BACK) {
               menuIndex = 1;
               if (hasSavedGame) {
                  screenState = PAUSE_MENU_ID;
               } else {
                  screenState = MAIN_MENU_ID;
               } // if
            } else if (k == KEY_UP) {
               --menuIndex;
               if (menuIndex < 0) {
                  menuIndex = 1;
               } // if
            } else if (k == KEY_DOWN) {
               ++menuIndex;
               if (menuIndex > 1) {
                  menuIndex = 0;
               } // if
            } else if (k == KEY_FIRE || k == KEY_SOFT_LEFT) {
               // Confirming index 0 turns autoPlay on; index 1 turns it off and releases the
               // player at once. The cursor then returns to 1, the music entry in both menus.
               sound.autoPlay = menuIndex == 0;
               if (!sound.autoPlay) {
                  sound.releasePlayer();
               } // if

               menuIndex = 1;

               if (hasSavedGame) {
                  screenState = PAUSE_MENU_ID;
               } else {
                  screenState = MAIN_MENU_ID;
               } // if
            } // if
            break;
         case PAUSE_GAME_ID: // paused
            // Only the left soft key leaves this screen; play restarts with cleared keys and the
            // same sound.play(1, -1) call used on level entry.
            if (k == KEY_SOFT_LEFT) {
               keyState = 0;
               screenState = GAME_PLAYING_ID;
               //music
               sound.play(1, -1);
            }
            break;
         case GAME_PLAYING_ID: // gameplay
            // During play a press only sets key bits; screen changes come from the game loop.
            setKeyBits(k);
            break;
         case MAIN_MENU_ID: // menu
            // uparrow
            if (k == KEY_UP) {
               --menuIndex;
               if (menuIndex < 0) {
                  menuIndex = 4;
               } // if
            } else if (k == KEY_DOWN) {
               ++menuIndex;
               if (menuIndex > 4) {
                  menuIndex = 0;
               } // if
            } else if (k == KEY_SOFT_LEFT || k == KEY_FIRE) {
               // Entry 0 starts from the first level through the level entry screen; 1 opens
               // music, 2 help, 3 about, and 4 ends the loop.
               if (menuIndex == 0) {
                  levelIndex = 0;
                  frameCounter = 0;
                  screenState = ENTER_LEVEL_ID;
               } else if (menuIndex == 1) {
                  menuIndex = 0;
                  if (sound.autoPlay) {
                     menuIndex = 1;
                  } // if
                  screenState = AUDIO_MUSICSELECT_ID;
               } else if (menuIndex == 2) {
                  menuIndex = 0;
                  screenState = HELP_MENU_ID;
               } else if (menuIndex == 3) {
                  scrollIndex = 0;
                  screenState = ABOUT_ID;
               } else if (menuIndex == 4) {
                  running = false;
               }
            } // if
            break;
         default:
            break;
      } // swtich 
   }

   public void keyReleased(int k) {
      // outside of gameplay key -11 acts as the back key
      if (k == -11 && screenState != GAME_PLAYING_ID) {
         k = KEY_BACK;
      }

      // Bits are cleared only during play; a release in any other state leaves keyState unchanged.
      // This is why every path into GAME_PLAYING_ID also resets keyState to 0.
      if (screenState == GAME_PLAYING_ID) {
         // Starts as all ones, so an unmapped key clears nothing; each mapped key clears only its
         // own bit, for example releasing 5 ANDs the state with ~FLAG_NUM5.
         int bit = ~0;
         switch (k) {
            case KEY_BACK:
               bit = ~FLAG_BACK;
               break;
            case KEY_SOFT_LEFT:
               bit = ~FLAG_SOFT_LEFT;
               break;
            case KEY_FIRE:
               bit = ~FLAG_FIRE;
               break;
            case KEY_RIGHT:
               bit = ~FLAG_RIGHT;
               break;
            case KEY_LEFT:
               bit = ~FLAG_LEFT;
               break;
            case KEY_DOWN:
               bit = ~FLAG_DOWN;
               break;
            case KEY_UP:
               bit = ~FLAG_UP;
               break;
            default:
               break;
         }
         if (k == KEY_STAR) {
            bit = ~FLAG_STAR;
         } else if (k == KEY_POUND) {
            bit = ~FLAG_POUND;
         } else if (k >= KEY_NUM0 && k <= KEY_NUM9) {
            bit = ~(FLAG_NUM0 << (k - KEY_NUM0));
         }
         keyState &= bit;
      }

   }

   // The game loop with a fixed frame time.
   public void run() {
      long start;
      while (running) {
         start = System.currentTimeMillis();
         // change states
         switch (screenState) {
            // The counter drives level entry: frame 1 starts music, frames 2 to 5 pass the step
            // number to loadResource so loading is spread over four frames, frame 7 spawns the
            // hero, and after frame 12 play begins with cleared keys.
            case ENTER_LEVEL_ID: // enter level
               ++frameCounter;
               if (frameCounter == 1) {
                  sound.play(1, -1);
               } else if (frameCounter >= 2 && frameCounter <= 5) {
                  world.loadResource(levelIndex, frameCounter);
               } else if (frameCounter == 7) {
                  hero.spawn(levelIndex, 0);
               } else if (frameCounter > 12) {
                  keyState = 0;
                  frameCounter = 0;
                  screenState = GAME_PLAYING_ID;
               } // if
               break;
            case GAME_PLAYING_ID: // game play
               // The hero is updated first, then roaming or pausing actors, live enemies and
               // active bullets, all before the frame is painted.
               hero.update();
               for (int i = 0; i < world.actors.length; ++i) {
                  if (world.actors[i].phase == Actor.MODE_ROAM ||
                          world.actors[i].phase == Actor.MODE_PAUSE) {
                     world.actors[i].move();
                  } // if
               } // for

               for (int i = 0; i < world.enemies.length; ++i) {
                  if (world.enemies[i].state == Enemy.STATE_DEAD) {
                     continue;
                  } // if
                  world.enemies[i].update();
               } // for

               for (int i = 0; i < world.bullets.length; ++i) {
                  if (world.bullets[i].state == 2) {
                     continue;
                  }
                  world.bullets[i].update();
               } // for
               // While hero.leaving is set, the clock stands still.
               if (!hero.leaving) {
                  // count down the remaining time
                  world.timeLeft -= FRAME_MS;
                  // Subtracts the fixed frame time, not the measured time, so the clock counts
                  // frames; it clamps at 0 and does not end the level here.
                  if (world.timeLeft < 0) {
                     world.timeLeft = 0;
                  }
               } // if
               break;
            case LEVEL_RESET_ID:
               // Runs on the pass after the black frame 9 was painted: the hero and level state
               // are reset first, then after the increment objects are applied at 10 and actors
               // spawned at 11, one step per frame during the early fade-in.
               if (frameCounter == 9) {
                  hero.spawn(levelIndex, 1);
                  world.resetState();
               } // if
               ++frameCounter;
               if (frameCounter == 10) {
                  world.applyObjects();
               } else if (frameCounter == 11) {
                  world.spawnActors();
               } else if (frameCounter >= 19) {
                  keyState = 0;
                  frameCounter = 0;
                  screenState = GAME_PLAYING_ID;
               } // if
               break;
            case GAME_OVER_ID: // game over
               ++frameCounter;
               // Frame 10 is the first pass after the level was last drawn at frame 8, so its
               // images are freed here; at frame 50, about 4.25 seconds at 85 ms per frame, the
               // main menu returns.
               if (frameCounter == 10) {
                  world.releaseLevelImages();
               } // if
               if (frameCounter >= 50) {
                  frameCounter = 0;
                  menuIndex = 0;
                  screenState = MAIN_MENU_ID;
               } // if
               break;
            case NEXT_LEVEL_ID: // next level
               ++frameCounter;
               // Frees the finished level and advances levelIndex once the level is off screen; at
               // frame 30 ENTER_LEVEL_ID loads the next one.
               if (frameCounter == 10) {
                  world.releaseLevelImages();
                  ++levelIndex;
               } // if
               if (frameCounter >= 30) {
                  frameCounter = 0;
                  menuIndex = 0;
                  screenState = ENTER_LEVEL_ID;
               } // if
               break;
            case GAME_CLEAR_ID: // all levels cleared
               ++frameCounter;
               if (frameCounter == 10) {
                  world.releaseLevelImages();
               } // if            
               if (frameCounter >= 50) {
                  frameCounter = 0;
                  menuIndex = 0;
                  screenState = MAIN_MENU_ID;
               } // if
               break;
            case HERO_RESET_ID:
               // Respawns only the hero, with spawn argument 2, while the screen is fully covered;
               // the map is left unchanged.
               if (frameCounter == 9) {
                  hero.spawn(levelIndex, 2);
               } // if
               ++frameCounter;
               if (frameCounter >= 19) {
                  keyState = 0;
                  frameCounter = 0;
                  screenState = GAME_PLAYING_ID;
               } // if
               break;
            default:
               break;
         } // swtich

         // serviceRepaints() blocks until paint() has run, so each frame's drawing sees the state
         // just updated, and the fade counters in paint() match those in run().
         repaint();
         serviceRepaints();

         Thread.yield();

         // fixed at 85ms per frame
         long timeDraw = (System.currentTimeMillis() - start);
         // Sleeps for the rest of the 85 ms: a 30 ms frame sleeps 55 ms, while a frame longer than
         // 85 ms runs late with no catch-up, so the game slows down instead of skipping frames.
         if (timeDraw < FRAME_MS) {
            try {
               Thread.sleep(FRAME_MS - timeDraw);
            } catch (Exception ex) {
            }
         } // if
      } // while

      // Once the loop ends, the player is released and the MIDlet is destroyed and exits.
      sound.releasePlayer();
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }

   /**
    * Loads /img/<name>.png from the application's resources. On an Exception it prints the path
    * and the stack trace, and any other Throwable is swallowed, so in both cases the caller
    * receives null.
    */
   static Image loadImage(String name) {
      Image img = null;
      try {
         try {
            img = Image.createImage("/img/" + name + ".png");
         } catch (Exception ex) {
            System.out.println("/img/" + name + ".png");
            ex.printStackTrace();
         }
      } catch (Throwable t) {
      } // try
      return img;
   }

   /**
    * Draws the w by h region of image starting at (x0, y0) at screen position (x, y): the clip is
    * narrowed to the target box and the whole image is shifted so the region lands inside it. For
    * example x0 0 and y0 30 drawn at (30, 110) shows sheet rows 30 to 44. The clip is then reset
    * to the full screen, so any clip set by the caller is lost.
    */
   static void drawClipped(Graphics g, Image image, int x, int y, int x0,
                           int y0, int w, int h) {
      g.clipRect(x, y, w, h);
      g.drawImage(image, x - x0, y - y0, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Mirror 1 draws normally through drawClipped, -1 draws the same region flipped horizontally
    * with drawRegion, and any other value draws nothing.
    */
   static void drawSpriteMirror(Graphics g, Image image, int x, int y, int x0,
                                int y0, int w, int h, int mirror) {

      if (mirror == 1) {
         drawClipped(g, image, x, y, x0, y0, w, h);
      } else if (mirror == -1) {
         g.clipRect(x, y, w, h);
         g.drawRegion(image, x0, y0, w, h,
                 Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, screenWidth, screenHeight);
      } // if
   }

   /**
    * Takes both boxes packed as x, y, width and height of the first followed by the same four of
    * the second, so the array needs at least eight entries.
    */
   static boolean rectsOverlap(int[] first) {
      return rectsOverlap(first[0], first[1], first[2], first[3], first[4],
              first[5], first[6], first[7]);
   }

   /**
    * Tests overlap by branching on which box starts further left, then rejecting a gap to the
    * right of that box or a gap above or below. Edges that only touch count as overlapping because
    * the tests are strict: a first box at x 0 with width 10 and a second at x 10 give 10 < 10,
    * which is false, so true is returned.
    */
   static boolean rectsOverlap(int xf, int yf, int wf, int hf, int xs, int ys,
                               int ws, int hs) {
      if (xf < xs) {
         // first starts first
         if (xf + wf < xs) {
            return false;
         } // if

         if (yf > ys + hs) {
            return false;
         } // if

         if (yf + hf < ys) {
            return false;
         } // if
      } else {
         // second starts first
         if (xs + ws < xf) {
            return false;
         } // if

         if (ys > yf + hf) {
            return false;
         } // if

         if (ys + hs < yf) {
            return false;
         } // if
      } // if

      return true;
   }
}
