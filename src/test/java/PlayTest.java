/*
 * Plays the game end to end with its loop running on its own thread. One launch for the whole
 * class reaches the main menu, and every test then drives the shared GameCanvas, hero and world
 * through GameHarness key presses and field writes. The test polls with await until the game
 * thread shows the expected state. Because state carries over between tests, each test re-enters a
 * level with play(level), or forces a screen, before it starts. Positions are pixels with 16 px
 * tiles, so column c starts at c * 16. On the ground row the hero's posY is 146.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game and the play on the shipped levels, with the game loop running. */
public class PlayTest extends GameHarness {
   @BeforeClass
   public static void start() {
      // Launches once for the class; GameHarness.stopGame ends the loop after the last test.
      startGame();
   }

   @Test
   public void newGameLoadsLevelOneAndStartsPlay() {
      // Forces the first main menu item so that test order does not matter. The check right after
      // press shows that the key handler switches the screen before it returns, while the level
      // itself loads later in the loop.
      game.screenState = GameCanvas.MAIN_MENU_ID;
      game.menuIndex = 0;
      press(FIRE);
      assertEquals(GameCanvas.ENTER_LEVEL_ID, game.screenState);
      await("play", () -> game.screenState == GameCanvas.GAME_PLAYING_ID);
      Hero hero = game.hero;
      assertEquals(0, game.levelIndex);
      assertEquals(78, MapScene.mapWidth);
      assertEquals(13, game.world.tiles.length);
      // Indexed by enemy kind. The slot for kind 3 stays unused here, and only live enemies count.
      boolean[] kinds = new boolean[4];
      for (Enemy e : game.world.enemies) {
         if (e.state != Enemy.STATE_DEAD) {
            kinds[e.kind] = true;
         }
      }
      assertTrue(kinds[0] && kinds[1] && kinds[2]);
      // spawnTile holds the row and then the column, so with the {9, 2} that RulesTest reads, the
      // hero starts at x 2 * 16 = 32 and y 9 * 16 + 2 = 146.
      assertEquals(Hero.spawnTile[1] * 16, hero.posX);
      assertEquals(Hero.spawnTile[0] * 16 + 2, hero.posY);
      assertEquals(3, hero.lives);
      // The clock counts down in milliseconds and has run less than 10 s since play began.
      assertTrue(game.world.timeLeft <= 90000 && game.world.timeLeft > 80000);
   }

   @Test
   public void heroWalksJumpsFallsOffALedgeAndStopsAtWallsAndSlopes() {
      Hero hero = play(0);
      int ground = hero.posY;
      // the wall at column 14 stops him in front of it
      hold(RIGHT, "the wall", () -> hero.posX >= 14 * 16 - 12);
      game.keyPressed(RIGHT);
      ticks(3);
      game.keyReleased(RIGHT);
      assertTrue(hero.posX < 14 * 16 - 6);
      // a jump rises about 40 px and lands him past the wall
      int[] top = {ground};
      hold(UP, "the jump", () -> hero.state == Hero.STATE_JUMP);
      hold(RIGHT, "the landing", () -> {
         top[0] = Math.min(top[0], hero.posY);
         return hero.state == Hero.STATE_IDLE || hero.state == Hero.STATE_WALK;
      });
      // With the ground at 146, he must have risen to 116 or above.
      assertTrue(top[0] <= ground - 30);
      assertEquals(ground, hero.posY);
      assertTrue(hero.posX > 15 * 16);
      // the raised step, starting with a slope start tile at column 36, blocks walking
      hold(RIGHT, "the step", () -> hero.posX >= 36 * 16 - 12);
      game.keyPressed(RIGHT);
      ticks(3);
      game.keyReleased(RIGHT);
      assertTrue(hero.posX < 36 * 16 - 6);
      // jumping lands him on it, one tile up
      hold(UP, "the jump", () -> hero.state == Hero.STATE_JUMP);
      // The step top is one tile up, at y 130, which matches the landing RulesTest checks from
      // above.
      hold(RIGHT, "the step's top", () -> hero.state != Hero.STATE_JUMP && hero.posY == ground - 16);
      // walking off its end drops him back to the ground
      hold(RIGHT, "the fall", () -> hero.state == Hero.STATE_AIRBORNE);
      await("the ground", () -> hero.posY == ground && hero.state == Hero.STATE_IDLE);
      // 44 * 16 = 704, so he ends past the last column of the step.
      assertTrue(hero.posX > 44 * 16);
   }

