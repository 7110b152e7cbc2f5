import javax.microedition.lcdui.Graphics;

/**
 * One class serves every unit kind. Shared scratch arrays such as hitBox, aimTmp, rectBuf and
 * clipRect are static, so their contents only hold until the next call that writes them.
 */
final class Unit implements Renderable, Settings, Updatable {
   private static boolean initialized = false;
   static Unit[] lists = new Unit[4];
   private static Unit[] reserve = new Unit[4];
   static Unit player;
   private static int[] hitBox = new int[4];
   private static Unit[] activeUnits = new Unit[25];
   static Unit[] allies = new Unit[25];
   static Unit[] allUnits = new Unit[40];
   private static boolean canAttack;
   private static boolean paused2;
   private static boolean flagO;
   private static boolean flagP;
   private static boolean flagQ;
   private static boolean flagT;
   private static boolean dirtyZ;
   private static boolean altActionHeld;
   private static boolean flagB;
   private static boolean flagC;
   Unit target;
   int type;
   int posX;
   int posY;
   int cooldown;
   int range;
   int turnRate;
   int velY;
   int[] stats;
   int[] attributes = null;
   private Unit[] children = null;
   int[] bounds;
   int flags2;
   int state;
   public int elapsed;
   Animator controller;
   private static int[] aimTmp = new int[4];
   private static byte[] tileData;
   private static int[] rectBuf = new int[4];
   private static int[] clipRect = new int[4];
   private static boolean active;
   public static boolean enabled = true;
   public static boolean debugMode = false;
   public static int viewWidth = 1280;
   private static boolean dying = false;
   public static boolean muted = false;
   private static int direction = 768;
   private static Unit[] heroes = new Unit[15];
   private static int cooldownTicks;
   private static int bonusAmount;
   private static boolean following;

   /**
    * Spawns one drop at this unit. Type 70 always drops exactly one, follows, and uses heading 6.
    * Every other type has a 70% chance to drop. It then gets one bonus for each of `attempts`
    * further 70% rolls, so it can end up with zero.
    */
   private void spawnFormation(int attempts) {
      // Type 70 drops do not count toward GameWorld.adTimer.
      if (this.type != 70) {
         GameWorld.adTimer = GameWorld.adTimer + 1;
      }

      int spawn = Screen.randomInt(0, 100) < 70 ? 1 : 0;
      if (this.type == 70) {
         spawn = 1;
      }

      if (spawn != 0) {
         if (this.type == 70) {
            bonusAmount = 1;
         } else {
            bonusAmount = 0;

            for(int attempt = 0; attempt < attempts; ++attempt) {
               if (Screen.randomInt(0, 100) < 70) {
                  bonusAmount = bonusAmount + 1;
               }
            }
         }

         Unit drop = allocate(32, this.posX, this.posY, 0, 0, GameWorld.controllers[26]);
         following = false;
         if (this.type == 70) {
            following = true;
         }

         drop.stats[0] = 125;
         drop.stats[1] = 76800;
         drop.stats[2] = 100;
         drop.stats[3] = Screen.randomInt(-10, 10);
         drop.stats[4] = Screen.randomInt(-10, 10);
         // Addition binds tighter than the shift, so this is the midpoint of the bounds. For
         // example, bounds 40 and 60 give 50.
         drop.posX = drop.bounds[0] + drop.bounds[2] >> 1;
         drop.posY = drop.bounds[1] + drop.bounds[3] >> 1;
         drop.addFlag(2);
         int heading = Screen.randomInt(0, 3);
         if (this.type == 70) {
            heading = 6;
         }

         drop.moveToward(heading);
         int roll = Screen.randomInt(0, 100);
         // The shift binds tighter than the comparison, so the threshold is a quarter of the
         // player's missing health in percent. At 60 of 100, that is 100*40/100 >> 2 = 10, so
         // frame 0 is chosen on about 10% of rolls. Type 70 never takes this branch and copies its
         // own frame instead.
         if (this.type != 70 && roll < 100 * (player.getStatB() - player.getStat()) / player.getStatB() >> 2) {
            drop.controller.frame = 0;
         } else {
            drop.controller.frame = this.type == 70 ? this.controller.frame : 1;
         }
      }

   }

