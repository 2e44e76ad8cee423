/*
 * Projectiles that fly across the scrolled map, stop on solid tiles and strike either the hero or
 * enemies. State 0 is flying, 1 is a two-frame impact and 2 is idle. reset returns a bullet to
 * idle. Kind 0 moves in fixed point with two substeps per update and can kill the hero; other
 * kinds move in whole pixels with four substeps and hit enemies. The static level must be assigned
 * before draw or update is called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bullet {
  static Image image = GameCanvas.loadImage("b0");
  static MapScene level;
  static final byte TILE_EMPTY = 0;
  static final byte TILE_WALL = 1;
  static final byte TILE_BLOCK = 2;
  static final byte TILE_DESTROYED = 8;
  byte state;
  byte frame;
  byte kind;
  int x;
  int y;
  // Position in fixed point with 12 fractional bits, used by kind 0 only
  int fixedX;
  int fixedY;
  /**
   * Velocity per substep: fixed point with 12 fractional bits for kind 0, whole pixels for every
   * other kind.
   */
  int dx;
  int dy;

  public Bullet() {
    reset();
  }

  public void reset() {
    // State 2 matches neither branch of update, so the bullet does nothing until init is called
    // again.
    state = 2;
  }

  public void init(int kind, int x, int y, int dx, int dy) {
    state = 0;
    frame = 0;
    this.x = x;
    this.y = y;
    this.dx = dx;
    this.dy = dy;
    this.kind = (byte)kind;
    if (this.kind == 0) {
      // Seeds the fixed-point position from the integer start, e.g. x = 5 becomes 20480.
      fixedX = x << 12;
      fixedY = y << 12;
    }
  }

  public void draw(Graphics g) {
    int yOff = 0;
    // Impact frames sit 14 pixels below the flight frames in the sheet; the column is kind times
    // 7.
    if (state == 1)
      yOff = 14;
    GameCanvas.drawClipped(g, image, x - level.scrollX, y - level.scrollY,
        kind * 7, frame * 7 + yOff, 7, 7);
  }

  public void update() {
    if (state == 0) {
      if (frame == 0)
        frame = 1;
      else
        frame = 0;
      if (kind == 0) {
        // Each substep is checked on its own, so a fast bullet cannot pass through a wall or the
        // hero between ticks.
        for (int i = 0; i < 2; ++i) {
          fixedX += dx;
          fixedY += dy;
          x = FixedMath.roundToInt(fixedX);
          y = FixedMath.roundToInt(fixedY);
          if (isOutOfBounds()) {
            reset();
            return;
          }
          if (hitsTile()) {
            state = 1;
            frame = 0;
            return;
          }
          
          if ((level.game.hero.state != Hero.STATE_DEAD)
              && (level.game.hero.state != Hero.STATE_DEAD_AIR)) {            
            if (hitsPlayer()) {              
              // A jumping or airborne hero gets the airborne death state; any other live state
              // gets the ground death.
              if ((level.game.hero.state != Hero.STATE_JUMP) && 
                  (level.game.hero.state != Hero.STATE_AIRBORNE))
              {
                level.game.hero.state = Hero.STATE_DEAD;
              } else {
                level.game.hero.state = Hero.STATE_DEAD_AIR;                
              }
              level.game.hero.frame = 0;
              state = 1;
              frame = 0;
              return;
            }
          }
        }
      } else {
        for (int i = 0; i < 4; ++i) {
          x += dx;
          y += dy;
          if (isOutOfBounds()) {
            reset();
            return;
          }
          if (hitsTile()) {
            state = 1;
            frame = 0;
            return;
          }
          // On a hit, hitsEnemy has already switched this bullet to impact.
          if (hitsEnemy()) {
            return;
          }
        }
      }
    } else if (state == 1) {
      // Impact shows frames 0 and 1, then the bullet goes idle.
      frame++;
      if (frame >= 2)
        reset();
    }
  }

  private boolean isOutOfBounds() {
    // The 7-pixel margin on the left and top keeps a bullet just overlapping the edge alive.
    return x < level.scrollX - 7 || x > level.scrollX + GameCanvas.screenWidth
        || y < level.scrollY - 7
        || y > level.scrollY + GameCanvas.screenHeight;
  }

  private boolean hitsTile() {
    // Tests the centre of the 7-pixel sprite, e.g. x = 29 gives (29 + 3) / 16 = tile 2.
    int tileX = (x + 3) / 16;
    int tileY = (y + 3) / 16;
    return level.game.hero.isSolid(tileX, tileY);
  }

  private boolean hitsPlayer() {
    // The hero's box is 21 by 30 above posY. Its left edge is posX minus 15, moved 6 right when
    // facing -1, e.g. posX 100 facing left gives 91.
    int charLeft = level.game.hero.posX - 30 / 2;
    if (level.game.hero.dir == -1) {
      charLeft += 6;
    }
    return GameCanvas.rectsOverlap(charLeft, level.game.hero.posY
        - 30, 21, 30, x, y, 7, 7);
  }

  private boolean hitsEnemy() {
    for (int i = 0; i < level.enemies.length; ++i) {
      Enemy enemy = level.enemies[i];
      // Skips dead, hit or blinking enemies and kinds 0 and 3, so those kinds can't be shot.
      if (enemy.state != Enemy.STATE_DEAD && enemy.state != Enemy.STATE_HIT
          && enemy.state != Enemy.STATE_BLINK && enemy.kind != 0 && enemy.kind != 3) {
        // The enemy box is centred on x and extends height above y.
        if (GameCanvas.rectsOverlap(enemy.x - enemy.width / 2, enemy.y
            - enemy.height, enemy.width, enemy.height, x, y, 7, 7)) {
          state = 1;
          frame = 0;
          enemy.state = Enemy.STATE_HIT;
          enemy.frame = 0;
          enemy.timer = 0;
          return true;
        }
      }
    }
    return false;
  }
}