   @Test
   public void shotsKillKindOneAndTwoPassKindZeroAndStopAtWalls() {
      Hero hero = play(0);
      // At ground height, facing right (dir 1).
      put(hero, 400, 146, 1);
      // GameHarness.enemy narrows its walking range to its own x, so the target stays where it is
      // put.
      Enemy ahead = enemy(1, 1, -1, 500, 146);
      shoot(hero, SHOOT, Hero.STATE_SHOOT);
      await("the kind 1 hit", () -> ahead.state == Enemy.STATE_HIT);
      // 70 px above the hero, reachable only by the upward shot.
      Enemy above = enemy(2, 2, -1, 460, 76);
      shoot(hero, SHOOT_UP, Hero.STATE_SHOOT_UP);
      await("the kind 2 above hit", () -> above.state == Enemy.STATE_HIT);
      // 26 px ahead at ground level, hit by the downward shot.
      Enemy low = enemy(3, 2, -1, 426, 146);
      shoot(hero, SHOOT_DOWN, Hero.STATE_SHOOT_DOWN);
      await("the kind 2 below hit", () -> low.state == Enemy.STATE_HIT);
      clearEnemies();
      // Waits until every bullet reads 2, the state a finished shot ends in, so that the next
      // shot's slot can be looked up first.
      noShots();
      // A kind 0 enemy directly in the path of the downward shot.
      Enemy crab = enemy(0, 0, 1, 430, 146);
      Bullet shot = game.world.bullets[game.world.findIdleBullet()];
      shoot(hero, SHOOT_DOWN, Hero.STATE_SHOOT_DOWN);
      await("its impact on the ground", () -> shot.state == 1);
      // The impact point reached the crab's left edge, yet the crab keeps walking, so the shot
      // passed through it.
      assertTrue(shot.x >= crab.x - crab.width / 2);
      assertEquals(Enemy.STATE_WALK, crab.state);
      clearEnemies();
      // facing left, a shot stops at the wall before an enemy behind it
      put(hero, 300, 146, -1);
      Enemy behind = enemy(4, 1, 1, 180, 146);
      noShots();
      Bullet left = game.world.bullets[game.world.findIdleBullet()];
      shoot(hero, SHOOT, Hero.STATE_SHOOT);
      await("its impact", () -> left.state == 1);
      // The shot stopped at the wall and never went past column 14.
      assertTrue(left.x >= 14 * 16);
      await("the shot gone", () -> left.state == 2);
      assertEquals(Enemy.STATE_WALK, behind.state);
   }

   /**
    * Waits for idle first so that the last action has ended, then holds the key only until the
    * matching shooting state shows.
    */
   static void shoot(Hero hero, int key, int state) {
      await("the hero idle", () -> hero.state == Hero.STATE_IDLE);
      hold(key, "the shot", () -> hero.state == state);
   }

   /**
    * Bullet state 2 marks a finished shot, as the RulesTest bullet steps show after an impact.
    */
   static void noShots() {
      await("no shot in flight", () -> {
         for (Bullet b : game.world.bullets) {
            if (b.state != 2) {
               return false;
            }
         }
         return true;
      });
   }

   @Test
   public void knifeStunsAnEnemyInFrontAndTouchingOneBehindKills() {
      Hero hero = play(0);
      put(hero, 400, 146, 1);
      // 34 px in front of the hero, within reach of the knife.
      Enemy front = enemy(0, 0, 1, 434, 146);
      hold(KNIFE, "the attack", () -> hero.state == Hero.STATE_ATTACK);
      await("the stun", () -> front.state == Enemy.STATE_HIT);
      assertTrue(hero.state != Hero.STATE_DEAD);
      await("the attack's end", () -> hero.state == Hero.STATE_IDLE);
      clearEnemies();
      // The same distance behind him. For two frames it leaves him idle, and once he attacks he
      // dies while the enemy walks on.
      Enemy back = enemy(0, 0, 1, 366, 146);
      ticks(2);
      assertEquals(Hero.STATE_IDLE, hero.state);
      hold(KNIFE, "the attack", () -> hero.state != Hero.STATE_IDLE);
      await("the hero's death", () -> hero.state == Hero.STATE_DEAD);
      assertEquals(Enemy.STATE_WALK, back.state);
   }

