import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and drives the Ming boss effects: the three-beam blast, the circling charge orbs, the
 * 30-unit wave, the five bombs, stop markers and the beam trail.
 */
public class MingEmperor extends GameCanvas implements GameConstants {
   private Image panelImage = null;
   private Image cardImage = null;
   private static int totalKm = 0;
   public static int hoverTimer = 0;
   public static int animTick = 0;
   public static int stageIndex = 0;
   private static int frame = 0;
   public int frameCnt = 0;
   public static int framesOnScreen = 0;
   public static int[] trailX = null;
   public static int[] trailY = null;
   public static int[] trailFrame = null;
   private boolean visible = true;
   public static int g_enemyCount = 0;
   private int[] numUdds = null;
   private Image[] effectImages = new Image[5];
   public static int g_stopContador = 0;
   private boolean lanzamientoOleadas = false;
   private boolean lanzamientoBombas = false;
   private int waveCounter = 0;
   private int bombInternalCounter = 0;
   public static int emperorEnemiesTotal = 0;
   public static int bombCounter = 0;
   private int[] g_chargeCounter = new int[3];
   private int posx = 0;
   private int posy = 0;
   private int angle = 0;
   private int[][] cosAngles = new int[2][30];
   private int[][] beamPositions = new int[2][90];
   private static int[] beamLength = new int[3];
   private static int beamCounter = 0;
   private static int beamTime = 0;
   private int mingHitFrame = 1000;
   public static int g_tiempoAdarme = 0;
   public static int g_estadoCarga = 0;
   public static Entity mcMing = null;
   public static byte[][] mapViewMode = null;
   public static Entity[] g_enemies = null;
   private byte[] mapHides = null;
   private static Image vignetteImagen = null;
   private static final byte[] fontTiles = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
   public static int TILE_SIZE = 16;
   private int[] offsetHero = null;
   private static int paintAreaX = 0;
   private static int paintAreaY = 0;
   public static byte[] unitData = null;
   public static int numStops = 0;
   public static byte[] stageUnits = null;
   public static int g_avisoCount = 0;
   private static final short SHOT_IDLE_FRAME;
   private static final short SHOT_FRAME_1;
   private static final short SHOT_FRAME_2;
   private static final short SHOT_FRAME_3;
   private static final short BOLT_FRAME_0;
   private static final short BOLT_FRAME_1;
   private static final short BOLT_FRAME_2;
   private static final short BOMB_FRAME_0;
   private static final short BOMB_FRAME_1;
   private static final short BOMB_FRAME_2;
   private static final short MARKER_FRAME;

   /**
    * Resets all three beams, places the beam origin beside Ming by facing, and precomputes the ray
    * directions.
    */
   private void initRafaga() {
      for(int direc = 0; direc < this.g_chargeCounter.length; ++direc) {
         this.g_chargeCounter[direc] = 0;
         beamLength[direc] = 0;
      }

      // Only beam 0 starts. drawRafaga uses 1000 minus this counter as the beam length, so 1000
      // here means length 0.
      this.g_chargeCounter[0] = 1000;
      beamTime = 0;
      beamCounter = 1;
      this.posx = mcMing.tileX;
      this.posy = mcMing.tileY;
      if (mcMing.facing == 0) {
         this.posy -= mcMing.frameHeight >> 1;
         this.angle = 135;
      } else if (mcMing.facing == 1) {
         // Facing 1 puts the origin half a frame below getDrawY instead of half a frame above
         // tileY.
         this.posy = mcMing.getDrawY() + mcMing.frameHeight / 2;
         this.angle = 45;
      } else if (mcMing.facing == 3) {
         this.posy -= mcMing.frameHeight >> 1;
         this.angle = 315;
      } else {
         this.posy -= mcMing.frameHeight / 2;
         this.angle = 225;
      }

      // 30 rays 3 degrees apart, covering angle to angle + 87. Row 1 is the negated sine because
      // screen y grows downward.
      for(int direc = 0; direc < this.cosAngles[0].length; ++direc) {
         this.cosAngles[0][direc] = Actors.cosOf(direc * 3 + this.angle);
         this.cosAngles[1][direc] = -Actors.sinOf(direc * 3 + this.angle);
      }

   }

