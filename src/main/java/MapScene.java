/*
 * Holds one level of a tile-based scroller: the tile grid and enemy records read from a map
 * resource, the images each level draws behind its tiles, fixed pools of 12 bullets, 32 enemies
 * and 4 actors, and the camera scroll. loadResource is called with steps 2 to 5 in order: map
 * data, tile sheet, level images, then the pools are reset and filled. centerCamera sets the
 * scroll from the hero, and paint draws the level's backdrop and then the tiles.
 * releaseLevelImages drops the current level's images.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScene {
  /**
   * Indexed by level; each row holds the six setup values of one Actor. Level 5 lists four rows,
   * which fill all four actor slots, so a level may list at most four.
   */
  static final short[][][] spawnData = {new short[0][], new short[0][], {{0, 1, 144, 352, 544, 144}, {0, -1, 144, 352, 1296, 352}, {0, 1, 144, 352, 1824, 144}}, new short[0][], new short[0][], {{1, 1, 608, 704, 608, 128}, {1, 1, 864, 944, 864, 128}, {1, -1, 1008, 1088, 1088, 96}, {1, 1, 1160, 1240, 1160, 128}}};

   static final short[][][] doors = {new short[0][], new short[0][], {{18, 22, 48, 9}, {49, 22, 71, 22}, {72, 9, 102, 9}, {94, 22, 6, 9}}, {{45, 22, 2, 9}}, {{75, 10, -100, -100}}, {{95, 9, -100, -100}}};

   static final byte[][][] slopeRanges = {{{1, 6}, {7, 9}}, {{1, 4}, {43, 45}}, {{1, 6}, {11, 13}}, {{1, 11}}, {{1, 9}}, {{26, 28}}};

   static final byte[][][] solidRanges = {{{21, 29}}, {{5, 6}, {46, 48}}, {{7, 11}, {57, 62}}, {{12, 15}}, {{10, 21}}, {{29, 33}}};

   static final byte tileSize = 16;
   /**
    * One more tile than fits whole, so a view scrolled part-way into a tile still fills the edge;
    * a 176-pixel width gives 12.
    */
   static byte visibleCols;
   static byte visibleRows;
   /**
    * Map size in tiles, read as single bytes from the map file, so each lies between 0 and 255.
    */
   static short mapWidth;
   static short mapHeight;
   /**
    * World pixel of the view's top-left corner, kept static so Actor can convert its positions.
    */
   static short scrollX;
   static short scrollY;
   static short startCol;
   static short startRow;
   /**
    * Enemy records from the map file, six shorts each; applyObjects hands row i to enemies[i], so
    * there may be at most 32.
    */
   static short[][] objects;
   private Image tileSheet;
   private Image[] backgrounds = new Image[4];
   private Image mainBg;
   private Image sceneImage;
   private Image groundImage;
   private Image flashImage;
   Image elevatorImage;
   Image animImage;
   GameCanvas game;
   /**
    * tiles[row][col]; 0 is empty and any other value picks a 16-pixel cell of tileSheet.
    */
   byte[][] tiles = null;
   Bullet[] bullets = new Bullet[12];
   Enemy[] enemies = new Enemy[32];
   Actor[] actors = new Actor[4];
   /**
    * Animation row for animImage, cycled 0 to 3 by paint on levels 0 and 1.
    */
   int frame;
   int timeLimit;
   int timeLeft;

   public MapScene(GameCanvas game) {
      this.game = game;
      visibleCols = (byte)(GameCanvas.screenWidth / 16 + 1);
      visibleRows = (byte)(GameCanvas.screenHeight / 16 + 1);

      int i;
      for(i = 0; i < this.bullets.length; ++i) {
         this.bullets[i] = new Bullet();
      }

      for(i = 0; i < this.enemies.length; ++i) {
         this.enemies[i] = new Enemy();
      }

      for(i = 0; i < this.actors.length; ++i) {
         this.actors[i] = new Actor();
      }

   }

   /**
    * Returns the index of the first bullet whose state is 2, or -1 when no bullet has that state.
    */
   public int findIdleBullet() {
      int found = -1;

      for(int i = 0; i < this.bullets.length; ++i) {
         if (this.bullets[i].state == 2) {
            found = i;
            break;
         }
      }

      return found;
   }

   /**
    * Must run while game.levelIndex still names the level being left, because the switch picks the
    * images to drop by that index. Level 0 keeps mainBg and animImage, which level 1's load step
    * reuses when they are still set.
    */
   public void releaseLevelImages() {
      this.tiles = null;
      this.tileSheet = null;
      switch(this.game.levelIndex) {
      case 0:
         this.backgrounds[0] = null;
         this.backgrounds[1] = null;
         this.backgrounds[2] = null;
         this.backgrounds[3] = null;
         this.sceneImage = null;
         this.flashImage = null;
         this.groundImage = null;
         break;
      case 1:
         this.animImage = null;
         this.mainBg = null;
         this.sceneImage = null;
         this.groundImage = null;
         break;
      case 2:
         this.mainBg = null;
         this.elevatorImage = null;
         break;
      case 3:
         this.mainBg = null;
         this.animImage = null;
         this.flashImage = null;
         this.sceneImage = null;
         break;
      case 4:
         this.mainBg = null;
         break;
      case 5:
         this.elevatorImage = null;
         this.mainBg = null;
         this.backgrounds[0] = null;
         this.backgrounds[1] = null;
         this.backgrounds[2] = null;
         this.backgrounds[3] = null;
         this.sceneImage = null;
         this.groundImage = null;
         break;
      default:
         break;
      }

      this.resetState();
      // Asks the VM to reclaim the images released above.
      System.gc();
   }

   public void resetState() {
      int i;
      for(i = 0; i < this.bullets.length; ++i) {
         this.bullets[i].reset();
      }

      for(i = 0; i < this.enemies.length; ++i) {
         this.enemies[i].reset();
      }

      for(i = 0; i < this.actors.length; ++i) {
         // stop puts every actor into MODE_HALT; spawnActors later sets up only the slots its
         // level lists.
         this.actors[i].stop();
      }

   }

   public void applyObjects() {
      for(int i = 0; i < objects.length; ++i) {
         this.enemies[i].init(objects[i]);
      }

   }

   public void spawnActors() {
      if (spawnData[this.game.levelIndex].length > 0) {
         for(int i = 0; i < spawnData[this.game.levelIndex].length; ++i) {
            this.actors[i].setupFromArray(spawnData[this.game.levelIndex][i]);
         }
      }

   }

   // Combines two bytes in little-endian order into a short.
   private short readShort(byte low, byte high) {
      // Masking low with 0xff stops a negative byte from sign-extending; low -1 (0xff) with high 1
      // gives 511.
      return (short)((high << 8 & 0xffff) + (low & 0xff));
   }

   public void loadResource(int level, int step) {
      if (step == 2) {
         InputStream stream = null;

         try {
            // Level 0 reads /map/01.dat. A missing resource yields null from getResourceAsStream,
            // so the first read throws; the catch prints and swallows this and any other read
            // failure, leaving whatever fields were already set.
            stream = this.getClass().getResourceAsStream("/map/0" + (level + 1) + ".dat");
            mapWidth = (short)stream.read();
            mapHeight = (short)stream.read();
            byte[] row = new byte[mapWidth];
            this.tiles = new byte[mapHeight][mapWidth];
            // DataInputStream does not buffer, so the plain stream.read calls after the row loop
            // continue right after the last tile row.
            DataInputStream rows = new DataInputStream(stream);

            for(int y = 0; y < mapHeight; ++y) {
               rows.readFully(row);
               // row is reused as a buffer for every line of the grid, which the file stores row
               // by row.
               System.arraycopy(row, 0, this.tiles[y], 0, this.tiles[y].length);
            }

            // After the grid come a little-endian object count, then six little-endian shorts per
            // object, then two shorts stored into Hero.spawnTile, each cut down to a byte.
            short count = this.readShort((byte)stream.read(), (byte)stream.read());
            objects = new short[count][6];

            for(int obj = 0; obj < count; ++obj) {
               for(int field = 0; field < 6; ++field) {
                  byte low = (byte)stream.read();
                  byte high = (byte)stream.read();
                  objects[obj][field] = this.readShort(low, high);
               }
            }

            byte low = (byte)stream.read();
            byte high = (byte)stream.read();
            Hero.spawnTile[0] = (byte)this.readShort(low, high);
            low = (byte)stream.read();
            high = (byte)stream.read();
            Hero.spawnTile[1] = (byte)this.readShort(low, high);
            this.timeLimit = 90000;
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            try {
               if (stream != null) {
                  stream.close();
                  stream = null;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      } else if (step == 3) {
         this.tileSheet = GameCanvas.loadImage("clip" + level);
      } else if (step == 4) {
         switch(level) {
         case 0:
            this.backgrounds[0] = GameCanvas.loadImage("bg0");
            this.backgrounds[1] = GameCanvas.loadImage("bg1");
            this.backgrounds[2] = GameCanvas.loadImage("bg2");
            this.backgrounds[3] = GameCanvas.loadImage("bg3");
            this.mainBg = GameCanvas.loadImage("bg4");
            this.sceneImage = GameCanvas.loadImage("bg5");
            this.flashImage = GameCanvas.loadImage("bg6");
            this.animImage = GameCanvas.loadImage("bg7");
            this.groundImage = GameCanvas.loadImage("bg8");
            break;
         case 1:
            if (this.animImage == null) {
               this.animImage = GameCanvas.loadImage("bg7");
            }

            if (this.mainBg == null) {
               this.mainBg = GameCanvas.loadImage("bg4");
            }

            this.sceneImage = GameCanvas.loadImage("house0");
            this.groundImage = GameCanvas.loadImage("house1");
            break;
         case 2:
            this.mainBg = GameCanvas.loadImage("2bg");
            this.elevatorImage = GameCanvas.loadImage("elev0");
            break;
         case 3:
            this.mainBg = GameCanvas.loadImage("3bg");
            this.animImage = GameCanvas.loadImage("flash");
            this.flashImage = GameCanvas.loadImage("flash1");
            this.sceneImage = GameCanvas.loadImage("fff");
            break;
         case 4:
            this.mainBg = GameCanvas.loadImage("4bg");
            break;
         case 5:
            this.mainBg = GameCanvas.loadImage("5bg");

            for(int i = 0; i < 4; ++i) {
               this.backgrounds[i] = GameCanvas.loadImage("5_" + i);
            }

            this.elevatorImage = GameCanvas.loadImage("elev0");
            this.sceneImage = GameCanvas.loadImage("5_4");
            this.groundImage = GameCanvas.loadImage("5_5");
            break;
         default:
            break;
         }
      } else if (step == 5) {
         // Needs objects from step 2: the pools are reset first, then enemies are filled from
         // objects and the level's actors are placed.
         this.frame = 0;
         this.resetState();
         this.applyObjects();
         this.spawnActors();
      }

   }

   private void drawGround(Graphics g) {
      // sceneImage sits at world (8, 116) and is drawn while the view overlaps x 8 to 50; below
      // world x 864 a ground strip repeats every 48 pixels from x 50 at y 110.
      if (scrollX + GameCanvas.screenWidth > 8 && scrollX < 50) {
         g.drawImage(this.sceneImage, 8 - scrollX, 116 - scrollY, 20);
      }

      int x;
      if (scrollX < 864) {
         if (scrollX <= 50) {
            x = 50 - scrollX;

            while(x < scrollX + GameCanvas.screenWidth) {
               g.drawImage(this.groundImage, x, 110 - scrollY, 20);
               x += 48;
            }
         } else {
            // Chooses a 48-aligned start counted from world x 50: with scrollX 146, x is 96 and
            // start stays 146; with scrollX 200, x % 48 is 6 and start falls back to 50, walking
            // forward through copies that lie left of the view.
            x = scrollX - 50;
            int start = scrollX;
            if (x % 48 != 0) {
               start = scrollX - x;
            }

            while(start < scrollX + GameCanvas.screenWidth && start < 864) {
               g.drawImage(this.groundImage, start - scrollX, 110 - scrollY, 20);
               start += 48;
            }
         }
      }

   }

   private void drawBlocks(Graphics g, int baseX) {
      // offsets has one more entry than heights: block i spans world x baseX + offsets[i] to baseX
      // + offsets[i + 1] at y heights[i]; with baseX 360, backgrounds[1] covers 419 to 449.
      int[] offsets = new int[]{0, 59, 89, 109, 175};
      int[] heights = new int[]{125, 73, 111, 63};

      for(int i = 0; i < heights.length; ++i) {
         if (scrollX + GameCanvas.screenWidth > baseX + offsets[i] && scrollX < baseX + offsets[i + 1]) {
            g.drawImage(this.backgrounds[i], baseX + offsets[i] - scrollX, heights[i] - scrollY, 20);
         }
      }

   }

   public void paint(Graphics g) {
      int level = this.game.levelIndex;
      int x;
      int rem;
      int i;
      if (level == 0) {
         // Eight copies 32 pixels apart at fixed screen positions, so this layer does not scroll.
         for(i = 0; i < 8; ++i) {
            g.drawImage(this.mainBg, i * 32, 0, 20);
         }

         this.drawGround(g);
         this.drawBlocks(g, 360);
         this.drawBlocks(g, 720);
         // Each prop uses the same test, drawn only when the view's right edge is past its left
         // edge and scrollX is before its right edge; anchor 20 is Graphics.TOP | Graphics.LEFT.
         if (scrollX + GameCanvas.screenWidth > 140 && scrollX < 166) {
            g.drawImage(this.flashImage, 140 - scrollX, 37 - scrollY, 20);
         }

         if (scrollX + GameCanvas.screenWidth > 408 && scrollX < 434) {
            g.drawImage(this.flashImage, 408 - scrollX, 37 - scrollY, 20);
         }

         this.drawTiles(g);
         if (scrollX + GameCanvas.screenWidth > 1205 && scrollX < 1226) {
            // animImage holds 9-pixel-high frames stacked vertically; frame 2 clips source rows 18
            // to 26.
            GameCanvas.drawClipped(g, this.animImage, 1205 - scrollX, 104 - scrollY, 0, this.frame * 9, 21, 9);
         }

         if (scrollX + GameCanvas.screenWidth > 1253 && scrollX < 1274) {
            GameCanvas.drawClipped(g, this.animImage, 1253 - scrollX, 104 - scrollY, 0, this.frame * 9, 21, 9);
         }

         ++this.frame;
         if (this.frame > 3) {
            this.frame = 0;
         }
      } else if (level == 1) {
         for(i = 0; i < 8; ++i) {
            g.drawImage(this.mainBg, i * 32, 0, 20);
         }

         // Fill colour for the rectangles drawPlatforms draws.
         g.setColor(3019524);
         this.drawPlatforms(g, 288);
         this.drawPlatforms(g, 1296);
         this.drawGroundStrip(g, 432);
         this.drawGroundStrip(g, 1440);
         this.drawGroundStrip(g, 1600);
         this.drawAnimRow(g, 4, 106, 4);
         this.drawAnimRow(g, 998, 90, 2);
         this.drawTiles(g);
         ++this.frame;
         if (this.frame > 3) {
            this.frame = 0;
         }
      } else if (level == 2) {
         this.drawBackdrop(g);
         this.drawTiles(g);
      } else if (level == 3) {
         this.drawSky(g);
         this.drawTiles(g);
         // centerCamera does not set scrollY on level 3, so this reads whatever value scrollY
         // already holds; above 0 selects the props at y 224, otherwise the one at y 17.
         if (scrollY > 0) {
            if (scrollX + GameCanvas.screenWidth > 101 && scrollX < 125) {
               g.drawImage(this.sceneImage, 101 - scrollX, 224 - scrollY, 20);
            }

            if (scrollX + GameCanvas.screenWidth > 405 && scrollX < 429) {
               g.drawImage(this.sceneImage, 405 - scrollX, 224 - scrollY, 20);
            }

            if (scrollX + GameCanvas.screenWidth > 645 && scrollX < 669) {
               g.drawImage(this.sceneImage, 645 - scrollX, 224 - scrollY, 20);
            }
         } else if (scrollX + GameCanvas.screenWidth > 772 && scrollX < 796) {
            g.drawImage(this.sceneImage, 772 - scrollX, 17 - scrollY, 20);
         }
      } else if (level == 4) {
         x = scrollX;
         // Aligns the first copy to a world multiple of 48: scrollX 100 gives rem 4, so the first
         // copy is drawn at screen x -4.
         rem = scrollX % 48;
         if (rem != 0) {
            x = scrollX - rem;
         }

         while(x < scrollX + GameCanvas.screenWidth) {
            g.drawImage(this.mainBg, x - scrollX, 0 - scrollY, 20);
            x += 48;
         }

         this.drawTiles(g);
      } else if (level == 5) {
         this.drawHouses(g);
         this.drawTiles(g);
      }

   }

   /**
    * Tiles mainBg on a 48 by 208 world grid, starting from the cell that holds the view's top-left
    * corner.
    */
   private void drawBackdrop(Graphics g) {
      int x = scrollX;
      int remX = scrollX % 48;
      if (remX != 0) {
         x = scrollX - remX;
      }

      int startY = scrollY;
      int remY = scrollY % 208;
      if (remY != 0) {
         startY = scrollY - remY;
      }

      while(x < scrollX + GameCanvas.screenWidth) {
         for(int y = startY; y < scrollY + GameCanvas.screenHeight; y += 208) {
            g.drawImage(this.mainBg, x - scrollX, y - scrollY, 20);
         }

         x += 48;
      }

   }

   /**
    * Same tiling on a 64 by 208 grid, then flash images whose set depends on whether scrollY is
    * above 0.
    */
   private void drawSky(Graphics g) {
      int x = scrollX;
      int remX = scrollX % 64;
      if (remX != 0) {
         x = scrollX - remX;
      }

      int startY = scrollY;
      int remY = scrollY % 208;
      if (remY != 0) {
         startY = scrollY - remY;
      }

      while(x < scrollX + GameCanvas.screenWidth) {
         for(int y = startY; y < scrollY + GameCanvas.screenHeight; y += 208) {
            g.drawImage(this.mainBg, x - scrollX, y - scrollY, 20);
         }

         x += 64;
      }

      if (scrollY > 0) {
         this.drawFlashAt(g, 338, 225);
      } else {
         this.drawFlashAt(g, 162, 17);
         this.drawFlashAt(g, 258, 17);
         this.drawFlashAt(g, 354, 17);
         this.drawFlashAt(g, 450, 17);
         this.drawFlashAt(g, 546, 17);
         this.drawFlashAt(g, 642, 17);
      }

   }

   private void drawFlashAt(Graphics g, int x, int y) {
      // Visible while the view overlaps world x to x + 32.
      if (scrollX + GameCanvas.screenWidth > x && scrollX < x + 32) {
         g.drawImage(this.flashImage, x - scrollX, y - scrollY, 20);
      }

   }

   private void drawHouses(Graphics g) {
      int start = scrollX;
      // mainBg repeats every 80 world pixels, aligned like the other backdrops; the fixed props
      // after it are each tested against their own span.
      int rem = scrollX % 80;
      if (rem != 0) {
         start = scrollX - rem;
      }

      int x;
      for(x = start; x < scrollX + GameCanvas.screenWidth; x += 80) {
         g.drawImage(this.mainBg, x - scrollX, 0 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 8 && scrollX < 56) {
         g.drawImage(this.backgrounds[0], 8 - scrollX, 124 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 180 && scrollX < 212) {
         g.drawImage(this.backgrounds[2], 180 - scrollX, 96 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 221 && scrollX < 253) {
         g.drawImage(this.backgrounds[2], 221 - scrollX, 96 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 263 && scrollX < 295) {
         g.drawImage(this.backgrounds[2], 263 - scrollX, 96 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 344 && scrollX < 392) {
         g.drawImage(this.backgrounds[0], 344 - scrollX, 124 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 421 && scrollX < 453) {
         g.drawImage(this.backgrounds[2], 421 - scrollX, 96 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 474 && scrollX < 505) {
         g.drawImage(this.backgrounds[1], 474 - scrollX, 116 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 505 && scrollX < 536) {
         g.drawImage(this.backgrounds[1], 505 - scrollX, 116 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 1337 && scrollX < 1385) {
         g.drawImage(this.groundImage, 1337 - scrollX, 97 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 1399 && scrollX < 1415) {
         g.drawImage(this.backgrounds[3], 1399 - scrollX, 117 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 1430 && scrollX < 1446) {
         g.drawImage(this.backgrounds[3], 1430 - scrollX, 117 - scrollY, 20);
      }

      if (scrollX + GameCanvas.screenWidth > 1460 && scrollX < 1492) {
         g.drawImage(this.sceneImage, 1460 - scrollX, 98 - scrollY, 20);
      }

   }

   // Draws "count" animated frames spaced 48 pixels apart.
   private void drawAnimRow(Graphics g, int baseX, int y, int count) {
      for(int i = 0; i < count; ++i) {
         int x = baseX + i * 48;
         if (scrollX + GameCanvas.screenWidth > x && scrollX < x + 21) {
            GameCanvas.drawClipped(g, this.animImage, x - scrollX, y - scrollY, 0, this.frame * 9, 21, 9);
         }
      }

   }

   /**
    * Three 48-pixel slots from baseX; each gets a 48 by 37 rectangle at y 107 in the colour set by
    * paint, then sceneImage at y 48.
    */
   private void drawPlatforms(Graphics g, int baseX) {
      for(int i = 0; i < 3; ++i) {
         int x = baseX + i * 48;
         if (scrollX + GameCanvas.screenWidth > x && scrollX < x + 48) {
            g.fillRect(x - scrollX, 107 - scrollY, 48, 37);
            g.drawImage(this.sceneImage, x - scrollX, 48 - scrollY, 20);
         }
      }

   }

   private void drawGroundStrip(Graphics g, int x) {
      // Visible while the view overlaps world x to x + 160.
      if (scrollX + GameCanvas.screenWidth > x && scrollX < x + 160) {
         g.drawImage(this.groundImage, x - scrollX, 9 - scrollY, 20);
      }

   }

   /**
    * Centres the view on the hero, clamped between 0 and mapWidth * 16 - screenWidth; with a
    * 176-pixel screen and a 100-tile map, hero x 1500 gives 1412 and hero x 1520 gives the limit
    * 1424.
    */
   public void centerCamera() {
      short targetX = this.game.hero.posX;
      int halfWidth = GameCanvas.screenWidth / 2;
      int halfHeight = GameCanvas.screenHeight / 2;
      if (targetX < halfWidth) {
         scrollX = 0;
      } else if (targetX > mapWidth * 16 - halfWidth) {
         scrollX = (short)(mapWidth * 16 - GameCanvas.screenWidth);
      } else {
         scrollX = (short)(targetX - halfWidth);
      }

      // Level 3 leaves scrollY unchanged; elsewhere the same clamp runs vertically, and the last
      // check holds scrollY at 0 when the map is shorter than the screen.
      if (this.game.levelIndex != 3) {
         short targetY = this.game.hero.posY;
         if (targetY < halfHeight) {
            scrollY = 0;
         } else if (targetY > mapHeight * 16 - halfHeight) {
            scrollY = (short)(mapHeight * 16 - GameCanvas.screenHeight);
         } else {
            scrollY = (short)(targetY - halfHeight);
         }

         if (scrollY < 0) {
            scrollY = 0;
         }
      }

   }

   public void drawTiles(Graphics g) {
      // Draws only the tiles under the view, from the tile holding scrollX, scrollY across
      // visibleCols by visibleRows, and stops at the map edge.
      startCol = (short)(scrollX / 16);
      startRow = (short)(scrollY / 16);

      for(int row = startRow; row < mapHeight && row < startRow + visibleRows; ++row) {
         for(int col = startCol; col < mapWidth && col < startCol + visibleCols; ++col) {
            byte tile = this.tiles[row][col];
            if (tile != 0) {
               // On level 2, values 57 and up reuse the sheet cells six places earlier, so 60
               // draws cell 54.
               if (this.game.levelIndex == 2 && tile >= 57) {
                  tile = (byte)(tile - 6);
               }

               // The sheet is one row of 16-pixel cells; value t reads source x (t - 1) * 16, so
               // 54 reads x 848.
               GameCanvas.drawClipped(g, this.tileSheet, col * 16 - scrollX, row * 16 - scrollY, (tile - 1) * 16, 0, 16, 16);
            }
         }
      }

   }
}
