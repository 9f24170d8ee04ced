/**
 * Keeps up to 73 projectiles as parallel static arrays indexed by slot, with count marking the
 * first unused slot. A slot is claimed by spawn, placed by setPosition and put in flight (state 1)
 * by aimAt, launch or activate; updateAll then moves every in-flight slot using shared game state
 * in MingEmperor, sweeping each path in small steps to test hits on enemies or the player. The
 * kind byte picks the motion: a straight line, an out-and-back arc, circling, or a path whose
 * velocity grows each frame. A slot leaves flight when its state is set to 0 or 2 and dirty is
 * raised. Positions are 16.16 fixed point, and shortX/shortY keep their whole-pixel part.
 */
public final class ProjectilePool {
   /**
    * Set to 73 in the static block; every array has this length, so count must stay at or below
    * it.
    */
   private static final int CAPACITY;
   public static int[] posX = null;
   public static int[] posY = null;
   public static int[] velX = null;
   public static int[] velY = null;
   public static int[] speed = null;
   public static int[] distance = null;
   private static int[] originX = null;
   private static int[] originY = null;
   private static int[] range = null;
   private static boolean[] bounced = null;
   public static int[] timer = null;
   public static byte[] power = null;
   public static short[] shortX = null;
   public static short[] shortY = null;
   /**
    * Only slots in state 1 are moved and collision-tested; spawn writes 0, markDead writes 2, and
    * leaving the map or finishing an arc writes 0.
    */
   public static byte[] state = null;
   /**
    * Next free slot; spawn hands it out and increments it, resetFrom rewinds it.
    */
   public static int count = 0;
   public static byte[] kind = null;
   /**
    * Raised when a slot is spawned or stops, cleared when it is put in flight.
    */
   public static boolean[] dirty = null;

   public static int sinOf(int angle) {
      boolean isPositive = true;

      while(angle < 0) {
         angle += 360;
      }

      for(; angle >= 360; angle -= 360) {
      }

      // Normalized angles of 180..359 take a negative sign and mirror into 0..180, then values
      // above 90 fold into 0..90, so the table is only read at indices 0..90; for example 210
      // becomes 150, then 30, and the result is -sinTable[30].
      if (angle >= 180) {
         isPositive = false;
         angle = 360 - angle;
      }

      if (angle > 90) {
         angle = 180 - angle;
      }

      int sign = isPositive ? 1 : -1;
      return sign * MingEmperor.sinTable[angle];
   }

   public static int cosOf(int angle) {
      int sign = 1;

      while(angle < 0) {
         angle += 360;
      }

      for(; angle >= 360; angle -= 360) {
      }

      if (angle >= 180) {
         angle = 360 - angle;
      }

      // Only the 91..179 band flips the sign here, because cosine is symmetric about 180; 210
      // becomes 150, then 30 with sign -1.
      if (angle > 90) {
         sign = -1;
         angle = 180 - angle;
      }

      return sign * MingEmperor.cosTable[angle];
   }

   /**
    * Slots from..CAPACITY - 1 get state 2, and count drops back to from.
    */
   public static void resetFrom(int from) {
      for(int i = from; i < CAPACITY; ++i) {
         markDead(i);
      }

      count = from;
   }

   public static void markDead(int index) {
      state[index] = 2;
   }

   public static int spawn(int typeId) {
      // No bounds check: a call with count already at 73 throws on the array write.
      int index = count;
      kind[index] = (byte)typeId;
      state[index] = 0;
      dirty[index] = true;
      bounced[index] = false;
      // In mode 1 these kinds start in state 2 with a zero timer, so updateAll skips them until
      // activate sets state 1.
      if (typeId == 10 && MingEmperor.mode == 1) {
         state[index] = 2;
         timer[index] = 0;
      }

      if (typeId >= 6 && typeId <= 8 && MingEmperor.mode == 1) {
         state[index] = 2;
         timer[index] = 0;
      }

      ++count;
      return index;
   }

   public static void setPosition(int px, int py, int index) {
      posX[index] = px;
      posY[index] = py;
      // The arithmetic shift keeps the whole-pixel part, so 0x00050000 stores 5.
      shortX[index] = (short)(px >> 16);
      shortY[index] = (short)(py >> 16);
   }