   // reset the 30 wave units and start launching them
   private void lanzamientoOleadas() {
      int muri = 0;

      for(int direc = 0; direc < 30; ++direc) {
         // Marks every wave unit dead and dirty before lanzaOleadas reactivates them one per call.
         muri = mcMing.slots[direc];
         Actors.markDead(muri);
         Actors.dirty[muri] = true;
      }

      this.waveCounter = 0;
      this.lanzamientoOleadas = true;
      mcMing.angleSet = true;
   }

   private void lanzaOleadas() {
      if (this.waveCounter < emperorEnemiesTotal) {
         int direc = this.waveCounter;
         Actors.velX[direc] = 0;
         Actors.velY[direc] = 0;
         Actors.dirty[direc] = false;
         Actors.timer[direc] = 2500;
         Actors.state[direc] = 1;
         g_stopContador = Actors.timer[direc];
         ++this.waveCounter;
         // One unit is released per call, and after the last one the launch flag clears.
         if (this.waveCounter == emperorEnemiesTotal) {
            this.lanzamientoOleadas = false;
            this.waveCounter = 0;
         }
      }

   }

   private void initMuris() {
      int muri;

      if (mcMing.slots == null) {
         // Slot layout: 0 to 29 hold the wave units spawned below, and 30 to 34 hold the five
         // bombs added by addProps.
         mcMing.slots = new int[35];
      }

      emperorEnemiesTotal = 0;
      muri = Actors.spawn(6);
      mcMing.slots[emperorEnemiesTotal++] = muri;

      int direc;
      for(direc = 0; direc < 28; ++direc) {
         mcMing.slots[emperorEnemiesTotal++] = Actors.spawn(7);
      }

      mcMing.slots[emperorEnemiesTotal++] = Actors.spawn(8);

      int dist = 546;
      int speed = 30;

      for(direc = 0; direc < 30; ++direc) {
         muri = mcMing.slots[direc];
         Actors.speed[muri] = speed;
         // Units are spaced 546 apart along the wave, so the last one (index 29) starts at 15834.
         Actors.distance[muri] = dist * direc;
         Actors.velX[muri] = 0;
         Actors.velY[muri] = 0;
      }
      this.waveCounter = 0;
   }

   private void recargaRafaga() {
      g_tiempoAdarme = 15000;
      g_estadoCarga = 3;
   }

   private void changeBlur(int camX, int camY, Graphics graphics) {
      graphics.setClip(0, 0, paintAreaX, paintAreaY);
      int blurMaxSize = 26;
      int blurSize = (15000 - g_tiempoAdarme);
      blurSize >>= 2;
      int id = mcMing.tileX - camX - (blurMaxSize >> 1);
      int iu = (Entity.getBodyY(mcMing) >> 16) - camY - (blurMaxSize >> 1);
      // 93206 / 65536 is 512/360. Example: g_tiempoAdarme 11000 gives blurSize 1000 and nangle
      // 1422. recargaRafaga sets it to 15000, so the orbit restarts at angle 0.
      int nangle = blurSize * 93206 >> 16;  // 1,42222
      int x = mcMing.tileX - camX;
      int y = (Entity.getBodyY(mcMing) >> 16) - camY;
      graphics.setColor(-1);
      int dx = x + (cosFixed(nangle) * blurMaxSize >> 16);
      int dy = y + (sinFixed(nangle) * blurMaxSize >> 16);

      int mcWidth = this.effectImages[2].getWidth() / 3;
      final int mcHeight = this.effectImages[2].getHeight();

      // The sheet has three frames side by side, and the frame advances every 128 ticks of
      // animTick.
      final int xmc = (animTick >> 7) % 3 * mcWidth;

      int mix;
      int miy;
      mix = dx - (mcWidth >> 1);
      miy = dy - (mcHeight >> 1);

      // clipRect intersects with the current clip, so the full clip must be restored before each
      // orb's clip is set.
      graphics.setClip(0, 0, paintAreaX, paintAreaY);
      graphics.clipRect(mix, miy, mcWidth, mcHeight);
      // 20 is TOP | LEFT. The sheet is shifted left by xmc so the clip shows only one frame.
      graphics.drawImage(this.effectImages[2], mix - xmc, miy, 20);

      // The charge state sets how many orbs circle Ming. Above 2 there are three, offset by 170
      // and 341 (a third and two thirds of 512). Above 1 there are two, otherwise one.
      if (g_estadoCarga > 2) {
         nangle = blurSize * 93206 >> 16;
         dx = x + (cosFixed(nangle + 170) * blurMaxSize >> 16);
         dy = y + (sinFixed(nangle + 170) * blurMaxSize >> 16);
         mix = dx - (mcWidth >> 1);
         miy = dy - (mcHeight >> 1);
         graphics.setClip(0, 0, paintAreaX, paintAreaY);
         graphics.clipRect(mix, miy, mcWidth, mcHeight);
         graphics.drawImage(this.effectImages[2], mix - xmc, miy, 20);
         dx = x + (cosFixed(nangle + 341) * blurMaxSize >> 16);
         dy = y + (sinFixed(nangle + 341) * blurMaxSize >> 16);
         mix = dx - (mcWidth >> 1);
         miy = dy - (mcHeight >> 1);
         graphics.setClip(0, 0, paintAreaX, paintAreaY);
         graphics.clipRect(mix, miy, mcWidth, mcHeight);
         graphics.drawImage(this.effectImages[2], mix - xmc, miy, 20);
      } else if (g_estadoCarga > 1) {
         nangle = blurSize * 93206 >> 16;
         dx = x + (cosFixed(nangle + 170) * blurMaxSize >> 16);
         dy = y + (sinFixed(nangle + 170) * blurMaxSize >> 16);
         mix = dx - (mcWidth >> 1);
         miy = dy - (mcHeight >> 1);
         graphics.setClip(0, 0, paintAreaX, paintAreaY);
         graphics.clipRect(mix, miy, mcWidth, mcHeight);
         graphics.drawImage(this.effectImages[2], mix - xmc, miy, 20);
      }

   }

