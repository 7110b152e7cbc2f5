final class Unit implements Renderable, Settings, Updatable {
   private static boolean initialized = false;
   static Unit[] lists = new Unit[4];
   private static Unit[] reserve = new Unit[4];
   static Unit player;
   private static Unit[] activeUnits = new Unit[25];
   static Unit[] allies = new Unit[25];
   static int[] unitIds = new int[25];
   static Unit[] allUnits = new Unit[40];
   private static boolean paused = false;
   private static boolean canAttack;
   private static boolean paused2;
   private static boolean flagQ;
   private static boolean altHeld;
   private static boolean flagT;
   private static boolean busy2;
   private static boolean attackOrder;
   private static boolean accelerating;
   private static boolean braking;
   private static boolean dirtyD;
   private int baseX;
   private int baseY;
   int colorSeed = -86065491;
   Unit target;
   int type;
   int posX;
   int posY;
   int cooldown;
   int accelX;
   int accelY;
   int turnRate;
   int velY;
   private int anchorX;
   private int anchorY;
   int flags;
   int[] stats;
   int[] attributes = null;
   private Unit[] children = null;
   int[] bounds;
   int flags2;
   int state;
   private int extra;
   public int phase;
   public int elapsed;
   Animator controller;
   private static int spawnCount = 0;
   private static int peakSpawn = 0;
   static Unit[][] groups = new Unit[15][];
   private static int[] aimTmp = new int[4];
   private static byte[] tileData;
   private static int[] rectBuf = new int[4];
   public static boolean enabled = true;
   public static boolean debugMode = false;
   static int busyCount = 0;
   public static boolean muted = false;
   private static int direction = 768;
   private static boolean[] boolsTen = new boolean[10];
   private static Unit cursorObject = null;
   private static Unit hovered = null;
   private static Unit[] heroes = new Unit[15];
   public static byte[] buffer = new byte[64];
   private static int bonusAmount;
   private static boolean following;

   private boolean moveHorizontal(int y) {
      return this.setPosition(this.flags2, y, -1, -86065491, -86065491) ? true : false;
   }

   final boolean moveTo(int y, int x) {
      return this.setPosition(y, x, -1, -86065491, -86065491) ? true : false;
   }

   /**
    * Returns false with nothing changed when the pair already matches or when event 1 refuses the
    * move; otherwise event 2 gets -1 for each half that did not change.
    */
   private boolean setPosition(int x, int y, int option, int pendingFrom, int pendingTo) {
      if(this.flags2 == x && this.state == y) {
         return false;
      } else if(!this.handleEvent(1, x, y)) {
         return false;
      } else {
         int changedX = this.flags2 != x?x:-1;
         int changedY = this.state != y?y:-1;
         // extra holds the sum of the old pair, not a packed value, and getPrevY reads its low 16
         // bits.
         this.extra = this.flags2 + this.state;
         this.flags2 = x;
         this.state = y;
         this.phase = 0;
         this.elapsed = 0;
         // Any pending move is dropped here, so a move made directly cancels a queued one.
         this.colorSeed = -86065491;
         return this.handleEvent(2, changedX, changedY);
      }
   }

   private void flushPending() {
      if(this.controller != null && this.colorSeed != -86065491) {
         if(this.controller.isDone()) {
            int pending = this.colorSeed;
            // The pending value holds its first half in the upper 16 bits, left unshifted, and its
            // second half in the lower 16. If it equals the current pair, state is lowered by one
            // so setPosition does not return early and the events still fire.
            if((this.colorSeed & -65536) == this.flags2 && (this.colorSeed & '\uffff') == this.state) {
               --this.state;
            }

            // Cleared before moveTo so the pending value is gone even if the move is refused.
            this.colorSeed = -86065491;
            this.moveTo(pending & -65536, pending & '\uffff');
         }
      }

   }

   private void moveBy(int y, int x) {
      int speedX = y;
      int speedY = x;
      if(this.isInactive()) {
         // Each flip applies separately, so both conditions together reverse both speeds.
         speedX = -speedX;
      }

      if(this.hasStateFlag(2)) {
         speedY = -speedY;
      }

      this.setVelocity(speedX, speedY);
   }

   private void performAction() {
      if(this.controller != null) {
         this.controller.transform = this.flags & 7;
      }

      switch(this.type) {
      case -13:
         if(this.state == 2) {
            String title = Game.lookupString(1 + Game.textBase, this.stats[0]).toUpperCase();
            short[] lines = Game.sprites[69].wrapText(title, Settings.textWidth, false);
            short lineCount = lines[0];
            int boxWidth = Settings.textWidth + 4;
            // Each line takes 16 pixels: 3 lines give (3 + 2) * 16 = 80.
            int boxHeight = lineCount + 2 << 4;
            int boxX = (Settings.screenWidth - boxWidth) / 2 - 1;
            Grid.graphics.setColor(8280);
            Grid.graphics.fillRect(boxX, 33, boxWidth + 3, boxHeight + 3);
            Grid.graphics.setColor(63720);
            Grid.graphics.drawRect(boxX + 1, 34, boxWidth, boxHeight);
            Grid.graphics.setColor(16777215);
            Grid.graphics.drawRect(boxX + 2, 35, boxWidth - 2, boxHeight - 2);
            Game.sprites[69].drawString(Grid.graphics, Grid.getString(71), Settings.screenCenterX, 58, 33);
            // lines[0] is the line count and each line then takes three entries, so 3 lines read
            // index 7.
            this.stats[1] = lines[(lineCount - 1) * 3 + 1];
            Game.sprites[69].drawWrapped(Grid.graphics, title, lines, Settings.screenCenterX, 66, 0, 5, 17, this.stats[1]);
         }
         break;
      case -8:
         if(this.stats[7] != 0) {
            // The mode only lasts for this draw and goes back to 0 straight after.
            this.controller.mode = this.stats[7] == 4?2:1;
            this.syncAnimator();
            this.controller.mode = 0;
         } else {
            this.syncAnimator();
         }
         break;
      case -6:
      case 500:
      case 503:
         break;
      case -4:
         this.syncAnimator();
         break;
      case 0:
         // While busyCount is positive or state is 6, the unit is drawn only on odd ticks, unless
         // a redraw is forced.
         if(busyCount <= 0 && this.state != 6 || Game.forceRedraw() || (Game.tick & 1) != 0) {
            this.controller.mode = 0;
            this.currentSprite().setVariant(0);
            this.controller.x = this.posX - Animator.layerInfo[0][13];
            this.controller.y = this.posY - Animator.layerOffsetY(0);
            this.controller.draw();
            if(!Game.overlayHidden && player != null && player.phase % 2 == 1 && player.stats[35] != 3 && busyCount <= 0 && this.state != 6) {
               int rectMode = 0;
               int icon = 10;
               int iconTransform = player.isActive()?0:1;
               boolean visible = false;
               int animation = player.controller.animation;
               // pick the marker frame from the player's current animation
               switch(player.state) {
               case 200:
               case 201:
               case 202:
               case 203:
                  // States 200..203 show the marker only while dirtyD is set; otherwise they fall
                  // through to case 3.
                  if(!dirtyD) {
                     break;
                  }
               case 3:
                  visible = true;
                  if(animation >= 47 && animation <= 48) {
                     icon = 11;
                  } else if(animation > 31 && animation <= 48) {
                     icon = 9;
                  } else {
                     icon = 10;
                  }
                  break;
               case 305:
                  rectMode = 1;
                  visible = true;
                  // The mirror bit is the reverse of the default for state 305.
                  iconTransform = player.isActive()?1:0;
                  if(animation > 70) {
                     if(animation <= 80) {
                        icon = 10;
                     } else {
                        icon = 11;
                     }
                  } else {
                     icon = 9;
                  }
               }

               if(visible) {
                  // A negative direction adds transform bit 2 to the mirror bit.
                  int drawTransform = direction >= 0?iconTransform:iconTransform | 2;
                  if(player.stats[35] == 1) {
                     Game.sprites[10].setPalette(2);
                  }

                  int[] rect = player.applyRouteRange(rectBuf, animation, player.controller.frame, rectMode);
                  int markerX = rect[0] + rect[2] >> 1;
                  int markerY = rect[1] + rect[3] >> 1;
                  Game.sprites[10].drawFrame(Grid.graphics, icon, markerX - Animator.layerInfo[0][13], markerY - Animator.layerOffsetY(0), drawTransform, 0, 0);
                  // The sprite set is shared, so palette 0 is put back after drawing.
                  Game.sprites[10].setPalette(0);
               }
            }
         }
         break;
      case 1:
         this.syncAnimator();
         break;
      case 9:
         Game.saveClip();
         Grid.clipRect(Grid.graphics, 0, 30, Settings.screenWidth, Settings.screenHeight - 30);
         if(this.controller != null) {
            this.controller.x = this.posX - Animator.layerInfo[0][13];
            this.controller.y = this.posY - Animator.layerOffsetY(0);
            this.controller.draw();
         }

         if((player.flags2 == 458752?1:0) == 0 && this.state == 4 || this.state == 3 || this.state == 2) {
            // dotted line from the aim source towards this unit
            Unit source = Game.aimSource;
            int startX = source.centerX();
            int startY = source.centerY();
            int endX = this.posX;
            int endY = this.posY;
            if(this.state == 2) {
               int[] rect = source.applyRoute(rectBuf, 0);
               startX = rect[0] + rect[2] >> 1;
               startY = rect[1] + rect[3] >> 1;
            }

            int angle = angleTo(startX, startY, endX, endY);
            if(this.state == 2) {
               // The line grows 24 pixels per phase and is held so it never passes this unit.
               // Phase 2 reaches 72.
               int[] offset = offsetAt((this.phase + 1) * 24, angle);
               int tipX = startX + offset[0];
               endX = tipX > startX?Math.min(tipX, this.posX):Math.max(tipX, this.posX);
               int tipY = startY + offset[1];
               endY = tipY > startY?Math.min(tipY, this.posY):Math.max(tipY, this.posY);
            }

            // Endpoints move to 1/256 units so the steps between dots keep their fractions.
            int fromX = startX << 8;
            int fromY = startY << 8;
            int toX = endX << 8;
            int toY = endY << 8;
            int fineAngle = angleTo(fromX, fromY, toX, toY);
            int dotWidth = Game.sprites[9].frameWidth(0);
            int dotHeight = Game.sprites[9].frameHeight(0);
            int dotX = fromX;
            int dotY = fromY;
            int left;
            int right;
            if(fromX < toX) {
               left = (fromX >> 8) - Game.cameraX;
               right = (toX >> 8) - Game.cameraX;
            } else {
               right = (fromX >> 8) - Game.cameraX;
               left = (toX >> 8) - Game.cameraX;
            }

            int top;
            int bottom;
            if(fromY < toY) {
               top = (fromY >> 8) - Game.cameraY;
               bottom = (toY >> 8) - Game.cameraY;
            } else {
               bottom = (fromY >> 8) - Game.cameraY;
               top = (toY >> 8) - Game.cameraY;
            }

            Game.saveClip();
            // The clip never reaches into the top 30 rows, matching the outer clip set above.
            if(top < 30) {
               Grid.clipRect(Grid.graphics, left, 30, right - left, bottom - 30);
            } else {
               Grid.clipRect(Grid.graphics, left, top, right - left, bottom - top);
            }

            int dot = 0;
            // The larger span divided by the dot size, plus one, so at least one dot is drawn.
            // Example: a span of 100 by 40 with 8 by 8 dots gives 13.
            int steps = Math.max((right - left) / dotWidth, (bottom - top) / dotHeight) + 1;
            int stepX;
            int stepY;
            if(fineAngle > 768) {
               stepX = (right - left << 8) / steps;
               stepY = -(bottom - top << 8) / steps;
            } else {
               stepX = -(right - left << 8) / steps;
               stepY = -(bottom - top << 8) / steps;
            }

            do {
               Game.sprites[9].drawFrame(Grid.graphics, 0, (dotX >> 8) - Game.cameraX, (dotY >> 8) - Game.cameraY, 0, 0, 0);
               ++dot;
               dotX += stepX;
               dotY += stepY;
            } while(dot < steps);

            Game.restoreClip();
         }

         // Pairs with the saveClip at the start of this case; the inner pair was restored above.
         Game.restoreClip();
         break;
      case 11:
         switch(this.state) {
         case 114:
            // The shot is spawned once, when the animation reaches its second-to-last frame.
            if(this.controller.frame == this.controller.frameCount() - 2) {
               Unit shot;
               (shot = allocate(-4, this.posX, this.posY, 13, 0, Game.sprites[21])).cooldown = 401;
               int[] box = this.getVisualBox();
               shot.setPos(box[0] + box[2] >> 1, box[1] + box[3] >> 1);
            }
            break;
         default:
            break;
         }

         this.currentSprite().setVariant(1);
         this.controller.mode = 0;
         int level = this.stats[distance(this.type, 14)];
         // Only a positive level draws the extra variant, level - 1.
         if(level > 0 && 4 - level < 4) {
            this.drawSprite(0);
            this.drawVariant(0, level - 1);
         } else {
            this.drawSprite(0);
         }

         if(this.state != 112 && this.getQueueSize() > 0) {
            this.setStatJ(this.getQueueSize() - 1);
         }
         break;
      case 12:
         int drawX = this.posX - Animator.layerInfo[0][13];
         int drawY = this.posY - Animator.layerOffsetY(0);
         // With flag 2, the unit is drawn from bounds when attribute 13 has bit 4 set, and from
         // the first child otherwise.
         if(this.hasFlag(2)) {
            if((this.attributes[13] & 4) != 0) {
               drawX = this.bounds[0] - Animator.layerInfo[0][13];
               drawY = this.bounds[1] - Animator.layerOffsetY(0);
            } else {
               drawX = this.children[0].posX - Animator.layerInfo[0][13];
               drawY = this.children[0].bounds[1] - 30 - Animator.layerOffsetY(0);
            }
         }

         this.controller.x = drawX;
         this.controller.y = drawY;
         this.controller.draw();
         break;
      case 13:
         int spriteX = this.posX - Animator.layerInfo[0][13];
         int spriteY = this.posY - Animator.layerOffsetY(0);
         this.controller.x = spriteX;
         this.controller.y = spriteY;
         if(this.attributes[3] <= 2) {
            Game.sprites[17].drawFrameOf(Grid.graphics, 0, 0, spriteX, spriteY, 0, 0, 0);
         }

         this.controller.draw();
         break;
      case 27:
         this.syncAnimator();
         break;
      case 32:
         if(following) {
            this.controller.x = this.posX - Game.cameraX;
            this.controller.y = this.posY - Game.cameraY;
            this.controller.draw();
            break;
         }

         this.controller.mode = 1;
         // One particle for each two bonus units, rounded up: 5 gives 3.
         int particles = bonusAmount / 2 + bonusAmount % 2;
         for(int particle = 0; particle < particles; particle++) {
            int particleX = this.posX + this.elapsed * this.stats[3] / 500 + Grid.random(-10, 10);
            int particleY = this.posY + this.elapsed * this.stats[4] / 500 + Grid.random(-10, 10);
            this.controller.sprite.drawFrame(Grid.graphics, 0, particleX - Game.cameraX, particleY - Game.cameraY, 0, 0, 0);
         }
         break;
      case 56:
         this.syncAnimator();
         break;
      case 59:
         int queued = this.getQueueSize();
         if(this.state != 116) {
            this.syncAnimator();
         }

         if(queued > 0) {
            applySpriteScale(this, 128);
         } else {
            applyPlayerScale(this);
         }

         if(this.children[0] != null && !this.children[0].hasStateFlag(4096)) {
            this.children[0].controller.transform = this.children[0].flags & 1;
            this.children[0].syncAnimator();
            applyPlayerScale(this.children[0]);
         }
         // Returns without the screen 17/25 scaling below.
         return;
      case 62:
         if(this.getCursorX() != 6) {
            int[] offset = aimTmp;
            if(offset[2] > 0) {
               this.controller.x = this.posX - Game.cameraX + offset[0];
               this.controller.y = this.posY - Game.cameraY + offset[1];
               this.controller.draw();
            }

            applyPlayerScale(this);
            this.syncAnimator();
         }
         break;
      case 63:
         this.currentSprite().setVariant(1);
         this.controller.mode = 0;
         this.syncAnimator();
         break;
      case 67:
         if(this.controller != null) {
            this.controller.x = this.posX - Animator.layerInfo[0][13];
            this.controller.y = this.posY - Animator.layerOffsetY(0);
            this.controller.draw();
         }
         break;
      case 77:
         this.controller.mode = 0;
         this.syncAnimator();
         break;
      case 501:
         Animator.setLayerView(0, Game.cameraX, Game.cameraY);
         Grid.graphics.setClip(0, 30, Settings.screenWidth, Settings.screenHeight - 30);
         Animator.drawLayer(Grid.graphics, 0, 30, 0);
         break;
      case 506:
         Grid.graphics.setColor(0);
         Grid.fillRect(Grid.graphics, 0, 0, Settings.screenWidth, Settings.screenHeight);
         break;
      default:
         this.syncAnimator();
         break;
      }

      if(Game.screen == 17 || Game.screen == 25) {
         applyPlayerScale(this);
      }

   }

   private void syncAnimator() {
      if(this.controller != null) {
         this.controller.x = this.posX - Animator.layerInfo[0][13];
         this.controller.y = this.posY - Animator.layerOffsetY(0);
         this.controller.draw();
      }

   }

   private int getPriority() {
      int priority;
      switch(this.type) {
      case -8:
      case -2:
         priority = 200;
         break;
      case -3:
         priority = 301;
         break;
      case 0:
         priority = 100;
         break;
      case 2:
      case 3:
      case 4:
      case 57:
         priority = 20;
         break;
      case 8:
         priority = 30;
         break;
      case 17:
         // Type 17 takes 900 only when attribute 10 is zero and flag 1 is set.
         if(this.attributes[10] != 0 || !this.hasFlag(1)) {
            priority = 899;
         } else {
            priority = 900;
         }
         break;
      case 500:
      case 501:
      case 503:
         priority = 15;
         break;
      default:
         if(this.isAirborne()) {
            priority = 300;
         } else {
            priority = 200;
         }
      }

      return priority;
   }

   private int packedKey() {
      // Each part gets 10 bits, so this stays unique only while both cell values are in 0..1023.
      // Example: cooldown 2, cell y 3, cell x 5 gives 2*1048576 + 3*1024 + 5 = 2100229.
      return (this.cooldown << 20) + (Grid.cellOf(this.posY) << 10) + Grid.cellOf(this.posX);
   }

   /**
    * The first argument is stored in posX and the second in posY, whatever the parameter names
    * say.
    */
   final void setPos(int y, int x) {
      if(y != this.posX || x != this.posY) {
         this.setX(y);
         this.setY(x);
      }
   }

   private void shiftX(int y, int x) {
      // Moves by y - x. Example: posX 50, x 10, y 14 gives 54.
      this.setX(this.posX - x + y);
   }

   private void shiftY(int y, int x) {
      this.setY(this.posY - x + y);
   }

   final void setX(int y) {
      if(y != this.posX) {
         this.posX = y;
         this.baseX = y;
         // anchorX is the same coordinate in 1/256 units, so posX 10 gives 2560. posX, baseX and
         // anchorX always change together.
         this.anchorX = y << 8;
         this.refreshPath();
      }

   }

   final void setY(int y) {
      if(y != this.posY) {
         this.posY = y;
         this.baseY = y;
         this.anchorY = y << 8;
         this.refreshPath();
      }

   }

   private void snapToGround(boolean y, boolean x) {
      int[] box = this.getVisualBox();
      // Centres posX on the visual box and keeps posY.
      this.setPos(box[0] + box[2] >> 1, this.posY);
   }

   private void setVelX(int y) {
      this.turnRate = y;
   }

   final void setVelY(int y) {
      this.velY = y;
   }

   /**
    * Takes coordinates in 1/256 units and compares them with the anchors. Example: 2560 sets posX
    * to 10.
    */
   private void setFinePos(int y, int x) {
      if(y != this.anchorX || x != this.anchorY) {
         this.posX = y;
         this.anchorX = y;
         this.anchorY = x;
         this.posX = this.baseX = y >> 8;
         this.posY = this.baseY = x >> 8;
         this.refreshPath();
      }

   }

   private void refreshPath() {
      if(this.bounds != null) {
         this.computeBox();
      }

   }

   private void setVelocity(int y, int x) {
      this.turnRate = y;
      this.velY = x;
   }

   private void setOffset(int y, int x) {
      this.accelX = y;
      this.accelY = x;
   }

   private void clearOffset() {
      // Only the vertical offset and speed are cleared; accelX and turnRate stay.
      this.accelY = 0;
      this.velY = 0;
   }

   final void resetMotion() {
      this.accelY = 0;
      this.accelX = 0;
      this.velY = 0;
      this.turnRate = 0;
   }

   private int getPrevY() {
      return this.extra & '\uffff';
   }

   public static Unit spawn(int type, int[] values) {
      return createAt(type, 1, values, (Frame)null);
   }

   private static Unit spawnEmpty(int type, int x, int y) {
      return allocate(-6, 0, 0, 0, 0, (Frame)null);
   }

   // reuses a pooled unit of the group that has state flag 4096 set, else creates a new one
   private static Unit allocate(int kind, int x, int y, int variant, int option, Frame sprite) {
      // Ids start at -1000 and go down by one for each allocation. peakSpawn is set back to
      // spawnCount while both are zero or once it passes 1024.
      if(spawnCount == 0 || peakSpawn > 1024) {
         peakSpawn = spawnCount;
      }

      int id = -1000 - peakSpawn;
      boolean shared = kind == 32;
      // kind 32 shares group 0. Any other kind must give -kind in 0..14 to index groups.
      int group = shared?0:-kind;
      if(groups[group] == null) {
         if(shared) {
            groups[0] = new Unit[10];
         } else {
            groups[group] = new Unit[10];
         }
      }

      Unit reused = null;
      int used = 0;

      // Slots fill from index 0 with no gaps, because nothing here clears them. The count of used
      // slots is therefore the next free index when no unit has flag 4096.
      for(int slot = 0; slot < 10; ++slot) {
         if(groups[group][slot] != null) {
            ++used;
            if(groups[group][slot].hasStateFlag(4096)) {
               reused = groups[group][slot];
               break;
            }
         }
      }

      Unit result;
      if(reused == null) {
         if(used < 10) {
            Unit created = createAt(kind, 3, new int[]{id, x, y, variant, 24576, 0}, sprite);
            groups[group][used] = created;
            result = created;
         } else {
            // The group already holds ten units, so this one is returned without being pooled and
            // is never reused here.
            result = createAt(kind, 3, new int[]{id, x, y, variant, 24576, 0}, sprite);
         }
      } else {
         // A reused unit leaves its current list, takes the same six values a new one would get,
         // and is put into list 3.
         unlink(reused);
         int[] values;
         (values = reused.attributes)[0] = id;
         values[1] = x;
         values[2] = y;
         values[3] = variant;
         values[4] = 24576;
         values[5] = 0;
         reused.configure(kind, values, sprite, false);
         insertIntoList(reused, 3);
         result = reused;
      }

      ++spawnCount;
      ++peakSpawn;
      return result;
   }
}