   /**
    * States 0 to 3 advance on player overlap during event 0 and on animation ends during event 2.
    * State 0 leaves on overlap, while states 1 and 2 leave once the overlap stops. The result is
    * always true.
    */
   private boolean updateIdleState(int event) {
      switch(event) {
      case 0:
         switch(this.state) {
         case 0:
            if (rectsOverlap(this.bounds, player.bounds)) {
               this.moveHorizontal(1);
            }
            break;
         case 1:
            if (!rectsOverlap(this.bounds, player.bounds)) {
               this.moveHorizontal(3);
            }

            this.flushPending();
            break;
         case 2:
            if (!rectsOverlap(this.bounds, player.bounds)) {
               this.moveHorizontal(3);
            }
            break;
         case 3:
            this.flushPending();
         }
         break;
      case 2:
         switch(this.state) {
         case 0:
            this.moveToward(0);
            break;
         case 1:
            this.moveWithOffset(1, 2);
            break;
         case 2:
            this.moveToward(2);
            break;
         case 3:
            this.moveWithOffset(3, 0);
         }
         break;
      case 6:
         if (this.getCursorX() == 4) {
            this.moveHorizontal(4);
         }
         break;
      default:
         break;
      }

      return true;
   }

   private boolean updateAttackState(int event) {
      switch(event) {
      // This case falls through into 9 on purpose, so a -2 also restores the saved cells.
      case -2:
         this.moveToward(8);
      case 9:
         // put the saved cells back
         GameWorld.setCell(this.posX / 20 - 1, this.posY / 20, this.stats[0]);
         GameWorld.setCell(this.posX / 20, this.posY / 20, this.stats[1]);
         GameWorld.setCell(this.posX / 20 + 1, this.posY / 20, this.stats[2]);
         GameWorld.setCell(this.posX / 20 + 2, this.posY / 20, this.stats[3]);
         break;
      case -1:
         this.cooldown = 50;
         // These cells must be saved before anything clears them in state 2. Events 9 and -2 write
         // them back from stats[0..3].
         this.stats[0] = GameWorld.getCell(this.posX / 20 - 1, this.posY / 20);
         this.stats[1] = GameWorld.getCell(this.posX / 20, this.posY / 20);
         this.stats[2] = GameWorld.getCell(this.posX / 20 + 1, this.posY / 20);
         this.stats[3] = GameWorld.getCell(this.posX / 20 + 2, this.posY / 20);
         this.moveToward(8);
         this.setStateFlag(32768);
         break;
      case 0:
         switch(this.state) {
         case 0:
            // The player must stand on this unit, not moving vertically, not in state 5, and with
            // the bottom edge above this unit's bottom edge.
            if (rectsOverlap(this.bounds, player.bounds) && player.velY == 0 && player.state != 5 && player.bounds[3] < this.bounds[3]) {
               this.moveHorizontal(1);
            }

            if (GameWorld.neighbour.hasFlag(4) && this.posY > GameWorld.horizon + margin) {
               this.moveHorizontal(2);
               this.moveWithOffset(4, 3);
            }
            break;
         case 1:
            if (player.flags2 != 458752) {
               tryWin();
               player.turnRate = 0;
               player.velY = 0;
               if (this.controller.isPlaying()) {
                  this.moveHorizontal(4);
               }
            }
            break;
         case 2:
            this.flushPending();
            break;
         case 3:
            this.finish();
            break;
         case 4:
            if (player.flags2 == 131072) {
               if (player.velY >= 0) {
                  player.setOffset(0, direction);
                  this.moveHorizontal(5);
               } else {
                  dying = true;
                  // direction*169/100 is 768*169/100 = 1297. The stronger offset is only used
                  // while it does not overshoot the player's upward speed.
                  if (player.velY + direction * 169 / 100 >= 0) {
                     player.setOffset(0, direction);
                  } else {
                     player.setOffset(0, direction * 169 / 100);
                  }
               }
            }
            break;
         case 5:
            if (player.velY > 0 && player.flags2 == 131072) {
               player.turnRate = 0;
            } else {
               this.moveHorizontal(0);
            }
         }
         break;
      default:
         break;
      case 2:
         switch(this.state) {
         case 0:
            this.moveToward(8);
            break;
         case 1:
            this.moveWithOffset(9, 0);
            tryWin();
            if (player.flags2 != 458752) {
               player.resetAndMoveWith(11, -86065491);
            }
            break;
         case 2:
            // This clears the same four cells that event -1 saved. Event 9 or -2 can still restore
            // them afterwards.
            GameWorld.setCell(this.posX / 20 - 1, this.posY / 20, 0);
            GameWorld.setCell(this.posX / 20, this.posY / 20, 0);
            GameWorld.setCell(this.posX / 20 + 1, this.posY / 20, 0);
            GameWorld.setCell(this.posX / 20 + 2, this.posY / 20, 0);
            this.createCursor();
            this.moveWithOffset(4, 3);
            break;
         case 3:
            this.moveToward(5);
            this.finish();
            break;
         case 4:
            dying = true;
            GameWorld.setTimer(15);
            player.moveTo(131072, 200);
            // For example, attributes[6] = 10 gives (1380 << 8) / 100 = 3532.
            player.velY = ((this.attributes[6] * 138) << 8) / 100;
            player.setOffset(0, direction * 169 / 100);
            this.moveToward(8);
         }
         break;
      case 6:
         if (this.getCursorX() == 4) {
            this.moveHorizontal(2);
         }
      }

      return true;
   }