   private void ponerBloqueo() {
      int invm;
      for(invm = 30; invm < 35; ++invm) {
         int muri = mcMing.slots[invm];
         Actors.markDead(muri);
         Actors.dirty[muri] = true;
      }

      this.lanzamientoBombas = true;
      this.bombInternalCounter = 0;
   }

   private void lanzaBomba() {
      int invm = -1;
      if (this.bombInternalCounter < bombCounter) {
         for(int direc = 30; direc < 35; ++direc) {
            invm = mcMing.slots[direc];
            if (Actors.dirty[invm]) {
               break;
            }
         }
      }

      if (invm != -1) {
         int inv1 = 0;
         // Body y is 16.16 fixed point, and the shift pair drops the fraction.
         inv1 = Entity.getBodyY(mcMing) >> 16;// bomb y pos
         Actors.setPosition(mcMing.posX, inv1 << 16, invm);
         Actors.power[invm] = 20;
         inv1 = 0;
         // Facing 0, 1 and 2 give launch angles 180, 270 and 90. Any other facing launches at 0.
         if (mcMing.facing == 0) {// launch angle
            inv1 = 180;
         } else if (mcMing.facing == 1) {
            inv1 = 270;
         } else if (mcMing.facing == 2) {
            inv1 = 90;
         }

         Actors.launch(inv1, 75, invm);// launch bomb
         ++this.bombInternalCounter;
         // When the last of bombCounter bombs goes out, launching stops and the counter resets for
         // the next volley.
         if (this.bombInternalCounter == bombCounter) {
            this.bombInternalCounter = 0;
            this.lanzamientoBombas = false;
         }
      }

   }

   private void addProps() {
      for(int direc = 0; direc < 5; ++direc) {
         // Fills slots 30 to 34 and leaves bombCounter at 5. It must be 0 on entry, since each
         // call adds five and slots holds only 35 entries.
         mcMing.slots[30 + bombCounter++] = Actors.spawn(9);
      }

      this.bombInternalCounter = 0;
   }

   private void drawCurMira(int idMuri, int centerX, int centerY, Graphics graphics) {
      int mcWidth = this.effectImages[3].getWidth() / 3;
      int mcHeight = this.effectImages[3].getHeight();
      int mix = centerX - (mcWidth >> 1);
      int miy = centerY - (mcHeight >> 1);
      // Adding idMuri shifts each crosshair's frame so that neighbours are out of phase.
      int aleFrame = (Math.abs(animTick >> 7) % 3 + idMuri) % 3;
      int xmc = aleFrame * mcWidth;
      if (isOnScreen(mix, miy, mcWidth, mcHeight)) {
         setClipRegion(graphics, mix, miy, mcWidth, mcHeight);
         graphics.drawImage(this.effectImages[3], mix - xmc, miy, 20);
      }

   }

