/*
 * Launches once, and while waiting for the main menu records each screen state the poll sees
 * change. The first time the splash shows, it also records the music track and player state. Each
 * test then sets a main menu item with toMainMenu and drives the menus with key presses. Since the
 * key handlers change screenState before press returns, most checks follow the press directly, and
 * await is used only when a level loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the main menu, and the music, help and about screens. */
public class ScreensTest extends GameHarness {
   /**
    * screens lists each state change in order. The -2 values mean not yet recorded, since -1 is
    * the track index that means no music.
    */
   static List<Byte> screens = new ArrayList<Byte>();
   static int trackAtSplash = -2, playerAtSplash = -2;

   @BeforeClass
   public static void start() {
      launch();
      await("the main menu", () -> {
         byte now = game.screenState;
         if (screens.isEmpty() || screens.get(screens.size() - 1) != now) {
            screens.add(now);
         }
         if (now == GameCanvas.SPLASH_ID && trackAtSplash == -2) {
            trackAtSplash = game.sound.trackIndex;
            playerAtSplash = game.sound.player.getState();
         }
         return now == GameCanvas.MAIN_MENU_ID;
      });
   }

   /**
    * Also clears hasSavedGame, which the pause menu sets, so that tests start from the same menu
    * state.
    */
   static void toMainMenu(int item) {
      game.screenState = GameCanvas.MAIN_MENU_ID;
      game.hasSavedGame = false;
      game.menuIndex = item;
   }

   @Test
   public void logoScreensLeadToTheMainMenuAndTheTitleMusicStarts() {
      assertEquals(Arrays.asList(GameCanvas.MOBILE_LOGO_ID, GameCanvas.STUDIO_LOGO2_ID,
            GameCanvas.STUDIO_LOGO_ID, GameCanvas.SPLASH_ID, GameCanvas.MAIN_MENU_ID), screens);
      assertEquals(0, trackAtSplash);
      assertEquals(Player.STARTED, playerAtSplash);
      assertNotNull(game.backgroundImage);
      assertNotNull(game.menuSheet);
      assertNotNull(game.iconSheet);
      assertNotNull(game.arrowImage);
   }

   @Test
   public void mainMenuWrapsOverFiveItemsAndEachOpensItsScreen() {
      toMainMenu(0);
      // Five items: UP from 0 wraps to 4 and DOWN from 4 wraps to 0.
      press(UP);
      assertEquals(4, game.menuIndex);
      press(DOWN);
      assertEquals(0, game.menuIndex);
      byte[] opened = {GameCanvas.ENTER_LEVEL_ID, GameCanvas.AUDIO_MUSICSELECT_ID,
            GameCanvas.HELP_MENU_ID, GameCanvas.ABOUT_ID};
      // Runs from the last item down, so new game comes last and leaves level 0 in play. FIRE and
      // SOFT_LEFT alternate to show that both keys select.
      for (int item = opened.length - 1; item >= 0; --item) {
         toMainMenu(0);
         for (int i = 0; i < item; ++i) {
            press(DOWN);
         }
         press(item % 2 == 0 ? FIRE : SOFT_LEFT);
         assertEquals(opened[item], game.screenState);
      }
      await("play", () -> game.screenState == GameCanvas.GAME_PLAYING_ID);
      assertEquals(0, game.levelIndex);
   }