   public static void updateAll(int delta) {
      // Slots below 35 are only processed while the cooldown is running.
      int start = 35;
      if (MingEmperor.cooldown > 0) {
         start = 0;
      }

      for(int i = start; i < count; ++i) {
         if (state[i] == 1) {
            // break ends the whole loop, so during the cooldown the first in-flight slot of kind
            // 0, 1, 3 or 10 stops updates for every later slot.
            if (MingEmperor.cooldown > 0 && (kind[i] == 0 || kind[i] == 1 || kind[i] == 3 || kind[i] == 10)) {
               break;
            }

            moveEntity(delta, i);
            if (kind[i] == 10) {
               timer[i] -= delta;
               if (timer[i] <= 0) {
                  state[i] = 2;
                  dirty[i] = true;
               }
            }

            if (kind[i] >= 6 && kind[i] <= 8) {
               timer[i] -= delta;
               if (timer[i] <= 0) {
                  velX[i] = 0;
                  velY[i] = 0;
                  state[i] = 2;
                  dirty[i] = true;
               }
            }
         }

         // This accumulation runs for every slot from start, whatever its state; kind 10 turns
         // forward and kinds 6..8 backward.
         if (kind[i] == 10) {
            distance[i] += delta * speed[i];
         }

         if (kind[i] >= 6 && kind[i] <= 8) {
            distance[i] -= delta * speed[i];
         }
      }
   }

   public static void activate(int index) {
      dirty[index] = false;
      // 12000 is the lifetime that updateAll counts down by delta for kinds 10 and 6..8.
      timer[index] = 12000;
      state[index] = 1;
   }