   @Test
   public void enemiesShootStrikeAndFlash() {
      Hero hero = play(0);
      Enemy gunner = game.world.enemies[0];
      // Builds the third object of level one, which the assert shows is a gunner of kind 2.
      gunner.init(MapScene.objects[2]);
      assertEquals(2, gunner.kind);
      // 50 px from the gunner, on the side opposite its direction. A timer of 2 makes it act
      // within a few frames.
      put(hero, gunner.x - 50 * gunner.direction, 146, 1);
      gunner.timer = 2;
      // Slot 0 carrying kind 0 is the enemy's shot, as opposed to the hero's.
      await("the aimed shot", () -> game.world.bullets[0].state == 0 && game.world.bullets[0].kind == 0);
      await("the shot's end", () -> game.world.bullets[0].state != 0);
      assertEquals(Hero.STATE_DEAD, hero.state);

      play(0);
      put(hero, 400, 146, 1);
      // it walks left, so its strike faces the hero; from 450 it strikes long before it touches him
      Enemy striker = enemy(0, 1, -1, 450, 146);
      // Widens its range to the left so that it can walk toward the hero.
      striker.minX = 300;
      ticks(2);
      assertEquals(Hero.STATE_IDLE, hero.state);
      striker.timer = 2;
      await("the strike", () -> striker.state == Enemy.STATE_STRIKE);
      await("the hero hit", () -> hero.state == Hero.STATE_DEAD);
      assertEquals(Enemy.STATE_STRIKE, striker.state);

      play(3);
      Enemy trap = game.world.enemies[0];
      trap.init(MapScene.objects[0]);
      assertEquals(3, trap.kind);
      // Waits while the trap is hidden (state 1) and early in its minX countdown, so the hero can
      // be placed on it well before it shows.
      await("the trap hidden", () -> trap.state == 1 && trap.minX >= 15);
      put(hero, trap.x, trap.y, 1);
      await("the trap shown", () -> {
         // While hidden it must never kill him; only once shown (state 3) does it hurt.
         assertFalse(trap.state == 1 && hero.state == Hero.STATE_DEAD);
         return trap.state == 3;
      });
      await("the hero hurt", () -> hero.state == Hero.STATE_DEAD);
   }

   @Test
   public void elevatorAndMovingPlatformCarryTheHero() {
      Hero hero = play(2);
      Actor elevator = game.world.actors[1];
      // Standing on the elevator at an offset of 24 px across and 18 px down; platformIndex 1
      // confirms that he stands on actor 1.
      put(hero, elevator.posX + 24, elevator.posY + 18, 1);
      await("the hero on the elevator", () -> hero.platformIndex == 1);
      hold(UP, "the elevator rising", () -> elevator.phase == Actor.MODE_ROAM);
      await("the upper floor", () -> elevator.phase == Actor.MODE_IDLE);
      assertEquals(144, elevator.posY);
      // 162 = 144 + 18, so he rode up with the elevator and kept his offset.
      assertEquals(162, hero.posY);

      play(5);
      Actor platform = game.world.actors[0];
      // Waits until the platform is moving right from near its left end before putting him on it.
      await("the platform at its left end", () -> platform.posX < 620 && platform.direction == 1);
      put(hero, platform.posX + 20, platform.posY + 18, 1);
      await("the platform at its right end", () -> platform.posX == 704);
      // He stays within 4 px of his 20 px offset while carried.
      assertTrue(Math.abs(hero.posX - platform.posX - 20) <= 4);
      assertEquals(146, hero.posY);
   }

   @Test
   public void doorsMoveTheHeroAfterTheFadeAndAnExitDoorEndsTheLevel() {
      Hero hero = play(2);
      // A door at x 304, y 370 on level three. Holding DOWN enters it.
      put(hero, 18 * 16 + 16, 23 * 16 + 2, 1);
      hold(DOWN, "the fade", () -> game.screenState == GameCanvas.HERO_RESET_ID);
      // During the fade he has not moved yet.
      assertEquals(18 * 16 + 16, hero.posX);
      await("play", () -> game.screenState == GameCanvas.GAME_PLAYING_ID);
      // Once play resumes, he stands at the linked door at x 784, y 162.
      assertEquals(49 * 16, hero.posX);
      assertEquals(10 * 16 + 2, hero.posY);

      play(4);
      // An exit door at x 1216, y 178 on level five, which leads on to level index 5.
      put(hero, 75 * 16 + 16, 11 * 16 + 2, 1);
      hold(DOWN, "the exit", () -> game.screenState == GameCanvas.NEXT_LEVEL_ID);
      await("the next level", () -> game.screenState == GameCanvas.ENTER_LEVEL_ID);
      assertEquals(5, game.levelIndex);
   }