   @Test
   public void musicOffReleasesThePlayerAndKeepsItStoppedAndOnStartsTheGameMusic() {
      toMainMenu(1);
      game.sound.play(1, -1);
      assertEquals(Player.STARTED, game.sound.player.getState());
      press(FIRE);
      assertEquals(GameCanvas.AUDIO_MUSICSELECT_ID, game.screenState);
      assertEquals(1, game.menuIndex);
      press(FIRE);
      // Item 1 of the music screen turns music off: autoPlay clears, no track is set, the player
      // is closed, and the screen returns to the main menu.
      assertFalse(game.sound.autoPlay);
      assertEquals(-1, game.sound.trackIndex);
      assertEquals(Player.CLOSED, game.sound.player.getState());
      assertEquals(GameCanvas.MAIN_MENU_ID, game.screenState);

      press(UP);
      press(FIRE);
      await("play", () -> game.screenState == GameCanvas.GAME_PLAYING_ID);
      assertEquals(1, game.sound.trackIndex);
      // With music off, the game sets its track but does not start the player.
      assertNotEquals(Player.STARTED, game.sound.player.getState());

      hold(BACK, "the pause menu", () -> game.screenState == GameCanvas.PAUSE_MENU_ID);
      press(DOWN);
      press(FIRE);
      assertEquals(GameCanvas.AUDIO_MUSICSELECT_ID, game.screenState);
      // Reached from the pause menu, the music screen starts at item 0, which turns music on and
      // returns to the pause menu.
      assertEquals(0, game.menuIndex);
      press(FIRE);
      assertTrue(game.sound.autoPlay);
      assertEquals(GameCanvas.PAUSE_MENU_ID, game.screenState);
      // The pause menu kept item 1 selected, so UP reaches resume at 0, and play goes on with
      // track 1 started.
      press(UP);
      press(FIRE);
      assertEquals(GameCanvas.GAME_PLAYING_ID, game.screenState);
      assertEquals(1, game.sound.trackIndex);
      assertEquals(Player.STARTED, game.sound.player.getState());
   }

   @Test
   public void helpTextsAreWrappedToTheScreenAndScrollWithinTheirBounds() {
      toMainMenu(2);
      press(FIRE);
      assertEquals(GameCanvas.HELP_MENU_ID, game.screenState);
      // The help menu has four items, wrapping between 0 and 3.
      press(UP);
      assertEquals(3, game.menuIndex);
      press(DOWN);
      assertEquals(0, game.menuIndex);
      for (int text = 0; text < 3; ++text) {
         game.menuIndex = text;
         press(FIRE);
         assertEquals(GameCanvas.HELP_STORY_ID + text, game.screenState);
         StringBuilder joined = new StringBuilder();
         for (Object line : game.textLines) {
            // Each wrapped line fits charsPerLine plus one character and the screen width from
            // textOffsetX.
            assertTrue(line.toString().length() <= game.charsPerLine + 1);
            int width = game.smallFont.stringWidth(line.toString());
            assertTrue(game.textOffsetX + width <= GameCanvas.screenWidth);
            joined.append(line);
         }
         // The joined lines equal the story text with its newlines removed, so wrapping loses
         // nothing else.
         assertEquals(GameCanvas.storyTexts[text].replace("\n", ""), joined.toString());
         int lines = game.textLines.size();
         for (int i = 0; i <= lines; ++i) {
            press(DOWN);
         }
         // Scrolling past the end stops at lines - linesPerPage, or at 0 when all lines fit, and
         // scrolling up stops at 0.
         assertEquals(Math.max(0, lines - game.linesPerPage), game.scrollIndex);
         for (int i = 0; i <= lines; ++i) {
            press(UP);
         }
         assertEquals(0, game.scrollIndex);
         press(BACK);
         assertEquals(GameCanvas.HELP_MENU_ID, game.screenState);
         // Leaving a text clears its lines.
         assertTrue(game.textLines.isEmpty());
      }
      game.menuIndex = 3;
      press(SOFT_LEFT);
      assertEquals(GameCanvas.HELP_ABOUT_ID, game.screenState);
      press(BACK);
      assertEquals(GameCanvas.HELP_MENU_ID, game.screenState);
      press(BACK);
      assertEquals(GameCanvas.MAIN_MENU_ID, game.screenState);
      // Leaving help returns to the main menu with the help item still selected.
      assertEquals(2, game.menuIndex);
   }

   @Test
   public void aboutScrollsWithinItsBoundsAndBackReturnsToTheMainMenu() {
      toMainMenu(3);
      press(FIRE);
      assertEquals(GameCanvas.ABOUT_ID, game.screenState);
      for (int i = 0; i <= GameCanvas.infoLines.length; ++i) {
         press(DOWN);
      }
      // The about screen clamps its scrolling in the same way, using infoLines.
      assertEquals(Math.max(0, GameCanvas.infoLines.length - game.linesPerPage), game.scrollIndex);
      for (int i = 0; i <= GameCanvas.infoLines.length; ++i) {
         press(UP);
      }
      assertEquals(0, game.scrollIndex);
      press(BACK);
      assertEquals(GameCanvas.MAIN_MENU_ID, game.screenState);
   }
}
