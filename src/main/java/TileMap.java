/*
 * Loads a tile battlefield from a resource stream and answers board queries for units, targets and
 * lines of fire. Terrain bytes sit in tiles, and every table keys a cell as the Integer x | (y <<
 * 8). load builds tile objects, spawns both sides through loadUnits, then reads orders and two
 * coordinate lists. getReachableCells gathers candidates ring by ring with addRing and filters
 * them with canMoveTo, whose line trace fills the shared reachableTiles list that tryMove copies
 * straight after. A sweep runs highlightRange, then setCursorFrom, then advanceCursor once per
 * frame, and updateTurnState turns finished orders into a win or loss state.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* ตัวแทนข้อมูลแผนที่ที่โหลดจากไฟล์ทรัพยากร
*/
public final class TileMap
{
	/**
	 * Fixed-point 4: the step length of a diagonal trace in canMoveTo and the distance at which
	 * that trace stops.
	 */
	public static final int tolerance = GameScreen.toFixed(4);
	/**
	 * Terrain bytes in row-major order, index x + y * width; isImpassable reads these.
	 */
	public byte[] tiles;
	public byte width;
	public byte height;
	/**
	 * Unit objects for special tiles, keyed by packed coordinates.
	 */
	public Hashtable tileInfos;
	/**
	 * Both unit tables are keyed by each unit's column | (row << 8) at the time it was stored.
	 */
	public Hashtable playerUnits;
	public Hashtable enemyUnits;
	public Hashtable overlays;
	/**
	 * Enemy-table units taken out by killUnit, kept under their last key.
	 */
	public Hashtable removedUnits;
	/**
	 * Units passed to registerUnit while in enemyUnits; freeUnits holds all the others.
	 */
	public Vector occupiedUnits;
	public Vector freeUnits;
	/**
	 * For each tile key, the enemy-table units whose rangeTiles cover it; enemyUnitsByTile does
	 * the same for all other registered units.
	 */
	public Hashtable playerUnitsByTile;
	public Hashtable enemyUnitsByTile;
	public Vector orders;
	/**
	 * Counts of delay-0 orders kept by addOrder: axisSide orders go here and all others into
	 * secondaryOrderCount.
	 */
	public byte primaryOrderCount = 0;
	public byte secondaryOrderCount = 0;
	/**
	 * After load, holds the spawn records given to playerSide; secondaryPaths holds the other
	 * group.
	 */
	public Vector primaryPaths;
	public Vector secondaryPaths;
	/**
	 * [x, y] pairs read by load; pairs with a negative coordinate are dropped.
	 */
	public Vector reservedTiles;
	public Vector blockedTiles;
	/**
	 * Scratch list of packed keys that canMoveTo clears and refills on every call.
	 */
	private Vector reachableTiles = new Vector();
	public Vector pendingEvents = new Vector();
	/**
	 * Built at the end of load: playerTurn for axisSide and enemyTurn for alliedSide.
	 * updateTurnState reads their finished flags.
	 */
	public Mission enemyTurn;
	public Mission playerTurn;
	/**
	 * Sweep cursor in pixels, 30 per tile, moved 10 at a time by advanceCursor.
	 */
	public short cursorX;
	public short cursorY;
	/**
	 * Mixed list of Unit, GameUnit and byte[]{x, y} markers, filled by highlightRange and used up
	 * by spawnEffects.
	 */
	public Vector visibleItems = new Vector(5);
	public byte bonusCount = 0;
	/**
	 * Missile objects; each is removed once its update returns true.
	 */
	public Vector animations = new Vector(5);
	/**
	 * Set when the cursor leaves the map; advanceCursor resets it after the last missile ends.
	 */
	public boolean finished = false;
	/**
	 * One byte per tile, set to 1 by markReachable and zeroed by clearDirty.
	 */
	public byte[] dirtyTiles;

	/**
	 * rowCounts gives, for each unit kind, how many of the player's spawn records become units of
	 * that kind.
	 */
	public TileMap(String path, byte playerSide, byte[] rowCounts)
	{
		tileInfos = new Hashtable();
		playerUnits = new Hashtable();
		enemyUnits = new Hashtable();
		occupiedUnits = new Vector();
		freeUnits = new Vector();
		playerUnitsByTile = new Hashtable();
		enemyUnitsByTile = new Hashtable();
		overlays = new Hashtable();
		removedUnits = new Hashtable();
		orders = new Vector();
		primaryPaths = new Vector();
		secondaryPaths = new Vector();
		reservedTiles = new Vector();
		blockedTiles = new Vector();

		// Any exception from opening the stream is dropped, leaving the map with whatever load
		// set.
		try
		{
			load(new DataInputStream(Mid.gameScreen.getClass().getResourceAsStream(path)), playerSide, rowCounts);
		}
		catch (Exception ex)
		{
		}
	}

	public final void updateUnits()
	{
		// Unit state is refreshed before each unit recomputes its tile, so units see the
		// refreshed board.
		Unit.initShared();
		// Despite its name, this enumeration walks the player table first and is then reused for
		// the enemy table.
		Enumeration enemies = playerUnits.elements();
		GameUnit unit;
		while (enemies.hasMoreElements())
		{
			unit = (GameUnit)enemies.nextElement();
			unit.updateTile();
		}
		enemies = enemyUnits.elements();
		while (enemies.hasMoreElements())
		{
			unit = (GameUnit)enemies.nextElement();
			unit.updateTile();
		}
	}

