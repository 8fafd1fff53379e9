/*
 * Runs per-frame gameplay for a level. Sprites and pickups are checked against a shared hero and a
 * shared current object. The camera eases toward a target inside clamped bounds, and a moving
 * object is pushed out of the others it overlaps. Most game-wide state is in static fields shared
 * by every instance, such as score, coins, items, cycle, mode and gate, while instance fields hold
 * positions, bounds and script state. Each position is kept both as whole pixels (posX/posY) and
 * as fixed point with 8 fractional bits (fixedX/fixedY), so code that moves an object must set
 * both.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Form implements Runnable, PlayerListener {
   public static boolean frozen;
   /**
    * Maps a level number to the level the "53*" command starts; it has 35 entries, so
    * GameScreen.currentLevel must stay in 0..34 when that command runs.
    */
   public static int[] translate = new int[]{1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 11, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22, 24, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
   public boolean present;
   public static int screenHeight;
   public static int cameraX;
   public boolean active2;
   public static int score;
   public static int stage;
   public static int subState;
   public static int coins;
   public static int savedCoins;
   public static int items;
   public static int savedItems;
   public static boolean waiting;
   /**
    * Non-null while a message is showing; the camera-trailing sprite stops moving then, and reset2
    * sets it back to null.
    */
   public static String[] messages;
   public static int lineIndex;
   public static int selectedIndex;
   public static int pendingIndex;
   /**
    * Rows read by startSound. Slot 0 above zero marks a row as running, slots 1 to 4 are reset and
    * loaded on start, slot 6 is the value returned and an optional slot 7 selects extra handling.
    */
   public static short[][] tables;
   public static boolean stopped;
   public static boolean busy;
   public static short countdown;
   public static short resultCode;
   public int currentSlot;
   public static int basicIndex;
   public static boolean dying;
   public boolean active;
   public static byte mode;
   public static Form hero;
   public static int attackPhase;
   public static int levelKind;
   public byte ticks;
   public int facing;
   /**
    * The object tested against sprites in checkInteraction and checkTrigger; most hits hide it.
    */
   public static Form current;
   /**
    * Stepped by the "66*" command and passed to applyAction as the action kind for hits by
    * current.
    */
   public static int cycle;
   public static int cycleStep;
   public Form[] sprites;
   public static byte range;
   public static int[] pathPoints;
   public Form map;
   public int posX;
   public int posY;
   public int baseX;
   public int minY;
   public int bottomIcon;
   public int resetX;
   public int rightBound;
   public int frameAttrV;
   public int maxY;
   public int targetX;
   public int targetY;
   public int cameraStep;
   public int anchor;
   public int cameraY;
   public int actionId;
   public int speed;
   public int defaultValue;
   public int instanceId;
   /**
    * Fixed-point copies of posX/posY with 8 fractional bits: fixedX == posX << 8 whenever code
    * here moves an object.
    */
   public int fixedX;
   public int fixedY;
   public int errorCode;
   /**
    * Vertical speed in fixed-point units; negative is upward, since a stomp puts the hero above
    * the sprite and sets this negative.
    */
   public int velocity;
   public int halfWidth;
   public int halfHeight;
   public int offsetX;
   public int scale;
   public Form[] enemies;
   public Form[] helpers;
   public static int cameraMinX;
   public static int cameraMinY;
   public static int cameraZoom;
   public static int gate;
   public static int gravityFlag;
   public static char[] charTable;
   public static char[][] charNames;
   public static byte[][] charData;
   public static String fontPath;
   public short hitLeft;
   public short hitTop;
   public byte hitSide;
   public short duration;
   public static Player player;
   public static String label;
   public static int total;
   public static int timer;
   public byte[] buffer;
   public Graphics graphics;

   /**
    * Clears message state; -1 in selectedIndex and pendingIndex stands for no choice.
    */
   private static void reset2() {
      messages = null;
      lineIndex = 0;
      selectedIndex = -1;
      pendingIndex = -1;
      dying = false;
   }

   // Handles a typed command code.
   public void handleCommand(String command) {
      if (command.equals("66*")) {
         // cycle counts up and wraps from 3 to -1, so starting at 0 it goes 1, 2, 3, -1, 0;
         // cycleStep stays one below it.
         ++cycle;
         if (cycle > 3) {
            cycle = -1;
         }

         cycleStep = cycle - 1;
         if (cycleStep > 2) {
            cycleStep = 0;
            return;
         }
      } else if (command.equals("44*")) {
         // Toggles the static frozen flag on each "44*".
         if (!frozen) {
            frozen = true;
            return;
         }

         frozen = false;
         return;
      } else if (!command.equals("74*")) {
         if (command.equals("51*")) {
            this.enterNextLevel(true);
            return;
         }

         // Restarts the level that translate maps the current level to, with present set, mode -1
         // and gate cleared.
         if (command.equals("53*")) {
            this.present = true;
            mode = -1;
            this.startLevel(translate[GameScreen.currentLevel], false);
            gate = 0;
            return;
         }

         // Rolls coins and items back to their saved copies and selects stage 3, sub-state 1.
         if (command.equals("52*")) {
            coins = savedCoins;
            items = savedItems;
            subState = 1;
            stage = 3;
            return;
         }
      }

   }

   private void startCurrentLevel() {
      this.startLevel(GameScreen.currentLevel, true);
   }

   private static void resetPlayer() {
      hero.baseX = 0;
      hero.errorCode = 0;
      hero.minY = 0;
      hero.velocity = 0;
   }

   /**
    * Fires the target's next script step when its actionId shares a bit with mask. A negative
    * direction always fires. Otherwise defaultValue must equal anchor + ((1 - direction) << 1):
    * direction 1 needs anchor, direction 0 needs anchor + 2. Each firing also hides current and
    * returns true.
    */
   private static boolean checkTrigger(Form[] list, int index, int direction, int mask) {
      Form target = list[index];
      if ((target.actionId & mask) != 0) {
         if (direction < 0) {
            target.setScript(++target.defaultValue);
            target.advanceScript();
            current.setVisible(false);
            return true;
         }

         if (target.defaultValue == target.anchor + (1 - direction << 1)) {
            target.setScript(++target.defaultValue);
            target.advanceScript();
            current.setVisible(false);
            return true;
         }
      }

      return false;
   }

   public static void advanceFlow() {
      // Only moves current from script 0 to script 1, so calling it again once current has left
      // script 0 does nothing.
      if (current.present && current.defaultValue == 0) {
         current.setScript(1);
         current.advanceScript();
      }

   }

   /**
    * Updates each present sprite whose x lies within range (scaled by 16 px) of the camera; any
    * other sprite is only marked inactive. active follows isNear with a 16 px margin.
    */
   private void updateSprites() {
      for(int index = 0; index < this.sprites.length; ++index) {
         Form sprite = this.sprites[index];
         if (sprite.present && this.isInRange(sprite, range)) {
            sprite.advanceScript();
            if (this.isNear(sprite, 1)) {
               sprite.active = true;
            } else {
               sprite.active = false;
            }

            int speedScaled;
            int dir;
            // How far defaultValue is past anchor selects the sprite's phase. Phase 0 dispatches
            // on actionId, and every one of those cases ends in continue, so it never falls into
            // case 1.
            switch(sprite.defaultValue - sprite.anchor) {
            case 0:
               switch(sprite.actionId) {
               case 1:
                  // Chases only when the hero is vertically within the sprite's height, the level
                  // kind is not 10 and the hero is on the side the sprite faces (facing 1 is
                  // right, 3 is left).
                  speedScaled = sprite.bottomIcon * 30;
                  if (hero.posY > sprite.posY - sprite.halfHeight && hero.posY <= sprite.posY && levelKind != 10 && (sprite.facing == 1 && hero.posX > sprite.posX || sprite.facing != 1 && hero.posX < sprite.posX)) {
                     if (hero.posX < sprite.posX) {
                        dir = -1;
                     } else {
                        dir = 1;
                     }

                     if (dir == -1) {
                        sprite.facing = 3;
                     } else {
                        sprite.facing = 1;
                     }

                     // Sets horizontal speed from bottomIcon: for bottomIcon 2, speedScaled is 60,
                     // 60 << 12 = 245760, /100 = 2457, and /16 gives 153 with the sign of dir.
                     sprite.errorCode = (Math.abs(speedScaled) << 4 << 8) / 100 * dir / 16;
                  }

                  this.faceCollision(sprite);
                  this.checkInteraction(sprite, index);
                  this.checkStomp(sprite, index);
                  continue;
               case 7:
                  bounceAtEdge(sprite);
                  this.checkInteraction(sprite, index);
                  if (sprite.collidesWith(hero)) {
                     this.triggerEnd();
                  }
                  continue;
               case 8:
                  speedScaled = sprite.bottomIcon * 30;
                  // Chases when the hero is between the patrol limits frameAttrV and rightBound
                  // and roughly level with the sprite; for bottomIcon 2 the speed is 2457 / 22 =
                  // 111.
                  if (hero.posY > sprite.posY - sprite.halfHeight && hero.posY <= sprite.posY + hero.halfHeight && levelKind != 10 && hero.posX > sprite.frameAttrV && hero.posX < sprite.rightBound) {
                     if (hero.posX < sprite.posX) {
                        dir = -1;
                     } else {
                        dir = 1;
                     }

                     if (dir == -1) {
                        sprite.facing = 3;
                     } else {
                        sprite.facing = 1;
                     }

                     sprite.errorCode = (Math.abs(speedScaled << 4) << 8) / 100 * dir / 22;
                  }

                  bounceAtEdge(sprite);
                  this.checkInteraction(sprite, index);
                  if (sprite.collidesWith(hero)) {
                     this.triggerEnd();
                  }
                  continue;
               case 10:
                  // Reverses vertical motion only when the sprite is past a limit and still moving
                  // away from it, so it does not flip every frame while outside.
                  if (sprite.posY < sprite.frameAttrV && sprite.velocity < 0 || sprite.posY > sprite.rightBound && sprite.velocity > 0) {
                     sprite.velocity = -sprite.velocity;
                  }

                  sprite.step();
                  this.checkInteraction(sprite, index);
                  if (sprite.collidesWith(hero)) {
                     this.triggerEnd();
                  }
                  continue;
               case 14:
                  if (sprite.touches(hero)) {
                     this.triggerEnd();
                  }
                  continue;
               case 99:
                  // trails the camera while no message is shown
                  if (messages == null) {
                     // cameraX works as half the view width (anchor ± cameraX are the view edges).
                     // A sprite left of the view is put 10 px inside it, and the further left it
                     // lags, the larger its catch-up step.
                     if (sprite.posX < this.anchor - cameraX) {
                        sprite.posX = this.anchor - cameraX + 10;
                     } else if (sprite.posX < this.anchor + (cameraX >> 2)) {
                        sprite.posX += 10;
                     } else if (sprite.posX < this.anchor + (cameraX >> 1)) {
                        sprite.posX += 7;
                     } else if (sprite.posX < this.anchor + cameraX) {
                        sprite.posX += 3;
                     } else if (sprite.posX < this.anchor + (cameraX + 16)) {
                        ++sprite.posX;
                     }

                     // Keeps the sprite in a band 48 to 96 px below the view's top, moving it
                     // faster when it is above the view.
                     if (sprite.posY < this.cameraY - (screenHeight >> 1)) {
                        sprite.posY += 8;
                     } else if (sprite.posY < this.cameraY - (screenHeight >> 1) + 48) {
                        sprite.posY += 2;
                     } else if (sprite.posY > this.cameraY - (screenHeight >> 1) + 96) {
                        sprite.posY -= 4;
                     } else if (sprite.posY > this.cameraY - (screenHeight >> 1) + 64) {
                        sprite.posY -= 2;
                     }

                     // Moves the fixed-point position and hit box along with the pixel move, so
                     // later checks see the new place.
                     sprite.fixedX = sprite.posX << 8;
                     sprite.fixedY = sprite.posY << 8;
                     sprite.hitLeft = (short)(sprite.posX - 16);
                     sprite.hitTop = (short)sprite.posY;
                  }
                  continue;
               default:
                  this.faceCollision(sprite);
                  this.checkInteraction(sprite, index);
                  this.checkStomp(sprite, index);
                  continue;
               }
            case 1:
               // In phase 1 the sprite moves only while targetX is negative.
               if (sprite.targetX < 0) {
                  sprite.step();
               }
               break;
            case 2:
               this.checkStomp(sprite, index);
               this.checkInteraction(sprite, index);
               break;
            case 6:
            case 7:
               this.checkInteraction(sprite, index);
               this.checkStomp(sprite, index);
               break;
            case 8:
               this.checkInteraction(sprite, index);
               this.checkStomp(sprite, index);
               break;
            default:
               break;
            }
         } else {
            sprite.active = false;
         }
      }

   }

   private static void bounceAtEdge(Form sprite) {
      // Turns the sprite when it has passed frameAttrV going left or rightBound going right. Its
      // speed is reset from bottomIcon: for bottomIcon 2, (2 << 12) / 10 = 819, / 22 = 37, signed
      // for the new direction. step() runs whether or not it turned.
      if (sprite.posX < sprite.frameAttrV && sprite.facing == 3 || sprite.posX > sprite.rightBound && sprite.facing == 1) {
         int turning;
         if (sprite.facing == 1) {
            turning = 1;
         } else {
            turning = 0;
         }

         if (turning != 0) {
            sprite.facing = 3;
         } else {
            sprite.facing = 1;
         }

         int dir;
         if (turning != 0) {
            dir = -1;
         } else {
            dir = 1;
         }

         sprite.errorCode = (sprite.bottomIcon << 4 << 8) / 10 * dir / 22;
      }

      sprite.step();
   }

   private void faceCollision(Form sprite) {
      // Either wall bit in mask 12 turns the sprite, and the x where it turned becomes its new
      // patrol limit on that side.
      if ((this.map.wallCheck(sprite) & 12) != 0) {
         int turning;
         if (sprite.facing == 1) {
            turning = 1;
         } else {
            turning = 0;
         }

         if (turning != 0) {
            sprite.facing = 3;
         } else {
            sprite.facing = 1;
         }

         int dir;
         if (turning != 0) {
            dir = -1;
         } else {
            dir = 1;
         }

         sprite.errorCode = (sprite.bottomIcon << 4 << 8) / 10 * dir / 22;
         if (turning != 0) {
            sprite.rightBound = sprite.posX;
         } else {
            sprite.frameAttrV = sprite.posX;
         }
      }

      sprite.step();
   }

   private void checkStomp(Form sprite, int index) {
      // attackPhase 1 on contact either restarts the current level in mode 8, or starts script 2
      // on helper 1 when that helper is present and on script 0, which also clears attackPhase.
      if (sprite.collidesWith(hero)) {
         if (attackPhase == 1) {
            if (mode == 8) {
               this.startCurrentLevel();
            } else if (this.helpers != null && this.helpers.length > 1 && this.helpers[1].present && this.helpers[1].defaultValue == 0) {
               this.helpers[1].setScript(2);
               attackPhase = 0;
            }
         }

         // Collision type 4 counts as landing on top: the hero is placed one pixel above the
         // sprite, launched upward and the sprite takes a stomp (action 0). Other contact ends the
         // run unless the sprite is in phase 2.
         if (sprite.getCollisionType(hero) == 4) {
            hero.posY = sprite.posY - sprite.halfHeight - 1;
            hero.fixedY = hero.posY << 8;
            hero.velocity = -2252;
            gate = 0;
            gravityFlag = 0;
            this.applyAction(sprite, 0, index);
         } else if (sprite.defaultValue - sprite.anchor != 2) {
            this.triggerEnd();
         }
      }

   }

   /**
    * Applies a hit: action 0 comes from a stomp, any other value is the cycle passed in by
    * checkInteraction. Returns true when the sprite took a scoring or defeating script step.
    */
   private boolean applyAction(Form sprite, int action, int index) {
      boolean result = false;
      switch(action) {
      case 0:
         // ticks counts extra hits the sprite can take: with ticks 1 the first stomp leaves 0 and
         // plays anchor + 4, and the next leaves -1, defeats it and collects it.
         --sprite.ticks;
         if (sprite.ticks >= 0) {
            sprite.setScript(sprite.anchor + 4);
            sprite.advanceScript();
            result = true;
         } else {
            sprite.setScript(sprite.anchor + 1);
            sprite.advanceScript();
            this.collectItem(sprite);
            result = true;
         }
         break;
      case 1:
         switch(sprite.actionId) {
         case 7:
         case 8:
         case 10:
            sprite.setScript(sprite.anchor + 1);
            sprite.advanceScript();
            this.collectItem(sprite);
            result = true;
            break;
         default:
            sprite.setScript(sprite.anchor + 2);
         }
         break;
      case 2:
         switch(sprite.actionId) {
         case 1:
         case 2:
            sprite.setScript(sprite.anchor + 3);
            this.collectItem(sprite);
            if (this.helpers.length > 2) {
               // helpers[2] is an effect placed at the defeated sprite, with hitSide holding the
               // sprite's list index.
               Form effect = this.helpers[2];
               effect.posX = sprite.posX;
               effect.posY = sprite.posY;
               effect.hitSide = (byte)index;
               effect.setVisible(true);
            }

            result = true;
            break;
         case 5:
         case 6:
         case 7:
         case 8:
         case 10:
         case 12:
         case 13:
         case 15:
         case 16:
            // These actionIds only advance the current object's flow and report no hit.
            advanceFlow();
            result = false;
         case 9:
         case 11:
         case 14:
         default:
            break;
         }
         break;
      case 3:
         sprite.setScript(sprite.anchor + 4);
         this.collectItem(sprite);
         result = true;
         break;
      case 13:
         sprite.setScript(sprite.anchor + 1);
         sprite.advanceScript();
         this.collectItem(sprite);
         result = true;
      }

      // Every path clears hitSide, so a hit is never counted twice.
      sprite.hitSide = -1;
      return result;
   }

   private void collectItem(Form item) {
      // Resets this object's camera limits: frameAttrV returns to resetX and baseX and rightBound
      // to bottomIcon, which also lifts the one-way scroll in updateCamera.
      this.frameAttrV = this.resetX;
      this.baseX = this.bottomIcon;
      this.rightBound = this.bottomIcon;
      playSound2(11);
      // targetX holds the item's points; it is zeroed after scoring so the same item never scores
      // twice.
      if (item.targetX > 0) {
         score += item.targetX;
         ++items;
         item.targetX = 0;
      }

      // A message is shown only when all three camera values are non-negative; zoom 0 picks style
      // 3, any other value picks 4.
      if (cameraMinX >= 0 && cameraMinY >= 0 && cameraZoom >= 0) {
         if (cameraZoom == 0) {
            this.showMessage(1, cameraMinX, cameraMinY, 3);
         } else {
            this.showMessage(1, cameraMinX, cameraMinY, 4);
         }

         cameraMinX = -1;
         cameraMinX = -1;
      }

   }

   private void checkInteraction(Form sprite, int index) {
      // Hits from current use cycle as the action; current stays visible afterwards only when
      // cycle is 2.
      if (current.present && current.collidesWith(sprite)) {
         this.applyAction(sprite, cycle, index);
         if (cycle != 2) {
            current.setVisible(false);
         }
      }

   }

   private static void advanceState(Form sprite) {
      sprite.setScript(sprite.defaultValue + 1);
      sprite.advanceScript();
      playSound2(14);
   }

   private void updateEnemies() {
      // Nothing is collected while the hero's actionId is 10.
      if (hero.actionId != 10) {
         for(int index = 0; index < this.enemies.length; ++index) {
            Form enemy = this.enemies[index];
            if (enemy.present && this.isInRange(enemy, 1)) {
               enemy.advanceScript();
               enemy.active = true;
               // An even defaultValue means the pickup is still available; collecting it advances
               // the script by one to an odd value.
               if ((enemy.defaultValue & 1) == 0) {
                  switch(enemy.actionId) {
                  // Kind 1 adds only score, while the default kind also adds a coin.
                  case 1:
                     if (hero.collidesWith(enemy)) {
                        enemy.setScript(this.enemies[index].defaultValue + 1);
                        enemy.advanceScript();
                        score += enemy.targetX;
                        playSound2(12);
                     }
                     break;
                  case 2:
                  default:
                     if (hero.collidesWith(enemy)) {
                        enemy.setScript(this.enemies[index].defaultValue + 1);
                        enemy.advanceScript();
                        score += enemy.targetX;
                        ++coins;
                        playSound2(12);
                     }
                     break;
                  case 3:
                     if (hero.touches(enemy)) {
                        // only taken once every earlier one is gone
                        boolean blocked = false;
                        for(int prior = 0; prior < index; ++prior) {
                           blocked |= this.enemies[prior].present;
                        }

                        if (!blocked) {
                           enemy.setScript(this.enemies[index].defaultValue + 1);
                           enemy.advanceScript();
                           score += enemy.targetX;
                           ++coins;
                           playSound2(12);
                           // Taking the last pickup of an ordered run unlocks the next level,
                           // clears waiting and sets active2.
                           if (index == this.enemies.length - 1) {
                              MainMenuScreen.unlockLevel(GameScreen.currentLevel + 1);
                              waiting = false;
                              this.active2 = true;
                              gate = 0;
                           }
                        }
                     }
                  }
               }
            } else {
               enemy.active = false;
            }
         }

      }
   }

   // Moves the camera toward its target and keeps it inside the level bounds.
   private void updateCamera() {
      boolean moved = false;
      // anchor and cameraY are the view centre. Each moves toward targetX/targetY by cameraStep
      // per frame, doubled when farther than cameraX horizontally or a third of screenHeight
      // vertically, and snaps to the target within one step. With cameraStep 4 and cameraX 120, a
      // gap of 130 moves 8.
      int deltaX = this.targetX - this.anchor;
      int distance;
      if (deltaX != 0) {
         moved = true;
         distance = Math.abs(deltaX);
         if (distance < this.cameraStep) {
            this.anchor = this.targetX;
         } else {
            int step;
            if (distance > cameraX) {
               step = 2 * this.cameraStep;
            } else {
               step = this.cameraStep;
            }

            if (deltaX > 0) {
               this.anchor += step;
            } else {
               this.anchor -= step;
            }
         }
      }

      int deltaY = this.targetY - this.cameraY;
      if (deltaY != 0) {
         moved = true;
         distance = Math.abs(deltaY);
         if (distance < this.cameraStep) {
            this.cameraY = this.targetY;
         } else {
            int step;
            if (distance > screenHeight / 3) {
               step = 2 * this.cameraStep;
            } else {
               step = this.cameraStep;
            }

            if (deltaY > 0) {
               this.cameraY += step;
            } else {
               this.cameraY -= step;
            }
         }
      }

      // When baseX is above bottomIcon, the camera scrolls only one way until it reaches baseX:
      // rightBound stays one past the furthest anchor reached, and anchor is held there. After
      // that anchor is kept within baseX..frameAttrV, or at frameAttrV if baseX exceeds it.
      if (this.baseX > this.bottomIcon) {
         if (this.anchor < this.baseX) {
            if (this.anchor >= this.rightBound) {
               this.rightBound = this.anchor + 1;
            } else {
               this.anchor = this.rightBound;
            }
         } else {
            this.rightBound = this.baseX;
            if (this.baseX <= this.frameAttrV) {
               if (this.anchor < this.baseX) {
                  this.anchor = this.baseX;
               } else if (this.anchor > this.frameAttrV) {
                  this.anchor = this.frameAttrV;
               } else {
                  this.anchor = this.anchor;
               }
            } else {
               this.anchor = this.frameAttrV;
            }
         }
      } else if (this.anchor < this.baseX) {
         this.anchor = this.baseX;
      } else if (this.anchor > this.frameAttrV) {
         this.anchor = this.frameAttrV;
      } else {
         this.anchor = this.anchor;
      }

      // cameraY is clamped to minY..maxY after moving.
      if (this.cameraY < this.minY) {
         this.cameraY = this.minY;
      } else if (this.cameraY > this.maxY) {
         this.cameraY = this.maxY;
      } else {
         this.cameraY = this.cameraY;
      }

      if (this.actionId >= 0) {
         // A non-negative actionId makes this a scrolling layer. For scale 128, anchor −
         // bottomIcon 400, errorCode 0 and cameraX 120, the offset is 200 − 120 = 80, and with
         // speed 64 it wraps to 16. speed must not be zero.
         this.offsetX = (this.scale * (this.anchor - this.bottomIcon) >> 8) + this.errorCode;
         this.offsetX -= cameraX;
         this.offsetX -= this.offsetX / this.speed * this.speed;
         if (pathPoints != null && mode == 1) {
            this.instanceId = pathPoints[1] - this.cameraY - (this.defaultValue >> 1);
         }
      } else if (moved) {
         // The map is scrolled to the view's top-left corner, and only on frames where the camera
         // moved.
         int x = this.anchor;
         int y = this.cameraY;
         int left = x - cameraX;
         int top = y - (screenHeight >> 1);
         this.map.scrollTo(left, top);
      }

   }

   private boolean isNear(Form other, int margin) {
      // True when other lies inside the view extended by margin × 16 px on every side.
      int border = margin << 4;
      return other.posX > this.anchor - cameraX - border && other.posX < this.anchor + cameraX + border && other.posY > this.cameraY - (screenHeight >> 1) - border && other.posY < this.cameraY + (screenHeight >> 1) + border;
   }

   private boolean isInRange(Form other, int margin) {
      // Checks x only: for margin 1 and cameraX 120, an object up to 135 px from anchor counts.
      return Math.abs(other.posX - this.anchor) - (margin << 4) < cameraX;
   }

   /**
    * Pushes mover out of each present other except skipIndex. Returns 1 for a head bump or touch
    * from above, 2 for landing on top, 4 for a push to the left and 8 for a push to the right. A
    * later overlap overwrites an earlier result.
    */
   private static int resolveOverlap(Form[] others, Form mover, int skipIndex, boolean fullCheck) {
      int result = 0;

      for(int index = 0; index < others.length; ++index) {
         Form other = others[index];
         if (other.present && index != skipIndex) {
            if (mover.collidesWith(other)) {
               // With fullCheck, a mover rising from below whose top is above the middle of the
               // other is set just under it and given velocity 1, so it starts falling.
               if (fullCheck && mover.velocity < 0 && mover.posY > other.posY) {
                  if (mover.posY - mover.halfHeight < other.posY - (other.halfHeight >> 1) && mover.velocity < 0) {
                     mover.posY = other.posY - (other.halfHeight >> 1) + mover.halfHeight;
                     mover.velocity = 1;
                     mover.fixedY = mover.posY << 8;
                     result = 1;
                  }
               } else if (mover.velocity + 1 > mover.fixedY - (other.fixedY - (other.halfHeight - 1 << 8))) {
                  mover.posY = other.posY - other.halfHeight;
                  mover.fixedY = mover.posY << 8;
                  mover.velocity = other.velocity;
                  result = 2;
                  // Bit 1 of gravityFlag turns a landing during fullCheck into an upward bounce.
                  if (fullCheck && (gravityFlag & 1) != 0) {
                     mover.velocity = -3003;
                     mover.duration = -1;
                  }

                  other.hitSide = (byte)skipIndex;
                  mover.targetY = 0;
               } else {
                  // Side pushes choose a direction from the fixed-point x order; when both are
                  // equal, the sign of mover's horizontal speed decides. Horizontal speed is then
                  // zeroed.
                  if (other.fixedX > mover.fixedX) {
                     mover.posX = other.posX - other.halfWidth - mover.halfWidth;
                     mover.fixedX = mover.posX << 8;
                     result = 4;
                  } else if (other.fixedX < mover.fixedX) {
                     mover.posX = other.posX + other.halfWidth + mover.halfWidth;
                     mover.fixedX = mover.posX << 8;
                     result = 8;
                  } else if (mover.errorCode < 0) {
                     mover.posX = other.posX - other.halfWidth - mover.halfWidth;
                     mover.fixedX = mover.posX << 8;
                     result = 4;
                  } else if (mover.errorCode > 0) {
                     mover.posX = other.posX + other.halfWidth + mover.halfWidth;
                     mover.fixedX = mover.posX << 8;
                     result = 8;
                  }

                  mover.errorCode = 0;
                  other.targetY = 0;
               }
            } else if (fullCheck) {
               // probe one pixel lower for contact from above
               ++other.posY;
               if (mover.collidesWith(other)) {
                  // The mover's last horizontal step is undone, and other.posY is restored after
                  // the probe in every case.
                  mover.fixedX -= mover.errorCode;
                  mover.posX = mover.fixedX >> 8;
                  mover.errorCode = 0;
                  other.targetY = 0;
                  result = 1;
               }

               --other.posY;
            }
         }
      }

      return result;
   }

   // Maps a key code to its action bit mask.
   private static int keyToMask(int keyCode) {
      // Several keys share one mask. The combined masks join two bits: 1032 is 1024|8, 516 is
      // 512|4, 66 is 64|2, 33 is 32|1, and 5, 9, 6 and 10 each join two of the low four bits.
      // Unknown keys give 0.
      switch(keyCode) {
      case -10:
      case -7:
         return 256;
      case -5:
      case 53:
         return 16;
      case -4:
      case 54:
         return 1032;
      case -3:
      case 52:
         return 516;
      case -2:
      case 56:
         return 66;
      case -1:
      case 50:
         return 33;
      case 48:
         return 2048;
      case 49:
         return 5;
      case 51:
         return 9;
      case 55:
         return 6;
      case 57:
         return 10;
      default:
         return 0;
      }
   }

   public static short startSound(int index, short first, short second) {
      // A negative index returns -1 at once. Otherwise busy, countdown and resultCode are reset on
      // every call, even when the row is already running.
      if (index >= 0) {
         busy = false;
         countdown = 0;
         resultCode = -1;
         if (index == basicIndex) {
            playSound2(GameScreen.soundId);
         }

         short[] entry = tables[index];
         boolean running = entry != null && entry[0] > 0;

         // A row whose slot 0 is above zero is left as it is and -1 is returned. Otherwise slot 0
         // becomes 7, slots 1 and 2 are cleared and the two arguments go into slots 3 and 4.
         if (!running) {
            short[] table = tables[index];
            short result = table[6];
            table[0] = 7;
            table[2] = 0;
            table[1] = 0;
            table[3] = first;
            table[4] = second;
            if (table.length > 7) {
               // Kind 5 while a message is showing clears the message state and returns -1. Kind 5
               // with no message, and kinds 99 and 100, leave current visible, while every other
               // kind hides it.
               switch(table[7]) {
               case 5:
                  if (messages != null) {
                     stopped = false;
                     gate = 0;
                     reset2();
                     return -1;
                  }
               case 99:
               case 100:
                  break;
               default:
                  current.setVisible(false);
               }
            }

            // Slot 6 values above 1 come back as 0, so 3 returns 0, 1 returns 1 and -2 returns -2.
            if (result > 1) {
               return 0;
            }

            return result;
         }
      }

      return -1;
   }

}
