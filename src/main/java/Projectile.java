/*
 * Models one shot and its explosion as a small state machine keyed by kind: 0 is a tracer line, 1
 * a rocket sprite, and 2 and 3 are explosion strips of three and four frames. The aiming
 * constructors start the shot at a muzzle point, which getOffset reads from per-mode tables
 * through findSegment. They then aim at a target Game or at the centre of a Unit's 30-wide map
 * cell. update moves the shot in fixed point, and once it is done it turns a tracer into kind 2
 * and a rocket into kind 3 at the same spot. draw renders the current state, and loadImages must
 * run before rockets or explosions are drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Projectile {
   private static final byte[] offsetsCase3Alt = new byte[]{2, 18, 10, 16, 17, 13, 10, 4, 7, 4, 3, 5, 1, 11, 2, 16};
   private static final byte[] offsetsCase4Alt = new byte[]{11, 22, 21, 17, 22, 13, 18, 4, 11, 0, 6, 2, 1, 13, 4, 19};
   private static final byte[] offsetsCase5Alt = new byte[]{8, 19, 19, 14, 20, 13, 16, 5, 8, 2, 7, 3, 4, 12, 3, 15};
   private static final byte[] offsetsCase2Alt = new byte[]{4, 24, 17, 23, 29, 21, 17, 7, 4, 0, 2, 4, 0, 20, 2, 23};
   private static final byte[] offsetsCase1Alt = new byte[]{6, 26, 19, 23, 26, 22, 17, 10, 5, 2, 0, 8, 0, 22, 0, 26};
   private static final byte[] offsetsCase0Alt = new byte[]{4, 14, 11, 13, 13, 7, 9, 4, 4, 1, 0, 3, 0, 7, 1, 11};
   private static final byte[] offsetsCase3 = new byte[]{3, 16, 10, 15, 17, 10, 10, 5, 7, 4, 3, 4, 1, 9, 2, 14};
   private static final byte[] offsetsCase2 = new byte[]{4, 24, 19, 23, 29, 21, 17, 8, 4, 0, 3, 5, 0, 20, 2, 23};
   private static final byte[] offsetsCase1 = new byte[]{5, 26, 18, 23, 26, 22, 17, 10, 5, 3, 0, 8, 0, 22, 0, 26};
   private static final byte[] offsetsCase0 = new byte[]{4, 13, 10, 13, 13, 7, 9, 4, 4, 1, 0, 3, 0, 7, 0, 11};
   private static final byte[] offsetsCase4 = new byte[]{10, 32, 26, 27, 29, 18, 24, 7, 9, 0, 1, 2, 0, 19, 0, 29};
   private static final byte[] offsetsCase5 = new byte[]{7, 27, 22, 27, 27, 19, 20, 4, 7, 0, 0, 7, 0, 19, 0, 26};
   /**
    * Per-update rocket step and arrival distance, in fixed point, for ordinary shooters.
    * stepSpecial and hitSpecial replace them for shooter modes 4 and 5.
    */
   private static final int stepNormal = GameScreen.toFixed(5);
   /**
    * Left edge of each rocket direction's sprite within rocket.png. A direction's width runs to
    * the next entry, so direction 2 spans columns 9 to 14.
    */
   private static final short[] segmentStarts = new short[]{0, 3, 9, 15, 21, 24, 30, 37, 42};
   private static final int hitNormal = GameScreen.toFixed(3);
   private static final int stepSpecial = GameScreen.toFixed(12);
   private static final int hitSpecial = GameScreen.toFixed(7);
   /**
    * Length of a new tracer line, and the distance at which a tracer counts as arrived.
    */
   private static final int hitRadius = GameScreen.toFixed(6);
   /**
    * Tracer speeds per update for shooter modes 0, 1 and 2; any other mode uses speedCase0.
    */
   private static final int speedCase2 = GameScreen.toFixed(9);
   private static final int speedCase0 = GameScreen.toFixed(5);
   private static final int speedCase1 = GameScreen.toFixed(12);
   Game shooter;
   /**
    * Set when the current phase ends. The next update reads it to switch to an explosion or to
    * report that the projectile can be removed.
    */
   boolean done = false;
   private int posX;
   private int posY;
   private int endX;
   private int endY;
   /**
    * Fixed-point flight angle: each step adds its sine to x and subtracts its cosine from y.
    */
   private int heading;
   /**
    * Explosion animation frame. draw advances it, and update ends the explosion when it reaches
    * the strip's frame count.
    */
   private byte frame;
   boolean fromPlayer;
   private static Image explosionImage3;
   private static byte explosion3FrameH;
   private static byte explosion3FrameW;
   /**
    * Random spread on the aim point. Every aim and hit check uses aimX + offsetX and aimY -
    * offsetY, so offsetX shifts the aim sideways and offsetY lifts it.
    */
   int offsetX;
   int offsetY;
   private static Image rocketImage;
   private static Image explosionImage;
   private static byte explosionFrameH;
   private static byte explosionFrameW;
   Game target;
   private int aimX;
   private int aimY;
   private byte kind;

   /**
    * Has no shooter or target, so only kinds 2 and 3 can use it, because their update and draw
    * read neither.
    */
   public Projectile(byte kind, int x, int y) {
      this.kind = kind;
      this.posX = GameScreen.toFixed(x);
      this.posY = GameScreen.toFixed(y);
      this.frame = 0;
   }

   public Projectile(byte kind, Game shooter, Game target, boolean fromPlayer) {
      this.kind = kind;
      this.shooter = shooter;
      this.target = target;
      this.fromPlayer = fromPlayer;
      switch(kind) {
      case 0:
      case 1:
         // w is shooter.edges[1] - edges[0]. Java % keeps the sign of nextInt(), so w = 20 gives
         // offsetX from -9 to 9. offsetY runs from 0 to the target image height minus one.
         this.offsetX = GameScreen.toFixed(GameUnit.random.nextInt() % (shooter.edges[1] - shooter.edges[0] >> 1));
         this.offsetY = GameScreen.toFixed(Math.abs(GameUnit.random.nextInt()) % target.image.getHeight());
         // This first angle, from the shooter toward the aim point, only chooses the sprite
         // direction that getOffset reads. It must be set before getOffset is called, and it is
         // replaced below once the muzzle position is known.
         this.heading = GameScreen.fixedAngleFromVector(target.originX + this.offsetX - shooter.originX, target.originY - this.offsetY - shooter.originY);
         // segmentEnd falls back to the image width when segment is the last edges entry.
         byte segment = shooter.segmentIndex();
         short segmentStart = shooter.edges[segment];
         int segmentEnd = segment + 1 == shooter.edges.length ? shooter.image.getWidth() : shooter.edges[segment + 1];
         // Start at the top-left of the shooter's current sprite frame: half the frame width left
         // of the origin and the full image height above it.
         byte startX = (byte)(-(segmentEnd - segmentStart >> 1));
         byte startY = (byte)(-shooter.image.getHeight());
         // Muzzle offset for the shooter's mode and side. The byte sums must stay within -128..127.
         byte[] offset = this.getOffset();
         startX += offset[0];
         startY += offset[1];
         this.posX = shooter.originX + GameScreen.toFixed(startX);
         this.posY = shooter.originY + GameScreen.toFixed(startY);
         this.aimX = target.originX;
         this.aimY = target.originY;
         // Recomputed from the muzzle point so the shot flies straight at the offset aim point,
         // not along a line from the shooter's origin.
         this.heading = GameScreen.fixedAngleFromVector(this.aimX + this.offsetX - (shooter.originX + GameScreen.toFixed(startX)), this.aimY - this.offsetY - (shooter.originY + GameScreen.toFixed(startY)));
         if(kind == 0) {
            // A tracer starts as a line hitRadius long along the heading. A rocket is a point, so
            // its end equals its start.
            this.endX = this.posX + GameScreen.fixedMul(GameScreen.fixedSin(this.heading), hitRadius);
            this.endY = this.posY - GameScreen.fixedMul(GameScreen.fixedCos(this.heading), hitRadius);
         } else {
            this.endX = this.posX;
            this.endY = this.posY;
         }
         return;
      case 2:
      case 3:
         // Explosion kinds need only a position, which is taken from the target's origin.
         this.posX = target.originX;
         this.posY = target.originY;
         this.frame = 0;
         return;
      default:
      }
   }

   public Projectile(byte kind, Game shooter, Unit unit) {
      this.kind = kind;
      this.shooter = shooter;
      // Aim at the centre of the unit's cell: column 2 gives 2 * 30 + 15 = 75 before conversion to
      // fixed point.
      int cellX = GameScreen.toFixed(unit.column * 30 + 15);
      int cellY = GameScreen.toFixed(unit.row * 30 + 15);
      switch(kind) {
      case 0:
      case 1:
         // One random value from 0 to 14 moves the aim right and up by the same amount, unlike the
         // separate spreads in the Game-target constructor.
         this.offsetY = GameScreen.toFixed(Math.abs(GameUnit.random.nextInt() % 15));
         this.offsetX = this.offsetY;
         this.heading = GameScreen.fixedAngleFromVector(cellX + this.offsetX - shooter.originX, cellY - this.offsetY - shooter.originY);
         byte segment = shooter.segmentIndex();
         short segmentStart = shooter.edges[segment];
         int segmentEnd = segment + 1 == shooter.edges.length ? shooter.image.getWidth() : shooter.edges[segment + 1];
         // Same muzzle placement and re-aiming as the Game-target constructor.
         byte startX = (byte)(-(segmentEnd - segmentStart >> 1));
         byte startY = (byte)(-shooter.image.getHeight());
         byte[] offset = this.getOffset();
         startX += offset[0];
         startY += offset[1];
         this.posX = shooter.originX + GameScreen.toFixed(startX);
         this.posY = shooter.originY + GameScreen.toFixed(startY);
         this.aimX = cellX;
         this.aimY = cellY;
         this.heading = GameScreen.fixedAngleFromVector(this.aimX + this.offsetX - (shooter.originX + GameScreen.toFixed(startX)), this.aimY - this.offsetY - (shooter.originY + GameScreen.toFixed(startY)));
         if(kind == 0) {
            this.endX = this.posX + GameScreen.fixedMul(GameScreen.fixedSin(this.heading), hitRadius);
            this.endY = this.posY - GameScreen.fixedMul(GameScreen.fixedCos(this.heading), hitRadius);
         } else {
            this.endX = this.posX;
            this.endY = this.posY;
         }
         return;
      default:
      }
   }

   /**
    * Bounds are the map size times 30 in fixed point; a point exactly on the far edge still counts
    * as inside.
    */
   private boolean isOutOfBounds(int x, int y) {
      if(x < 0) {
         return true;
      } else if(x > GameScreen.toFixed(Mid.gameScreen.map.mapWidth * 30)) {
         return true;
      } else if(y < 0) {
         return true;
      } else if(y > GameScreen.toFixed(Mid.gameScreen.map.mapHeight * 30)) {
         return true;
      } else {
         return false;
      }
   }

   public void draw(Graphics graphics, Renderer renderer) {
      switch(this.kind) {
      // Yellow line from the tail (posX, posY) to the head (endX, endY). The clip is reset to the
      // whole canvas because explosion and rocket drawing leave a narrow clip behind.
      case 0:
         graphics.setColor(255, 255, 0);
         graphics.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
         graphics.drawLine(GameScreen.fixedToInt(this.posX) - renderer.offsetX, GameScreen.fixedToInt(this.posY) - renderer.offsetY, GameScreen.fixedToInt(this.endX) - renderer.offsetX, GameScreen.fixedToInt(this.endY) - renderer.offsetY);
         return;
      case 1:
         this.drawRocket(graphics, renderer);
         return;
      case 2:
         // The clip is one frame centred on the position, and the strip is shifted left by frame *
         // frameW so only that frame shows through. Anchor 20 is TOP | LEFT.
         graphics.setClip(GameScreen.fixedToInt(this.posX) - renderer.offsetX - (explosionFrameW >> 1), GameScreen.fixedToInt(this.posY) - renderer.offsetY - (explosionFrameH >> 1), explosionFrameW, explosionFrameH);
         graphics.drawImage(explosionImage, GameScreen.fixedToInt(this.posX) - renderer.offsetX - (explosionFrameW >> 1) - this.frame * explosionFrameW, GameScreen.fixedToInt(this.posY) - renderer.offsetY - (explosionFrameH >> 1), 20);
         // The frame advances only on draws where blink is set, so the animation speed follows
         // that flag rather than the draw rate.
         if(Mid.gameScreen.blink) {
            ++this.frame;
         }

         return;
      case 3:
         // Same as kind 2, using the four-frame strip.
         graphics.setClip(GameScreen.fixedToInt(this.posX) - renderer.offsetX - (explosion3FrameW >> 1), GameScreen.fixedToInt(this.posY) - renderer.offsetY - (explosion3FrameH >> 1), explosion3FrameW, explosion3FrameH);
         graphics.drawImage(explosionImage3, GameScreen.fixedToInt(this.posX) - renderer.offsetX - (explosion3FrameW >> 1) - this.frame * explosion3FrameW, GameScreen.fixedToInt(this.posY) - renderer.offsetY - (explosion3FrameH >> 1), 20);
         if(Mid.gameScreen.blink) {
            ++this.frame;
         }

         return;
      default:
      }
   }

   private void drawRocket(Graphics graphics, Renderer renderer) {
      byte segment = this.findSegment();
      short segmentStart = segmentStarts[segment];
      int segmentEnd = segment + 1 == segmentStarts.length?rocketImage.getWidth():segmentStarts[segment + 1];
      // The clip is the chosen direction's width, centred on posX and ending at posY. Anchor 36 is
      // BOTTOM | LEFT, and shifting left by segmentStart puts that direction's columns in the
      // clip. For direction 2 (start 9, width 6), the clip starts at posX - 3 and the image's left
      // edge sits at posX - 12.
      graphics.setClip(GameScreen.fixedToInt(this.posX) - renderer.offsetX - (segmentEnd - segmentStart >> 1), GameScreen.fixedToInt(this.posY) - renderer.offsetY - rocketImage.getHeight(), segmentEnd - segmentStart, rocketImage.getHeight());
      graphics.drawImage(rocketImage, GameScreen.fixedToInt(this.posX) - renderer.offsetX - segmentStart - (segmentEnd - segmentStart >> 1), GameScreen.fixedToInt(this.posY) - renderer.offsetY, 36);
   }

   // Maps the flight angle to one of the eight rocket sprite directions.
   private byte findSegment() {
      byte segment = 0;
      // Angles from 25735 up to but not including 386039 fall into seven bands, giving directions
      // 3, 4, 5, 6, 7, 0 and 1 in order. Every other angle gives direction 2.
      if(this.heading < 386039 && this.heading >= 25735) {
         if(this.heading >= 25735 && this.heading < 77208) {
            segment = 3;
         } else if(this.heading >= 77208 && this.heading < 128678) {
            segment = 4;
         } else if(this.heading >= 128678 && this.heading < 180152) {
            segment = 5;
         } else if(this.heading >= 180152 && this.heading < 231622) {
            segment = 6;
         } else if(this.heading >= 231622 && this.heading < 283095) {
            segment = 7;
         } else if(this.heading >= 283095 && this.heading < 334565) {
            segment = 0;
         } else if(this.heading >= 334565 && this.heading < 386039) {
            segment = 1;
         }
      } else {
         segment = 2;
      }

      return segment;
   }

   /**
    * Each table holds eight (x, y) pairs, one per sprite direction, so direction d reads entries
    * 2d and 2d+1. Only shooter modes 0-5 have tables, and the allied side uses the Alt set.
    */
   private byte[] getOffset() {
      byte segment = this.findSegment();
      byte[] offset = new byte[2];
      switch(this.shooter.mode) {
      case 0:
         if(this.shooter.side == GameScreen.alliedSide) {
            offset[0] = offsetsCase0Alt[segment << 1];
            offset[1] = offsetsCase0Alt[(segment << 1) + 1];
         } else {
            offset[0] = offsetsCase0[segment << 1];
            offset[1] = offsetsCase0[(segment << 1) + 1];
         }

         return offset;
      case 1:
         if(this.shooter.side == GameScreen.alliedSide) {
            offset[0] = offsetsCase1Alt[segment << 1];
            offset[1] = offsetsCase1Alt[(segment << 1) + 1];
         } else {
            offset[0] = offsetsCase1[segment << 1];
            offset[1] = offsetsCase1[(segment << 1) + 1];
         }

         return offset;
      case 2:
         if(this.shooter.side == GameScreen.alliedSide) {
            offset[0] = offsetsCase2Alt[segment << 1];
            offset[1] = offsetsCase2Alt[(segment << 1) + 1];
         } else {
            offset[0] = offsetsCase2[segment << 1];
            offset[1] = offsetsCase2[(segment << 1) + 1];
         }

         return offset;
      case 3:
         if(this.shooter.side == GameScreen.alliedSide) {
            offset[0] = offsetsCase3Alt[segment << 1];
            offset[1] = offsetsCase3Alt[(segment << 1) + 1];
         } else {
            offset[0] = offsetsCase3[segment << 1];
            offset[1] = offsetsCase3[(segment << 1) + 1];
         }

         return offset;
      case 4:
         if(this.shooter.side == GameScreen.alliedSide) {
            offset[0] = offsetsCase4Alt[segment << 1];
            offset[1] = offsetsCase4Alt[(segment << 1) + 1];
         } else {
            offset[0] = offsetsCase4[segment << 1];
            offset[1] = offsetsCase4[(segment << 1) + 1];
         }

         return offset;
      case 5:
         if(this.shooter.side == GameScreen.alliedSide) {
            offset[0] = offsetsCase5Alt[segment << 1];
            offset[1] = offsetsCase5Alt[(segment << 1) + 1];
         } else {
            offset[0] = offsetsCase5[segment << 1];
            offset[1] = offsetsCase5[(segment << 1) + 1];
         }

         return offset;
      default:
         // Other modes return null, so the aiming constructors depend on shooter.mode being 0 to
         // 5.
         return null;
      }
   }

   /**
    * Each image loads only while its static is still null, so repeated calls reuse what is loaded
    * and advance progress only for real loads.
    */
   public static void loadImages() {
      Mid.gameScreen.showMessage(TextResources.loadingText, (byte)3);
      if(rocketImage == null) {
         rocketImage = Mid.loadImage("/rocket.png");
         Mid.gameScreen.advanceProgress();
      }

      if(explosionImage == null) {
         explosionImage = Mid.loadImage("/explosion.png");
         Mid.gameScreen.advanceProgress();
         if(explosionImage != null) {
            // The explosion strip is cut into three equal frames and explosion3 into four,
            // matching the counts update waits for. The casts to byte mean each frame size must
            // stay at or below 127 pixels.
            explosionFrameW = (byte)(explosionImage.getWidth() / 3);
            explosionFrameH = (byte)explosionImage.getHeight();
         }
      }

      if(explosionImage3 == null) {
         explosionImage3 = Mid.loadImage("/explosion3.png");
         Mid.gameScreen.advanceProgress();
         if(explosionImage3 != null) {
            explosion3FrameW = (byte)(explosionImage3.getWidth() / 4);
            explosion3FrameH = (byte)explosionImage3.getHeight();
         }
      }

   }

   /**
    * Returns true only when an explosion has finished and the projectile can be dropped. A
    * finished tracer or rocket instead becomes kind 2 or 3 at its last position and keeps running.
    */
   public boolean update() {
      if(!this.done) {
         switch(this.kind) {
         case 0:
            int speed;
            switch(this.shooter.mode) {
            case 0:
               speed = speedCase0;
               break;
            case 1:
               speed = speedCase1;
               break;
            case 2:
               speed = speedCase2;
               break;
            default:
               speed = speedCase0;
            }

            int stepX = GameScreen.fixedMul(GameScreen.fixedSin(this.heading), speed);
            int stepY = GameScreen.fixedMul(GameScreen.fixedCos(this.heading), speed);
            // Arrival is measured from the tail. On arrival the head snaps to the aim point, while
            // the tail still takes this step.
            if(GameScreen.fixedDistance(this.posX, this.posY, this.aimX + this.offsetX, this.aimY - this.offsetY) <= hitRadius) {
               this.endX = this.aimX + this.offsetX;
               this.endY = this.aimY - this.offsetY;
               this.done = true;
            } else {
               this.endX += stepX;
               this.endY -= stepY;
            }

            // Leaving the map also ends the shot, which then explodes where it left.
            this.posX += stepX;
            this.posY -= stepY;
            if(this.isOutOfBounds(this.posX, this.posY)) {
               this.done = true;
            }
            break;
         case 1:
            int step = stepNormal;
            int hitThreshold = hitNormal;
            // Along the path, the arrival window is twice the threshold (6 or 14), which is wider
            // than the step (5 or 12). A rocket flying straight at its aim therefore cannot skip
            // past it.
            if(this.shooter.mode == 4 || this.shooter.mode == 5) {
               step = stepSpecial;
               hitThreshold = hitSpecial;
            }

            int moveX = GameScreen.fixedMul(GameScreen.fixedSin(this.heading), step);
            int moveY = GameScreen.fixedMul(GameScreen.fixedCos(this.heading), step);
            this.posX += moveX;
            this.posY -= moveY;
            if(GameScreen.fixedDistance(this.posX, this.posY, this.aimX + this.offsetX, this.aimY - this.offsetY) <= hitThreshold) {
               // Snap onto the aim point so the explosion appears exactly there.
               this.posX = this.aimX + this.offsetX;
               this.posY = this.aimY - this.offsetY;
               this.done = true;
            }

            if(this.isOutOfBounds(this.posX, this.posY)) {
               this.done = true;
            }
            break;
         case 2:
            // The explosion ends once draw has moved frame past the strip's last frame: 3 for the
            // three-frame strip, 4 for the four-frame one.
            if(this.frame == 3) {
               this.done = true;
            }
            break;
         case 3:
            if(this.frame == 4) {
               this.done = true;
            }
         }

         return false;
      } else if(this.kind == 1) {
         this.kind = 3;
         this.frame = 0;
         this.done = false;
         return false;
      } else if(this.kind == 0) {
         this.kind = 2;
         this.frame = 0;
         this.done = false;
         return false;
      } else {
         return true;
      }
   }
}
