/*
 * Each test starts a game of its own in place of a shared class launch, then picks the quit item,
 * which UP reaches by wrapping from the first. assertQuit waits up to 30 s for the game thread and
 * requires both that the thread has ended and that MIDletBridge no longer holds a context for the
 * MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting from the main menu and from the pause menu, each on a game of its own. */
public class QuitTest extends GameHarness {
   static void assertQuit() throws InterruptedException {
      game.gameThread.join(30000);
      assertFalse(game.gameThread.isAlive());
      assertNull(MIDletBridge.getMIDletContext(midlet));
   }

   @Test
   public void mainMenuExitEndsTheLoopAndDestroysTheMidlet() throws InterruptedException {
      startGame();
      press(UP);
      press(FIRE);
      assertQuit();
   }

   @Test
   public void pauseMenuQuitEndsTheLoopAndDestroysTheMidlet() throws InterruptedException {
      startGame();
      press(FIRE);
      await("play", () -> game.screenState == GameCanvas.GAME_PLAYING_ID);
      hold(BACK, "the pause menu", () -> game.screenState == GameCanvas.PAUSE_MENU_ID);
      press(UP);
      press(FIRE);
      assertQuit();
   }
}
