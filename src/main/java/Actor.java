/*
 * Runs a moving platform that shuttles between two bounds: kind 0 travels vertically 8 pixels per
 * move() call, and any other kind travels horizontally 4 pixels per call. The hero rides along by
 * the same step when standing on it. setup or setupFromArray must run first, and the static world
 * must be set, because move, paint and isOffscreen read its hero, its actor list and the scroll.
 * Positions are world pixels, and paint subtracts MapScene's scroll from them.
 */
import javax.microedition.lcdui.Graphics;

public class Actor {
  static final byte MODE_IDLE = 0;
   static final byte MODE_ROAM = 1;
   static final byte MODE_PAUSE = 2;
   static final byte MODE_HALT = 3;
   byte kind;
   byte direction;
   byte phase;
   /**
    * Shared by every Actor; move and paint dereference it, so it must be assigned before either
    * runs.
    */
   static MapScene world;
   short minBound;
   short maxBound;
   short posX;
   short posY;

   public Actor() {
   }

   public void setup(int kind, int direction, int minBound, int maxBound, int posX, int posY) {
      this.kind = (byte)kind;
      this.direction = (byte)direction;
      if (this.kind == 0) {
         this.phase = MODE_IDLE;
      } else {
         this.phase = MODE_ROAM;
      }

      this.minBound = (short)minBound;
      this.maxBound = (short)maxBound;
      this.posX = (short)posX;
      this.posY = (short)posY;
   }

   public void setupFromArray(short[] values) {
      this.setup(values[0], values[1], values[2], values[3], values[4], values[5]);
   }

   public void stop() {
      this.phase = MODE_HALT;
   }

   /**
    * True when the top-left corner is more than 48 pixels left of or 32 pixels above the view, or
    * past its right or bottom edge; the extra left and top margin still counts actors just outside
    * those edges as on screen.
    */
   public boolean isOffscreen() {
      return this.posX < MapScene.scrollX - 48 || this.posX > MapScene.scrollX + GameCanvas.screenWidth || this.posY < MapScene.scrollY - 32 || this.posY > MapScene.scrollY + GameCanvas.screenHeight;
   }

   public void paint(Graphics g) {
      g.drawImage(world.elevatorImage, this.posX - MapScene.scrollX, this.posY - MapScene.scrollY, 20);
   }

   public void move() {
      // platformIndex is the entry of world.actors the hero stands on, or -1. The hero moves by the
      // same step so he rides along.
      byte linked = world.game.hero.platformIndex;
      if (this.kind == 0) {
         this.posY += this.direction * 8;
         if (linked != -1 && world.actors[linked] == this) {
            world.game.hero.posY += this.direction * 8;
         }

         // Overshooting steps are clamped: posY 348 moving down with maxBound 352 steps to 356, is
         // set back to 352, and direction flips.
         if (this.direction == 1 && this.posY >= this.maxBound) {
            this.posY = this.maxBound;
            this.direction = -1;
            this.phase = MODE_IDLE;
            return;
         }

         if (this.direction == -1 && this.posY <= this.minBound) {
            this.direction = 1;
            this.posY = this.minBound;
            this.phase = MODE_IDLE;
            return;
         }
      } else if (this.phase == MODE_ROAM) {
         this.posX += this.direction * 4;
         if (linked != -1 && world.actors[linked] == this) {
            world.game.hero.posX += this.direction * 4;
         }

         if (this.direction == 1 && this.posX >= this.maxBound) {
            this.posX = this.maxBound;
            this.direction = -1;
            // In PAUSE the next move() does not step and only returns the phase to ROAM, so each
            // turn-around holds the platform for one call.
            this.phase = MODE_PAUSE;
            return;
         }

         if (this.direction == -1 && this.posX <= this.minBound) {
            this.direction = 1;
            this.posX = this.minBound;
            this.phase = MODE_PAUSE;
            return;
         }
      } else if (this.phase == MODE_PAUSE) {
         this.phase = MODE_ROAM;
      }

   }
}
