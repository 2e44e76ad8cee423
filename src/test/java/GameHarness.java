import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AMIDlet in MicroEmulator's headless device the way org.microemu.app.Headless does, and
 * drives the GameCanvas it creates with keys and the fields its loop reads.
 */
public abstract class GameHarness {
   static final int UP = GameCanvas.KEY_UP, DOWN = GameCanvas.KEY_DOWN, RIGHT = GameCanvas.KEY_RIGHT,
         FIRE = GameCanvas.KEY_FIRE, SOFT_LEFT = GameCanvas.KEY_SOFT_LEFT, BACK = GameCanvas.KEY_BACK,
         KNIFE = '0', SHOOT_UP = '3', SHOOT = '5', SHOOT_DOWN = '9';
   static AMIDlet midlet;
   static GameCanvas game;

   static void launch() {
      Headless.main(new String[] {"--appclassloader", "system", "AMIDlet"});
      midlet = (AMIDlet) MIDletBridge.getCurrentMIDlet();
      game = midlet.game;
   }

   static void startGame() {
      launch();
      await("the main menu", () -> game.screenState == GameCanvas.MAIN_MENU_ID);
   }

   @AfterClass
   public static void stopGame() throws InterruptedException {
      game.running = false;
      game.gameThread.join(30000);
   }

   /** Polls what the game thread reaches, failing after a generous limit. */
   static void await(String what, BooleanSupplier reached) {
      long end = System.currentTimeMillis() + 30000;
      while (!reached.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }
         try {
            Thread.sleep(2);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   static void press(int key) {
      game.keyPressed(key);
      game.keyReleased(key);
   }

   /** Holds a key down, as a player does, until the game reacts. */
   static void hold(int key, String what, BooleanSupplier reached) {
      game.keyPressed(key);
      try {
         await(what, reached);
      } finally {
         game.keyReleased(key);
      }
   }

   /** Waits for n frames of play, read off the clock that the loop counts down. */
   static void ticks(int n) {
      int start = game.world.timeLeft;
      await(n + " frames", () -> game.world.timeLeft <= start - n * GameCanvas.FRAME_MS);
   }

   /** Enters a level the way the level screen does, waits for play and takes the enemies away. */
   static Hero play(int level) {
      game.levelIndex = level;
      game.frameCounter = 0;
      game.hasSavedGame = false;
      game.screenState = GameCanvas.ENTER_LEVEL_ID;
      await("level " + level + " in play", () -> game.screenState == GameCanvas.GAME_PLAYING_ID);
      clearEnemies();
      return game.hero;
   }

   static void clearEnemies() {
      await("no enemy left", () -> {
         boolean none = true;
         for (Enemy e : game.world.enemies) {
            if (e.state != Enemy.STATE_DEAD) {
               e.reset();
               none = false;
            }
         }
         return none;
      });
   }

   static Enemy enemy(int index, int kind, int direction, int x, int y) {
      Enemy e = game.world.enemies[index];
      e.init(kind, direction, x, x, x, y);
      e.timer = 127;
      return e;
   }

   static void put(Hero hero, int x, int y, int dir) {
      hero.dir = (byte) dir;
      hero.posX = (short) x;
      hero.posY = (short) y;
   }
}