   public static int quadrantOf(int posxOfEntity, int posy, int xxx, int uiy) {
      int quadrant;
      int tanH = Math.abs(xxx - posxOfEntity);
      int tanV = Math.abs(uiy - posy);

      // dir (vector) -> quadrant
      if (tanH != 0) {
         // Integer division: tanV / tanH > 0 means |dy| >= |dx|, so ties go vertical (1 above, 2
         // below), and only strictly wider offsets give 3 (right) or 0 (left). For example, dx 5
         // and dy 5 give 1 or 2, while dx 6 and dy 5 give 0 or 3.
         if (tanV / tanH > 0) {
            if (uiy < posy) {
               quadrant = 1;
            } else {
               quadrant = 2;
            }
         } else if (xxx > posxOfEntity) {
            quadrant = 3;
         } else {
            quadrant = 0;
         }
      } else if (uiy < posy) {
         quadrant = 1;
      } else {
         quadrant = 2;
      }

      return quadrant;
   }

   private void drawRafaga(int camX, int camY, Graphics graphics) {
      graphics.setClip(0, 0, paintAreaX, paintAreaY);
      // for each of the 3 beams
      for(int direc = 0; direc < 3; ++direc) {
         if (this.g_chargeCounter[direc] != 0) {
            beamLength[direc] = 1000 - this.g_chargeCounter[direc];

            int r;
            // hit the enemies reached by the beam front
            for(r = 0; r < g_enemyCount; ++r) {
               // A beam only hits enemies in the same quadrant as Ming's facing, and only those
               // whose distance from the beam origin is within 16 of the current beam front, so
               // each enemy is hit as the front sweeps past it.
               if (g_enemies[r].isAlive() && mcMing.facing == quadrantOf(this.posx, this.posy, g_enemies[r].tileX, g_enemies[r].tileY)) {
                  int mix = Math.abs(approxDistance(this.posx - g_enemies[r].tileX, this.posy - g_enemies[r].tileY) - beamLength[direc]);
                  // mingHitFrame gates hits. It is set to 0 here and hitMing counts it up, so a
                  // new hit lands only after hitMing has passed frame 5. Its start value of 1000
                  // lets the first hit through at once.
                  if (mix < 16 && (this.mingHitFrame > 5 || this.mingHitFrame <= 0)) {
                     g_enemies[r].takeDamage(10);
                     g_enemies[r].extra = 2600;
                     this.mingHitFrame = 0;

                     if ((g_enemies[r].priority & 2) == 2) {
                        g_enemies[r].extra = 1300;
                     }

                     if (g_enemies[r].type == 1) {
                        g_enemies[r].height = 0;
                        g_enemies[r].heightFixed = 0;
                     }
                     g_enemies[r].resetMove();
                  }
               }
            }

            for(r = 0; r < this.beamPositions[0].length / 3; ++r) {
               // Ray points are packed per beam at direc * 30 + r. The >>12 treats table entries
               // as having 12 fraction bits, e.g. length 500 at entry 4096 lands 500 px from the
               // origin.
               this.beamPositions[0][direc * 30 + r] = this.posx + (beamLength[direc] * this.cosAngles[0][r] >> 12);
               this.beamPositions[1][direc * 30 + r] = this.posy + (beamLength[direc] * this.cosAngles[1][r] >> 12);
            }

            int[] blob = new int[]{-11045213, -10056510, -8870425, -7420673};
            graphics.setClip(0, 0, paintAreaX, paintAreaY);
            // Dots are 1/64 of the paint area, e.g. 3 by 5 on a 240 by 320 area.
            int dotW = paintAreaX >> 6;
            int dotH = paintAreaY >> 6;
            int pr = beamLength[direc] / 96;
            int pl = beamLength[direc] / 96;
            int px = 11 * pr;
            int py = 5 * pl;
            int spreadX = px >> 7;
            int spreadY = py >> 7;
            camX += dotW / 2;
            camY += dotH / 2;

            for(int mix = 0; mix < this.beamPositions[0].length / 3; ++mix) {
               int xx = beamLength[direc];
               // randomColor() & 18 is 0, 2, 16 or 18, so colorIdx below is only ever 0 or 2.
               int uiy = (this.cosAngles[1][mix] > 0 ? 1 : -1) * (randomColor() & 18);
               int colorIdx = Math.abs(uiy) % 4;
               int miy = this.beamPositions[0][direc * 30 + mix] - camX;
               int ixc = this.beamPositions[1][direc * 30 + mix] - camY + uiy;
               if (miy < 0 || miy > GameCanvas.screenWidth) {
                  // A zeroed coordinate marks the point as off-screen. The test below then skips
                  // it, so a point at coordinate 0 is never drawn either.
                  this.beamPositions[0][direc * 30 + mix] = 0;
               }

               if (ixc < 0 || ixc > GameCanvas.screenHeight) {
                  this.beamPositions[1][direc * 30 + mix] = 0;
               }

               if (this.beamPositions[1][direc * 30 + mix] != 0 && this.beamPositions[0][direc * 30 + mix] != 0) {
                  int ix = miy + (spreadX * xx >> 9);
                  int offY = spreadY * xx >> 9;
                  int iy;
                  if ((mix & 1) == 0) {
                     iy = ixc + offY;
                  } else {
                     iy = ixc - offY;
                  }

                  graphics.setColor(blob[colorIdx]);
                  graphics.fillRect(ix, iy, dotW, dotH);
               }
            }
         }
      }

   }

