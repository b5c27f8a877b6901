import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One objective for one player. The targets vector holds a single element whose type depends on
 * kind: an Integer packed position for kind 0, a Unit for kind 1, nothing for kind 2.
 */
public class Mission
{
	byte action;
	byte player;
	static TileMap map;
	byte kind;             // 0 = tile target, 1 = unit target, 2 = no target
	byte targetX = -1;
	byte targetY = -1;
	byte hitCount = 0;
	boolean finished = false;
	byte delay;
	byte threshold;        // number of consecutive checks the target tile is occupied before completion
	Vector targets = new Vector(1);            // Target unit or packed target tile position

	public Mission(Unit target, byte action, byte player, byte delay)
	{
		kind = 1;
		this.action = action;

		targets.addElement(target);

		this.player = player;

		this.delay = delay;
	}

	public Mission(byte dest_x, byte dest_y, byte threshold, byte action, byte player, byte delay)
	{
		kind = 0;
		this.action = action;
		this.threshold = threshold;

		// x goes in the low byte and y in the next one; for example (3,5) becomes 3 | 1280 = 1283.
		// A negative x would sign-extend over y, so x must be 0 to 127.
		Integer key = new Integer(dest_x | (dest_y << 8));
		targets.addElement(key);

		this.player = player;

		this.delay = delay;
	}

	public Mission(byte player)
	{
		this.kind = 2;
		this.action = 0;
		this.player = player;
		this.delay = 0;
	}

	private String actionMessage()
	{
		switch (action)
		{
			// Advance to the next phase
			case 1:
			{
				if (player == GameScreen.currentSide)
				{
					// The phase advances only for the side whose turn it is.
					map.bonusCount++;

					return TextResources.airstrikeAvailableText + " \n\n";
				}

				break;
			}
			case 2:
			{
				// The next startPlayerTurn opens the reinforcement menu
				Mid.gameScreen.reinforcementPending = true;

				return TextResources.endTurnText + " \n\n";
			}

			// Special action
			case 3:
			{
				// Move the unit at the mission tile to the target position
				GameUnit u = map.getOtherUnitAt(getX(), getY());

				if (u != null)
				{
					// playerUnits is keyed by the same packed position, so the unit must be
					// removed under its old key and stored under its new one.
					Integer key = new Integer(u.column | (u.row << 8));

					map.playerUnits.remove(key);

					GameUnit newUnit = new GameUnit(targetX, targetY, u.kind, u.side, map.width);

					// Remove sprite from old unit
					u.dispose();

					newUnit.column = targetX;
					newUnit.row = targetY;

					key = new Integer(newUnit.column | (newUnit.row << 8));

					map.playerUnits.put(key, newUnit);

					// The next startPlayerTurn shows the next tutorial page
					GameScreen.tutorialPagePending = true;
					Mid.gameScreen.advanceTurn();
				}

				break;
			}
		}

		return "";
	}

	private byte rewardCode()
	{
		if (this.player == GameScreen.currentSide)
		{
			// Only the side whose turn it is gets a bonus; otherwise 0.
			return GameScreen.moraleBonus(kind);
		}

		return 0;
	}

	private String statusMessage()
	{
		switch (kind)
		{
			case 0:
				return targetName() + TextResources.capturedText + "! \n\n";
			case 1:
				return targetName() + TextResources.destroyedText + "! \n\n";
			case 2:
				return TextResources.allText + " " + TextResources.enemiesText + " " + TextResources.destroyedText + "! \n\n";
		}

		return TextResources.mission + " " + TextResources.completeText + "! \n\n";
	}

	public void draw(Graphics g, Renderer r)
	{
		if (kind != 2)
		{
			drawHighlight(g, r, getX(), getY());
		}
	}

