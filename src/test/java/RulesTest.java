/*
 * Calls update, move and the static helpers directly from the test thread and checks one step at a
 * time. load repeats the level screen's resource steps 2 through 5 and the hero's spawn without
 * changing screenState. steps writes down the values after each update as one string, so a whole
 * sequence of states and frames can be compared in a single assertion. Pixel arithmetic uses 16 px
 * tiles, with the ground row at y 146.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game plays by, stepped one update at a time on the shipped levels while the game
 * waits in its main menu, where its loop leaves the level alone.
 */
public class RulesTest extends GameHarness {
   @BeforeClass
   public static void start() {
      startGame();
   }

   /** Loads a level as the level screen does, then takes its enemies away. */
   static Hero load(int level) {
      game.levelIndex = level;
      // The same loadResource steps, 2 through 5, that entering a level runs, in the same order.
      for (int step = 2; step <= 5; ++step) {
         game.world.loadResource(level, step);
      }
      game.hero.spawn(level, 0);
      clearEnemies();
      // Clears any held keys so that no input carries into the directly called updates.
      game.keyState = 0;
      return game.hero;
   }

   /**
    * Puts the hero in mid-fall with a fallTime of 10 and runs one update, so the caller can check
    * whether he landed or was pushed back.
    */
   static Hero fall(int x, int y, int dir) {
      Hero hero = load(0);
      put(hero, x, y, dir);
      hero.state = Hero.STATE_AIRBORNE;
      hero.fallTime = 10;
      hero.update();
      return hero;
   }

   /** Runs n updates and lists the two values after each, as "a:b a:b ...". */
   static String steps(int n, Runnable update, IntSupplier a, IntSupplier b) {
      StringBuilder seen = new StringBuilder();
      for (int i = 0; i < n; ++i) {
         update.run();
         seen.append(' ').append(a.getAsInt()).append(':').append(b.getAsInt());
      }
      // substring(1) drops the leading space of the first pair.
      return seen.substring(1);
   }

   static String steps(Enemy e, int n) {
      // Each entry reads state:frame.
      return steps(n, e::update, () -> e.state, () -> e.frame);
   }

   /**
    * 4096 stands for 1.0 (divideFixed(-8192, 8192) = -4096 and sqrt(16384) = 8192, that is sqrt(4)
    * = 2). roundToInt(6144), which is 1.5, gives 2 and its negative gives -2; -5120 (-1.25) gives
    * -1; ±2047, just under 0.5, gives 0.
    */
   @Test
   public void fixedPointRoundsToNearestDividesSignedOperandsAndTakesRoots() {
      assertEquals(2, FixedMath.roundToInt(6144));
      assertEquals(-2, FixedMath.roundToInt(-6144));
      assertEquals(-1, FixedMath.roundToInt(-5120));
      assertEquals(0, FixedMath.roundToInt(-2047));
      assertEquals(0, FixedMath.roundToInt(2047));
      int q = FixedMath.divideFixed(1000000, 12289);
      // The quotient may differ from the exact one by up to 300, and each sign combination must
      // give the same magnitude.
      assertEquals(1000000L * 4096 / 12289, q, 300);
      assertEquals(1000000, FixedMath.divideFixed(100000000, 409601), 1000);
      assertEquals(-q, FixedMath.divideFixed(-1000000, 12289));
      assertEquals(-q, FixedMath.divideFixed(1000000, -12289));
      assertEquals(q, FixedMath.divideFixed(-1000000, -12289));
      assertEquals(-4096, FixedMath.divideFixed(-8192, 8192));
      assertEquals(0, FixedMath.sqrt(0));
      assertEquals(8192, FixedMath.sqrt(16384), 1);
      // 409600 is 100.0 and its root 40960 is 10.0.
      assertEquals(40960, FixedMath.sqrt(409600));
      assertEquals("Input Error",
            assertThrows(ArithmeticException.class, () -> FixedMath.sqrt(-1)).getMessage());
      assertEquals("Overflow",
            assertThrows(ArithmeticException.class, () -> FixedMath.sqrt(Integer.MAX_VALUE)).getMessage());
   }