   private void longerFin(Graphics graphics) {
      graphics.setClip(0, 0, paintAreaX, paintAreaY);
      graphics.setColor(0);
      // A black 50 px band centred vertically.
      graphics.fillRect(0, paintAreaY / 2 - 25, paintAreaX, 50);
      Hud.drawBody(graphics, false, false);
   }

   private void hitMing(Entity muri, int camX, int camY, Graphics graphics) {
      // Counted up once per call. Frames 1 to 5 of the 6-frame sheet are drawn, frame 0 never, and
      // nothing after 5.
      ++this.mingHitFrame;
      if (this.mingHitFrame > 5) {
         return;
      }
      int mcWidth = this.effectImages[0].getWidth() / 6;
      int mcHeight = this.effectImages[0].getHeight();
      int mix = muri.tileX - camX - mcWidth / 2;
      int miy = muri.tileY - camY - mcHeight * 3 / 4;
      if (isOnScreen(mix, miy, mcWidth, mcHeight)) {
         setClipRegion(graphics, mix, miy, mcWidth, mcHeight);
         int xmc = mix - mcWidth * this.mingHitFrame;
         graphics.drawImage(this.effectImages[0], xmc, miy, 20);
      }

   }

   private void drawRadioGota(int camX, int camY, int oldx, int oldy, int maxRadius, Graphics graphics, boolean banderin) {
      int mix, miy;
      mix = oldx - camX;
      miy = oldy - camY;
      graphics.setClip(0, 0, paintAreaX, paintAreaY);
      int blur_r;
      int max_blur_r=300;
      int max_r = 68;
      if (!banderin) {
    	  max_blur_r = 300;
    	  max_r=62;
    	  maxRadius>>=2;
      }
      // The ring shrinks linearly as maxRadius grows toward 300. With banderin set and maxRadius
      // 150, the rings are 34, 25 and 18. Without banderin, maxRadius is quartered first and the
      // largest ring is 62 at maxRadius 0.
      blur_r= ((max_blur_r - maxRadius) * max_r)/max_blur_r;
      // three concentric rings, each 3/4 of the previous one
      graphics.setColor(-21672);
      graphics.drawArc(mix - (blur_r>>1), miy - (blur_r>>1) - 12, blur_r, blur_r, 0, 360);
      blur_r=(blur_r*3)>>2;
      graphics.setColor(-2329833);
      graphics.drawArc(mix - (blur_r>>1), miy - (blur_r>>1) - 12, blur_r, blur_r, 0, 360);
      blur_r=(blur_r*3)>>2;
      graphics.setColor(-9817600);
      graphics.drawArc(mix - (blur_r>>1), miy - (blur_r>>1) - 12, blur_r, blur_r, 0, 360);
      if (banderin){
    	  mix -= 14;
    	  miy -= 25;
    	  if(isOnScreen(mix,miy,29,25)) {
    		  setClipRegion(graphics, mix, miy, 29, 25);
    		  // Below 200, the marker frame two cells (58 px) further left is drawn.
    		  if (maxRadius < 2*max_blur_r/3) mix-=2*29;
    		  else if(maxRadius<max_blur_r/3) mix-=29;
    		  mix -= MARKER_FRAME;
    		  graphics.drawImage(this.cardImage, mix, miy, 20);
    	  }
      }
   }