   private boolean updateMoveState(int event) {
      // Inside the flags2 65536 branch, a plain `break` only leaves the state switch and reaches
      // flushPending below. `break outer` skips flushPending.
      outer:
      switch(event) {
      case -2:
      case -1:
         this.setStateFlag(32768);
         this.setStatB(40000);
         this.moveTo(65536, 0);
         this.stats[0] = 0;
         this.snapUp();
         break;
      case 0:
         GameWorld.track(this);
         if (!this.overlapsCamera() && this.state != 1) {
            int fromX = this.posX;
            int fromY = this.posY;
            int toX = player.posX;
            int toY = player.posY;
            int[] box = hitBox;
            int[] hit = aimTmp;
            int nearest = -1;
            boolean found = false;
            // nearest point where the line towards the player crosses an edge of the box
            if (Screen.segmentHit(fromX, fromY, toX, toY, box[0], box[1], box[2], box[1]) == 1) {
               int crossX = Screen.hitX;
               int crossY = Screen.hitY;
               nearest = approxDistance(fromX - crossX, fromY - crossY);
               hit[0] = crossX;
               hit[1] = crossY;
               found = true;
            }

            if (Screen.segmentHit(fromX, fromY, toX, toY, box[2], box[1], box[2], box[3]) == 1) {
               int crossX = Screen.hitX;
               int crossY = Screen.hitY;
               int distance = approxDistance(fromX - crossX, fromY - crossY);
               if (nearest == -1 || nearest > distance) {
                  nearest = distance;
                  hit[0] = crossX;
                  hit[1] = crossY;
               }

               found = true;
            }

            if (Screen.segmentHit(fromX, fromY, toX, toY, box[2], box[3], box[0], box[3]) == 1) {
               int crossX = Screen.hitX;
               int crossY = Screen.hitY;
               int distance = approxDistance(fromX - crossX, fromY - crossY);
               if (nearest == -1 || nearest > distance) {
                  nearest = distance;
                  hit[0] = crossX;
                  hit[1] = crossY;
               }

               found = true;
            }

            if (Screen.segmentHit(fromX, fromY, toX, toY, box[0], box[3], box[0], box[1]) == 1) {
               int crossX = Screen.hitX;
               int crossY = Screen.hitY;
               int distance = approxDistance(fromX - crossX, fromY - crossY);
               if (nearest == -1 || nearest > distance) {
                  hit[0] = crossX;
                  hit[1] = crossY;
               }

               found = true;
            }

            // When the line to the player crosses a box edge, a marker is placed there. An
            // existing spark is reused when it is still alive, on route 13, and facing the same
            // side. Otherwise the child slot is cleared.
            int[] crossing = found ? hit : null;
            if (crossing != null) {
               Unit spark = this.getChild(1);
               int side = this.posX < player.posX ? 3 : 4;
               if (spark != null && !spark.hasStateFlag(4096) && spark.getRoute() == GameWorld.controllers[13] && spark.getCursorX() == side) {
                  spark.setPos(crossing[0], crossing[1]);
                  spark.markDone();
               } else {
                  this.spawnSprite(crossing[0], crossing[1], side, 1);
               }
            } else {
               this.children[distanceAlt(this.type, 7)] = null;
            }
         }

         // stats[0] accumulates time in the states handled by event 1. Contact only hurts the
         // player once the total reaches 3000.
         if (rectsOverlap(this.bounds, player.bounds) && this.stats[0] + this.elapsed >= 3000) {
            player.sendEvent(1003, 75, 0, 0, this);
         }

         switch(this.flags2) {
         case 65536:
            if (this.children[3] != null && !this.children[3].hasStateFlag(4096) && this.children[3].type == -2 && this.children[3].stats[4] == 4) {
               // Child 3's rectangle is widened by 80 on the side it is heading toward, and
               // vertically by the parity of stats[2]. If the player enters this zone, a beam is
               // shown above the child.
               clipRect[0] = this.children[3].bounds[0] - (this.children[3].turnRate > 0 ? 0 : 80);
               clipRect[1] = this.children[3].bounds[1] - ((this.stats[2] & 1) != 0 ? 0 : 80);
               clipRect[2] = this.children[3].bounds[2] + (this.children[3].turnRate < 0 ? 0 : 80);
               clipRect[3] = this.children[3].bounds[3] + ((this.stats[2] & 1) != 0 ? 80 : 0);
               if (rectsOverlap(player.bounds, clipRect)) {
                  Unit beam = this.getChild(0);
                  if (beam != null && !beam.hasStateFlag(4096)) {
                     beam.markDone();
                     beam.setPos(this.children[3].posX, this.children[3].bounds[1] - 30);
                  } else {
                     this.spawnSprite(this.children[3].posX, this.children[3].bounds[1] - 30, (this.stats[2] & 1) != 0 ? 12 : 6, 0);
                  }
               }
            }

            switch(this.state) {
            case 0:
               this.updateSelection(player);
               if (this.stats[2] >= 2) {
                  this.moveHorizontal(1);
               } else if (this.stats[0] + this.elapsed >= 3000) {
                  this.moveHorizontal(3);
               } else if (approxDistance(this.centerX() - player.centerX(), this.centerY() - player.centerY()) < 120 && this.stats[1] < 1) {
                  this.stats[0] += this.elapsed;
                  this.moveHorizontal(1);
                  this.stats[1]++;
               }
               break outer;
            case 1:
               // While the volley count is low, this falls through to flushPending at once. After
               // two volleys, it waits at least 1000.
               if (this.stats[2] >= 2 && this.elapsed >= 1000 || this.stats[2] < 2) {
                  break;
               }
               break outer;
            case 2:
               this.flushPending();
               break outer;
            case 3: {
               int tag = this.controller.table.tagOf(this.controller.table.lookup(this.getCursorX(), this.controller.stepIndex));
               if (tag > 1) {
                  int[] part = this.applyRoute(rectBuf, 1);
                  int midX = part[0] + part[2] >> 1;
                  int midY = part[1] + part[3] >> 1;
                  this.children[3] = this.spawnUnit(4, 1792, midX, midY, this.isActive() ? 0 : Screen.baseAngle);
               }
               break;
            }
            default:
               break outer;
            }

            this.flushPending();
            break;
         case 131072:
            switch(this.state) {
            case 0:
               this.updateSelection(player);
               if (this.currentMode() != 2) {
                  this.moveHorizontal(1);
               } else if (this.elapsed >= 1500) {
                  this.moveHorizontal(3);
               }
               break;
            case 1:
               if (this.stats[2] >= 2 && this.elapsed >= 3000) {
                  this.flushPending();
                  break;
               }

               if (this.stats[2] < 2 && this.elapsed >= 1000) {
                  this.flushPending();
               }
               break;
            case 2:
               this.flushPending();
               break;
            case 3:
               if (this.controller.isPlaying()) {
                  // three shots fanned out around the aim at the player
                  int[] part = this.applyRoute(rectBuf, 1);
                  int midX = part[0] + part[2] >> 1;
                  int midY = part[1] + part[3] >> 1;
                  int aim = angleTo(midX, midY, player.centerX(), player.centerY());
                  this.spawnUnit(4, 3840, midX, midY, aim);
                  int[] leftPart = this.applyRoute(rectBuf, 0);
                  int leftX = leftPart[0] + leftPart[2] >> 1;
                  int leftY = leftPart[1] + leftPart[3] >> 1;
                  // The side shots are 35 degrees to one side of the aim and 45 degrees to the
                  // other. The angle units come from Screen.fullTurn, and the sign is mirrored by
                  // isActive().
                  int leftAim = aim - (this.isActive() ? 35 * Screen.fullTurn / 360 : -(35 * Screen.fullTurn / 360));
                  this.spawnUnit(4, 3840, leftX, leftY, leftAim);
                  int[] rightPart = this.applyRoute(rectBuf, 2);
                  this.spawnUnit(4, 3840, rightPart[0] + rightPart[2] >> 1, rightPart[1] + rightPart[3] >> 1,
                        leftAim + (this.isActive() ? 80 * Screen.fullTurn / 360 : -(80 * Screen.fullTurn / 360)));
                  // stats[2] counts attack cycles. At 2, state 2 switches flags2 between 65536 and
                  // 131072.
                  this.stats[2]++;
               }

               this.flushPending();
               break;
            default:
               this.moveHorizontal(0);
            }
            break;
         default:
            break;
         }
         break;
      case 1:
         switch(this.flags2) {
         case 65536:
            switch(this.state) {
            case 1:
               this.stats[0] += this.elapsed;
               break;
            case 2:
               this.stats[0] += this.elapsed;
               break;
            case 3:
               this.stats[0] = 0;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(this.flags2) {
         case 65536:
            switch(this.state) {
            case 0:
               this.moveToward(0);
               break;
            case 1:
               this.moveWithOffset(3, 2);
               break;
            case 2:
               GameWorld.setTimer(21);
               if (this.stats[2] >= 2) {
                  this.stats[0] = 0;
                  this.setY(this.posY - 106);
                  if (this.posX > player.posX) {
                     // The unit reappears 120 from the player on the side it came from. If that
                     // lands within 60 of a stage edge, it is pushed to 113 inside that edge
                     // instead.
                     this.setX(player.posX - 120);
                     if (this.posX < GameWorld.stage.bounds[0] + 60) {
                        this.setX(GameWorld.stage.bounds[0] + 60 + 53);
                     }
                  } else {
                     this.setX(player.posX + 120);
                     if (this.posX > GameWorld.stage.bounds[2] - 60) {
                        this.setX(GameWorld.stage.bounds[2] - 60 - 53);
                     }
                  }

                  this.stats[1] = 0;
                  this.stats[2] = 0;
                  this.changeState(4, 131072, 0);
                  break;
               }

               if (this.posX > player.posX) {
                  this.setX(player.posX - 120);
                  if (this.posX < GameWorld.stage.bounds[0] + 60) {
                     this.setX(GameWorld.stage.bounds[0] + 60 + 53);
                  }
               } else {
                  this.setX(player.posX + 120);
                  if (this.posX > GameWorld.stage.bounds[2] - 60) {
                     this.setX(GameWorld.stage.bounds[2] - 60 - 53);
                  }
               }

               this.moveWithOffset(4, 0);
               break;
            case 3:
               // The parity of stats[2] alternates between offsets 1 and 2 on successive cycles.
               this.moveWithOffset(1 + (this.stats[2] & 1), 1);
               ++this.stats[2];
               this.stats[1] = 0;
               break;
            default:
               break;
            }
            break;
         case 131072:
            switch(this.state) {
            case 0:
               this.moveToward(5);
               break;
            case 1:
               this.moveWithOffset(3, 2);
               break;
            case 2:
               GameWorld.setTimer(21);
               if (this.stats[2] >= 2) {
                  this.snapUp();
                  this.setX(GameWorld.stage.bounds[0] + GameWorld.stage.bounds[2] >> 1);
                  this.changeState(4, 65536, 0);
                  this.stats[2] = 0;
                  Unit partner;
                  if (this.attributes[7] > 0 && (partner = findUnit(this.attributes[7])) != null && partner.type == 2) {
                     partner.sendEvent(1004, 0, 0, 0, partner);
                  }
                  break;
               }

               if (this.posX > player.posX) {
                  this.setX(player.posX - 120);
                  if (this.posX < GameWorld.stage.bounds[0] + 60) {
                     this.setX(GameWorld.stage.bounds[0] + 60 + 53);
                  }
               } else {
                  this.setX(player.posX + 120);
                  if (this.posX > GameWorld.stage.bounds[2] - 60) {
                     this.setX(GameWorld.stage.bounds[2] - 60 - 53);
                  }
               }

               this.moveWithOffset(4, 0);
               break;
            case 3:
               this.moveWithOffset(6, 0);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 6:
         if (this.getCursorX() == 4) {
            this.moveHorizontal(4);
         }
         break;
      case 7:
      case 8:
         // Returning false here signals that events 7 and 8 are declined while flags2 is 196608,
         // or while state 1 is still animating.
         if (this.flags2 == 196608) {
            return false;
         }

         if (this.state == 1 && this.controller.isPlaying()) {
            return false;
         }

         return true;
      case 1001:
      case 1002:
         // Hits are ignored in state 1 once its animation has stopped. Otherwise each hit
         // subtracts cooldownTicks, and dropping below zero ends the unit.
         if (this.state == 1 && !this.controller.isPlaying()) {
            break;
         }

         this.addStat(-cooldownTicks);
         this.setReaction(4);
         if (this.getStat() < 0) {
            this.createCursor();
            this.finish();
         }
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Nothing is drawn when attributes[6] is zero or negative.
    */
   public final void drawHealthBar() {
      if (this.attributes[6] <= 0) {
         return;
      }
      Graphics g = Screen.canvas;
      int w = Settings.barWidth;
      int x = Settings.barX;
      int y = Settings.barY;

      // Contour externe vert
      g.setColor(0xFF00FF00);
      g.fillRect(x, y, w + 2, 10);
      // Barre rouge = santé
      g.setColor(0xFFFF0000);
      // The fill width scales with current over maximum health. For example, 30 of 60 with w = 100
      // gives 50.
      int health = getStat() * w / getStatB();
      g.fillRect(x + 1, y + 1, health, 8);
   }
}
