/*
 * Groups game units into numbered layers and runs them layer by layer. add files units, tick
 * updates every unit from currentLayer down to layer 0 and drops those whose updateUnits reports
 * finished, and centroid averages positions in the current layer. currentLayer only moves forward,
 * and only when the leader finishes. After clear the lists are null, so no other method may be
 * called.
 */
import java.util.Vector;

public class ObjectLayers {
   public Vector layers = new Vector();
   public Vector[] buckets = new Vector[10];
   short ticks;
   byte currentLayer = 0;
   GameUnit leader;

   public ObjectLayers(GameUnit leader) {
      this.ticks = 0;
      this.leader = leader;
      this.ticks = 0;
      for(int i = 0; i < this.buckets.length; ++i) {
         this.buckets[i] = null;
      }

   }

   /**
    * A missing layer is appended at the end of the list, not at index layer, so layers must be
    * added in order 0, 1, 2 for the index to match. An existing layer ignores a unit it already
    * holds and puts the leader first.
    */
   public void add(GameUnit unit, byte layer) {
      if(this.layers.size() <= layer) {
         Vector newLayer = new Vector();
         this.layers.addElement(newLayer);
         newLayer.addElement(unit);
      } else {
         Vector existing = (Vector)this.layers.elementAt(layer);
         if(!existing.contains(unit)) {
            if(unit == this.leader) {
               existing.insertElementAt(unit, 0);
            } else {
               existing.addElement(unit);
            }
         }
      }

   }

   public void clear() {
      this.layers.removeAllElements();
      this.layers = null;
      for(int i = 0; i < this.buckets.length; ++i) {
         this.buckets[i] = null;
      }

      this.buckets = null;
      this.leader = null;
   }

   /**
    * Each unit counts only its first busy figure. For example, figures at (10, 20) and (31, 40)
    * give (20, 30) after integer division. Returns null when no figure is busy.
    */
   public int[] centroid() {
      Vector layer = (Vector)this.layers.elementAt(this.currentLayer);
      int sumX = 0;
      int sumY = 0;
      int count = 0;

      for(int i = 0; i < layer.size(); ++i) {
         GameUnit unit = (GameUnit)layer.elementAt(i);

         for(int j = 0; j < unit.units.length; ++j) {
            AnimatedUnit figure = unit.units[j];
            if(figure.busy) {
               sumX += GameScreen.fixedToInt(figure.posX);
               sumY += GameScreen.fixedToInt(figure.posY);
               ++count;
               break;
            }
         }
      }

      if(count != 0) {
         return new int[]{sumX / count, sumY / count};
      } else {
         return null;
      }
   }

   /**
    * Returns true when the group is done: after 250 ticks, with no layers, or when layers 0 to
    * currentLayer are all empty.
    */
   public boolean tick() {
      ++this.ticks;
      if(this.ticks > 250) {
         return true;
      } else if(this.layers.size() == 0) {
         return true;
      } else {
         for(byte layerIndex = this.currentLayer; layerIndex >= 0; --layerIndex) {
            Vector layer = (Vector)this.layers.elementAt(layerIndex);

            for(int i = 0; i < layer.size(); ++i) {
               GameUnit unit = (GameUnit)layer.elementAt(i);
               if(unit.updateUnits(layerIndex)) {
                  layer.removeElementAt(i);
                  // Step back so the element that slid into slot i is not skipped.
                  --i;
                  // The newly opened layer starts updating on the next tick, because this loop
                  // began at the old index.
                  if(unit == this.leader && this.currentLayer + 1 < this.layers.size()) {
                     ++this.currentLayer;
                  }
               }
            }
         }

         for(int layerIndex = this.currentLayer; layerIndex >= 0; --layerIndex) {
            if(((Vector)this.layers.elementAt(layerIndex)).size() > 0) {
               return false;
            }
         }

         return true;
      }
   }
}
