import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An in-game tile.
 */
public class Tile {
	/** The tile's image. */
	public Image image;
	
	/** The tile's maximum health. */
	byte maxHealth;
	
	/** The tile's current health. */
	byte health;
	
	/** The tile's column in the map. */
	byte column;
	
	/** The tile's row in the map. */
	byte row;
	
	/** The cost of moving through the tile. */
	byte moveCost;
	
	/** The tile's current level. */
	byte level;
	
	/** The tile's maximum level. */
	byte maxLevel;
	
	/** The tile type. */
	byte kind;
	
	/** A shortcut to the world map being used. */
	static TileMap world;
	
	/**
	 * Creates a new tile.
	 */
	public Tile(byte column, byte row, byte kind) {
		this.column = column;
		this.row = row;
		this.kind = kind;
	}
	
	/**
	 * Creates a new tile image and, unless it is a <code>Unit</code>, registers it with the renderer.
	 * @param column the <code>Tile</code>'s column in the map.
	 * @param row the <code>Tile</code>'s row in the map.
	 * @param image the <code>Tile</code> image.
	 * @param kind the <code>Tile</code> type.
	 * @param team the <code>Tile</code> team.
	 */
	public Tile(byte column, byte row, Image image, byte kind, byte team) {
		this.kind = kind;
		this.image = image;
		this.column = column;
		this.row = row;
		
		if (this instanceof Unit)
			return;
		
		switch (kind) {
		case 0:
		case 16:
		case 17:
		case 18:
		case 24:
			maxHealth = 125;
			health = (byte) Mid.gameScreen.randomInt(maxHealth);
			moveCost = 3;
			maxLevel = 50;
			
			if (health < (maxHealth / 3))
				level = (byte) (maxLevel / 3);
			else if (health < (2 * (maxHealth) / 3))
				level = (byte) (2 * maxLevel / 3);
			else level = maxLevel;
			break;
		case 1:
		case 3:
		case 5:
		case 15:
			maxHealth = 125;
			health = maxHealth;
			moveCost = 1;
			level = 10;
			maxLevel = 10;
			break;
		case 2:
		case 6:
			maxHealth = 125;
			health = maxHealth;
			moveCost = 3;
			level = 20;
			maxLevel = 20;
			break;
		case 7:
		case 8:
		case 9:
		case 19:
		case 21:
			maxHealth = 125;
			health = maxHealth;
			moveCost = 3;
			level = 60;
			maxLevel = 60;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
			maxHealth = 125;
			health = maxHealth;
			moveCost = 3;
			level = 70;
			maxLevel = 70;
			break;
		}
		
		// Add the tile to the renderer.
		Renderer.addToCell(this, team);
	}
	
	/**
	 * Initializes the world's shortcuts.
	 */
	static void initWorld() {
		world = Mid.gameScreen.map;
	}
	
	/**
	 * Paints the tile at its position on the screen with respect to the renderer's offset.
	 * @param g a <code>Graphics</code> object.
	 * @param renderer a <code>Renderer</code>.
	 */
	public final void draw(Graphics g, Renderer renderer) {
		int height;
		
		switch (kind) {
		case 0:
		case 7:
		case 8:
		case 9:
		case 16:
		case 17:
		case 18:
		case 19:
		case 21:
		case 24:
			// Align on bottom and left of cell.
			height = image.getHeight();
			g.setClip(column * 30 - renderer.scrollX,
					  (row + 1) * 30 - height - renderer.scrollY,
					  image.getWidth(), height);
			g.drawImage(image, column * 30 - renderer.scrollX,
					   (row + 1) * 30 - renderer.scrollY,
					   Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 20:
		case 22:
		case 23:
			// Align on bottom and left of cell.
			height = image.getHeight();
			g.setClip(column * 30 - renderer.scrollX,
					  (row + 1) * 30 - height - renderer.scrollY,
					  image.getWidth(), height);
			g.drawImage(image, column * 30 - renderer.scrollX,
					   (row + 1) * 30 - renderer.scrollY,
					   Graphics.BOTTOM | Graphics.LEFT);
			break;
		}
	}
	
	/**
	 * Damage the <code>Tile</code> and adjust it appropriately.
	 * A destroyed <code>Unit</code> adjusts the supply and is added to the move log;
	 * any other destroyed tile turns to rubble.
	 * @param d the damage value.
	 */
	public final void damage(byte d) {
		health -= d;
		
		if (health <= 0) {
			if (this instanceof Unit) {
				Unit unit = (Unit) this;
				unit.health = 0;
				if (world.firstSites.contains(this))
					BattleCanvas.adjustSupply(unit.kind, false, true);
				else BattleCanvas.adjustSupply(unit.kind, true, true);
				world.moveLog.addElement(unit);
				Mid.vibrate(300);
			}
			else {
				health = 0;
				image = BattleCanvas.rubbleImage;
				level = (byte) (maxLevel / 3);
			}
		}
		else {
			if (!(this instanceof Unit)) {
				byte k = kind;
				switch (k) {
				case 0:
				case 16:
				case 19:
				case 7:
				case 8:
				case 9:
				case 17:
				case 18:
				case 21:
				case 24:
					if (health > ((maxHealth * 2) / 3))
						return;
					else if (health > maxHealth / 3) {
						level = (byte) (maxLevel * 2 / 3);
						syncNeighbor();
					}
					else {
						level = (byte) (maxLevel / 3);
						syncNeighbor();
					}
				break;
				}
			}
		}
	}
	
	/**
	 * Set the <code>Tile</code>'s image to null.
	 */
	public void clearImage() {
		image = null;
	}

	/**
	 * Copy the <code>Tile</code>'s level to the site at the same cell, if there is one.
	 */
	private void syncNeighbor() {
		Tile t;
		
		if ((t = world.getSite(column, row)) != null) {
			t.level = level;
			return;
		}
		
		if ((t = world.getOpponentSite(column, row)) != null)
			t.level = level;
	}
	
	/**
	 * Returns the <code>Tile</code>'s name.
	 * @return the <code>Tile</code>'s name.
	 */
	public String toString() {
		String s = "";
		
		switch (kind) {
		case 0:
		case 16:
			s = Text.tileName0;
			break;
		case 1:
			s = Text.tileName1;
			break;
		case 2:
		case 6:
			s = Text.tileName2;
			break;
		case 3:
		case 5:
		case 15:
			s = Text.tileName3;
			break;
		case 7:
			s = Text.tileName7;
			break;
		case 8:
		case 9:
			s = Text.tileName8;
			break;
		case 10:
		case 11:
		case 12:
		case 13:
			s = Text.tileName10;
			break;
		case 17:
		case 18:
			if (BattleCanvas.gameMode == 1)
				s = Text.tileName17Mode1;
			else s = Text.tileName17;
			break;
		case 19:
			s = Text.tileName19;
			break;
		case 21:
			s = Text.tileName21;
			break;
		case 24:
			s = Text.tileName24;
			break;
		}
		
		return s;
	}
	
	/**
	 * @return whether the tile's kind is one of the ranged kinds.
	 */
	public final boolean isRanged() {
		switch(kind) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 15:
		case 22:
		case 23:
			return true;
		default:
			return false;
		}
	}
}