   @Test
   public void levelExitLeadsToTheNextLevelAndTheLastToTheAllClear() {
      Hero hero = play(0);
      // 1215 lies near the right end of level one, which is 78 * 16 = 1248 px wide, and that sets
      // off the exit walk.
      put(hero, 1215, 146, 1);
      await("the exit walk", () -> hero.leaving);
      await("the next level's screen", () -> game.screenState == GameCanvas.NEXT_LEVEL_ID);
      await("level 2 in play", () -> game.screenState == GameCanvas.GAME_PLAYING_ID);
      assertEquals(1, game.levelIndex);
      // Level two is 110 tiles wide.
      assertEquals(110, MapScene.mapWidth);

      play(5);
      // The door at x 1536 on level index 5 ends the game with the all-clear screen instead of a
      // next level.
      put(hero, 95 * 16 + 16, 10 * 16 + 2, 1);
      hold(DOWN, "the all clear", () -> game.screenState == GameCanvas.GAME_CLEAR_ID);
      await("the main menu", () -> game.screenState == GameCanvas.MAIN_MENU_ID);
   }

   @Test
   public void deathCostsALifeAndTheLastLeadsToGameOver() {
      Hero hero = play(1);
      hero.lives = 3;
      // x 650 lies above the pit at columns 40 and 41 (640 to 671 px), so he falls to his death.
      put(hero, 650, 146, 1);
      await("the respawn", () -> game.screenState == GameCanvas.LEVEL_RESET_ID);
      await("play", () -> game.screenState == GameCanvas.GAME_PLAYING_ID);
      assertEquals(2, hero.lives);
      // He respawns at the level start column with one life fewer.
      assertEquals(Hero.spawnTile[1] * 16, hero.posX);
      clearEnemies();
      // With a single life left, the same fall ends the game.
      hero.lives = 1;
      put(hero, 650, 146, 1);
      await("game over", () -> game.screenState == GameCanvas.GAME_OVER_ID);
      await("the main menu", () -> game.screenState == GameCanvas.MAIN_MENU_ID);
   }

   @Test
   public void clockCountsDownStandsStillOnTheExitWalkAndKillsAtZero() {
      Hero hero = play(0);
      int start = game.world.timeLeft;
      await("the clock running", () -> game.world.timeLeft < start - 5 * GameCanvas.FRAME_MS);
      put(hero, 1215, 146, 1);
      await("the exit walk", () -> hero.leaving);
      // The clock reading taken during the exit walk must stay the same through to the next
      // level's screen.
      int left = game.world.timeLeft;
      await("the next level's screen", () -> game.screenState == GameCanvas.NEXT_LEVEL_ID);
      assertEquals(left, game.world.timeLeft);

      play(1);
      // Three frames left. The clock stops at 0 and the hero dies there.
      game.world.timeLeft = 3 * GameCanvas.FRAME_MS;
      await("the hero's death", () -> hero.state == Hero.STATE_DEAD);
      assertEquals(0, game.world.timeLeft);
   }

   @Test
   public void softKeysPauseAndThePauseMenuItemsWork() {
      play(0);
      hold(SOFT_LEFT, "the pause", () -> game.screenState == GameCanvas.PAUSE_GAME_ID);
      // trackIndex -1 means no track plays while paused; resuming starts track 1 again.
      assertEquals(-1, game.sound.trackIndex);
      press(SOFT_LEFT);
      assertEquals(GameCanvas.GAME_PLAYING_ID, game.screenState);
      assertEquals(1, game.sound.trackIndex);

      // What each pause menu item opens, by index. UP from the first item wraps to index 4, which
      // QuitTest shows is quit, and DOWN wraps back to 0, so item n is n DOWN presses away.
      byte[] opened = {GameCanvas.GAME_PLAYING_ID, GameCanvas.AUDIO_MUSICSELECT_ID, GameCanvas.HELP_MENU_ID,
            GameCanvas.MAIN_MENU_ID};
      for (int item = 0; item < opened.length; ++item) {
         hold(BACK, "the pause menu", () -> game.screenState == GameCanvas.PAUSE_MENU_ID);
         // The pause menu sets hasSavedGame each time it opens.
         assertTrue(game.hasSavedGame);
         press(UP);
         assertEquals(4, game.menuIndex);
         press(DOWN);
         for (int i = 0; i < item; ++i) {
            press(DOWN);
         }
         press(FIRE);
         assertEquals(opened[item], game.screenState);
         // Music and help return to the pause menu with the same item selected, and a second BACK
         // resumes play.
         if (item == 1 || item == 2) {
            press(BACK);
            assertEquals(GameCanvas.PAUSE_MENU_ID, game.screenState);
            assertEquals(item, game.menuIndex);
            press(BACK);
            assertEquals(GameCanvas.GAME_PLAYING_ID, game.screenState);
         }
      }
      // Choosing the main menu (item 3) clears the saved game.
      assertFalse(game.hasSavedGame);

      play(0);
      // Losing the display during play pauses the game.
      game.hideNotify();
      assertEquals(GameCanvas.PAUSE_GAME_ID, game.screenState);
   }
}