   private void dibujaMuris(int camX, int camY, Graphics graphics, boolean banderin) {

      for(int ie_r = 0; ie_r < numStops; ++ie_r) {
         // unitData holds 6 bytes per stop: [0] tile x, [1] tile y, [2] type, [5] the g_avisoCount
         // at which it appears. stageUnits holds 8 flags per stage, one per stop.
         if (stageUnits[8 * stageIndex + ie_r] == 1 && unitData[ie_r * 6 + 5] <= g_avisoCount) {
            if (banderin || ie_r == mcMing.lastTrigger) {
               int unitType = unitData[ie_r * 6 + 2];
               boolean usePanel = true;
               int mcWidth = 22;
               int mcHeight = 22;
               if (unitType >= 10 && unitType <= 14) {
                  usePanel = false;
                  mcWidth = 14;
                  mcHeight = 18;
               }
               int ix = unitData[ie_r * 6 + 0] * TILE_SIZE - camX + (TILE_SIZE - mcWidth >> 1);
               int oldx = unitData[ie_r * 6 + 1] * TILE_SIZE - camY + (TILE_SIZE - mcHeight >> 1);
               int drawY;
               int xmc;
               if (ie_r == mcMing.lastTrigger) {
                  ix = mcMing.tileX - camX - (mcWidth >> 1);
                  // The triggered stop rides above Ming and rises by up to half its height as
                  // hoverTimer falls from 1000 to 0.
                  drawY = mcMing.tileY - camY - (mcHeight >> 1) - mcMing.frameHeight - (1000 - hoverTimer) * mcHeight / 2000;
               } else {// bob up and down
                  int xx = animTick + ie_r * 1234;
                  // With sinFixed in 16.16 as changeBlur uses it, 229376 is 3.5 * 65536, so the
                  // bob is about 4 px either way at TILE_SIZE 16. The ie_r * 1234 phase keeps
                  // stops out of step.
                  drawY = oldx + TILE_SIZE * sinFixed(xx >> 3) / 229376;
               }

               if (isOnScreen(ix, drawY, mcWidth, mcHeight)) {
                  // Maps the type to its x offset in the sheet. Types 0 to 7 are 22 px cells from
                  // 0, and 10 to 14 are 14 px cells from 494. Types 8, 9 and others keep the type
                  // value itself as the offset.
                  switch(unitType) {
                  case 0:
                     unitType = 0;
                     break;
                  case 1:
                     unitType = 22;
                     break;
                  case 2:
                     unitType = 44;
                     break;
                  case 3:
                     unitType = 66;
                     break;
                  case 4:
                     unitType = 88;
                     break;
                  case 5:
                     unitType = 110;
                     break;
                  case 6:
                     unitType = 132;
                     break;
                  case 7:
                     unitType = 154;
                     break;
                  case 8:
                  case 9:
                  default:
                     break;
                  case 10:
                     unitType = 494;
                     break;
                  case 11:
                     unitType = 508;
                     break;
                  case 12:
                     unitType = 522;
                     break;
                  case 13:
                     unitType = 536;
                     break;
                  case 14:
                     unitType = 550;
                  }

                  setClipRegion(graphics, ix, drawY, mcWidth, mcHeight);
                  xmc = ix - unitType;
                  Image unitImage = null;
                  if (unitData[ie_r * 6 + 2] >= 10) {
                     unitImage = this.cardImage;
                  }
                  // 22-pixel units come from panelImage, so only types 10 to 14 keep cardImage.
                  if(usePanel) {
                	  unitImage = this.panelImage;
        	      }

                  graphics.drawImage(unitImage, xmc, drawY, 20);
               }
            }
         }
      }

   }