	private void drawHighlight(Graphics g, Renderer r, byte x, byte y)
	{
		if (!finished)
		{
			int clipLeft;
			int spOffset;
			// Tiles are 30 pixels, and 15 centres on the tile. The image holds two halves side by
			// side, so width >> 2 is half of one half. For a 40-wide image at x = 2 with offset 0,
			// the clip starts at 60 + 15 - 10 = 65 and is 20 wide.
			clipLeft = (x * 30) - r.cameraX + 15 - (GameScreen.objectiveImage.getWidth() >> 2);
			spOffset = 0;

			// Select the other half of the objective image for the axis side
			if (player == GameScreen.axisSide)
			{
				spOffset = (GameScreen.objectiveImage.getWidth() >> 1);
			}

			g.setClip(clipLeft, (y * 30) - r.cameraY + 15 - (GameScreen.objectiveImage.getHeight() >> 1), (GameScreen.objectiveImage.getWidth() >> 1), GameScreen.objectiveImage.getHeight());
			// For the axis side the image shifts left by half its width, so its right half falls
			// inside the clip.
			g.drawImage(GameScreen.objectiveImage, (x * 30) - r.cameraX + 15 - (GameScreen.objectiveImage.getWidth() >> 2) - spOffset, (y * 30) - r.cameraY + 15 - (GameScreen.objectiveImage.getHeight() >> 1), (Graphics.TOP | Graphics.LEFT));
		}
	}

	private String targetName()
	{
		Unit t = map.getTileInfo(getX(), getY());

		if (t != null)
		{
			return t.toString() + " ";
		}
		else
		{
			return TextResources.targetText + " ";
		}
	}

	static String nameForKind(int kind)
	{
		switch (kind)
		{
			case 0:
			{
				return TextResources.captureText;
			}
			case 1:
			{
				return TextResources.destroyText + " " + TextResources.unitText;
			}
			case 2:
			{
				return TextResources.destroyText + " " + TextResources.allText + " " + TextResources.units;
			}
			default:
			{
				return "INVALID";
			}
		}
	}

	public byte getX()
	{
		switch (kind)
		{
			case 0:
				return ((Integer)targets.elementAt(0)).byteValue();
			case 1:
				return ((Unit)targets.elementAt(0)).column;

			case 2:
				return -1;
		}

		return -1;
	}

	public byte getY()
	{
		switch (kind)
		{
			case 0:
				return (byte) (((Integer)targets.elementAt(0)).intValue() >>> 8);
			case 1:
				return ((Unit)targets.elementAt(0)).row;

			case 2:
				return -1;
		}

		return -1;
	}

	public static void loadCurrent()
	{
		map = Mid.gameScreen.map;
	}

	public void finish()
	{
		finished = true;

		if (player == GameScreen.currentSide)
		{
			// Create a popup notification for mission complete
			Menu.showInfoPopup(
				TextResources.objectiveTitle,
				statusMessage() + actionMessage() +
				rewardCode() + " " + TextResources.bonusText + ".");

			Menu.resumePending = true;
		}

		map.updateTurnState();
	}

	public String toString()
	{
		String t = "";

		switch (kind)
		{
			case 0:
				t = TextResources.captureText;
				break;
			case 1:
				t = TextResources.destroyText;
				break;
		}

		return t + " ";
	}

	/**
	 * Used for kind 2: completes when the opposing side has no units left.
	 */
	public void checkDone()
	{
		if (player == GameScreen.currentSide)
		{
			if (map.enemyUnits.size() == 0)
			{
				finish();
			}
		}
		else
		{
			if (map.playerUnits.size() == 0)
			{
				finish();
			}
		}
	}

	/**
	 * Assumes kind 1; any other kind fails the Unit cast.
	 */
	public void checkExhausted()
	{
		Unit u = (Unit)targets.elementAt(0);

		if (u.health <= 0)
		{
			finish();
		}
	}

	/**
	 * Counts consecutive checks for this player with the tile occupied, and any miss resets the
	 * count. It finishes when the count equals threshold, so threshold must be at least 1.
	 */
	public void tick(Hashtable occupation, byte side)
	{
		if (side == player)
		{
			Integer key = (Integer)targets.elementAt(0);

			if (occupation.containsKey(key))
			{
				hitCount++;

				if (hitCount == threshold)
				{
					finish();
				}
			}
			else
			{
				hitCount = 0;
			}
		}
	}
}
