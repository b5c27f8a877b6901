/*
 * Holds actors in an ordered list of layers, runs their per-tick updates and reports when the
 * sequence is finished. add builds layers on demand and puts the player first in its layer. update
 * walks from currentLayer down to layer 0, drops units whose updateUnits returns true, and raises
 * currentLayer by one when the player is dropped. getAverageTarget reads only the current layer,
 * and clear nulls all state, so it must be the last call.
 */
import java.util.Vector;

/**
 * Groups actors into ordered layers and updates them; the next layer is unlocked when the player actor finishes.
 */
public final class SpriteLayers {
   /** One Vector of actors per layer */
   public Vector layers = new Vector();
   /** Ten slots, only ever cleared */
   public Vector[] buckets = new Vector[10];
   byte currentLayer = 0;
   GameUnit player;
   short ticks = 0;

   public SpriteLayers(GameUnit player) {
      this.player = player;
      this.ticks = 0;

      for(int i = 0; i < this.buckets.length; ++i) {
         this.buckets[i] = null;
      }

   }

   /**
    * When layer is at or beyond the current size, exactly one Vector is appended, so e lands at
    * index size() rather than at layer; with no layers and layer 2, e goes into layer 0.
    */
   public final void add(GameUnit e, byte layer) {
      if (this.layers.size() <= layer) {
         Vector v = new Vector();
         this.layers.addElement(v);
         v.addElement(e);
      } else {
         Vector v;
         if (!(v = (Vector)this.layers.elementAt(layer)).contains(e)) {
            if (e == this.player) {
               v.insertElementAt(e, 0);
            } else {
               v.addElement(e);
            }
         }
      }

   }

   public final boolean update() {
      ++this.ticks;
      // After 250 calls, update reports the sequence as done whether or not actors remain.
      if (this.ticks > 250) {
         return true;
      } else if (this.layers.size() == 0) {
         return true;
      } else {
         byte i;
         // Layers above currentLayer are skipped until the player's removal unlocks the next one.
         for(i = this.currentLayer; i >= 0; --i) {
            Vector _v = (Vector)this.layers.elementAt(i);

            for(int j = 0; j < _v.size(); ++j) {
               GameUnit a;
               if ((a = (GameUnit)_v.elementAt(j)).updateUnits(i)) {
                  _v.removeElementAt(j);
                  // Stepping j back keeps the actor that shifted into slot j from being skipped.
                  --j;
                  if (a == this.player && this.currentLayer + 1 < this.layers.size()) {
                     ++this.currentLayer;
                  }
               }
            }
         }

         // The sequence counts as finished only when layers 0 through currentLayer are all empty.
         for(int k = this.currentLayer; k >= 0; --k) {
            Vector layerActors;
            if ((layerActors = (Vector)this.layers.elementAt(k)).size() > 0) {
               return false;
            }
         }

         return true;
      }
   }

   public final void clear() {
      this.layers.removeAllElements();
      this.layers = null;

      for(int i = 0; i < this.buckets.length; ++i) {
         this.buckets[i] = null;
      }

      this.buckets = null;
      this.player = null;
   }

   public final int[] getAverageTarget() {
      Vector v = (Vector)this.layers.elementAt(this.currentLayer);
      int x = 0;
      int y = 0;
      int count = 0;

      for(int i = 0; i < v.size(); ++i) {
         GameUnit a = (GameUnit)v.elementAt(i);

         // Each actor adds only its first busy unit's position; actors with no busy unit are not
         // counted, and with none counted the result is null.
         for(int j = 0; j < a.units.length; ++j) {
            AnimatedUnit s;
            if ((s = a.units[j]).busy) {
               x += GameScreen.fixedToInt(s.posX);
               y += GameScreen.fixedToInt(s.posY);
               ++count;
               break;
            }
         }
      }

      if (count != 0) {
         // Integer division truncates, so x values 3 and 4 average to 3.
         return new int[]{x / count, y / count};
      } else {
         return null;
      }
   }
}
