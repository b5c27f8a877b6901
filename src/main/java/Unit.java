import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit {
  private byte frameHeight;
  private byte frameWidth;
  public Image image;
  byte maxHealth;
  byte level;

  static TileMap tileMap;
  
  byte moveCost;

  public static final byte WALL_FIRE= 0;  // static: image looks depends on health
  public static final byte EXPLOSIVE= 1;
  public static final byte FASTFOOTER= 2;
  public static final byte REACH= 3;
  public static final byte BARREL= 4;
  public static final byte PIKE= 5;
  public static final byte SWORD= 6;
  public static final byte HALBARD= 7;
  public static final byte BANNER_ENEMY_ORANGE= 8;
  public static final byte BANNER_ENEMY_PURPLE= 9;
  public static final byte ARCHER= 10;
  public static final byte BALLISTA= 11;
  public static final byte MORTAR= 12;
  public static final byte CANNON= 13;
  public static final byte BATTERING_RAM= 14;
  public static final byte REEDS= 15;
  public static final byte CAMPFIRE= 16;  // static: image looks depends on health
  public static final byte CASTLE_ENEMY_L= 17;  // static: image looks depends on health
  public static final byte CASTLE_ENEMY_R= 18;  // static: image looks depends on health
  public static final byte PLAYER_BANNER_BLUE= 19;  // static: image looks depends on health
  public static final byte LADDERS= 20;
  public static final byte PLAYER_BANNER_GREEN= 21;  // static: image looks depends on health
  public static final byte ROCKS= 22;
  public static final byte ROCKS_BUSHES= 23;
  public static final byte PLAYER_CASTLE= 24;

  byte kind;

  byte baseValue;

  public Unit(byte column, byte row, Image image, byte type, byte layer) {
    kind= type;
    this.image= image;
    this.column= column;
    this.row= row;

    // GameUnit subclasses set their own stats and are not added to the Renderer here.
    if (this instanceof GameUnit) return;

    switch (type) {
      case EXPLOSIVE:
      case REACH:
      case BARREL:
      case PIKE:
      case LADDERS:
      case REEDS:
      case ROCKS_BUSHES:
      case ROCKS:
        maxHealth= 125;
        level= baseValue= 10;
        health= maxHealth;
        moveCost= 1;
        break;
      case CAMPFIRE:  // static: image looks depends on health
      case CASTLE_ENEMY_L:  // static: image looks depends on health
      case CASTLE_ENEMY_R:  // static: image looks depends on health
      case WALL_FIRE:  // static: image looks depends on health
      case PLAYER_CASTLE:
        maxHealth= 125;
        moveCost= 3;
        baseValue= 50;
        // Starting health is random, and the starting level follows from it. With baseValue 50:
        // health below 41 gives 16, below 83 gives 33, otherwise 50.
        health= (byte)Mid.gameScreen.randomInt(maxHealth);
        if (health < maxHealth / 3) {
          level= (byte)(baseValue / 3);
        } else if (health < maxHealth * 2 / 3) {
          level= (byte)(baseValue * 2 / 3);
        } else {
          level= baseValue;
        }
        // The image holds three frames side by side, so a 90-pixel-wide image gives 30-pixel
        // frames.
        frameWidth= (byte)(image.getWidth() / 3);
        frameHeight= (byte)image.getHeight();
        break;
      case FASTFOOTER:
      case SWORD:
      case BATTERING_RAM:
        maxHealth= 125;
        moveCost= 3;
        level= baseValue= 20;
        health= maxHealth;
        break;
      case ARCHER:
      case BALLISTA:
      case MORTAR:
      case CANNON:
        maxHealth= 125;
        moveCost= 3;
        level= baseValue= 70;
        health= maxHealth;
        break;
      case HALBARD:
      case BANNER_ENEMY_ORANGE:
      case BANNER_ENEMY_PURPLE:
      case PLAYER_BANNER_BLUE:
      case PLAYER_BANNER_GREEN:
        maxHealth= 125;
        moveCost= 3;
        frameWidth= (byte)(image.getWidth() / 3);
        frameHeight= (byte)image.getHeight();
        level= baseValue= 60;
        health= maxHealth;
        break;
    }

    Renderer.addUnit(this, layer);
  }

  /**
   * This unit is not registered with the Renderer and gets no health or level.
   */
  public Unit(byte column, byte row, byte type) {
    this.column= column;
    this.row= row;
    kind= type;
  }

  public boolean isSolid() {
    switch (kind) {
      case WALL_FIRE:
      case FASTFOOTER:
      case SWORD:
      case HALBARD:
      case BALLISTA:
      case MORTAR:
      case ARCHER:
      case CANNON:
      case BATTERING_RAM:
      case BANNER_ENEMY_ORANGE:
      case BANNER_ENEMY_PURPLE:
      case LADDERS:
      case CAMPFIRE:
      case CASTLE_ENEMY_L:
      case CASTLE_ENEMY_R:
      case PLAYER_BANNER_BLUE:
      case PLAYER_BANNER_GREEN:
      case PLAYER_CASTLE:
        return false;
      case BARREL:
      case EXPLOSIVE:
      case PIKE:
      case REEDS:
      case ROCKS:
      case ROCKS_BUSHES:
      case REACH:
        return true;
      // Unknown kinds are treated as passable.
      default:
        return false;
    }
  }

  public void releaseImage() {
    image= null;
  }

  public void draw(Graphics g, Renderer renderer) {
    switch (kind) {
      case WALL_FIRE:
      case HALBARD:
      case BANNER_ENEMY_ORANGE:
      case BANNER_ENEMY_PURPLE:
      case CAMPFIRE:
      case CASTLE_ENEMY_L:
      case CASTLE_ENEMY_R:
      case PLAYER_BANNER_BLUE:
      case PLAYER_BANNER_GREEN:
      case PLAYER_CASTLE:
        int frameOffset= 0;
        // With maxHealth 125, health 83 and up shows frame 0, 41 to 82 shows frame 1, and below 41
        // shows frame 2.
        if (health >= maxHealth * 2 / 3) {  // max
          frameOffset= 0;
        } else if (health >= (maxHealth / 3)) {  // between 1/3 and 2/3
          frameOffset= frameWidth;
        } else {  // below 1/3
          frameOffset= frameWidth * 2;
        }
        // Tiles are 30 pixels square. The clip covers one frame, and the image is shifted left by
        // frameOffset so the chosen frame falls inside it. Anchoring bottom-left at (row + 1) * 30
        // puts the image's base on the tile's bottom edge, so taller art extends upward; row 2
        // gives a base at y = 90.
        g.setClip(column * 30 - renderer.cameraX, (row + 1) * 30 - frameHeight - renderer.cameraY, frameWidth, frameHeight);
        g.drawImage(image, column * 30 - renderer.cameraX - frameOffset, (row + 1) * 30 - renderer.cameraY, Graphics.BOTTOM | Graphics.LEFT);  // row+1 it built from top not bottom
        break;

      // These kinds fall through to the single-frame branch below and draw the whole image.
      case FASTFOOTER:
      case SWORD:
      case BALLISTA:
      case MORTAR:
      case ARCHER:
      case CANNON:
      case LADDERS:

      case EXPLOSIVE:
      case REACH:
      case BARREL:
      case PIKE:
      case BATTERING_RAM:
      case REEDS:
      case ROCKS_BUSHES:
      case ROCKS:
        g.setClip(column * 30 - renderer.cameraX, (row + 1) * 30 - image.getHeight() - renderer.cameraY, image.getWidth(), image.getHeight());
        g.drawImage(image, column * 30 - renderer.cameraX, (row + 1) * 30 - renderer.cameraY, Graphics.BOTTOM | Graphics.LEFT);  // row+1 it built from top not bottom
        break;
    }
  }

  byte column, row;
  byte health;
  /**
   * Must run after Mid.gameScreen.map is set and before applyDamage, which reads tileMap.
   */
  static void initShared() {
    tileMap= Mid.gameScreen.map;
  }
  // copies this object's level to the unit standing on the same tile
  private void updateLinked() {
    // Only one unit is updated: the one from getUnitAt, or else the one from getOtherUnitAt.
    GameUnit unit= tileMap.findUnit(column, row);
    if (unit != null) {
      unit.level= level;
    } else {
      unit= tileMap.getOtherUnitAt(column, row);
      if (unit != null) {
        unit.level= level;
      }
    }
  }
  public void applyDamage(byte damage) {
    health-= damage;
    if (health <= 0) { 
      // Moving units are clamped to zero and queued in pendingEvents. The morale call's second
      // argument depends on whether the unit is in playerUnits.
      if (this instanceof GameUnit) {
        GameUnit unit= (GameUnit)this;
        health= 0;
        if (tileMap.playerUnits.contains(this)) {
          GameScreen.adjustMorale(unit.kind, false, true);
        } else {
          GameScreen.adjustMorale(unit.kind, true, true);
        }
        tileMap.pendingEvents.addElement(unit);
      } else { // static
        health= 0;
        // A destroyed static object keeps a third of its value rather than disappearing.
        level= (byte)(baseValue / 3);
        updateLinked();
      }
    } else {  // did it fall in quality ie 2/3's?
      if (!(this instanceof GameUnit)) {
        if (kind == WALL_FIRE || kind == CAMPFIRE || kind == PLAYER_BANNER_BLUE || kind == HALBARD || kind == BANNER_ENEMY_ORANGE || kind == BANNER_ENEMY_PURPLE
            || kind == CASTLE_ENEMY_L || kind == CASTLE_ENEMY_R || kind == PLAYER_BANNER_GREEN || kind == PLAYER_CASTLE) {
          // Level only changes once health reaches 2/3 or less. With maxHealth 125 and baseValue
          // 50, health 42 to 83 gives level 33, and 41 or less gives 16.
          if (health <= maxHealth * 2 / 3) {
            if (health > maxHealth / 3) {
              level= (byte)(baseValue * 2 / 3);
              updateLinked();
            } else {
              level= (byte)(baseValue / 3);
              updateLinked();
            }
          }
        }
      }
    }
  }

  public String toString() {
    String name= "";
    // Several kinds share a name, and an unknown kind yields an empty string.
    switch (kind) {
      case WALL_FIRE:
      case CAMPFIRE: name= TextResources.wallFireName; break;
      case EXPLOSIVE: name= TextResources.explosiveName; break;
      case FASTFOOTER:
      case SWORD: name= TextResources.fastfooterName; break;
      case REACH:
      case PIKE:
      case REEDS: name= TextResources.reachName; break;
      case BARREL: name= TextResources.barrelName; break;
      case HALBARD: name= TextResources.halbardName; break;
      case BANNER_ENEMY_ORANGE:
      case BANNER_ENEMY_PURPLE: name= TextResources.enemyBannerName; break;
      case ARCHER:
      case BALLISTA:
      case MORTAR:
      case CANNON: name= TextResources.archerName; break;
      case BATTERING_RAM: name= TextResources.batteringRamName; break;
      case CASTLE_ENEMY_L:
      case CASTLE_ENEMY_R: if (GameScreen.level == 1) name= TextResources.levelOneCastleName; else name= TextResources.enemyCastleName; break;
      case PLAYER_BANNER_BLUE: name= TextResources.blueBannerName; break;
      case LADDERS: name= TextResources.laddersName; break;
      case PLAYER_BANNER_GREEN: name= TextResources.greenBannerName; break;
      case ROCKS:
      case ROCKS_BUSHES: name= TextResources.rocksName; break;
      case PLAYER_CASTLE: name= TextResources.playerCastleName; break;
    }
    return name;
  }
}
