/*
 * Map enemies of four kinds; update steps each one once per tick and draw paints it from shared
 * static sprite sheets. Kind 0 patrols between minX and maxX. Kind 1 also patrols and plays a
 * strike sequence whenever its timer runs out. Kind 2 patrols and fires aimed bullets from the
 * level's pool while on screen. Kind 3 is an animation that uses minX as a counter. reset parks an
 * enemy in the dead state, and init sets its kind, bounds, size and a random timer. The static
 * level must be assigned first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy {
  static MapScene level;
  static Image imageBurst;
  static final byte STATE_WALK = 0;
  static final byte STATE_HIT = 1;
  static final byte STATE_BLINK = 2;
  static final byte STATE_ATTACK = 3;
  static final byte STATE_STRIKE = 4;
  static final byte STATE_DEAD = 5;
  /**
   * Draw offsets (x, y) for frames 4 to 9, two entries per frame; x is multiplied by direction so
   * it flips with facing.
   */
  static final byte[] offsetsXY = { -11, -2, -19, -7, -19, -3, -22, -5, -30, -1 , -28, 0 };
  /**
   * Width and height of each image in imageFrames; frame n uses index (n - 4) * 2.
   */
  static final byte[] sizesWH = { 27, 35, 35, 30, 32, 49, 33, 50, 33, 30, 38, 7 };
  /**
   * Kind 0 frame numbers, indexed by state and then frame: walk, hit, blink.
   */
  static final byte[][] frameSeqA =
    { { 0, 1, 2, 3 }, { 4, 5, 6, 7, 8, 9 }, { 9 } };
  /**
   * Kind 1 frame numbers for walk, hit, blink, attack and strike.
   */
  static final byte[][] frameSeqB =
    { { 10, 11, 12, 13, 14, 15 }, { 19, 20, 21, 22 }, { 23 }, { 16, 16 },
      { 16, 17, 17, 18, 18 } };
  byte kind;
  byte state;
  byte frame;
  /**
   * Counts down to the next strike or shot while walking, and counts up during blinking; 50 to 80
   * fits in a signed byte.
   */
  byte timer;
  byte width;
  byte height;
  byte direction;
  /**
   * Patrol bounds for x; kind 3 reuses minX as its animation counter.
   */
  short minX;
  short maxX;
  short x;
  short y;
  static Image imageSmall;
  static Image imageMedium;
  static Image imageBanner;
  static Image imageLarge;
  static Image imageMarker;
  static Image[] imageFrames = new Image[6];
  static {
    imageSmall = GameCanvas.loadImage("e0");
    imageMedium = GameCanvas.loadImage("e1w");
    imageBanner = GameCanvas.loadImage("e1f");
    imageLarge = GameCanvas.loadImage("e1d");
    imageMarker = GameCanvas.loadImage("f1");
    imageBurst = GameCanvas.loadImage("e2");
    for (int i = 0; i < imageFrames.length; ++i)
      imageFrames[i] = GameCanvas.loadImage("e0d" + i);
  }

  public Enemy() {
    reset();
  }

  public void draw(Graphics g) {
    if (kind == 0) {
      drawFrame(g, frameSeqA[state][frame]);
    } else if (kind == 1) {
      drawFrame(g, frameSeqB[state][frame]);
      // The badge starts on the second strike frame, and frame - 1 picks its 21-pixel row.
      if (state == 4 && frame > 0) {
        drawBadge(g);
      }
    } else if (kind == 2) {
      // Kind 2 is drawn only while frame is 0 to 2, so the -1 set while blinking hides it.
      if (frame >= 0 && frame <= 2) {
        drawFrame(g, frame + 24);
      }
    } else if (state == 3) {
      // Kind 3 is visible only in state 3, and its counter picks one of three 46-pixel columns,
      // e.g. minX = 7 selects column 1.
      GameCanvas.drawClipped(g, level.animImage, x - 23 - level.scrollX, y - 38
          - level.scrollY, minX % 3 * 46, 0, 46, 38);
    }
  }

  public void update() {
    if (kind == 0)
      updateWalking();
    else if (kind == 1)
      updateMoving();
    else if (kind == 2)
      updateShooting();
    else
      updateBlink();
  }

  private void updateBlink() {
    // Counts minX down to 0 and then switches to state 3, which counts it up to 19 and switches
    // back.
    if (state == 1) {
      --minX;
      if (minX == 0)
        state = 3;
    } else if (state == 3) {
      ++minX;
      if (minX > 18)
        state = 1;
    }
  }

  private void updateWalking() {
    if (state == 0) {
      // Steps 4 pixels per tick and turns around at each bound, clamping x to it.
      ++frame;
      if (frame >= frameSeqA[0].length)
        frame = 0;
      if (direction == -1) {
        x -= 4;
        if (x <= minX) {
          x = minX;
          direction = 1;
        }
      } else if (direction == 1) {
        x += 4;
        if (x >= maxX) {
          x = maxX;
          direction = -1;
        }
      }
    } else if (state == 1) {
      ++frame;
      // After the hit sequence the enemy blinks, with timer restarted from 0.
      if (frame >= frameSeqA[1].length) {
        frame = 0;
        timer = 0;
        state = 2;
      }
    } else if (state == 2) {
      // Frame is 0 on odd ticks and -1 on even ones; on the eighth tick the enemy is reset to
      // dead.
      ++timer;
      frame = -1;
      if (timer % 2 != 0) {
        frame = 0;
      }
      if (timer >= 8) {
        frame = 0;
        timer = 0;
        reset();
      }
    }
  }

  private void updateMoving() {
    if (state == 0) {
      // When the countdown expires, a new random delay is set and the strike begins, with no
      // movement on that tick.
      --timer;
      if (timer <= 0) {
        frame = 0;
        timer = (byte)GameCanvas.randomRange(50, 80);
        state = 4;
        return;
      }
      ++frame;
      if (frame >= frameSeqB[0].length)
        frame = 0;
      if (direction == -1) {
        x -= 2;
        if (x <= minX) {
          x = minX;
          direction = 1;
        }
      } else if (direction == 1) {
        x += 2;
        if (x >= maxX) {
          x = maxX;
          direction = -1;
        }
      }
    } else if (state == 1) {
      ++frame;
      if (frame >= frameSeqB[1].length) {
        frame = 0;
        timer = 0;
        state = 2;
      } 
    } else if (state == 2) {
      ++timer;
      frame = -1;
      if (timer % 2 != 0) {
        frame = 0;
      }
      if (timer >= 8) {
        frame = 0;
        timer = 0;
        reset();
      }
    } else if ((state == 3) || (state == 4)) {
      ++frame;
      if (frame >= frameSeqB[state].length) {
        frame = 0;
        state = 0;
      }
    }
  }

  private void updateShooting() {
    if (state == 0) {
      ++frame;
      if (frame >= 3)
        frame = 0;
      --timer;
      // Fires only when timer hits exactly zero with the enemy on screen, inside margins of 15 on
      // the right and 17 at the top; otherwise the new delay simply restarts the wait.
      if (timer == 0) {
        timer = (byte)GameCanvas.randomRange(50, 80);
        if (x > level.scrollX 
            && x < (level.scrollX + GameCanvas.screenWidth - 15)
            && y > level.scrollY + 17
            && y < level.scrollY + GameCanvas.screenHeight) 
        { 
          state = 3;
        }
      }
      if (direction == -1) {
        x -= 2;
        if (x <= minX) {
          x = minX;
          direction = 1;
        }
      } else if (direction == 1) {
        x += 2;
        if (x >= maxX) {
          x = maxX;
          direction = -1;
        }
      }
    } else if (state == 1) {
      // Frame is 0 on even ticks and -1 on odd ones; the eighth tick resets the enemy to dead.
      ++timer;
      frame = -1;
      if (timer % 2 == 0) {
        frame = 0;
      }
      if (timer >= 8) {
        frame = 0;
        timer = 0;
        reset();
      }
    } else if (state == 3) {
      // Fires only if the pool has an idle bullet; either way the enemy returns to walking.
      int newIndex = level.findIdleBullet();
      if (newIndex != -1) {
        int startX = x;
        // Shots leave from half the sprite height above the feet.
        int startY = y - height / 2;
        int dxToPlayer = level.game.hero.posX - startX;
        int dyToPlayer = level.game.hero.posY - startY;
        if (dxToPlayer < 0) {
          // Aims to the left are pushed 4 pixels further left.
          dxToPlayer -= 4;
        }
        // Aim at the player: direction vector normalised in 12-bit fixed point
        int dist = FixedMath.sqrt((dxToPlayer * dxToPlayer + dyToPlayer
            * dyToPlayer) << 12);
        // Shifting by 15 rather than 12 scales the unit direction by 8 before the halving below,
        // so shot speed is the same at every angle.
        int speedX = FixedMath.divideFixed(dxToPlayer << 15, dist);
        int speedY = FixedMath.divideFixed(dyToPlayer << 15, dist);
        // Kind 0 is the bullet kind that can hurt the hero.
        level.bullets[newIndex].init(0, startX, startY, speedX / 2,
            speedY / 2);
      }
      state = 0;
    }
  }

  public boolean isOffScreen() {
    // The sprite is centred on x and extends height above y, so it stays on screen until its top
    // falls below the bottom edge.
    int halfWidth = width / 2;
    return x + halfWidth < level.scrollX
        || x - halfWidth > level.scrollX + GameCanvas.screenWidth
        || y < level.scrollY
        || y > level.scrollY + GameCanvas.screenHeight + height;
  }

  private void drawBadge(Graphics g) {
    // The badge is placed 41 pixels left of x, or 8 right when facing 1.
    int xOffset = -41;
    if (direction == 1) {
      xOffset = 8;
    }
    GameCanvas.drawSpriteMirror(g, imageMarker,
        x + xOffset - level.scrollX,
        y - 39 - level.scrollY, 0, (frame - 1) * 21, 33, 21, direction);
  }

  private void drawFrame(Graphics g, int n) {
    byte sizeW, sizeH;
    // Frames 0-3 use the small sheet, 4-9 separate images, 10-18 the medium sheet, 19-22 the large
    // sheet, 23 the banner and 24-26 the burst; other numbers draw nothing.
    switch (n) {
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
      GameCanvas.drawSpriteMirror(g, imageMedium, x - 16 - level.scrollX, y - 38 - level.scrollY,
          (n - 10) * 32, 0, 32, 38, direction);
      break;

    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
      // For n = 6 this reads size 32 by 49 and offset (-19, -3); facing 1 it draws at x - 16 - 19
      // = x - 35.
      sizeW = sizesWH[(n - 4) * 2];
      sizeH = sizesWH[(n - 4) * 2 + 1];
      GameCanvas.drawSpriteMirror(g, imageFrames[n - 4], 
          x - sizeW / 2 + direction * offsetsXY[(n - 4) * 2] - level.scrollX,
          y - sizeH + offsetsXY[(n - 4) * 2 + 1] - level.scrollY, 
          0, 0, sizeW, sizeH, 
          direction);
      break;

    case 0:
    case 1:
    case 2:
    case 3:
      GameCanvas.drawSpriteMirror(g, imageSmall, x - 22 - level.scrollX, y - 17 - level.scrollY,
          n * 41, 0, 41, 17, direction);
      break;

    case 24:
    case 25:
    case 26:
      GameCanvas.drawClipped(g, imageBurst, x - 15 - level.scrollX, y - 17
          - level.scrollY, (n - 24) * 30, 0, 30, 17);
      break;

    case 19:
    case 20:
    case 21:
    case 22:
      GameCanvas.drawSpriteMirror(g, imageLarge, x - 22 - level.scrollX, y - 48 - level.scrollY,
          (n - 19) * 44, 0, 44, 48, direction);
      break;

    case 23:
      GameCanvas.drawSpriteMirror(g, imageBanner, x - 23 - level.scrollX, y - 18 - level.scrollY,
          0, 0, 45, 18, direction);
      break;
    }
  }

  public void init(int kind, int direction, int minX, int maxX, int x, int y) {
    this.kind = (byte)kind;
    this.direction = (byte)direction;
    this.minX = (short)minX;
    this.maxX = (short)maxX;
    this.x = (short)x;
    this.y = (short)y;
    // Kind 3 starts in state 1 to begin its counter cycle; the other kinds start walking.
    if (kind != 3) {
      state = 0;
    } else {
      state = 1;
    }
    frame = 0;
    timer = (byte)GameCanvas.randomRange(50, 80);
    // These sizes feed the bullet hit box and isOffScreen.
    if (this.kind == 0) {
      width = 41;
      height = 15;
     } else if (this.kind == 1) { 
       width = 30;
       height = 36;
     } else if (this.kind == 2) { 
       width = 30;
       height = 17;
     } else {      
       width = 46;
       height = 38;
     }
  }

  public void init(short[] spriteData) {
    // Layout: kind, direction, minX, maxX, x, y.
    init((byte)spriteData[0], (byte)spriteData[1], spriteData[2],
        spriteData[3], spriteData[4], spriteData[5]);
  }

  public void reset() {
    // Bullets skip enemies in the dead state.
    state = 5;
  }
}