   private void drawPartida(int idMuri, int camX, int camY, Graphics graphics) {
      if (Actors.state[idMuri] != 2) {
         byte kind = Actors.kind[idMuri];
         byte st = Actors.state[idMuri];
         int mix = Actors.shortX[idMuri] - camX;
         int miy = Actors.shortY[idMuri] - camY;
         int spriteW = 0;
         int spriteH = 0;
         short frameX = 0;
         int aleFrame;
         // Kinds 6 to 8 in state 1 are the wave units, drawn from effectImages[1] and rotated by
         // their quadrant around Ming. dir stays 0, and nothing is drawn, for a unit exactly left
         // of Ming or exactly below it.
         if (Actors.state[idMuri] == 1 && kind >= 6 && kind <= 8) {
            // The byte casts limit frame width and height to 127.
            byte frameW = (byte)(this.effectImages[1].getWidth() / 3);
            byte frameH = (byte)this.effectImages[1].getHeight();
            int xx = Actors.shortX[idMuri] - mcMing.tileX;
            int yy = mcMing.tileY - Actors.shortY[idMuri];
            int dir = 0;
            if (xx >= 0 && yy >= 0) {
               dir = 1;
            } else if (xx < 0 && yy > 0) {
               dir = 2;
            } else if (xx < 0 && yy < 0) {
               dir = 3;
            } else if (xx > 0 && yy < 0) {
               dir = 4;
            }

            if (kind == 6) {
               aleFrame = 0;
            } else if (kind == 7) {
               aleFrame = 1;
            } else {
               aleFrame = 2;
            }

            short i_frame = (short)(aleFrame * frameW);
            int ox = mix - (frameW >> 1);
            int oy = miy - (frameH >> 1);
            // sprite rotated according to its quadrant around Ming
            if (isOnScreen(ox, oy, frameW, frameH)) {
               DirectGraphics dr = DirectUtils.getDirectGraphics(graphics);
               switch(dir) {
               case 1:
                  // A 90 or 270 degree turn swaps width and height, so the clip uses frameH by
                  // frameW.
                  setClipRegion(graphics, ox, oy, frameH, frameW);
                  dr.drawImage(this.effectImages[1], ox, oy - i_frame, 20, 270);
                  break;
               case 2:
                  setClipRegion(graphics, ox, oy, frameW, frameH);
                  graphics.drawImage(this.effectImages[1], ox - i_frame, oy, 20);
                  break;
               case 3:
                  setClipRegion(graphics, ox, oy, frameH, frameW);
                  // A turn of 90 or 180 degrees reverses the frame order along the sheet, so the
                  // offset counts from the far end.
                  dr.drawImage(this.effectImages[1], ox, oy - (this.effectImages[1].getWidth() - frameW - i_frame), 20, 90);
                  break;
               case 4:
                  setClipRegion(graphics, ox, oy, frameW, frameH);
                  dr.drawImage(this.effectImages[1], ox - (this.effectImages[1].getWidth() - frameW - i_frame), oy, 20, 180);
                  break;
               default:
                  break;
               }
            }
         } else {
            if (kind == 0) {
               if (st == 1) {
                  spriteW = 10;
                  spriteH = 10;
                  frameX = SHOT_FRAME_2;
                  // Four phases of 64 ticks each, where phases 0 and 2 both show SHOT_FRAME_2.
                  aleFrame = animTick >> 6 & 3;
                  if (aleFrame == 1) {
                     frameX = SHOT_FRAME_1;
                  } else if (aleFrame == 2) {
                     frameX = SHOT_FRAME_2;
                  } else if (aleFrame == 3) {
                     frameX = SHOT_FRAME_3;
                  }
               } else {
                  spriteW = 10;
                  spriteH = 10;
                  frameX = SHOT_IDLE_FRAME;
               }
            } else if (kind == 3) {
               if (st != 1) {
                  return;
               }

               spriteW = 23;
               spriteH = 23;
               frameX = BOMB_FRAME_0;
               aleFrame = Math.abs(animTick / 83) % 3;
               if (aleFrame == 1) {
                  frameX = BOMB_FRAME_1;
               } else if (aleFrame == 2) {
                  frameX = BOMB_FRAME_2;
               }
            } else if (kind != 1 && kind != 10) {
               if (kind == 2) {
                  if (st == 1) {
                     drawArrow(idMuri, mix, miy, graphics);
                  }

                  return;
               }

               if (kind == 9) {
                  if (st == 1) {
                     drawCurMira(idMuri, mix, miy, graphics);
                  }

                  return;
               }

               if (kind == 4) {
                  if (st == 1) {
                     byte frameW = (byte)(this.effectImages[4].getWidth() / 3);
                     byte frameH = (byte)this.effectImages[4].getHeight();
                     short anim = (short)(Math.abs(animTick >> 6) % 3);
                     int ox = mix - (frameW >> 1);
                     int oy = miy - (frameH >> 1);
                     short offX = (short)(anim * frameW);
                     if (isOnScreen(ox, oy, frameW, frameH)) {
                        setClipRegion(graphics, ox, oy, frameW, frameH);
                        graphics.drawImage(this.effectImages[4], ox - offX, oy, 20);
                     }

                     return;
                  }

                  return;
               }

               if (kind == 5) {
                  if (st != 1) {
                     return;
                  }

                  spriteW = 23;
                  spriteH = 23;
                  frameX = BOMB_FRAME_0;
                  aleFrame = Math.abs(animTick / 83) % 3;
                  if (aleFrame == 1) {
                     frameX = BOMB_FRAME_1;
                  } else if (aleFrame == 2) {
                     frameX = BOMB_FRAME_2;
                  }
               }
            } else {
               if (st != 1) {
                  return;
               }

               spriteW = 23;
               spriteH = 23;
               frameX = BOLT_FRAME_0;
               aleFrame = Math.abs(animTick >> 6) % 3;
               if (aleFrame == 1) {
                  frameX = BOLT_FRAME_1;
               } else if (aleFrame == 2) {
                  frameX = BOLT_FRAME_2;
               }
            }

            int ox = mix - (spriteW >> 1);
            int oy = miy - (spriteH >> 1);
            if (isOnScreen(ox, oy, spriteW, spriteH)) {
               setClipRegion(graphics, ox, oy, spriteW, spriteH);
               // All kinds reaching here share cardImage, with frameX as the left edge of their
               // cell.
               graphics.drawImage(this.cardImage, ox - frameX, oy, 20);
            }

         }
      }
   }