   @Test
   public void rectanglesOverlapWhenTheirEdgesTouch() {
      // Rectangles are x, y, width, height. The first spans 0 to 10, so a second one starting at x
      // 10 shares its edge and counts as overlapping, while one at 11 does not.
      assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
      assertTrue(GameCanvas.rectsOverlap(10, 0, 5, 5, 0, 0, 10, 10));
      assertTrue(GameCanvas.rectsOverlap(0, 0, 10, 10, 5, 10, 5, 5));
      assertTrue(GameCanvas.rectsOverlap(5, 10, 5, 5, 0, 0, 10, 10));
      assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 11, 0, 5, 5));
      assertFalse(GameCanvas.rectsOverlap(11, 0, 5, 5, 0, 0, 10, 10));
      assertFalse(GameCanvas.rectsOverlap(0, 0, 10, 10, 5, 11, 5, 5));
      assertFalse(GameCanvas.rectsOverlap(5, -6, 5, 5, 0, 0, 10, 10));
      // The array form takes the same eight values; these rectangles meet only at the corner (10,
      // 10).
      assertTrue(GameCanvas.rectsOverlap(new int[] {0, 0, 10, 10, 10, 10, 1, 1}));
   }

   @Test
   public void mapReaderTakesLittleEndianSignedShorts() {
      load(0);
      assertEquals(78, MapScene.mapWidth);
      assertEquals(13, MapScene.mapHeight);
      // Row 8, column 14 holds 21, the wall tile the walking tests stop at.
      assertEquals(21, game.world.tiles[8][14]);
      assertEquals(3, MapScene.objects.length);
      // The -1 among the values can only come out of the bytes when they are read as signed.
      assertArrayEquals(new short[] {0, -1, 340, 520, 400, 146}, MapScene.objects[0]);
      // Row 9, column 2, the spawn that places the hero at x 32, y 146.
      assertArrayEquals(new byte[] {9, 2}, Hero.spawnTile);
   }

   @Test
   public void heroLandsOnSlopeEndsFromAboveOnlyAndIsPushedBackFromWalls() {
      // the slope start at column 36, row 8, falling right
      Hero hero = fall(570, 124, 1);
      // Falling from 124, he lands on the step top at 130, one tile above the ground.
      assertEquals(130, hero.posY);
      assertEquals(Hero.STATE_IDLE, hero.state);
      hero = fall(570, 134, 1);
      // From 134 he is already below that top, so he is pushed back to 36 * 16 - 9 = 567 and keeps
      // falling.
      assertEquals(36 * 16 - 9, hero.posX);
      assertEquals(Hero.STATE_AIRBORNE, hero.state);
      // the slope end at column 43, falling left
      hero = fall(700, 124, -1);
      assertEquals(130, hero.posY);
      assertEquals(Hero.STATE_IDLE, hero.state);
      hero = fall(700, 134, -1);
      // At the left-falling end he is pushed the other way, to 44 * 16 + 9 = 713.
      assertEquals(44 * 16 + 9, hero.posX);
      assertEquals(Hero.STATE_AIRBORNE, hero.state);
      // the wall at column 14 is never landed on, even from just above
      hero = fall(220, 108, 1);
      // Pushed to 14 * 16 - 9 = 215, still airborne.
      assertEquals(14 * 16 - 9, hero.posX);
      assertEquals(Hero.STATE_AIRBORNE, hero.state);
   }

   @Test
   public void heroKnifeAttackPlaysItsFiveFrames() {
      Hero hero = load(0);
      hero.state = Hero.STATE_ATTACK;
      // Four updates stay in the attack, and the fifth returns him to idle.
      for (int i = 0; i < 4; ++i) {
         hero.update();
         assertEquals(Hero.STATE_ATTACK, hero.state);
      }
      hero.update();
      assertEquals(Hero.STATE_IDLE, hero.state);
   }

   @Test
   public void heroStaysInsideTheMapAndDiesBelowIt() {
      Hero hero = load(1);
      put(hero, 20, 146, -1);
      game.keyState = GameCanvas.FLAG_LEFT;
      for (int i = 0; i < 3; ++i) {
         hero.update();
      }
      // Three steps left from x 20 end at 15 and go no further.
      assertEquals(15, hero.posX);
      // Columns outside 0 to mapWidth - 1 read as not solid, so the bound on x is what keeps him
      // inside the map.
      assertTrue(hero.isSolid(0, 9));
      assertFalse(hero.isSolid(-1, 9));
      assertFalse(hero.isSolid(MapScene.mapWidth, 9));
      // into the pit at columns 40 and 41, down past the bottom
      hero = load(1);
      put(hero, 650, 200, 1);
      hero.state = Hero.STATE_AIRBORNE;
      hero.fallTime = 10;
      hero.update();
      assertEquals(Hero.STATE_DEAD, hero.state);
      // The map is 13 rows, or 208 px, high; he dies and stops at 208 + 4 = 212.
      assertEquals(13 * 16 + 4, hero.posY);
      // hit in the air just above the bottom, he stops there
      put(hero, 650, 204, 1);
      hero.state = Hero.STATE_DEAD_AIR;
      hero.frame = 0;
      hero.update();
      // Already dying in the air at 204, he is also held at 212 instead of dropping further.
      assertEquals(13 * 16 + 4, hero.posY);
   }

   @Test
   public void bulletsLeaveTheViewAndStopAtSolidTiles() {
      put(load(0), 300, 146, 1);
      // Sets scrollX so that the view's left edge can be worked out from it.
      game.world.centerCamera();
      int left = MapScene.scrollX;
      Bullet b = game.world.bullets[0];
      b.init(1, left - 3, 50, -1, 0);
      b.update();
      // Just outside the view, a bullet stays in flight (0) for one update and then becomes
      // finished (2). It does the same 4 px inside the right edge while moving right.
      assertEquals(0, b.state);
      b.update();
      assertEquals(2, b.state);
      b.init(1, left + GameCanvas.screenWidth - 4, 50, 1, 0);
      b.update();
      assertEquals(0, b.state);
      b.update();
      assertEquals(2, b.state);
      // the centre pixel meets the wall at column 14 once x + 3 is at most 239
      b.init(1, 260, 120, -5, 0);
      b.update();
      assertEquals(0, b.state);
      b.update();
      assertEquals(1, b.state);
      // The impact (1) is recorded at x 235, where x + 3 = 238 falls inside column 14 (224 to
      // 239), and two updates later the shot is finished.
      assertEquals(235, b.x);
      b.update();
      b.update();
      assertEquals(2, b.state);
   }

   @Test
   public void enemiesWalkTheirRangeStrikeAndDieThroughTheirSequences() {
      load(0);
      Enemy e = game.world.enemies[0];
      // Kind 0 with a range of 100 to 106. Two updates bring it to 106, where it turns.
      e.init(0, 1, 100, 106, 100, 146);
      e.update();
      e.update();
      assertEquals(106, e.x);
      assertEquals(-1, e.direction);
      e.state = Enemy.STATE_HIT;
      e.frame = 0;
      // Kind 0 takes the hit over frames 1 to 5 in state 1, flashes between frames 0 and -1 in
      // state 2, then ends in state 5.
      assertEquals("1:1 1:2 1:3 1:4 1:5 2:0 2:0 2:-1 2:0 2:-1 2:0 2:-1 2:0 5:0", steps(e, 14));
      e.init(1, 1, 100, 200, 150, 146);
      e.timer = 1;
      // With timer 1, kind 1 strikes (state 4) over frames 0 to 4 and then walks again.
      assertEquals("4:0 4:1 4:2 4:3 4:4 0:0", steps(e, 6));
      e.state = Enemy.STATE_HIT;
      e.frame = 0;
      // Kind 1 has three hit frames before the same flashing.
      assertEquals("1:1 1:2 1:3 2:0 2:0 2:-1 2:0 2:-1 2:0 2:-1 2:0 5:0", steps(e, 12));
      e.init(2, 1, 100, 200, 150, 146);
      e.state = Enemy.STATE_HIT;
      e.timer = 0;
      // Kind 2 with timer 0 flashes within state 1 itself before ending in state 5.
      assertEquals("1:-1 1:0 1:-1 1:0 1:-1 1:0 1:-1 5:0", steps(e, 8));
      // a flash trap counts minX down while hidden, then shows for 19 updates
      e.init(3, 0, 2, 0, 150, 146);
      steps(e, 2);
      assertEquals(3, e.state);
      steps(e, 18);
      assertEquals(3, e.state);
      steps(e, 1);
      assertEquals(1, e.state);
      // Shown for 19 updates, after which it hides again with its countdown set back to 19.
      assertEquals(19, e.minX);
   }

   @Test
   public void actorsClampToTheirBoundsTurnAndCarryTheHero() {
      Hero hero = load(2);
      Actor lift = game.world.actors[0];
      // A lift at y 144 that may move down to 150; the hero stands on it at y 162.
      lift.setup(0, 1, 144, 150, 544, 144);
      hero.platformIndex = 0;
      hero.posY = 162;
      lift.move();
      assertEquals(150, lift.posY);
      assertEquals(-1, lift.direction);
      assertEquals(Actor.MODE_IDLE, lift.phase);
      // At 150 it is clamped, turns, and goes idle. The hero goes down to 170, and on the way back
      // both return, the lift to 144 and the hero to 162.
      assertEquals(170, hero.posY);
      lift.move();
      assertEquals(144, lift.posY);
      assertEquals(1, lift.direction);
      assertEquals(162, hero.posY);
      Actor deck = game.world.actors[1];
      deck.setup(1, 1, 600, 606, 600, 128);
      // Steps of up to 4 px, clamped at 600 and 606. Each end adds one step in phase 2 before the
      // deck moves again.
      assertEquals("604:1 606:2 606:1 602:1 600:2 600:1",
            steps(6, deck::move, () -> deck.posX, () -> deck.phase));
      assertEquals(1, deck.direction);
   }
}