	/**
	 * Stream layout: width, height, width*height terrain bytes, one unused byte, tile objects, two
	 * spawn groups, orders, a bonus byte, then reserved and blocked coordinate lists.
	 */
	private void load(DataInputStream input, byte playerSide, byte[] playerRows)
	{
		byte readMode = 0;
		try
		{
			if (input == null)
			{
				return;
			}
			width = (byte)input.read();
			height = (byte)input.read();
			// The renderer is sized from the header before any terrain is read.
			Renderer.allocateBuckets(width, height);
			tiles = new byte[width * height];
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					tiles[x + y * width] = (byte)input.read();
				}
			}
			// This byte is consumed only to keep the stream aligned.
			input.read();
			short extraTiles = (short)(byte)input.read();
			// The count is the sum of two signed bytes, so 100 and 50 give 150 records, more than
			// one byte could hold.
			short tileCount = (short)(extraTiles + (byte)input.read());
			byte kind, tx, ty;
			int key = 0;
			for (int i = 0; i < tileCount; i++)
			{
				kind = (byte)input.read();
				tx = (byte)input.read();
				ty = (byte)input.read();
				// Same packing as every table key: x in the low 8 bits, y above it.
				key = tx | (ty << 8);
				// A tile kind indexes GameScreen.buildingImages directly, so a kind outside that table
				// throws and ends loading.
				tileInfos.put(new Integer(key), new Unit(tx, ty, GameScreen.buildingImages[kind],
						kind, width));
			}
			// Both group sizes are read before either group's records.
			byte playerCount = (byte)input.read();
			byte enemyCount = (byte)input.read();
			// Enemy row counts come from GameScreen, while player row counts are passed in by the
			// caller.
			byte[] enemyRows = GameScreen.getLevelConfig();
			Vector playerSpawns = new Vector();
			Vector enemySpawns = new Vector();
			// ทีมเริ่มเล่น
			for (int i = 0; i < playerCount; i++)
			{
				kind = (byte)input.read();
				tx = (byte)input.read();
				// Each record keeps its two bytes unchanged; loadUnits passes them as the first
				// two GameUnit constructor arguments, and the kind comes from the row counts
				// instead.
				playerSpawns.addElement(new byte[]{kind, tx});
			}
			for (int i = 0; i < enemyCount; i++)
			{
				kind = (byte)input.read();
				ty = (byte)input.read();
				enemySpawns.addElement(new byte[]{kind, ty});
			}
			byte enemySide;
			// The first group goes to alliedSide in both branches, whichever of the two sides
			// playerSide names.
			if (playerSide == GameScreen.alliedSide)
			{
				primaryPaths = playerSpawns;
				secondaryPaths = enemySpawns;
				enemySide = GameScreen.axisSide;
			}
			else
			{
				primaryPaths = enemySpawns;
				secondaryPaths = playerSpawns;
				enemySide = GameScreen.alliedSide;
			}
			// Player units take their kind counts from the caller and enemy units from the level
			// config.
			loadUnits(primaryPaths, playerRows, playerSide, playerUnits);
			loadUnits(secondaryPaths, enemyRows, enemySide, enemyUnits);
			// Only record types 2 and 3 (modes 0 and 1) advance i; any other type reads just its
			// type byte and two argument bytes, then the loop reads the next record.
			byte orderCount = (byte)input.read();
			// ระเบียนชนิดอื่นไม่นับรวมในจำนวน orderCount
			for (int i = 0; i < orderCount;)
			{
				readMode = (byte)(input.read() - 2);
				byte a1 = (byte)input.read();
				byte a2 = (byte)input.read();
				switch (readMode)
				{
					case 0:
					{
						byte startIndex = (byte)input.read();
						byte endIndex = (byte)input.read();
						byte side = (byte)input.read();
						byte priority = (byte)input.read();
						Mission order1 = new Mission(a1, a2, startIndex, endIndex, side, priority);
						// Only an end index of 3 carries two extra bytes for a target tile.
						if (endIndex == 3)
						{
							order1.targetX = (byte)input.read();
							order1.targetY = (byte)input.read();
						}
						addOrder(order1);
						i++;
						break;
					}
					case 1:
					{
						byte cmdMode = (byte)input.read();
						byte priority = (byte)input.read();
						byte side = (byte)input.read();
						// The order is bound to the tile object at (a1, a2); with none there, null
						// is passed.
						addOrder(new Mission((Unit)tileInfos.get(new Integer(a1 | (a2 << 8))), cmdMode, priority, side));
						i++;
						break;
					}
				}
			}
			// Both branches read one byte, so the stream stays aligned; only the allied side
			// outside game mode 1 keeps the value.
			if (GameScreen.currentSide == GameScreen.alliedSide)
			{
				bonusCount = (byte)input.read();
				if (GameScreen.gameMode == 1)
				{
					bonusCount = 0;
				}
			}
			else
			{
				bonusCount = 0;
				input.read();
			}
			byte reservedSize = (byte)input.read();
			// The size counts bytes rather than pairs: 6 reads 3 pairs, and an odd size such as 5
			// also reads 3 pairs, 6 bytes.
			for (int i = 0; i < reservedSize; i += 2)
			{
				byte rx = (byte)input.read();
				byte ry = (byte)input.read();
				if (rx >= 0 && ry >= 0)
				{
					reservedTiles.addElement(new byte[]{rx, ry});
				}
			}
			byte blockedSize = (byte)input.read();
			for (int i = 0; i < blockedSize; i += 2)
			{
				byte bx = (byte)input.read();
				byte by = (byte)input.read();
				if (bx >= 0 && by >= 0)
				{
					blockedTiles.addElement(new byte[]{bx, by});
				}
			}
			input.close();
		}
		catch (Throwable ex)
		{
		}
		// This runs even after a read failure, so the turn missions and dirtyTiles exist, sized
		// from whatever width and height were read.
		playerTurn = new Mission(GameScreen.axisSide);
		enemyTurn = new Mission(GameScreen.alliedSide);
		dirtyTiles = new byte[width * height];
		clearDirty();
	}

	/**
	 * Walks rowCounts by kind index and takes positions in order: with {2, 0, 1}, the first two
	 * records become kind 0 and the third kind 2. It stops early when positions run out, ignores
	 * extra positions, and a later unit with the same key replaces an earlier one.
	 */
	private void loadUnits(Vector positions, byte[] rowCounts, byte side, Hashtable table)
	{
		try
		{
			Enumeration iter = positions.elements();
			byte unitKind = 0;
			while (unitKind < rowCounts.length)
			{
				for (byte count = rowCounts[unitKind]; count > 0; count--)
				{
					if (!iter.hasMoreElements())
					{
						return;
					}
					byte[] pos = (byte[])iter.nextElement();
					GameUnit unit = new GameUnit(pos[0], pos[1], unitKind, side, width);
					table.put(new Integer(unit.column | (unit.row << 8)), unit);
				}
				unitKind++;
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * The side searched depends on the global mode: mode 7 looks among player units, every other
	 * mode among enemy units. getOtherUnitAt takes the opposite side.
	 */
	public final GameUnit findUnit(byte x, byte y)
	{
		if (GameScreen.getState() == 7)
		{
			return (GameUnit)playerUnits.get(new Integer(x | (y << 8)));
		}
		return (GameUnit)enemyUnits.get(new Integer(x | (y << 8)));
	}

	/**
	 * Linear scan that returns the first order at the cell, or null.
	 */
	public final Mission findOrder(byte x, byte y)
	{
		Enumeration items = orders.elements();
		Mission order;
		while (items.hasMoreElements())
		{
			order = (Mission)items.nextElement();
			if (order.getX() == x && order.getY() == y)
			{
				return order;
			}
		}
		return null;
	}

	public final GameUnit getOtherUnitAt(byte x, byte y)
	{
		if (GameScreen.getState() == 7)
		{
			return (GameUnit)enemyUnits.get(new Integer(x | (y << 8)));
		}
		return (GameUnit)playerUnits.get(new Integer(x | (y << 8)));
	}

	/**
	 * The player table is checked first, so if both tables hold the key, the player unit is
	 * returned.
	 */
	public final GameUnit getUnitAtAny(byte x, byte y)
	{
		Integer key = new Integer(x | (y << 8));
		GameUnit unit;
		if ((unit = (GameUnit)playerUnits.get(key)) != null)
		{
			return unit;
		}
		return (GameUnit)enemyUnits.get(key);
	}

	public final Unit getTileInfo(byte x, byte y)
	{
		return (Unit)tileInfos.get(new Integer(x | (y << 8)));
	}

	/**
	 * A cell without a tile object costs 1; getTileDefense likewise falls back to 0.
	 */
	public final byte getMoveCost(byte x, byte y)
	{
		Unit info;
		if ((info = getTileInfo(x, y)) != null)
		{
			return info.moveCost;
		}
		return 1;
	}

	public final byte getTileDefense(byte x, byte y)
	{
		Unit info;
		if ((info = getTileInfo(x, y)) != null)
		{
			return info.level;
		}
		return 0;
	}

	/**
	 * Collects units on the square rings at distance 1 to attackRange, plus tile objects when the
	 * acting unit has class 1 or kind 3 and targetsOnly is false. It then drops dead units, units
	 * with no clear line and tile objects that cannot be targets.
	 */
	public final Vector getReachableCells(GameUnit unit, byte x, byte y, boolean targetsOnly)
	{
		boolean includeTerrain = false;
		if ((unit.unitClass() == 1 || unit.kind == 3) && !targetsOnly)
		{
			includeTerrain = true;
		}
		Vector results = new Vector(10);
		// With attackRange 2, rings 1 and 2 cover the 5x5 block around (x, y) except its centre.
		for (int dist = 1; dist <= unit.attackRange; dist++)
		{
			addRing(results, x, y, dist, includeTerrain);
		}
		// After each removal idx steps back, so the element that shifted into the slot is still
		// checked.
		for (int idx = 0; idx < results.size(); idx++)
		{
			Unit entry = (Unit)results.elementAt(idx);
			if (entry instanceof GameUnit)
			{
				GameUnit other = (GameUnit)entry;
				if (other.health == 0)
				{
					results.removeElementAt(idx);
					idx--;
				}
				else if (playerUnits.contains(unit))
				{
					// The line mode depends on the acting unit's table: mode 1 for a player unit,
					// whose line only enemy units block, and mode 2 otherwise, whose line only
					// player units block.
					if (!canMoveTo(x, y, entry.column, entry.row, (byte)1, false))
					{
						results.removeElementAt(idx);
						idx--;
					}
				}
				else if (!canMoveTo(x, y, entry.column, entry.row, (byte)2, false))
				{
					results.removeElementAt(idx);
					idx--;
				}
			}
			else
			{
				if (!canMoveTo(x, y, entry.column, entry.row, (byte)0, false))
				{
					results.removeElementAt(idx);
					idx--;
					continue;
				}
				// Only these tile kinds can stay, and only with health above 0 and no unit of the
				// other side on them; every other kind is dropped.
				switch (entry.kind)
				{
				case 7:
				case 9:
				case 17:
				case 19:
				case 0:
				case 8:
				case 16:
				case 18:
				case 21:
				case 24:
					GameUnit occupant;
					if ((occupant = getOtherUnitAt(entry.column, entry.row)) != null)
					{
						results.removeElementAt(idx);
						idx--;
						break;
					}
					if (entry.health > 0)
					{
						break;
					}
					results.removeElementAt(idx);
					idx--;
					break;
				default:
					results.removeElementAt(idx);
					idx--;
					break;
				}
			}
		}
		return results;
	}

	/**
	 * Searches from the unit's own tile, with terrain included for units that qualify.
	 */
	public final Vector collectTargetsFrom(GameUnit unit)
	{
		return getReachableCells(unit, unit.column, unit.row, false);
	}

	/**
	 * Every collection field is cleared and nulled, so the map must not be used after this; most
	 * methods would meet a null field.
	 */
	public final void dispose()
	{
		tiles = null;

		tileInfos.clear();
		tileInfos = null;
		playerUnits.clear();
		playerUnits = null;
		enemyUnits.clear();
		enemyUnits = null;
		overlays.clear();
		overlays = null;
		removedUnits.clear();
		removedUnits = null;
		occupiedUnits.removeAllElements();
		occupiedUnits = null;
		freeUnits.removeAllElements();
		freeUnits = null;
		playerUnitsByTile.clear();
		playerUnitsByTile = null;
		enemyUnitsByTile.clear();
		enemyUnitsByTile = null;
		visibleItems.removeAllElements();
		visibleItems = null;
		animations.removeAllElements();
		animations = null;

		dirtyTiles = null;

		orders.removeAllElements();
		orders = null;
		reachableTiles.removeAllElements();
		reachableTiles = null;
		pendingEvents.removeAllElements();
		pendingEvents = null;
		playerTurn = null;
		enemyTurn = null;
		primaryPaths.removeAllElements();
		primaryPaths = null;
		secondaryPaths.removeAllElements();
		secondaryPaths = null;
		reservedTiles.removeAllElements();
		reservedTiles = null;
		blockedTiles.removeAllElements();
		blockedTiles = null;
	}

	/**
	 * Adds the cells of the square ring at distance dist: the left and right columns in full and
	 * only the top and bottom cells of the columns between. Around (5, 5) with dist 1 that is 8
	 * cells, and cells off the map are skipped. A tile object is added before a unit on the same
	 * cell, and units come through findUnit, so only one side's units.
	 */
	private void addRing(Vector results, byte startX, byte startY, int dist, boolean withTerrain)
	{
		int left = startX - dist;
		int top = startY - dist;
		int right = startX + dist;
		int bottom = startY + dist;
		for (int x = left; x <= right; x++)
		{
			if (x < 0 || x >= width)
			{
				continue;
			}
			if (x != left && x != right)
			{
				if (top >= 0)
				{
					Unit info;
					if (withTerrain && (info = getTileInfo((byte)x, (byte)top)) != null)
					{
						results.addElement(info);
					}
					GameUnit unit;
					if ((unit = findUnit((byte)x, (byte)top)) != null)
					{
						results.addElement(unit);
					}
				}
				if (bottom < height)
				{
					Unit info;
					if (withTerrain && (info = getTileInfo((byte)x, (byte)bottom)) != null)
					{
						results.addElement(info);
					}
					GameUnit unit;
					if ((unit = findUnit((byte)x, (byte)bottom)) != null)
					{
						results.addElement(unit);
					}
				}
			}
			else
			{
				for (int y = top; y <= bottom; y++)
				{
					if (y < 0 || y >= height)
					{
						continue;
					}
					Unit info;
					if (withTerrain && (info = getTileInfo((byte)x, (byte)y)) != null)
					{
						results.addElement(info);
					}
					GameUnit unit;
					if ((unit = findUnit((byte)x, (byte)y)) != null)
					{
						results.addElement(unit);
					}
				}
			}
		}
	}

	/**
	 * Traces the straight line between two cells, leaving out both ends, and decides whether tile
	 * objects or units on it block. Equal ends return true with an empty trace, and any end off
	 * the map returns false. With allowTerrain, impassable terrain anywhere on the traced line,
	 * the ends included, returns false at once.
	 */
	public final boolean canMoveTo(byte startX, byte startY, byte endX, byte endY, byte mode, boolean allowTerrain)
	{
		reachableTiles.removeAllElements();
		if (startX == endX && startY == endY)
		{
			return true;
		}
		if (startX < 0 || startX >= width)
		{
			return false;
		}
		if (endX < 0 || endX >= width)
		{
			return false;
		}
		if (startY < 0 || startY >= height)
		{
			return false;
		}
		if (endY < 0 || endY >= height)
		{
			return false;
		}
		if (startX == endX)
		{
			// The ends are swapped so the loop counts upward, so the trace is stored from the
			// smaller row, not always from the start.
			if (startY > endY)
			{
				byte tmp = startY;
				startY = endY;
				endY = tmp;
			}
			int tryY = startY;
			while (tryY <= endY)
			{
				if (allowTerrain && isImpassable(startX, (byte)tryY))
				{
					return false;
				}
				addPathTile(reachableTiles, startX, (byte)tryY, startX, startY, endX, endY);
				tryY++;
			}
		}
		else if (startY == endY)
		{
			if (startX > endX)
			{
				byte tmp = startX;
				startX = endX;
				endX = tmp;
			}
			int tryX = startX;
			while (tryX <= endX)
			{
				if (allowTerrain && isImpassable((byte)tryX, startY))
				{
					return false;
				}
				addPathTile(reachableTiles, (byte)tryX, startY, startX, startY, endX, endY);
				tryX++;
			}
		}
		else
		{
			// Diagonal lines are traced in fixed point in a 30-pixel-per-tile space, from tile
			// centre to tile centre.
			int curX = GameScreen.toFixed(startX * 30)
					+ GameScreen.fixedDiv(GameScreen.toFixed(30), GameScreen.toFixed(2));
			int targetX = GameScreen.toFixed(endX * 30)
					+ GameScreen.fixedDiv(GameScreen.toFixed(30), GameScreen.toFixed(2));
			int curY = GameScreen.toFixed(startY * 30)
					+ GameScreen.fixedDiv(GameScreen.toFixed(30), GameScreen.toFixed(2));
			int targetY = GameScreen.toFixed(endY * 30)
					+ GameScreen.fixedDiv(GameScreen.toFixed(30), GameScreen.toFixed(2));
			// lastTile starts as the start cell, so the start is never recorded, and a cell is
			// added only when the step enters a new index. From (2, *) the centre x is 2 * 30 + 15
			// = 75 pixels.
			int tileIndex = startX + width * startY;
			int lastTile = tileIndex;
			int angle = GameScreen.fixedAngleFromVector(targetX - curX, targetY - curY);
			do
			{
				curX += GameScreen.fixedMul(GameScreen.fixedCos(angle), tolerance);
				curY -= GameScreen.fixedMul(GameScreen.fixedSin(angle), tolerance);
				byte checkX = (byte)(GameScreen.fixedToInt(curX) / 30);
				byte checkY = (byte)(GameScreen.fixedToInt(curY) / 30);
				if (allowTerrain && isImpassable(checkX, checkY))
				{
					return false;
				}
				tileIndex = checkX + checkY * width;
				if (tileIndex != lastTile)
				{
					addPathTile(reachableTiles, checkX, checkY, startX, startY, endX, endY);
					lastTile = tileIndex;
				}
			}
			while (GameScreen.fixedDistance(curX, curY, targetX, targetY) >= tolerance);
		}
		Integer key;
		// Cells are checked in trace order, and the first cell with a tile object settles the
		// result by its kind, so cells after it are never checked.
		for (int idx = 0; idx < reachableTiles.size(); idx++)
		{
			key = (Integer)reachableTiles.elementAt(idx);
			if (tileInfos.containsKey(key))
			{
				Unit info = (Unit)tileInfos.get(key);
				switch (info.kind)
				{
				case 0:
				case 13:
				case 2:
				case 6:
				case 10:
				case 11:
				case 12:
				case 7:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 24:
					return false;
				case 1:
				case 3:
				case 4:
				case 5:
				case 22:
				case 23:
					return true;
				default:
					return true;
				}
			}
			// Mode 0 is blocked by either side's units, mode 2 only by player units and mode 1
			// only by enemy units; other modes ignore units.
			if ((mode == 2 || mode == 0) && playerUnits.containsKey(key))
			{
				return false;
			}
			if ((mode != 1 && mode != 0) || !enemyUnits.containsKey(key))
			{
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns {true, path of packed keys} or {false}. The path is copied at once because the next
	 * canMoveTo call clears reachableTiles; equal ends give true with an empty path.
	 */
	public final Object[] tryMove(byte startX, byte startY, byte endX, byte endY, byte mode, boolean allowTerrain)
	{
		if (canMoveTo(startX, startY, endX, endY, mode, allowTerrain))
		{
			Vector path = new Vector();
			for (int idx = 0; idx < reachableTiles.size(); idx++)
			{
				path.addElement((Integer)reachableTiles.elementAt(idx));
			}
			return new Object[]{new Boolean(true), path};
		}
		return new Object[]{new Boolean(false)};
	}

	/**
	 * Skipping the ends keeps the units at both ends from blocking their own line.
	 */
	private void addPathTile(Vector path, byte x, byte y, byte startX, byte startY, byte endX, byte endY)
	{
		if (x == startX && y == startY)
		{
			return;
		}
		if (x == endX && y == endY)
		{
			return;
		}
		path.addElement(new Integer(x | (y << 8)));
	}

	/**
	 * rangeTiles holds row-major indices: index 23 on a width of 10 gives x 3, y 2 and key 3 | (2
	 * << 8) = 515. Each tile list holds a unit at most once.
	 */
	public final void registerUnit(GameUnit unit)
	{
		if (enemyUnits.contains(unit))
		{
			occupiedUnits.addElement(unit);
			for (int j = 0; j < unit.rangeTiles.length; j++)
			{
				byte x = (byte)(unit.rangeTiles[j] % width);
				byte y = (byte)(unit.rangeTiles[j] / width);
				Integer key = new Integer(x | (y << 8));
				if (playerUnitsByTile.containsKey(key))
				{
					Vector list = (Vector)playerUnitsByTile.get(key);
					if (!list.contains(unit))
					{
						list.addElement(unit);
					}
				}
				else
				{
					Vector list = new Vector();
					list.addElement(unit);
					playerUnitsByTile.put(key, list);
				}
			}
		}
		else
		{
			freeUnits.addElement(unit);
			for (int k = 0; k < unit.rangeTiles.length; k++)
			{
				byte cx = (byte)(unit.rangeTiles[k] % width);
				byte cy = (byte)(unit.rangeTiles[k] / width);
				Integer key = new Integer(cx | (cy << 8));
				if (enemyUnitsByTile.containsKey(key))
				{
					Vector list = (Vector)enemyUnitsByTile.get(key);
					if (!list.contains(unit))
					{
						list.addElement(unit);
					}
				}
				else
				{
					Vector list = new Vector();
					list.addElement(unit);
					enemyUnitsByTile.put(key, list);
				}
			}
		}
	}

	public final void unregisterUnit(GameUnit unit)
	{
		// The branch is chosen by occupiedUnits membership, not enemyUnits, so this still works
		// after killUnit has removed the unit from enemyUnits. rangeTiles must match what was
		// registered, or a lookup can return null.
		if (occupiedUnits.contains(unit))
		{
			occupiedUnits.removeElement(unit);
			for (int j = 0; j < unit.rangeTiles.length; j++)
			{
				byte x = (byte)(unit.rangeTiles[j] % width);
				byte y = (byte)(unit.rangeTiles[j] / width);
				Integer key = new Integer(x | (y << 8));
				Vector list = (Vector)playerUnitsByTile.get(key);
				list.removeElement(unit);
				if (list.size() == 0)
				{
					playerUnitsByTile.remove(key);
				}
			}
		}
		else
		{
			freeUnits.removeElement(unit);
			for (int k = 0; k < unit.rangeTiles.length; k++)
			{
				byte cx = (byte)(unit.rangeTiles[k] % width);
				byte cy = (byte)(unit.rangeTiles[k] / width);
				Integer key = new Integer(cx | (cy << 8));
				Vector list = (Vector)enemyUnitsByTile.get(key);
				list.removeElement(unit);
				if (list.size() == 0)
				{
					enemyUnitsByTile.remove(key);
				}
			}
		}
	}

	public final Vector getCoveringUnits(GameUnit unit)
	{
		return getUnitsAtTile(unit, unit.column, unit.row);
	}

	public final Vector getUnitsAtTile(GameUnit unit, byte x, byte y)
	{
		return getUnitsAtKey(unit, new Integer(x | (y << 8)));
	}

	/**
	 * Returns the other side's registered units whose rangeTiles include the key, because each
	 * index holds the opposite table's units; null when none.
	 */
	public final Vector getUnitsAtKey(GameUnit unit, Integer key)
	{
		if (enemyUnits.contains(unit))
		{
			return (Vector)enemyUnitsByTile.get(key);
		}
		return (Vector)playerUnitsByTile.get(key);
	}

	/**
	 * True for an empty table as well.
	 */
	public final boolean allUnitsReady()
	{
		Enumeration units = playerUnits.elements();
		GameUnit unit;
		while (units.hasMoreElements())
		{
			unit = (GameUnit)units.nextElement();
			if (!unit.turnActive)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The key is rebuilt from the unit's current column and row, so it must match the key the unit
	 * was stored under. Unregistering happens only for selected units, and a unit in neither table
	 * is ignored.
	 */
	public final void killUnit(GameUnit unit)
	{
		Integer position = new Integer(unit.column | (unit.row << 8));
		if (enemyUnits.contains(unit))
		{
			enemyUnits.remove(position);
			if (unit.selected)
			{
				unregisterUnit(unit);
			}
			removedUnits.put(position, unit);
			if (playerTurn.player == GameScreen.currentSide)
			{
				playerTurn.checkDone();
			}
			else
			{
				enemyTurn.checkDone();
			}
		}
		else if (playerUnits.contains(unit))
		{
			playerUnits.remove(position);
			if (unit.selected)
			{
				unregisterUnit(unit);
			}
			if (playerTurn.player == GameScreen.playerSide)
			{
				playerTurn.checkDone();
			}
			else
			{
				enemyTurn.checkDone();
			}
		}
	}

	/**
	 * Mode 0 covers x fixed and y from -2 to +2, mode 1 covers x from -2 to +2, and any other mode
	 * covers just the start cell. Each cell on the map adds its tile object, else any unit, else a
	 * coordinate marker, and the list is not cleared first.
	 */
	public final void highlightRange(byte startX, byte startY, byte mode)
	{
		int spanX = 0;
		int spanY = 0;
		switch (mode)
		{
		case 0:
			spanY = 2;
			break;
		case 1:
			spanX = 2;
			break;
		}
		for (int x = startX - spanX; x <= startX + spanX; x++)
		{
			if (x < 0 || x >= width)
			{
				continue;
			}
			for (int y = startY - spanY; y <= startY + spanY; y++)
			{
				if (y < 0 || y >= height)
				{
					continue;
				}
				Unit info;
				if ((info = getTileInfo((byte)x, (byte)y)) != null)
				{
					visibleItems.addElement(info);
				}
				else
				{
					GameUnit unit;
					if ((unit = getUnitAtAny((byte)x, (byte)y)) != null)
					{
						visibleItems.addElement(unit);
					}
					else
					{
						visibleItems.addElement(new byte[]{(byte)x, (byte)y});
					}
				}
			}
		}
	}

	/**
	 * The unit on the cell is weakened before the tile object takes 100 damage.
	 */
	private void applyHit(Unit item)
	{
		GameUnit unit;
		if ((unit = getUnitAtAny(item.column, item.row)) != null)
		{
			weakenUnit(unit);
		}
		item.applyDamage((byte)100);
	}

	private void weakenUnit(GameUnit unit)
	{
		// After the damage, up to countAttacks sub-units not already in state 2 or 4 are set to
		// state 2 from frame 0.
		unit.applyDamage((byte)(100 - GameScreen.mulDiv(100, unit.defense, 100)));
		int remaining = unit.countAttacks();
		for (int idx = 0; idx < unit.units.length && remaining > 0; idx++)
		{
			AnimatedUnit anim = unit.units[idx];
			if (anim.state == 2 || anim.state == 4)
			{
				continue;
			}
			anim.state = 2;
			anim.frameIndex = 0;
			remaining--;
		}
	}

	/**
	 * Mode 0 starts at the top of the renderer's cursor column; mode 1 starts one tile past the
	 * right edge on its row, x 330 for a width of 10.
	 */
	public final void setCursorFrom(byte mode, Renderer renderer)
	{
		switch (mode)
		{
		case 0:
			cursorX = (short)(renderer.cursorTileX * 30);
			cursorY = 0;
			break;
		case 1:
			cursorX = (short)((width + 1) * 30);
			cursorY = (short)(renderer.cursorTileY * 30);
			break;
		}
	}

	/**
	 * Each call moves the cursor 10 pixels, so a tile takes three calls. The method returns true
	 * only after the cursor has left the map and every missile has ended, and it resets finished
	 * then so the next sweep starts clean.
	 */
	public final boolean advanceCursor(byte mode)
	{
		switch (mode)
		{
		case 0:
			cursorY += 10;
			spawnEffects(mode);
			if (cursorY > (height + 1) * 30)
			{
				finished = true;
			}
			break;
		case 1:
			cursorX -= 10;
			spawnEffects(mode);
			if (cursorX < 0)
			{
				finished = true;
			}
			break;
		}
		for (int i = 0; i < animations.size(); i++)
		{
			Missile missile = (Missile)animations.elementAt(i);
			if (missile.update())
			{
				animations.removeElementAt(i);
				i--;
			}
		}
		if (finished && animations.size() == 0)
		{
			finished = false;
			return true;
		}
		return false;
	}

	/**
	 * The cursor's tile is found by dividing pixels by 30. A listed unit or tile object is hit on
	 * every call while it stays listed, which is up to three times, since queueEffect allows
	 * removal only on the tile's last step.
	 */
	private void spawnEffects(byte mode)
	{
		byte tileX = (byte)(cursorX / 30);
		byte tileY = (byte)(cursorY / 30);
		for (int idx = 0; idx < visibleItems.size(); idx++)
		{
			Object obj = visibleItems.elementAt(idx);
			if (obj instanceof byte[])
			{
				byte[] coords = (byte[])obj;
				if (tileX == coords[0] && tileY == coords[1])
				{
					if (queueEffect(tileX, tileY, mode))
					{
						visibleItems.removeElementAt(idx);
						idx--;
					}
				}
			}
			else
			{
				Unit board = (Unit)obj;
				if (board.column == tileX && board.row == tileY)
				{
					if (board instanceof GameUnit)
					{
						weakenUnit((GameUnit)board);
					}
					else
					{
						applyHit(board);
					}
					if (queueEffect(tileX, tileY, mode))
					{
						visibleItems.removeElementAt(idx);
						idx--;
					}
				}
			}
		}
	}

	/**
	 * offsetLevel is the cursor's 10-pixel step inside the tile, 1 to 3 in sweep order. Each step
	 * adds two jittered missiles, and true is returned only at step 3, so the item is removed
	 * then.
	 */
	private boolean queueEffect(byte x, byte y, byte mode)
	{
		int offsetLevel = 0;
		switch (mode)
		{
		case 0:
			// Moving down, the first call reaches tile 0 at cursorY 10, so tile 0 gets only steps
			// 2 and 3; tile 1 gets 30, 40, 50 for steps 1 to 3.
			if (cursorY - y * 30 == 0)
			{
				offsetLevel = 1;
			}
			else if (cursorY - y * 30 == 10)
			{
				offsetLevel = 2;
			}
			else
			{
				if (cursorY - y * 30 != 20)
				{
					return false;
				}
				offsetLevel = 3;
			}
			byte jitter = (byte)Mid.gameScreen.randomInt(5);
			animations.addElement(new Missile((byte)2, x * 30 + 12 + jitter, y * 30 + offsetLevel * 10 + jitter));
			jitter = (byte)Mid.gameScreen.randomInt(5);
			animations.addElement(new Missile((byte)2, x * 30 + 24 + jitter, y * 30 + offsetLevel * 10 + jitter));
			if (offsetLevel == 3)
			{
				return true;
			}
			break;
		case 1:
			// Moving left, a tile is entered at x*30 + 20, so x*30 + 20, + 10 and + 0 give steps 1
			// to 3.
			if (cursorX - x * 30 == 20)
			{
				offsetLevel = 1;
			}
			else if (cursorX - x * 30 == 10)
			{
				offsetLevel = 2;
			}
			else
			{
				if (cursorX - x * 30 != 0)
				{
					return false;
				}
				offsetLevel = 3;
			}
			jitter = (byte)Mid.gameScreen.randomInt(5);
			animations.addElement(new Missile((byte)2, (x + 1) * 30 - offsetLevel * 10 + jitter, y * 30 + 12 + jitter));
			jitter = (byte)Mid.gameScreen.randomInt(5);
			animations.addElement(new Missile((byte)2, (x + 1) * 30 - offsetLevel * 10 + jitter, y * 30 + 24 + jitter));
			if (offsetLevel == 3)
			{
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * The caller must pass coordinates on the map, since the index goes straight into tiles.
	 */
	private boolean isImpassable(byte x, byte y)
	{
		switch (tiles[x + y * width])
		{
		case 4:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Only priority-0 orders are counted: SIDE_B orders add to primaryOrderCount and all others to
	 * secondaryOrderCount. updateTurnState compares these counts with completed orders.
	 */
	public final void addOrder(Mission order)
	{
		orders.addElement(order);
		if (order.delay == 0)
		{
			if (order.player == GameScreen.axisSide)
			{
				primaryOrderCount++;
			}
			else
			{
				secondaryOrderCount++;
			}
		}
	}

	public final void clearDirty()
	{
		for (int i = 0; i < dirtyTiles.length; i++)
		{
			dirtyTiles[i] = 0;
		}
	}

	/**
	 * Flags each cell the unit can reach within moveRange, by reachMap, from which at least one
	 * target is in range. Entries below 0 are skipped, and the flags are not cleared first.
	 */
	public final void markReachable(GameUnit unit)
	{
		if (unit == null || unit.reachMap == null)
		{
			return;
		}
		for (int idx = 0; idx < unit.reachMap.length; idx++)
		{
			byte cost = unit.reachMap[idx];
			if (cost < 0 || cost > unit.moveRange)
			{
				continue;
			}
			byte x = (byte)(idx % width);
			byte y = (byte)(idx / width);
			Vector targets = getReachableCells(unit, x, y, true);
			if (targets.size() > 0)
			{
				dirtyTiles[x + y * width] = 1;
			}
		}
	}

	public final Vector getTargetsInRange(GameUnit target, GameUnit unit)
	{
		Vector result = new Vector();
		// Quick reject: with attackRange 2 and moveRange 3 the range is 5, so a unit 6 columns
		// away gives an empty list.
		byte range = (byte)(target.attackRange + target.moveRange);
		if (unit.column < target.column - range || unit.column > target.column + range
				|| unit.row < target.row - range || unit.row > target.row + range)
		{
			return result;
		}
		if (target.reachMap == null)
		{
			// The move-cost map is built once and cached on target for later calls.
			target.reachMap = Mid.gameScreen.computeMoveCostMap(target.column, target.row, target);
		}
		for (int idx = 0; idx < target.reachMap.length; idx++)
		{
			byte cost = target.reachMap[idx];
			if (cost < 0 || cost > target.moveRange)
			{
				continue;
			}
			byte x = (byte)(idx % width);
			byte y = (byte)(idx / width);
			if (x < unit.column - target.attackRange || x > unit.column + target.attackRange
					|| y < unit.row - target.attackRange || y > unit.row + target.attackRange)
			{
				continue;
			}
			// A cell counts only when it lies within the target's attackRange box around unit and
			// the line back to it is clear in mode 2.
			if (!canMoveTo(unit.column, unit.row, x, y, (byte)2, false))
			{
				continue;
			}
			result.addElement(new byte[]{x, y});
		}
		return result;
	}

	/**
	 * Marks every unfinished delay-0 order of the side as finished.
	 */
	public final void finishOrders(byte side)
	{
		for (int i = 0; i < orders.size(); i++)
		{
			Mission order = (Mission)orders.elementAt(i);
			if (order.player != side || order.delay != 0)
			{
				continue;
			}
			if (order.finished)
			{
				continue;
			}
			order.finish();
		}
	}

	/**
	 * Win or loss follows from two conditions: all priority-0 orders of one side completed, or a
	 * turn order done. Menu.exitOnClose keeps the popup from being set twice. After the order check,
	 * the turn check can overwrite the game state.
	 */
	public final void updateTurnState()
	{
		byte playerRemaining;
		byte enemyRemaining;
		boolean playerHas = false;
		boolean enemyHas = false;
		// With currentSide allied, the current side's remaining count is secondaryOrderCount;
		// otherwise primaryOrderCount. Each finished delay-0 order then lowers its side's count,
		// and the has flags keep a side that started with no orders from winning at 0. For
		// example, two counted orders, both finished, give state 8.
		if (orders.size() > 0)
		{
			if (GameScreen.currentSide == GameScreen.alliedSide)
			{
				playerRemaining = secondaryOrderCount;
				enemyRemaining = primaryOrderCount;
				if (playerRemaining > 0)
				{
					playerHas = true;
				}
				if (enemyRemaining > 0)
				{
					enemyHas = true;
				}
			}
			else
			{
				playerRemaining = primaryOrderCount;
				enemyRemaining = secondaryOrderCount;
				if (playerRemaining > 0)
				{
					playerHas = true;
				}
				if (enemyRemaining > 0)
				{
					enemyHas = true;
				}
			}
			for (int idx = 0; idx < orders.size(); idx++)
			{
				Mission order = (Mission)orders.elementAt(idx);
				if (!order.finished || order.delay != 0)
				{
					continue;
				}
				if (order.player == GameScreen.currentSide)
				{
					playerRemaining--;
				}
				else
				{
					enemyRemaining--;
				}
			}
			if (playerRemaining == 0 && playerHas)
			{
				GameScreen.setState((byte)8);
				Menu.hasSavedGame = true;
				if (!Menu.exitOnClose)
				{
					Menu.exitOnClose = true;
					Menu.showInfoPopup(TextResources.victory, TextResources.winHint);
				}
			}
			else if (enemyRemaining == 0 && enemyHas)
			{
				GameScreen.setState((byte)9);
				Menu.hasSavedGame = false;
				if (!Menu.exitOnClose)
				{
					Menu.exitOnClose = true;
					Menu.showInfoPopup(TextResources.defeat, TextResources.loseHint);
				}
			}
		}
		// playerTurn is checked before enemyTurn and only one of them is acted on; a win also
		// finishes the current side's counted orders.
		if (playerTurn.finished)
		{
			if (playerTurn.player == GameScreen.currentSide)
			{
				GameScreen.setState((byte)8);
				Menu.hasSavedGame = true;
				if (!Menu.exitOnClose)
				{
					Menu.exitOnClose = true;
					Menu.showInfoPopup(TextResources.victory, TextResources.winHint);
				}
				finishOrders(GameScreen.currentSide);
			}
			else
			{
				GameScreen.setState((byte)9);
				Menu.hasSavedGame = false;
				if (!Menu.exitOnClose)
				{
					Menu.exitOnClose = true;
					Menu.showInfoPopup(TextResources.defeat, TextResources.loseHint);
					return;
				}
			}
		}
		else if (enemyTurn.finished)
		{
			if (enemyTurn.player == GameScreen.currentSide)
			{
				GameScreen.setState((byte)8);
				Menu.hasSavedGame = true;
				if (!Menu.exitOnClose)
				{
					Menu.exitOnClose = true;
					Menu.showInfoPopup(TextResources.victory, TextResources.winHint);
				}
				finishOrders(GameScreen.currentSide);
			}
			else
			{
				GameScreen.setState((byte)9);
				Menu.hasSavedGame = false;
				if (!Menu.exitOnClose)
				{
					Menu.exitOnClose = true;
					Menu.showInfoPopup(TextResources.defeat, TextResources.loseHint);
				}
			}
		}
	}
}