   private void resetTrail() {
      framesOnScreen = 0;

      for(int direc = 0; direc < trailFrame.length; ++direc) {
         // -1 marks a trail slot as unused. pintaColaRafaga draws only entries strictly between 0
         // and 1000.
         trailFrame[direc] = -1;
      }

   }

   private void pintaColaRafaga(int idMuri, int camX, int camY, Graphics graphics) {
      if (framesOnScreen > 0) {
         int[] colors = new int[]{-11045213, -10056510, -8870425, -7420673};
         graphics.setClip(0, 0, paintAreaX, paintAreaY);
         int dotW = paintAreaX >> 6;
         int dotH = paintAreaY >> 6;
         int pr = Actors.velX[idMuri] / 96;
         int pl = Actors.velY[idMuri] / 96;
         int px = 11 * pr;
         int py = 5 * pl;
         int spreadX = px >> 7;
         int spreadY = py >> 7;
         int originX = camX + dotW / 2;
         int originY = camY + dotH / 2;

         for(int i_d = 0; i_d < framesOnScreen; ++i_d) {
            if (trailFrame[i_d] > 0 && trailFrame[i_d] < 1000) {
               // The age of the point is 1000 minus its remaining time. Even and odd points spread
               // to opposite sides.
               int i_d_i = 1000 - trailFrame[i_d];
               int tx = trailX[i_d] - originX;
               int ty = trailY[i_d] - originY;
               int ix = tx + (spreadX * i_d_i >> 9);
               int offY = spreadY * i_d_i >> 9;
               int iy;
               if ((i_d & 1) == 0) {
                  iy = ty + offY;
               } else {
                  iy = ty - offY;
               }

               graphics.setColor(colors[i_d & 3]);
               graphics.fillRect(ix, iy, dotW, dotH);
            }
         }
      }

   }
}