   private static void moveEntity(int delta, int index) {
      byte typeId = kind[index];
      int oldX = posX[index];
      int oldY = posY[index];
      // hit box size in 16.16 fixed point
      int width = 1507328;
      int height = 1507328;
      int newX;
      int newY;
      if (typeId == 10) {
         // Subtraction binds before the shift, so with distance 640 and delta 32 the angle is 20
         // and the previous angle 19.
         int angle = distance[index] >> 5;
         int prevAngle = distance[index] - delta >> 5;
         newX = posX[index] + 68 * MingEmperor.cosFixed(angle);
         newY = posY[index] + 68 * MingEmperor.sinFixed(angle);
         oldX = posX[index] + 68 * MingEmperor.cosFixed(prevAngle);
         oldY = posY[index] + 68 * MingEmperor.sinFixed(prevAngle);
      } else if (typeId >= 6 && typeId <= 8) {
         int angle = distance[index] >> 5;
         int prevAngle = distance[index] - delta >> 5;
         int distLevel = MingEmperor.approxDistance(shortX[index] - MingEmperor.player.pixelX, shortY[index] - MingEmperor.player.pixelY);
         // Both velocity components grow every frame, and by more the farther the slot is from the
         // player.
         velX[index] += 2 + (distLevel >> 2);
         velY[index] += 2 + (distLevel >> 2);
         newX = posX[index] + velX[index] * MingEmperor.sinFixed(angle);
         newY = posY[index] + velY[index] * MingEmperor.cosFixed(angle);
         oldX = posX[index] + velX[index] * MingEmperor.sinFixed(prevAngle);
         oldY = posY[index] + velY[index] * MingEmperor.cosFixed(prevAngle);
         // The bounds test reads the stored position from before this frame's move.
         if (isOutOfBounds(index)) {
            state[index] = 0;
            dirty[index] = true;
         }
      } else if (typeId != 1 && typeId != 3 && typeId != 2 && typeId != 4 && typeId != 5 && typeId != 9) {
         int progress = distance[index];
         int half = speed[index] >> 1;
         // Progress mirrors around half of speed, so the offset rises then falls back, bringing
         // the slot out and back to its origin.
         if (progress > half) {
            progress = half - (progress - half);
         }

         // linear up to the last 200 units, quadratic after that
         int linearEnd = half - 200;
         int factor;
         if (progress < linearEnd) {
            // Factor is Q15, with 32768 meaning 1.0; linearEnd + 200 equals half, so this is
            // progress / half.
            factor = (progress << 15) / (linearEnd + 200);
         } else {
            int excess = progress - linearEnd;
            int fillRegion = 200 + linearEnd;
            int base = (linearEnd << 15) / fillRegion;
            // 6553600 is 200 << 15, so curve works out to excess / half in Q15; with half 1000,
            // linearEnd 800 and progress 900: base 26214, curve 3276, factor 26214 + 327 = 26541.
            int curve = (excess << 15) / 200 * (6553600 / fillRegion) >> 15;
            factor = base + (curve * curve >> 15);
         }

         // For kind 0, range is the aim distance stored by aimAt, so offset is in pixels along the
         // unit direction held in velX/velY.
         int offset = factor * range[index] >> 15;
         if (distance[index] >= speed[index]) {
            state[index] = 0;
            dirty[index] = true;
         }

         // The arc is measured from the fixed origin recorded by aimAt, not from the last
         // position.
         newX = originX[index] + velX[index] * offset;
         newY = originY[index] + velY[index] * offset;
         width = 655360;
         height = 655360;
         distance[index] += delta;
      } else {
         // Kinds 1, 2, 3, 4, 5 and 9 travel straight at a fixed velocity per unit of delta.
         newX = posX[index] + velX[index] * delta;
         newY = posY[index] + velY[index] * delta;
         if (isOutOfBounds(index)) {
            state[index] = 0;
            dirty[index] = true;
         }

         // Sizes in 16.16: 23 pixels for kinds 3 and 5 (and 1 and 4 by default), 2 for kind 2, 26
         // by 39 for kind 9.
         if (typeId == 3 || typeId == 5) {
            width = 1507328;
            height = 1507328;
         } else if (typeId == 2) {
            width = 131072;
            height = 131072;
         } else if (typeId == 9) {
            width = 1703936;
            height = 2555904;
         }
      }

      int deltaX = newX - oldX;
      int deltaY = newY - oldY;
      int level = MingEmperor.getDistanceLevel(deltaX, deltaY);
      // The loop below takes 1 << level steps of this size; the low bits lost to the shift make
      // the end point fall slightly short of newX.
      int stepX = deltaX >> level;
      int stepY = deltaY >> level;
      int halfWidth = width >> 1;
      int halfHeight = height >> 1;
      // The box corner sits a quarter of the width and height before the centre; setPosition at
      // the end adds the same amounts back.
      oldX -= halfWidth >> 1;
      oldY -= halfHeight >> 1;
      byte canHitPlayer = 1;
      Unit player = MingEmperor.player;
      if (player.isBusy()) {
         canHitPlayer = 0;
      }

      int hitDirection;
      // Codes passed to applyKnockback: 3 or 0 when horizontal motion dominates (positive or
      // negative x), 2 or 1 otherwise (positive or negative y).
      if (Math.abs(stepX) > Math.abs(stepY)) {
         hitDirection = 3;
         if (stepX < 0) {
            hitDirection = 0;
         }
      } else {
         hitDirection = 2;
         if (stepY < 0) {
            hitDirection = 1;
         }
      }

      // move in small steps so fast projectiles cannot skip over targets
      for(int step = 1 << level; step >= 1; --step) {
         Unit enemy;
         // Kinds 6..8 never test collisions.
         if (typeId < 6 || typeId > 8) {
            if (typeId == 2) {
               int total = MingEmperor.enemyCount;

               for(int i = 0; i < total; ++i) {
                  enemy = MingEmperor.enemies[i];
                  // Enemies in state 4, at or above the player's frame height, or with a charge
                  // time in 1..1000 are passed over.
                  if (enemy.state != 4 && enemy.height < player.frameHeight && (enemy.chargeTime <= 0 || enemy.chargeTime > 1000) && enemy.containsPoint(oldX, oldY)) {
                     state[index] = 0;
                     dirty[index] = true;
                     // Enemies with bit 0 of priority set take only 1 damage and no knockback.
                     if ((enemy.priority & 1) == 0) {
                        enemy.takeDamage(power[index]);
                        enemy.applyKnockback(hitDirection);
                     } else {
                        enemy.takeDamage(1);
                     }

                     // Returning here skips the final setPosition, so a slot that hits keeps its
                     // previous stored position.
                     return;
                  }
               }
            } else if (typeId == 4 || typeId == 5 || typeId == 9) {
               int total = MingEmperor.enemyCount;

               for(int i = 0; i < total; ++i) {
                  enemy = MingEmperor.enemies[i];
                  if (enemy.state != 4 && enemy.height < player.frameHeight && (enemy.chargeTime <= 0 || enemy.chargeTime > 1000) && Unit.overlaps(oldX, oldY, halfWidth, halfHeight, enemy)) {
                     state[index] = 0;
                     dirty[index] = true;
                     if (enemy.takeDamage(power[index])) {
                        enemy.applyKnockback(hitDirection);
                     }

                     return;
                  }
               }
            } else if (MingEmperor.chargeTimer > 0 && typeId != 10 && typeId != 0) {
               // While the charge timer runs, kinds 1 and 3 are deflected instead of damaging the
               // player, once per flight; the box is 13 pixels either side of the player's x and
               // 17 either side of the body y.
               if ((typeId == 1 || typeId == 3) && !bounced[index] && oldX < player.posX + 851968 && oldX + halfWidth >= player.posX - 851968) {
                  int bodyY = Unit.getBodyY(MingEmperor.player);
                  if (oldY < bodyY + 1114112 && oldY + halfHeight >= bodyY - 1114112) {
                     bounced[index] = true;
                     int centerX = oldX + (halfWidth >> 1);
                     int centerY = oldY + (halfHeight >> 1);
                     // Only the components heading toward the player's centre are reversed, in
                     // both the stored velocity and the remaining sweep step.
                     if (centerX < player.posX && stepX > 0 || centerX >= player.posX && stepX < 0) {
                        velX[index] = -velX[index];
                        stepX = -stepX;
                     }

                     if (centerY < bodyY && stepY > 0 || centerY >= bodyY && stepY < 0) {
                        velY[index] = -velY[index];
                        stepY = -stepY;
                     }

                     // Each deflection uses up one charge stage; the last one ends the charge.
                     --MingEmperor.chargeStage;
                     if (MingEmperor.chargeStage <= 0) {
                        MingEmperor.chargeTimer = 0;
                     }
                  }
               }
            } else if (canHitPlayer != 0 && Unit.overlaps(oldX, oldY, halfWidth, halfHeight, player)) {
               // Clearing the flag limits the player to one hit per sweep; the projectile stays in
               // flight after hitting the player.
               canHitPlayer = 0;
               if (player.takeDamage(power[index])) {
                  player.applyKnockback(hitDirection);
               }
            }
         }

         oldX += stepX;
         oldY += stepY;
      }

      setPosition(oldX + (halfWidth >> 1), oldY + (halfHeight >> 1), index);
   }

