/*
 * Moves, animates and draws the player character of a tile-based platform game, with one update()
 * and one draw() per tick. update() first runs the exit walk or the exit check, then enemy contact
 * and the time limit, then one handler chosen by state. The handlers read key bits from
 * world.game.keyState, move posX/posY in small steps against the 16 px tile grid and actor
 * platforms, and switch state with frame set back to 0. draw() shows sprite FRAMES[state][frame].
 * spawn() must run before update() to place the hero and reset its fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero {
    /**
     * Spawn tile as {row, column}. spawn turns it into pixels, posX = column*16 and posY =
     * row*16+2, so {5, 3} gives (48, 82).
     */
    static byte[] spawnTile = new byte[2];
    /**
     * Sprite sequences, one row per STATE_ constant in value order. frame indexes a row, and the
     * row's length is how many ticks the animation lasts, for example six for a jump. Each entry
     * is a sprite number that drawFrame decodes.
     */
    final static byte[][] FRAMES;
    final static byte DIR_LEFT = -1;
    final static byte DIR_RIGHT = 1;
    final static byte WIDTH = 30;
    final static byte HEIGHT = 36;
    final static byte HALF_WIDTH = 6;
    final static byte STATE_IDLE = 0;
    final static byte STATE_WALK = 1;
    final static byte STATE_JUMP = 2;
    final static byte STATE_AIRBORNE = 3;
    final static byte STATE_SHOOT = 4;
    final static byte STATE_SHOOT_UP = 5;
    final static byte STATE_SHOOT_DOWN = 6;
    final static byte STATE_ATTACK = 7;
    final static byte STATE_DEAD = 8;
    final static byte STATE_DEAD_AIR = 9;
    MapScene world;
    /**
     * Horizontal centre of the hero in map pixels; the sprites are drawn around it, and scrollX is
     * subtracted on screen.
     */
    short posX;
    /**
     * Map pixel row of the hero's feet. Standing on tile row r puts it at r*16+2, so posY/16 is
     * the ground row.
     */
    short posY;
    byte state;
    /**
     * DIR_LEFT or DIR_RIGHT. It is the sign for movement and hit-box offsets, and also the mirror
     * flag when drawing.
     */
    byte dir;
    /**
     * Index into MapScene.doors for the current level, or -1. findDoor sets it, and spawn reads it
     * for entry 2 before resetting it.
     */
    int doorIndex;
    /**
     * Index into FRAMES[state]; the state changes here set it back to 0.
     */
    byte frame;
    /**
     * Index of the actor the hero stands on, or -1. update clears it before the state handler
     * runs, and landOnActor or isOnActor set it again when an actor gives support.
     */
    byte platformIndex;
    /**
     * Ticks spent falling since STATE_AIRBORNE was entered; updateFalling derives the fall speed
     * and the frame from it.
     */
    int fallTime;
    int lives;
    /**
     * True while the scripted walk off the level runs; update then calls only updateExit.
     */
    boolean leaving;
    Image[] images;
    /**
     * Scratch rectangles for GameCanvas.rectsOverlap. Slots 0–3 hold the x, y, width and height of
     * the hero box, and slots 4–7 hold the other object's box. Each check overwrites them.
     */
    int[] hitRect;

    /**
     * Loads the three sheets used by drawFrame and drawShot: role0 and role1 for the hero body,
     * and bullet0 for the shot sprite.
     */
    public Hero(MapScene world) {
        this.hitRect = new int[8];
        this.world = world;
        this.images = new Image[3];
        this.images[0] = GameCanvas.loadImage("role0");
        this.images[1] = GameCanvas.loadImage("role1");
        this.images[2] = GameCanvas.loadImage("bullet0");
    }

    /**
     * Places the hero for a level start (entry 0), another non-door entry, or arrival through a
     * door (entry 2), then resets its motion state. Lives are set to 3 only on entry 0 of level 0,
     * so every other entry keeps the current count.
     */
    public void spawn(int level, int entry) {
        if (entry == 0 && level == 0) {
            this.lives = 3;
        }

        // Any entry except a door uses spawnTile, restarts the level timer and faces right. A door
        // keeps timeLeft and dir, and its target tile maps one tile further on: tile (10, 4) gives
        // posX 176 and posY 82.
        if (entry != 2) {
            this.posX = (short)(spawnTile[1] * 16);
            this.posY = (short)(spawnTile[0] * 16 + 2);
            this.world.timeLeft = this.world.timeLimit;
            this.dir = 1;
        } else {
            // entering through a door: place at the door's target tile
            this.posX = (short)((MapScene.doors[level][this.doorIndex][2] + 1) * 16);
            this.posY = (short)((MapScene.doors[level][this.doorIndex][3] + 1) * 16 + 2);
        }

        // Level 3 uses a fixed scroll instead of centring: scrollY is 208 for a normal start and 0
        // after a door.
        if (this.world.game.levelIndex != 3) {
            this.world.centerCamera();
        } else {
            MapScene.scrollX = 0;
            if (entry != 2) {
                MapScene.scrollY = 208;
            } else {
                MapScene.scrollY = 0;
            }
        }

        // These resets come after the door branch because that branch still needs doorIndex. The
        // hero starts idle, with no fall time and no platform.
        this.state = STATE_IDLE;
        this.fallTime = 0;
        this.frame = 0;
        this.platformIndex = -1;
        this.doorIndex = -1;
        this.leaving = false;
    }

    /**
     * Draws the body sprite first; in the three shooting states it then draws the shot sprite over
     * it.
     */
    public void draw(Graphics graphics) {
        this.drawFrame(graphics, FRAMES[this.state][this.frame]);
        if (this.state >= STATE_SHOOT && this.state <= STATE_SHOOT_DOWN) {
            this.drawShot(graphics);
        }

    }

    /**
     * Checks, only while idle, whether the hero stands past the level's exit point. The points are
     * past x 1210 on level 0, past x 1720 on level 1, left of x 130 and above y 180 on level 2,
     * and past x 752 and above y 180 on level 3. On a match it starts a walk toward the exit side
     * and returns true; other levels never match.
     */
    private boolean checkLevelExit() {
        int level = this.world.game.levelIndex;
        boolean reached = false;
        if (level == 0) {
            if (this.state == STATE_IDLE && this.posX > 1210) {
                this.state = STATE_WALK;
                this.dir = 1;
                this.frame = 0;
                reached = true;
            }
        } else if (level == 1) {
            if (this.state == STATE_IDLE && this.posX > 1720) {
                this.state = STATE_WALK;
                this.dir = 1;
                this.frame = 0;
                reached = true;
            }
        } else if (level == 2) {
            if (this.state == STATE_IDLE && this.posX < 130 && this.posY < 180) {
                this.state = STATE_WALK;
                this.dir = DIR_LEFT;
                this.frame = 0;
                reached = true;
            }
        } else if (level == 3 && this.state == STATE_IDLE && this.posX > 752 && this.posY < 180) {
            this.state = STATE_WALK;
            this.dir = DIR_RIGHT;
            this.frame = 0;
            reached = true;
        }

        return reached;
    }

    /**
     * Resolves contact with enemies and returns true when the hero has just died. During
     * STATE_ATTACK it first tests a melee box against each live enemy; then, in every state, it
     * tests a body box, and the first enemy that overlaps it kills the hero.
     */
    private boolean checkEnemyHit() {
        int index;
        Enemy enemy;
        if (this.state == STATE_ATTACK) {
            // melee attack area
            this.hitRect[0] = this.posX - 21;
            // The melee box is 42 px square, centred on posX and rising 40 px above the feet. For
            // example, posX 100 and posY 82 give x 79 to 121 and y 42 to 84.
            this.hitRect[1] = this.posY - 40;
            this.hitRect[2] = 42;
            this.hitRect[3] = 42;

            for(index = 0; index < this.world.enemies.length; ++index) {
                enemy = this.world.enemies[index];
                // Kind 3 enemies cannot be struck. Enemies that are already dead, hit or blinking
                // are ignored by both passes.
                if (enemy.kind != 3 && enemy.state != Enemy.STATE_DEAD && enemy.state != Enemy.STATE_HIT && enemy.state != Enemy.STATE_BLINK) {
                    // The enemy box is centred on enemy.x with its bottom at enemy.y; a kind 0
                    // enemy is narrowed by 2 px on each side.
                    this.hitRect[4] = enemy.x - enemy.width / 2;
                    this.hitRect[5] = enemy.y - enemy.height;
                    this.hitRect[6] = enemy.width;
                    this.hitRect[7] = enemy.height;
                    if (enemy.kind == 0) {
                        this.hitRect[4] += 2;
                        this.hitRect[6] -= 4;
                    }

                    if (GameCanvas.rectsOverlap(this.hitRect)) {
                        // The enemy is in front if, when facing right, its left edge is at least
                        // posX-3, or, when facing left, its right edge is at most posX+3. Then it
                        // is put into STATE_HIT and the scan goes on. With posX 100 facing right,
                        // a left edge of 96 fails the test and the hero dies instead.
                        if (this.dir != DIR_RIGHT || this.hitRect[4] >= this.posX - 3) {
                            if (this.dir != DIR_LEFT || this.hitRect[4] + this.hitRect[6] <= this.posX + 3) {
                                enemy.state = Enemy.STATE_HIT;
                                enemy.timer = 0;
                                enemy.frame = 0;
                                continue;
                            }
                        }

                        // enemy behind the hero
                        this.frame = 0;
                        this.state = STATE_DEAD;
                        return true;
                    }
                }
            }
        }

        // The body box is 24x32 with its top 40 px above the feet. It starts 14 px left of posX
        // when facing right and 7 px left when facing left. Enemies struck above are now in
        // STATE_HIT, so they skip this pass.
        byte topMargin = 4;
        if (this.dir == DIR_RIGHT) {
            this.hitRect[0] = this.posX - 14;
        } else if (this.dir == DIR_LEFT) {
            this.hitRect[0] = this.posX - 7;
        }

        this.hitRect[1] = this.posY - 36 - topMargin;
        this.hitRect[2] = 24;
        this.hitRect[3] = 32;

        for(index = 0; index < this.world.enemies.length; ++index) {
            enemy = this.world.enemies[index];
            if (enemy.state != Enemy.STATE_DEAD && enemy.state != Enemy.STATE_HIT && enemy.state != Enemy.STATE_BLINK) {
                this.hitRect[4] = enemy.x - enemy.width / 2;
                this.hitRect[5] = enemy.y - enemy.height;
                this.hitRect[6] = enemy.width;
                this.hitRect[7] = enemy.height;

                if (enemy.kind == 0) {
                    this.hitRect[4] += 2;
                    this.hitRect[6] -= 4;
                } else if (enemy.kind == 1 && enemy.state == Enemy.STATE_STRIKE) {
                    // A kind 1 enemy in STATE_STRIKE reaches 25 px further on the side it faces.
                    if (enemy.direction == DIR_LEFT) {
                        this.hitRect[4] -= 25;
                    }

                    this.hitRect[6] += 25;
                }

                if (GameCanvas.rectsOverlap(this.hitRect)) {
                    // A walking kind 1 enemy that touches the hero turns toward it and switches to
                    // STATE_ATTACK before the hero dies.
                    if (enemy.kind == 1 && enemy.state == Enemy.STATE_WALK) {
                        if (enemy.x > this.posX) {
                            enemy.direction = DIR_LEFT;
                        } else {
                            enemy.direction = DIR_RIGHT;
                        }

                        enemy.state = Enemy.STATE_ATTACK;
                        enemy.frame = 0;
                    }

                    // A jumping or falling hero dies with STATE_DEAD_AIR so that updateDeadFalling
                    // drops the body; otherwise it dies with STATE_DEAD.
                    if (this.state != STATE_JUMP && this.state != STATE_AIRBORNE) {
                        this.frame = 0;
                        this.state = STATE_DEAD;
                        return true;
                    }

                    this.frame = 0;
                    this.state = STATE_DEAD_AIR;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs one tick. An exit walk already under way takes the whole tick, and a newly reached exit
     * only sets leaving. Otherwise enemy contact or an expired timer can kill the hero and return
     * at once, before the state handler and before the camera call.
     */
    public void update() {
        if (this.leaving) {
            this.updateExit();
        } else if (this.checkLevelExit()) {
            this.frame = 0;
            this.leaving = true;
            if (this.world.game.levelIndex == 0) {
                this.state = STATE_WALK;
                this.dir = DIR_RIGHT;
            }
        } else {
            if (this.state != STATE_DEAD && this.state != STATE_DEAD_AIR) {
                if (this.checkEnemyHit()) {
                    return;
                }

                // timeLeft at or below zero kills the hero, choosing the air or ground death the
                // same way an enemy hit does.
                if (this.world.timeLeft <= 0) {
                    this.frame = 0;
                    if (this.state != STATE_JUMP && this.state != STATE_AIRBORNE) {
                        this.state = STATE_DEAD;
                    } else {
                        this.state = STATE_DEAD_AIR;
                    }

                    return;
                }
            }

            // Cleared before the handler so that an old platform is not used; the ground checks in
            // the handlers set it again when an actor supports the hero.
            this.platformIndex = -1;
            byte current = this.state;
            if (current == STATE_IDLE) {
                this.updateIdle();
            } else if (current == STATE_WALK) {
                this.updateWalk();
            } else if (current == STATE_JUMP) {
                this.updateJump();
            } else if (current == STATE_AIRBORNE) {
                this.updateFalling();
            } else if (current == STATE_SHOOT || current == STATE_SHOOT_UP || current == STATE_SHOOT_DOWN) {
                this.updateShoot();
            } else if (current == STATE_ATTACK) {
                this.updateAttack();
            } else if (current == STATE_DEAD) {
                this.updateDead();
            } else if (current == STATE_DEAD_AIR) {
                this.updateDeadFalling();
            }

        }
        // Runs after the exit branches and the handlers, but not after the early returns above.
        world.centerCamera();
    }

    /**
     * Advances the exit walk by 6 px per tick while cycling the walk frames. On levels 0, 1 and 3
     * it goes right until posX passes the map's right edge plus 16; on level 2 it goes left until
     * posX is below -15. Levels 4 and 5 end at once, and other levels never end here.
     */
    private void updateExit() {
        int level = this.world.game.levelIndex;
        boolean done = false;
        if (level != 0 && level != 1 && level != 3) {
            if (level == 2) {
                ++this.frame;
                if (this.frame >= FRAMES[STATE_WALK].length) {
                    this.frame = 0;
                }

                this.posX -= 6;
                if (this.posX < -15) {
                    done = true;
                }
            } else if (level == 4 || level == 5) {
                done = true;
            }
        } else {
            ++this.frame;
            if (this.frame >= FRAMES[STATE_WALK].length) {
                this.frame = 0;
            }

            this.posX += 6;
            if (this.posX > MapScene.mapWidth * 16 + 16) {
                done = true;
            }
        }

        // Ending the level stops the sound and switches the screen: GAME_CLEAR from level 5 on,
        // NEXT_LEVEL before that.
        if (done) {
            this.world.game.frameCounter = 0;
            if (this.world.game.levelIndex >= 5) {
                this.world.game.screenState = GameCanvas.GAME_CLEAR_ID;
            } else {
                this.world.game.screenState = GameCanvas.NEXT_LEVEL_ID;
            }

            this.world.game.sound.releasePlayer();
        }

    }

    /**
     * Returns the first door of the current level whose area holds the hero, or -1. The area
     * starts at the door tile, is 32 px wide and takes feet strictly between 4 and 20 px below the
     * tile top. A door at tile (10, 5) accepts posX 161 to 191 and posY 85 to 99.
     */
    private int findDoor() {
        int found = -1;

        for(int index = 0; index < MapScene.doors[this.world.game.levelIndex].length; ++index) {
            int doorX = MapScene.doors[this.world.game.levelIndex][index][0] * 16;
            int doorY = MapScene.doors[this.world.game.levelIndex][index][1] * 16;
            if (this.posX > doorX && this.posX < doorX + 32 && this.posY > doorY + 4 && this.posY < doorY + 20) {
                found = index;
                break;
            }
        }

        return found;
    }

    // 1: slope start, 2: slope end, 3: inside a slope, 4: solid tile, 0: empty
    private int tileType(byte tile) {
        // Classifies a tile number with the current level's tables. Slope ranges, each {first,
        // last}, are tested first; solid ranges, inclusive at both ends, are tested only after
        // them. Callers pass -1 for columns outside the map.
        int index;
        for(index = 0; index < MapScene.slopeRanges[this.world.game.levelIndex].length; ++index) {
            byte first = MapScene.slopeRanges[this.world.game.levelIndex][index][0];
            byte last = MapScene.slopeRanges[this.world.game.levelIndex][index][1];
            if (tile == first) {
                return 1;
            }

            if (tile == last) {
                return 2;
            }

            if (tile > first && tile < last) {
                return 3;
            }
        }

        for(index = 0; index < MapScene.solidRanges[this.world.game.levelIndex].length; ++index) {
            if (tile >= MapScene.solidRanges[this.world.game.levelIndex][index][0] && tile <= MapScene.solidRanges[this.world.game.levelIndex][index][1]) {
                return 4;
            }
        }

        return 0;
    }

    // 0: landed on the ground, 1: pushed back from a wall, -1: nothing hit
    private int landOnTile(int x, int y) {
        // Ground probe for one downward step to (x, y). It reads the tile in row (y-3)/16 and in
        // the column 6 px ahead in dir. It then either lands the hero on top of that row through
        // setPosition, pushes posX back out of a wall, or does nothing. A landing always puts posY
        // at row*16+2.
        int result = -1;
        byte tile = -1;

        // Example: x 100 and y 85 facing right give row 5 and column 6, so a landing here sets
        // posY to 82.
        int row = (y - 3) / 16;
        int col = (x + 6 * this.dir) / 16;
        if (col >= 0 && col < MapScene.mapWidth) {
            tile = this.world.tiles[row][col];
        }

        int type = this.tileType(tile);
        int backCol = (x - 6 * this.dir) / 16;
        if (this.dir == DIR_RIGHT) {
            // An empty tile ahead still lands the hero if the tile 6 px behind is any part of a
            // slope.
            if (type == 0) {
                byte backTile = -1;
                if (backCol >= 0 && backCol < MapScene.mapWidth) {
                    backTile = this.world.tiles[row][backCol];
                }

                int backType = this.tileType(backTile);
                if (backType >= 1 && backType <= 3) {
                    this.setPosition(x, row * 16 + 2);
                    result = 0;
                }
            } else if (type == 1) {
                // Facing right, a slope start lands the hero only when y is 1 to 8 px below the
                // row top. Any deeper, the tile acts as a wall and posX is set 9 px left of the
                // column. With a row top of 80, y 85 lands and y 90 is pushed back.
                if (y >= row * 16 + 1 && y <= row * 16 + 8) {
                    this.setPosition(x, row * 16 + 2);
                    result = 0;
                } else if (y > row * 16 + 8) {
                    this.posX = (short)(col * 16 - 9);
                    result = 1;
                }
            } else if (type != 2 && type != 3) {
                // A solid tile pushes back like a deep slope start, while a slope end or a tile
                // inside a slope (the else branch) lands the hero.
                if (type == 4) {
                    this.posX = (short)(col * 16 - 9);
                    result = 1;
                }
            } else {
                this.setPosition(x, row * 16 + 2);
                result = 0;
            }
        } else if (this.dir == DIR_LEFT) {
            // Facing left mirrors these rules: the slope end takes the role the start has when
            // facing right, and a wall push puts posX 9 px right of the column.
            if (type == 0) {
                byte backTile = -1;
                if (backCol >= 0 && backCol < MapScene.mapWidth) {
                    backTile = this.world.tiles[row][backCol];
                }

                int backType = this.tileType(backTile);
                if (backType >= 1 && backType <= 3) {
                    this.setPosition(x, row * 16 + 2);
                    result = 0;
                }
            } else if (type == 2) {
                if (y >= row * 16 + 1 && y <= row * 16 + 8) {
                    this.setPosition(x, row * 16 + 2);
                    result = 0;
                } else if (y > row * 16 + 8) {
                    this.posX = (short)(col * 16 + 16 + 9);
                    result = 1;
                }
            } else if (type != 1 && type != 3) {
                if (type == 4) {
                    this.posX = (short)(col * 16 + 16 + 9);
                    result = 1;
                }
            } else {
                this.setPosition(x, row * 16 + 2);
                result = 0;
            }
        }

        return result;
    }

    /**
     * Tests the hero's feet strip at (x, y) against the top of each actor. On the first overlap it
     * stands the hero at actor.posY+18 and records platformIndex. The scan stops at the first
     * actor in MODE_HALT, so actors after it are not tested.
     */
    private boolean landOnActor(int x, int y) {
        boolean landed = false;
        int index = 0;

        while (index < this.world.actors.length && this.world.actors[index].phase != Actor.MODE_HALT) {
            Actor actor = this.world.actors[index];
            if (this.dir == DIR_RIGHT) {
                this.hitRect[0] = x - 14;
            } else if (this.dir == DIR_LEFT) {
                this.hitRect[0] = x - 6;
            }

            // The feet strip is 21x2 and ends at y; it starts 14 px left of x when facing right or
            // 6 px left when facing left. The actor's top is 48x8, starting at actor.posY+14.
            this.hitRect[1] = y - 2;
            this.hitRect[2] = 21;
            this.hitRect[3] = 2;
            this.hitRect[4] = actor.posX;
            this.hitRect[5] = actor.posY + 14;
            this.hitRect[6] = 48;
            this.hitRect[7] = 8;
            if (!GameCanvas.rectsOverlap(this.hitRect)) {
                ++index;
                continue;
            }

            this.setPosition(x, actor.posY + 18);
            this.platformIndex = (byte)index;
            landed = true;
            break;
        }

        return landed;
    }

    /**
     * Moves the hero and turns a fall into standing; every other state, including STATE_DEAD_AIR,
     * is kept.
     */
    public void setPosition(int x, int y) {
        this.posX = (short)x;
        this.posY = (short)y;
        if (this.state == STATE_AIRBORNE) {
            this.frame = 0;
            this.state = STATE_IDLE;
        }

    }

    /**
     * Plays the ground death once. Each tick advances the frame; when the row ends, the last frame
     * is held, a life is taken, and the screen goes to game over at zero lives or to a level reset
     * otherwise. STATE_DEAD has five frames, so this happens on the fifth tick.
     */
    private void updateDead() {
        ++this.frame;
        if (this.frame >= FRAMES[this.state].length) {
            this.frame = (byte)(FRAMES[this.state].length - 1);
            this.world.game.frameCounter = 0;
            --this.lives;
            if (this.lives <= 0) {
                this.world.game.screenState = GameCanvas.GAME_OVER_ID;
                this.world.game.sound.releasePlayer();
            } else {
                this.world.game.screenState = GameCanvas.LEVEL_RESET_ID;
            }
        }

    }

    /**
     * Works like updateDead, but while frames remain the body keeps falling. STATE_DEAD_AIR has
     * four frames, so the life is taken on the fourth tick.
     */
    private void updateDeadFalling() {
        ++this.frame;
        if (this.frame >= FRAMES[this.state].length) {
            this.frame = (byte)(FRAMES[this.state].length - 1);
            this.world.game.frameCounter = 0;
            --this.lives;
            if (this.lives <= 0) {
                this.world.game.screenState = GameCanvas.GAME_OVER_ID;
                this.world.game.sound.releasePlayer();
            } else {
                this.world.game.screenState = GameCanvas.LEVEL_RESET_ID;
            }
            return;
        }

        int y = this.posY;

        // The hero drops 4 px twice, 8 px per tick, and stops as soon as tile or actor ground is
        // hit or the bottom of the map is passed.
        for(int step = 0; step < 2; ++step) {
            y += 4;
            if (y >= MapScene.mapHeight * 16) {
                this.posY = (short)(MapScene.mapHeight * 16 + 4);
                break;
            }

            // Landing is tested before posY is written, so on a landing the hero stays where
            // setPosition or landOnActor placed it. A wall push does not stop the drop.
            if (this.landOnTile(this.posX, y) == 0 || this.landOnActor(this.posX, y)) {
                break;
            }

            this.posY = (short)y;
        }

    }

    /**
     * Falls in two steps per tick at fallTime+1 px per step, capped at 6. The first tick falls 2+2
     * px, and the fifth tick and later fall 6+6 = 12 px. Horizontal keys steer first, and the x
     * after steering is used for the ground checks.
     */
    private void updateFalling() {
        ++this.fallTime;
        if (this.fallTime < 3) {
            // Frame 0 is shown for the first two ticks of a fall and frame 1 after that.
            this.frame = 0;
        } else {
            this.frame = 1;
        }

        int speed = this.fallTime + 1;
        if (speed > 6) {
            speed = 6;
        }

        this.applyDirection(this.getDirection());
        int y = this.posY;
        short x = this.posX;

        for(int step = 0; step < 2; ++step) {
            y += speed;
            // Below the map the hero dies at once with STATE_DEAD. Its x is pulled at least 22 px
            // inside the map edges and y is set 4 px below the bottom.
            if (y >= MapScene.mapHeight * 16) {
                // fell off the bottom of the map
                if (this.posX < 22) {
                    this.posX = 22;
                } else if (this.posX > MapScene.mapWidth * 16 - 22) {
                    this.posX = (short)(MapScene.mapWidth * 16 - 22);
                }

                this.posY = (short)(MapScene.mapHeight * 16 + 4);
                this.frame = 0;
                this.state = STATE_DEAD;
                return;
            }

            // A wall push (result 1) does not stop the fall; only a landing does.
            if (this.landOnTile(x, y) == 0 || this.landOnActor(x, y)) {
                break;
            }

            this.posY = (short)y;
        }

    }

    /**
     * Each jump tick advances the frame and rises. When the six-frame row ends, the hero switches
     * to a fall with fallTime 0.
     */
    private void updateJump() {
        ++this.frame;
        if (this.frame >= FRAMES[STATE_JUMP].length) {
            this.frame = 0;
            this.fallTime = 0;
            this.state = STATE_AIRBORNE;
        } else {
            this.rise();
        }

    }

    /**
     * Loops the six walk frames and moves while a direction key is held; with no key held the hero
     * goes idle.
     */
    private void updateWalk() {
        ++this.frame;
        if (this.frame >= FRAMES[STATE_WALK].length) {
            this.frame = 0;
        }

        int direction = this.getDirection();
        if (direction == 0) {
            this.frame = 0;
            this.state = STATE_IDLE;
        } else {
            this.applyDirection(direction);
        }

    }

    /**
     * Returns -1, 1 or 0 from the key bits. Right is tested last, so holding both sides gives 1.
     */
    private int getDirection() {
        int keys = this.world.game.keyState;
        byte direction = 0;
        if ((keys & GameCanvas.FLAG_LEFT) != 0 || (keys & GameCanvas.FLAG_NUM4) != 0) {
            direction = -1;
        }

        if ((keys & GameCanvas.FLAG_RIGHT) != 0 || (keys & GameCanvas.FLAG_NUM6) != 0) {
            direction = 1;
        }

        return direction;
    }

    /**
     * Rises 2 px per step for frame+1 steps, so jump ticks with frames 1 to 5 rise 4, 6, 8, 10 and
     * 12 px, 40 px in all. Reaching posY 30 or less ends the jump early as a fall. Steering runs
     * afterwards in every case.
     */
    private void rise() {
        for(int steps = this.frame + 1; steps > 0; --steps) {
            this.posY -= 2;
            if (this.posY - 30 <= 0) {
                this.frame = 0;
                this.fallTime = 0;
                this.state = STATE_AIRBORNE;
                break;
            }
        }

        this.applyDirection(this.getDirection());
    }

    /**
     * Sets dir and moves up to two 3 px steps, keeping posX at least 15 px from the map edges.
     * Each step first checks footing, except while jumping or falling, and then the wall ahead. A
     * blocked step ends the move but keeps the earlier step. For example, posX 100 facing right
     * tries 103 and then 106.
     */
    private void applyDirection(int direction) {
        if (direction != 0) {
            this.dir = (byte)direction;
            int margin = 15;
            int x = this.posX;

            for(int step = 0; step < 2; ++step) {
                x += this.dir * 3;
                if (x > MapScene.mapWidth * 16 - margin) {
                    x = MapScene.mapWidth * 16 - margin;
                }

                if (x < margin) {
                    x = margin;
                }

                // walked off an edge: start falling
                if (this.state != STATE_JUMP && this.state != STATE_AIRBORNE && !this.isOnGround(x, this.posY) && !this.isOnActor(x, this.posY)) {
                    // With no ground or actor under the new x, the hero is moved 9 px on and 2 px
                    // down and starts falling. The isOnActor call in this test can also snap posY
                    // to an actor.
                    this.posX = (short)(x + this.dir * (margin - 6));
                    this.posY += 2;
                    this.fallTime = 0;
                    this.state = STATE_AIRBORNE;
                    this.frame = 0;
                    return;
                }

                if (!this.canMoveTo(x, this.posY)) {
                    return;
                }

                this.posX = (short)x;
            }
        }

    }

    /**
     * True when neither of the two tile rows above the feet row is occupied in the column 6 px
     * ahead; slopes count as occupied too. With posY 82 the rows checked are 4 and 3.
     */
    private boolean canMoveTo(int x, int y) {
        boolean free = true;
        int col = (x + 6 * this.dir) / 16;
        int row = y / 16 - 1;

        for(int checkRow = row; checkRow > row - 2; --checkRow) {
            if (this.isSolid(col, checkRow)) {
                free = false;
                break;
            }
        }

        return free;
    }

    /**
     * True for any tile that tileType does not class as empty, so slopes count as well as solid
     * tiles. Positions outside the map count as empty.
     */
    public boolean isSolid(int col, int row) {
        int type = 0;
        if (col >= 0 && col < MapScene.mapWidth && row >= 0 && row < MapScene.mapHeight) {
            type = this.tileType(this.world.tiles[row][col]);
        }

        return type != 0;
    }

    /**
     * Standing test: it checks the row that holds y at the columns 6 px on either side of x, and
     * either one being non-empty is enough.
     */
    private boolean isOnGround(int x, int y) {
        int rightCol = (x + 6) / 16;
        int leftCol = (x - 6) / 16;
        int row = y / 16;
        return this.isSolid(rightCol, row) || this.isSolid(leftCol, row);
    }

    /**
     * Like landOnActor, but it skips halted actors instead of stopping at them and uses a 25 px
     * strip starting at x. On a match it also snaps posY to actor.posY+18 and sets platformIndex,
     * so callers move the hero even though this reads as a test.
     */
    private boolean isOnActor(int x, int y) {
        boolean standing = false;

        for(int index = 0; index < this.world.actors.length; ++index) {
            Actor actor = this.world.actors[index];
            if (actor.phase != Actor.MODE_HALT && GameCanvas.rectsOverlap(x, y - 2, 25, 2, actor.posX, actor.posY + 14, 48, 8)) {
                this.platformIndex = (byte)index;
                this.posY = (short)(this.world.actors[this.platformIndex].posY + 18);
                standing = true;
                break;
            }
        }

        return standing;
    }

    /**
     * Without support the hero drops into a fall 9 px ahead; otherwise this plays the three-frame
     * shot row and returns to idle.
     */
    private void updateShoot() {
        if (!this.isOnGround(this.posX, this.posY) && !this.isOnActor(this.posX, this.posY)) {
            this.posX += this.dir * 9;
            this.posY += 2;
            this.fallTime = 0;
            this.state = STATE_AIRBORNE;
            this.frame = 0;
            return;
        }

        ++this.frame;
        if (this.frame >= FRAMES[this.state].length) {
            this.state = STATE_IDLE;
            this.frame = 0;
        }

    }

    /**
     * Works like updateShoot for the five-frame attack row; the strike itself is resolved in
     * checkEnemyHit while this state lasts.
     */
    private void updateAttack() {
        if (!this.isOnGround(this.posX, this.posY) && !this.isOnActor(this.posX, this.posY)) {
            this.posX += this.dir * 9;
            this.posY += 2;
            this.fallTime = 0;
            this.state = STATE_AIRBORNE;
            this.frame = 0;
            return;
        }

        ++this.frame;
        if (this.frame >= FRAMES[this.state].length) {
            this.state = STATE_IDLE;
            this.frame = 0;
        }

    }

    /**
     * Reads keys while the hero stands still. Losing support first turns the idle hero into a fall
     * 9 px ahead. A kind 0 actor under the hero changes what several keys do: up and down start it
     * roaming, and sideways keys only turn the hero while it roams.
     */
    private void updateIdle() {
        if (!this.isOnGround(this.posX, this.posY) && !this.isOnActor(this.posX, this.posY)) {
            this.posX += this.dir * 9;
            this.posY += 2;
            this.fallTime = 0;
            this.state = STATE_AIRBORNE;
            this.frame = 0;
            return;
        }

        int keys = this.world.game.keyState;
        // The order of these checks sets the priority. Left and right come first, then the keys
        // for both soft keys, up or down, attack, and the three shots.
        if ((keys & GameCanvas.FLAG_LEFT) == 0 && (keys & GameCanvas.FLAG_NUM4) == 0) {
            int bulletIndex;
            // BACK opens the pause menu at item 0 and marks hasSavedGame, while SOFT_LEFT pauses
            // without the menu; both release the sound player first.
            if ((keys & GameCanvas.FLAG_BACK) != 0) {
                this.world.game.sound.releasePlayer();
                this.world.game.menuIndex = 0;
                this.world.game.screenState = GameCanvas.PAUSE_MENU_ID;
                this.world.game.hasSavedGame = true;
            } else if ((keys & GameCanvas.FLAG_SOFT_LEFT) != 0) {
                this.world.game.sound.releasePlayer();
                this.world.game.screenState = GameCanvas.PAUSE_GAME_ID;
            } else if ((keys & GameCanvas.FLAG_RIGHT) == 0 && (keys & GameCanvas.FLAG_NUM6) == 0) {
                if ((keys & GameCanvas.FLAG_NUM2) == 0 && (keys & GameCanvas.FLAG_UP) == 0) {
                    if ((keys & GameCanvas.FLAG_NUM8) == 0 && (keys & GameCanvas.FLAG_DOWN) == 0) {
                        // NUM0 starts a melee attack and takes priority over all fire keys.
                        if ((keys & GameCanvas.FLAG_NUM0) != 0) {
                            this.state = STATE_ATTACK;
                            this.frame = 0;
                        } else if ((keys & GameCanvas.FLAG_FIRE) == 0 && (keys & GameCanvas.FLAG_NUM5) == 0) {
                            if ((keys & GameCanvas.FLAG_NUM3) != 0) {
                                bulletIndex = this.world.findIdleBullet();
                                // A shot is fired only when a free bullet exists. Otherwise the
                                // hero stays idle.
                                if (bulletIndex != -1) {
                                    // The up shot starts 4 px ahead of posX when facing right or 8
                                    // px behind when facing left, 15 px above the feet, with
                                    // velocity 3*dir sideways and -4 vertically.
                                    int offset = 4;
                                    if (this.dir == DIR_LEFT) {
                                        offset = -8;
                                    }

                                    this.world.bullets[bulletIndex].init(1, this.posX + offset, this.posY - 15, 3 * this.dir, -4);
                                    this.state = STATE_SHOOT_UP;
                                    this.frame = 0;
                                }
                            } else if ((keys & GameCanvas.FLAG_NUM9) != 0) {
                                bulletIndex = this.world.findIdleBullet();
                                if (bulletIndex != -1) {
                                    // The down shot starts at posX, or 8 px left of it when facing
                                    // left, 19 px above the feet, with velocity 3*dir and +4.
                                    int offset = 0;
                                    if (this.dir == DIR_LEFT) {
                                        offset = 8;
                                    }

                                    this.world.bullets[bulletIndex].init(1, this.posX - offset, this.posY - 19, 3 * this.dir, 4);
                                    this.state = STATE_SHOOT_DOWN;
                                    this.frame = 0;
                                }
                            }
                        } else {
                            // FIRE or NUM5 fires straight, from 2 px behind posX and 23 px above
                            // the feet, with velocity 5*dir and 0.
                            bulletIndex = this.world.findIdleBullet();
                            if (bulletIndex != -1) {
                                this.world.bullets[bulletIndex].init(1, this.posX - this.dir * 2, this.posY - 23, 5 * this.dir, 0);
                                this.state = STATE_SHOOT;
                                this.frame = 0;
                            }
                        }
                    } else if (this.platformIndex != -1 && this.world.actors[this.platformIndex].kind == 0 && this.world.actors[this.platformIndex].phase == Actor.MODE_IDLE && this.world.actors[this.platformIndex].direction == DIR_RIGHT) {
                        // Down on an idle kind 0 actor that faces right sets it roaming instead of
                        // looking for a door.
                        this.world.actors[this.platformIndex].phase = Actor.MODE_ROAM;
                    } else {
                        // The result is kept in the field because spawn's door branch reads
                        // doorIndex; -1 means no door and nothing happens.
                        this.doorIndex = this.findDoor();
                        if (this.doorIndex != -1) {
                            // A door whose target is -100, -100 starts the exit walk in place; any
                            // other door sets HERO_RESET with frameCounter 0.
                            if (MapScene.doors[this.world.game.levelIndex][this.doorIndex][2] == -100 && MapScene.doors[this.world.game.levelIndex][this.doorIndex][3] == -100) {
                                this.frame = 0;
                                this.leaving = true;
                            } else {
                                this.world.game.frameCounter = 0;
                                this.world.game.screenState = GameCanvas.HERO_RESET_ID;
                            }
                        }
                    }
                } else if (this.platformIndex != -1 && this.world.actors[this.platformIndex].kind == 0) {
                    // Up on a kind 0 actor never jumps. It starts the actor if it is idle and
                    // faces left, and clears the up bits so that keyState reads as released until
                    // they are set again.
                    if (this.world.actors[this.platformIndex].phase == Actor.MODE_IDLE && this.world.actors[this.platformIndex].direction == DIR_LEFT) {
                        this.world.actors[this.platformIndex].phase = Actor.MODE_ROAM;
                    }

                    this.world.game.keyState &= ~GameCanvas.FLAG_NUM2;
                    this.world.game.keyState &= ~GameCanvas.FLAG_UP;
                } else {
                    // Up with no kind 0 actor underneath starts a jump.
                    this.state = STATE_JUMP;
                    this.frame = 0;
                }
            } else if (this.platformIndex != -1 && this.world.actors[this.platformIndex].kind == 0 && this.world.actors[this.platformIndex].phase == Actor.MODE_ROAM) {
                // While the supporting kind 0 actor roams, sideways keys only turn the hero
                // instead of starting a walk, and their bits are cleared.
                this.dir = DIR_RIGHT;
                this.world.game.keyState &= ~GameCanvas.FLAG_NUM6;
                this.world.game.keyState &= ~GameCanvas.FLAG_RIGHT;
            } else {
                this.state = STATE_WALK;
                this.frame = 0;
            }
        } else if (this.platformIndex != -1 && this.world.actors[this.platformIndex].kind == 0 && this.world.actors[this.platformIndex].phase == Actor.MODE_ROAM) {
            this.dir = DIR_LEFT;
            this.world.game.keyState &= ~GameCanvas.FLAG_NUM4;
            this.world.game.keyState &= ~GameCanvas.FLAG_LEFT;
        } else {
            this.state = STATE_WALK;
            this.frame = 0;
        }

    }

    /**
     * Draws the bullet0 sprite beside the hero in the shooting states from frame 1 on, taking cell
     * (frame-1)*width from the row for that state. For example, STATE_SHOOT at frame 2 facing
     * right draws source x 17, y 0, size 17x11 at posX+17, posY-24, less the scroll.
     */
    private void drawShot(Graphics graphics) {
        int offset = 0;
        switch(this.state) {
            case STATE_SHOOT:
                if (this.dir == DIR_RIGHT) {
                    offset = 17;
                } else if (this.dir == DIR_LEFT) {
                    offset = -34;
                }

                if (this.frame > 0) {
                    GameCanvas.drawSpriteMirror(graphics, this.images[2], this.posX + offset - MapScene.scrollX, this.posY - 24 - MapScene.scrollY, (this.frame - 1) * 17, 0, 17, 11, this.dir);
                }
                break;
            case STATE_SHOOT_UP:
                if (this.dir == DIR_RIGHT) {
                    offset = 17;
                } else if (this.dir == DIR_LEFT) {
                    offset = -32;
                }

                if (this.frame > 0) {
                    GameCanvas.drawSpriteMirror(graphics, this.images[2], this.posX + offset - MapScene.scrollX, this.posY - 48 - MapScene.scrollY, (this.frame - 1) * 14, 23, 14, 13, this.dir);
                }
                break;
            case STATE_SHOOT_DOWN:
                if (this.dir == DIR_RIGHT) {
                    offset = 13;
                } else if (this.dir == DIR_LEFT) {
                    offset = -28;
                }

                if (this.frame > 0) {
                    GameCanvas.drawSpriteMirror(graphics, this.images[2], this.posX + offset - MapScene.scrollX, this.posY - 6 - MapScene.scrollY, (this.frame - 1) * 13, 11, 13, 12, this.dir);
                }
                break;
            default:
        }

    }

    /**
     * Draws sprite number sprite from its sheet row. Each row has its own cell size and anchor, so
     * the sprite's bottom edge is at posY and posX is near its centre. For example, sprite 16
     * takes role1 at x 60, y 0, size 30x34, drawn at posX-15, posY-34. Any other number draws
     * nothing.
     */
    private void drawFrame(Graphics graphics, int sprite) {
        switch(sprite) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                GameCanvas.drawSpriteMirror(graphics, this.images[0], this.posX - 14 - MapScene.scrollX, this.posY - 38 - MapScene.scrollY, sprite * 28, 0, 28, 38, this.dir);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                GameCanvas.drawSpriteMirror(graphics, this.images[0], this.posX - 15 - MapScene.scrollX, this.posY - 35 - MapScene.scrollY, (sprite - 5) * 30, 38, 30, 35, this.dir);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                GameCanvas.drawSpriteMirror(graphics, this.images[0], this.posX - 19 - MapScene.scrollX, this.posY - 46 - MapScene.scrollY, (sprite - 10) * 37, 73, 37, 46, this.dir);
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                GameCanvas.drawSpriteMirror(graphics, this.images[1], this.posX - 15 - MapScene.scrollX, this.posY - 34 - MapScene.scrollY, (sprite - 14) * 30, 0, 30, 34, this.dir);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                GameCanvas.drawSpriteMirror(graphics, this.images[1], this.posX - 21 - MapScene.scrollX, this.posY - 42 - MapScene.scrollY, (sprite - 20) * 42, 34, 42, 42, this.dir);
        }

    }

    static {
        // sprite frames for each hero state
        FRAMES = new byte[][]{{0}, {14, 15, 16, 17, 18, 19}, {1, 1, 2, 2, 2, 3}, {3, 4}, {5, 6, 5}, {5, 7, 7}, {5, 8, 9}, {20, 20, 21, 22, 23}, {10, 10, 11, 12, 13}, {10, 11, 12, 13}};
    }
}
