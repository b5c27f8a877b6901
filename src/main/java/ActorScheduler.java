import java.util.Vector;

/**
 * This class controls the order of updates of the game units, layer by layer.
 */
public final class ActorScheduler
{
	public Vector layers = new Vector(); // one Vector of GameUnits per layer
	public Vector[] layerBuckets = new Vector[10];
	public byte currentLayer = 0;	// highest layer that is updated
	public GameUnit owner;	// unit that is kept first in its layer
	public short tickCount = 0;

	public ActorScheduler(GameUnit owner) {
		this.owner=owner;
		tickCount = 0;
		for (int i=0;i<layerBuckets.length;i++)
		layerBuckets[i]=null;
	}

	// Register a game unit in the given layer.
	public final void add(GameUnit unit, byte layer)
	{
		// A layer index at or beyond the current count only appends one new layer; skipping
		// indices puts the unit at the next free index, not the one asked for.
		if (this.layers.size()<=layer)
		{
			// Layer does not exist yet: append a new one holding this unit
			Vector layerUnits=new Vector(); // GameUnit objects in this layer
			this.layers.addElement(layerUnits);
			layerUnits.addElement(unit);
		}
		else
		{
			Vector layerUnits=(Vector)this.layers.elementAt(layer);
			// A unit is kept at most once per layer.
			if (!layerUnits.contains(unit))
			{
				if (unit==this.owner) // the owner always goes first in its layer
				layerUnits.insertElementAt(unit,0);
				else layerUnits.addElement(unit);
			}
		}
	}

	// Updates all units from currentLayer down to layer 0 and removes finished ones.
	// When the owner finishes, the next layer is unlocked.
	// Returns true if more than 250 ticks have passed, there are no layers, or all updated layers are empty.
	public final boolean tick()
	{
		this.tickCount++;
		// The tick limit ends a run of 250 ticks even while units are still active.
		if (this.tickCount>250) {
			return true;
		}
		Vector layerUnits;
		int j;
		GameUnit unit;
		if (this.layers.size()==0)
		{
			return true;
		}
		// Layers are updated from the highest unlocked one down to 0, so lower layers run after
		// the higher ones in each tick.
		for (byte k=this.currentLayer;k>=0;k--)
		{
			layerUnits=(Vector)this.layers.elementAt(k);
			for (j=0;j<layerUnits.size();j++)
			{
				unit=(GameUnit)layerUnits.elementAt(j);
				if (unit.updateUnits(k)) // true when the unit has finished
				{
					layerUnits.removeElementAt(j);
					// j is stepped back so the unit moved into the removed slot is not skipped.
					j--;
					// The owner finishing unlocks one more layer, but only if that layer exists.
					if (unit==this.owner && this.currentLayer+1<this.layers.size()) {
						this.currentLayer++;
					}
				}
			}
		}
		// Only unlocked layers are checked, so units waiting in locked layers do not keep the run
		// going.
		for (int k=this.currentLayer;k>=0;k--) {
			if ((layerUnits=(Vector)this.layers.elementAt(k)).size()>0) {
				return false;
			}
		}
		return true;
	}

	// Release all references.
	public final void dispose()
	{
		this.layers.removeAllElements();
		this.layers=null;
		for (int i=0;i<layerBuckets.length;i++)
		layerBuckets[i]=null;
		this.layerBuckets=null;
		this.owner=null;
	}

	// Average screen position of the units in currentLayer, using the first busy AnimatedUnit of each; null if none
	public final int[] averageLayerPosition()
	{
		Vector layer=(Vector)this.layers.elementAt(this.currentLayer);
		GameUnit unit;
		AnimatedUnit kit;
		int x=0,y=0,c=0;
		for (int i=0;i<layer.size();i++)
		{
			unit=(GameUnit)layer.elementAt(i);
			// Only the first busy AnimatedUnit of each unit counts, so every unit adds at most one
			// sample.
			for (int j=0;j<unit.units.length;j++)
			if ((kit=unit.units[j]).busy)
			{
				x+=GameScreen.fixedToInt(kit.posX);
				y+=GameScreen.fixedToInt(kit.posY);
				c++;
				break;
			}
		}
		// For example, samples at (10,20) and (30,40) give {20,30}; integer division rounds down
		// for positive sums.
		if (c!=0)
		return new int[] {x/c,y/c};
		else
		return null;
	}
}