   private static boolean isOutOfBounds(int index) {
      int px = posX[index];
      int py = posY[index];
      // The margin is 34 pixels past the top and left edges and two tiles past the right and
      // bottom edges, all in 16.16.
      return px < -2228224 || py < -2228224 || px > MingEmperor.mapWidthTiles * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 17) || py > MingEmperor.mapHeightTiles * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 17);
   }

   public static void aimAt(int targetX, int targetY, int velocity, int index) {
      int dx = targetX - shortX[index];
      int dy = targetY - shortY[index];
      int distLevel = MingEmperor.approxDistance(dx, dy);
      int vx;
      int vy;
      // Kind 0 stores an unscaled unit direction and an origin for the arc in moveEntity; its
      // total arc length is velocity times the distance plus 400.
      if (kind[index] == 0) {
         vx = dx << 16;
         vy = dy << 16;
         originX[index] = posX[index];
         originY[index] = posY[index];
         speed[index] = velocity;
         if (distLevel != 0) {
            speed[index] = velocity * distLevel + 400;
         }

         range[index] = distLevel;
      } else {
         // Other kinds scale the direction by velocity; with dx 30, velocity 4 and distLevel 50,
         // vx is 30 * 512 / 50 = 307.
         vx = dx * (velocity << 7);
         vy = dy * (velocity << 7);
      }

      // A zero distance skips the division and leaves a zero velocity.
      if (distLevel != 0) {
         vx /= distLevel;
         vy /= distLevel;
      }

      bounced[index] = false;
      distance[index] = 0;
      velX[index] = vx;
      velY[index] = vy;
      state[index] = 1;
      dirty[index] = false;
   }

   public static void launch(int angle, int velocity, int index) {
      bounced[index] = false;
      distance[index] = 0;
      // The table value times velocity is divided by 32 to give the per-delta velocity used by
      // straight-line movement.
      velX[index] = cosOf(angle) * velocity >> 5;
      velY[index] = sinOf(angle) * velocity >> 5;
      state[index] = 1;
      dirty[index] = false;
   }

   static {
      CAPACITY = 73;
      kind = new byte[CAPACITY];
      state = new byte[CAPACITY];
      posX = new int[CAPACITY];
      posY = new int[CAPACITY];
      velX = new int[CAPACITY];
      velY = new int[CAPACITY];
      shortX = new short[CAPACITY];
      shortY = new short[CAPACITY];
      speed = new int[CAPACITY];
      distance = new int[CAPACITY];
      timer = new int[CAPACITY];
      originX = new int[CAPACITY];
      originY = new int[CAPACITY];
      bounced = new boolean[CAPACITY];
      range = new int[CAPACITY];
      power = new byte[CAPACITY];
      dirty = new boolean[CAPACITY];
   }
}
