/*
 * Models objects placed on a grid of 30-pixel tiles: scenery and buildings, and the base fields
 * that GameUnit subclasses reuse. The image constructor gives scenery its health, level, move cost
 * and frame size, then registers it with Renderer; GameUnit instances return before that setup.
 * draw positions the image against the renderer's camera, and for some kinds it picks one of three
 * frames by health. applyDamage lowers health; a GameUnit that reaches zero adjusts morale and is
 * queued in tileMap.pendingEvents, while scenery lowers its level and copies it to the unit on its
 * tile. The static tileMap must be set by initShared before any damage is applied.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit {
  /**
   * Set only for the three-frame kinds, as the image height; other kinds draw with the full image
   * size.
   */
  private byte frameHeight;
  /**
   * Width of one frame, one third of the image width; draw shifts the image left by 0, 1 or 2 of
   * these.
   */
  private byte frameWidth;
  public Image image;
  byte maxHealth;
  /**
   * Worth of the object at its current health, derived from baseValue in thirds; applyDamage
   * copies it to the unit on the same tile.
   */
  byte level;

  /**
   * Shared by every Unit; assigned in initShared and read by applyDamage and updateLinked.
   */
  static TileMap tileMap;
  
  /**
   * Set to 1 for low ground clutter such as craters, hedges and sandbags, and to 3 for the other
   * scenery kinds.
   */
  byte moveCost;

  public static final byte HOUSE= 0;  // static: image looks depends on health
  public static final byte CRATER= 1;
  public static final byte BIG_TREE= 2;
  public static final byte HEDGE_BOTTOM= 3;
  public static final byte DEAD_COW= 4;
  public static final byte HEDGE_TOP= 5;
  public static final byte MANY_TREES= 6;
  public static final byte CAFE= 7;
  public static final byte CHURCH_1= 8;
  public static final byte CHURCH_2= 9;
  public static final byte TOWN_HALL_1= 10;
  public static final byte TOWN_HALL_2= 11;
  public static final byte TOWN_HALL_3= 12;
  public static final byte TOWN_HALL_4= 13;
  public static final byte FOUNTAIN= 14;
  public static final byte HEDGE_LEFT= 15;
  public static final byte HOUSE_2= 16;  // static: image looks depends on health
  public static final byte FACTORY_1= 17;  // static: image looks depends on health
  public static final byte FACTORY_2= 18;  // static: image looks depends on health
  public static final byte FLAK_GUN= 19;  // static: image looks depends on health
  public static final byte TANK_TRAPS= 20;
  public static final byte PILLBOX= 21;  // static: image looks depends on health
  public static final byte SANDBAGS_1= 22;
  public static final byte SANDBAGS_2= 23;
  public static final byte SUPPLY_CRATES= 24;

  byte kind;

  /**
   * Level at full health; the damaged levels are 2/3 and 1/3 of it.
   */
  byte baseValue;

  public Unit(byte column, byte row, Image image, byte type, byte mapWidth) {
    kind= type;
    this.image= image;
    this.column= column;
    this.row= row;

    if (this instanceof GameUnit) return;

    // Every scenery case uses maxHealth 125; a kind not listed keeps zero fields but is still
    // registered below.
    switch (type) {
      case CRATER:
      case HEDGE_BOTTOM:
      case DEAD_COW:
      case HEDGE_TOP:
      case TANK_TRAPS:
      case HEDGE_LEFT:
      case SANDBAGS_2:
      case SANDBAGS_1:
        maxHealth= 125;
        level= baseValue= 10;
        health= maxHealth;
        moveCost= 1;
        break;
      case HOUSE_2:  // static: image looks depends on health
      case FACTORY_1:  // static: image looks depends on health
      case FACTORY_2:  // static: image looks depends on health
      case HOUSE:  // static: image looks depends on health
      case SUPPLY_CRATES:
        maxHealth= 125;
        moveCost= 3;
        baseValue= 50;
        // Health starts random for these kinds, and level follows it in thirds: with health 30, 30
        // < 125/3 = 41 gives level 50/3 = 16, and with health 70, 70 < 83 gives level 100/3 = 33.
        health= (byte)Mid.gameScreen.randomInt(maxHealth);
        if (health < maxHealth / 3) {
          level= (byte)(baseValue / 3);
        } else if (health < maxHealth * 2 / 3) {
          level= (byte)(baseValue * 2 / 3);
        } else {
          level= baseValue;
        }
        // The image holds three equal frames side by side, from undamaged to most damaged.
        frameWidth= (byte)(image.getWidth() / 3);
        frameHeight= (byte)image.getHeight();
        break;
      case BIG_TREE:
      case MANY_TREES:
      case FOUNTAIN:
        maxHealth= 125;
        moveCost= 3;
        level= baseValue= 20;
        health= maxHealth;
        break;
      case TOWN_HALL_1:
      case TOWN_HALL_2:
      case TOWN_HALL_3:
      case TOWN_HALL_4:
        maxHealth= 125;
        moveCost= 3;
        level= baseValue= 70;
        health= maxHealth;
        break;
      case CAFE:
      case CHURCH_1:
      case CHURCH_2:
      case FLAK_GUN:
      case PILLBOX:
        maxHealth= 125;
        moveCost= 3;
        frameWidth= (byte)(image.getWidth() / 3);
        frameHeight= (byte)image.getHeight();
        level= baseValue= 60;
        health= maxHealth;
        break;
    }

    Renderer.addUnit(this, mapWidth);
  }

  /**
   * Leaves the image, health and level at their defaults and does not register with Renderer.
   */
  public Unit(byte column, byte row, byte type) {
    this.column= column;
    this.row= row;
    kind= type;
  }

  public boolean isSolid() {
    switch (kind) {
      case HOUSE:
      case BIG_TREE:
      case MANY_TREES:
      case CAFE:
      case TOWN_HALL_2:
      case TOWN_HALL_3:
      case TOWN_HALL_1:
      case TOWN_HALL_4:
      case FOUNTAIN:
      case CHURCH_1:
      case CHURCH_2:
      case TANK_TRAPS:
      case HOUSE_2:
      case FACTORY_1:
      case FACTORY_2:
      case FLAK_GUN:
      case PILLBOX:
      case SUPPLY_CRATES:
        return false;
      case DEAD_COW:
      case CRATER:
      case HEDGE_TOP:
      case HEDGE_LEFT:
      case SANDBAGS_1:
      case SANDBAGS_2:
      case HEDGE_BOTTOM:
        return true;
      default:
        return false;
    }
  }

  /**
   * After this call, draw must not run on this object, since both drawing branches read the image.
   */
  public void releaseImage() {
    image= null;
  }

  public void draw(Graphics g, Renderer renderer) {
    switch (kind) {
      case HOUSE:
      case CAFE:
      case CHURCH_1:
      case CHURCH_2:
      case HOUSE_2:
      case FACTORY_1:
      case FACTORY_2:
      case FLAK_GUN:
      case PILLBOX:
      case SUPPLY_CRATES:
        int frameOffset= 0;
        // With maxHealth 125 the thresholds are 83 and 41: health 60 selects the middle frame, so
        // the image moves left by one frameWidth.
        if (health >= maxHealth * 2 / 3) {  // max
          frameOffset= 0;
        } else if (health >= (maxHealth / 3)) {  // between 1/3 and 2/3
          frameOffset= frameWidth;
        } else {  // below 1/3
          frameOffset= frameWidth * 2;
        }
        // The clip is one frame wide, so only the chosen frame shows; its bottom edge sits on the
        // bottom of the tile row.
        g.setClip(column * 30 - renderer.cameraX, (row + 1) * 30 - frameHeight - renderer.cameraY, frameWidth, frameHeight);
        g.drawImage(image, column * 30 - renderer.cameraX - frameOffset, (row + 1) * 30 - renderer.cameraY, Graphics.BOTTOM | Graphics.LEFT);  // row+1 it built from top not bottom
        break;

      case BIG_TREE:
      case MANY_TREES:
      case TOWN_HALL_2:
      case TOWN_HALL_3:
      case TOWN_HALL_1:
      case TOWN_HALL_4:
      case TANK_TRAPS:

      case CRATER:
      case HEDGE_BOTTOM:
      case DEAD_COW:
      case HEDGE_TOP:
      case FOUNTAIN:
      case HEDGE_LEFT:
      case SANDBAGS_2:
      case SANDBAGS_1:
        // These kinds use the whole image, clipped to its own size and anchored at the same tile
        // bottom.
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
    // Only one unit is updated: the one from findUnit, or else the one from getOtherUnitAt.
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
        // Morale is adjusted before queueing, so the unit is still in playerUnits when the list is
        // checked.
        if (tileMap.playerUnits.contains(this)) {
          GameScreen.adjustMorale(unit.kind, false, true);
        } else {
          GameScreen.adjustMorale(unit.kind, true, true);
        }
        tileMap.pendingEvents.addElement(unit);
      } else { // static
        // Scenery at zero health drops to the lowest level but is not queued in pendingEvents.
        health= 0;
        level= (byte)(baseValue / 3);
        updateLinked();
      }
    } else {  // did it fall in quality ie 2/3's?
      // Only the three-frame kinds lose level before death; other scenery keeps its level until
      // health reaches zero.
      if (!(this instanceof GameUnit)) {
        if (kind == HOUSE || kind == HOUSE_2 || kind == FLAK_GUN || kind == CAFE || kind == CHURCH_1 || kind == CHURCH_2
            || kind == FACTORY_1 || kind == FACTORY_2 || kind == PILLBOX || kind == SUPPLY_CRATES) {
          // Example: a church with baseValue 60 damaged to health 50 gives 50 <= 83 and 50 > 41,
          // so its level becomes 40 and is copied to the unit on its tile.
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
    switch (kind) {
      case HOUSE:
      case HOUSE_2: name= TextResources.houseName; break;
      case CRATER: name= TextResources.craterName; break;
      case BIG_TREE:
      case MANY_TREES: name= TextResources.treesName; break;
      case HEDGE_BOTTOM:
      case HEDGE_TOP:
      case HEDGE_LEFT: name= TextResources.hedgeName; break;
      case DEAD_COW: name= TextResources.deadCowName; break;
      case CAFE: name= TextResources.cafeName; break;
      case CHURCH_1:
      case CHURCH_2: name= TextResources.churchName; break;
      case TOWN_HALL_1:
      case TOWN_HALL_2:
      case TOWN_HALL_3:
      case TOWN_HALL_4: name= TextResources.townHallName; break;
      case FOUNTAIN: name= TextResources.fountainName; break;
      case FACTORY_1:
      // The same factory kinds are named as a supply depot when GameScreen.level is 1.
      case FACTORY_2: if (GameScreen.level == 1) name= TextResources.supplyDepotName; else name= TextResources.factoryName; break;
      case FLAK_GUN: name= TextResources.flakGunName; break;
      case TANK_TRAPS: name= TextResources.tankTrapsName; break;
      case PILLBOX: name= TextResources.pillboxName; break;
      case SANDBAGS_1:
      case SANDBAGS_2: name= TextResources.sandbagsName; break;
      case SUPPLY_CRATES: name= TextResources.supplyCratesName; break;
    }
    // Kinds not listed above keep the initial name.
    return name;
  }
}
