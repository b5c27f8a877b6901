/*
 * Draws one unit from a horizontal sprite strip and runs its queued orders. Orders wait in
 * pendingEvents keyed by a byte time. Each tick the caller passes a time to processEvents, which
 * steps flying projectiles and advances the first order queued for that time. Those orders change
 * posX, posY, heading, state and frameIndex. draw then steps the frame counter, maps state, type,
 * heading and frameIndex to an index into timeline, and clips the strip to the columns of that one
 * frame.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite-strip actor for one unit. The state code (0..6) picks the animation, and the
 * figure type picks the frame layout.
 */
public final class AnimatedUnit {
    /**
     * State code read by currentFrame and draw. Orders set 0 while moving, 1 when a shot leaves, 2
     * when hit and 4 once the hit ends. processEvents sets the resting value 3 when no order is
     * due, and 5 and 6 are short transitions used only by types 1 and 2.
     */
    public byte state = 3;
    public byte type;
    public byte side;
    public GameUnit unit;
    public Image sprite;
    /**
     * Maps a Byte time to a Vector of UnitOrder objects. Within one time only the first order
     * advances per call, and later ones wait until it finishes.
     */
    public Hashtable pendingEvents = new Hashtable();
    
    /**
     * Missiles this unit fired that are still flying. processEvents keeps the unit busy while any
     * remain.
     */
    public Vector projectiles = new Vector();
    
    /**
     * Position in the fixed-point form made by GameScreen.toFixed. draw converts it back and
     * treats posX as the horizontal centre and posY as the bottom of the sprite.
     */
    public int posX, posY, heading;
    public byte shotCount = 0, speed;
    public static Random random = new Random();
    
    /**
     * Step within the current animation. draw advances or rewinds it, and orders reset it when
     * they change state.
     */
    public byte frameIndex=0;
    
    /**
     * Pixel offsets inside a 30-pixel tile, used by randomOffsets to scatter the figures of a
     * group. Every value lies between 6 and 29.
     */
    public static final Object[] offsetsA = new Object[]{
            new byte[]{15,18}, new byte[]{15,24}, new byte[]{12,21}, new byte[]{18,21},
    };
    public static final  Object[] offsetsB = new Object[]{
            new byte[]{9,15}, new byte[]{21,15},
            new byte[]{9,27}, new byte[]{21,27}
    };
    public static final Object[] offsetsC = new Object[]{
            new byte[]{6,12}, new byte[]{15,12}, new byte[]{24,12},
            new byte[]{6,21},                    new byte[]{24,21},
            new byte[]{6,29}, new byte[]{15,29}, new byte[]{24,29}
    };
    
    /**
     * Set whenever an order is added or work remains. Cleared only when processEvents finds
     * neither orders for the given time nor projectiles.
     */
    public boolean busy;
    
    /**
     * Left pixel offset of each frame in the strip. Walking frames repeat in groups of four such
     * as 0,12,23,12, where the fourth entry reuses the second frame, and draw detects that repeat
     * to find where a frame ends. These tables have 59 or 50 entries, matching the largest index
     * currentFrame gives for types 0 and 3 (58) or for types 1 and 2 (49).
     */
    public static final short[] sniperAmericanFrames = {0,12,23,12,34,45,57,45,69,80,89,80,101,111,121,111,131,142,153,142,165,175,185,175,194,204,214,204,225,236,248,236,261,273,284,296,316,334,362,374,392,403,414,435,456,474,500,513,534,549};
    public static final short[] sniperGermanFrames = {0,11,23,11,34,46,60,46,75,86,97,86,107,117,127,117,137,148,158,148,169,181,193,181,206,217,228,217,241,252,263,252,275,287,297,310,330,349,376,388,406,417,428,449,470,488,514,527,548,560};
    public static final short[] bazookaGermanFrames = {0,13,27,13,40,55,71,55,89,107,126,107,142,154,167,154,179,191,202,191,212,226,242,226,256,272,289,272,307,317,329,317,342,352,362,372,383,395,410,427,445,462,474,485,496,506,516,527,540,553,566,583,601,618,629,642,657,673,690};
    public static final short[] soldierAmericanFrames = {0,12,25,12,37,49,61,49,74,85,95,85,104,113,123,113,132,143,155,143,168,181,194,181,207,218,230,218,243,254,264,254,275,285,295,304,315,327,341,354,368,380,391,401,411,420,429,438,451,462,472,486,501,514,525,536,550,560,571};
    public static final short[] soldierGermanFrames = {0,12,25,12,37,49,61,49,73,84,94,84,104,113,123,113,132,142,153,142,166,179,192,179,205,216,228,216,241,252,262,252,273,282,292,301,311,322,335,348,363,374,385,395,405,414,423,432,445,456,466,480,495,508,519,530,542,552,564};
    public static final short[] bazookaAmericanFrames = {0,11,24,11,35,48,61,48,75,90,106,90,124,136,149,136,161,174,185,174,195,209,225,209,239,254,271,254,289,300,313,300,326,337,347,356,367,379,394,411,428,446,458,469,480,490,500,511,524,537,550,567,585,602,613,626,642,657,675};
    public static final short[] machineGunGermanFrames = {0,10,22,10,34,45,59,45,75,92,109,92,126,139,154,139,167,180,191,180,202,215,230,215,243,261,279,261,296,307,321,307,337,347,356,369,391,414,444,462,483,494,503,519,544,566,596,615,638,655};
    public static final short[] machineGunAmericanFrames = {0,13,25,13,38,50,62,50,76,92,109,92,124,141,158,141,174,185,196,185,209,223,239,223,253,270,288,270,304,321,336,321,350,360,369,382,404,427,457,475,496,507,516,532,557,580,610,629,652,663};
    
    /**
     * Twelve offsets per vehicle strip: one frame for each of the eight directions, then the hit
     * frames at indices 8 to 11.
     */
    public static final short[] stuartFrames = {0,12,33,56,77,89,109,131,152,173,194,215};
    public static final short[] shermanFrames = {0,15,38,61,83,99,121,143,164,188,212,236};
    public static final short[] pumaFrames = {0,10,33,61,83,93,113,140,160,188,216,244};
    public static final short[] panzerFrames = {0,17,45,76,103,121,147,178,205,237,269,301};
    
    /**
     * Offset table from pickRows. It is null if unit.kind is outside 0 to 5.
     */
    public short[] timeline;
    
    /**
     * Returns the strip index dir + framesPerDirection*direction + base. direction is the heading
     * sector, forced to 0 in states 2 and 4 so those frames do not depend on facing. dir is
     * usually frameIndex.
     */
    public final byte currentFrame() {
    	int direction=0;
        if(state!=4&&state!=2) {
            // facing angle split into eight direction sectors
            if(heading<386039 && heading>=25735) {
                // Each sector spans about 51470 units of heading. Anything below 25735 or at or
                // above 386039 wraps into sector 2.
                if(heading>=25735 && heading<77208) direction=3;
                else if(heading>=77208 && heading<128678) direction=4;
                else if(heading>=128678 && heading<180152) direction=5;
                else if(heading>=180152 && heading<231622) direction=6;
                else if(heading>=231622 && heading<283095) direction=7;
                else if(heading>=283095 && heading<334565) direction=0;
                else if(heading>=334565 && heading<386039) direction=1;
            }
            else direction=2;
        }

        byte dir=0;
        int framesPerDirection=0;
        int base=0;
        // Each base starts a block of the strip. Types 0 and 3 use 0..31 for walking, 32..55 for
        // firing and 56..58 for hit frames. Types 1 and 2 use 0..31 for walking, 32..47 for firing
        // and 48..49 for hit frames. Types 4 and 5 have one frame per direction at 0..7 and hit
        // frames at 8..11.
        switch(state) {
            case 0:
                dir = frameIndex;
                framesPerDirection = (type!=4&&type!=5)?4:1;
                base = 0;
                break;
            case 1:
                if(type!=2&&type!=1&&type!=4&&type!=5) {dir=frameIndex; framesPerDirection=3; base=32;}
                else if(type!=4&&type!=5) {dir=frameIndex; framesPerDirection=2; base=32;}
                else {dir=0; framesPerDirection=1; base=0;}
                break;
            case 2:
                dir = frameIndex;
                framesPerDirection = 0;
                if(type!=2&&type!=1&&type!=4&&type!=5) base=56;
                else if(type!=4&&type!=5) base=48;
                else base=8;
                break;
            case 3:
                // Resting frame: types 0 and 3 show their first walking frame for the direction,
                // types 1 and 2 the second firing frame, and types 4 and 5 their single direction
                // frame.
                if(type!=2&&type!=1&&type!=4&&type!=5) {dir=0; framesPerDirection=4; base=0;}
                else if(type!=4&&type!=5) {dir=1; framesPerDirection=2; base=32;}
                else {dir=0; framesPerDirection=1; base=0;}
                break;
            case 4:
                // Types 4 and 5 alternate frames 10 and 11 after a hit, because draw toggles
                // frameIndex between 0 and 1 in state 4. The other types hold their last hit
                // frame.
                if(type!=2&&type!=1&&type!=4&&type!=5) {dir=0; framesPerDirection=0; base=58;}
                else if(type!=4&&type!=5) {dir=0; framesPerDirection=0; base=49;}
                else {dir=frameIndex; framesPerDirection=0; base=10;}
                break;
            case 5:
            case 6:
                dir = frameIndex;
                framesPerDirection = 2;
                base = 32;
                break;
        }
    	// Example: state 0, type 0, frameIndex 2 and heading 100000 give direction 4 and index 2 +
    	// 4*4 + 0 = 18.
    	return (byte)(dir + framesPerDirection*direction + base);
    }
    
    /**
     * unit must be assigned before pickRows, which reads unit.kind and unit.side.
     */
    public AnimatedUnit(GameUnit unit, int posX, int posY, Image loadImage, byte type, byte speed, byte side) {
        this.unit = unit;
        timeline = pickRows();
        
        this.posX = GameScreen.toFixed(posX);
        this.posY = GameScreen.toFixed(posY);
        this.sprite = loadImage;
        this.speed = speed;
        this.type = type;
        this.side = side;
        // shots fired per attack order
        switch(type) {
            case 0:
                this.shotCount = 3;
                break;
            case 1:
                this.shotCount = 1;
                break;
            case 2:
                this.shotCount = 8;
                break;
            case 3:
                this.shotCount = 1;
                break;
            case 4:
            case 5:
            	this.shotCount = 1;
            	break;
        }
    }
    
    /**
     * Appends e to the list for time delay, creating the list on first use, and registers the unit
     * with GameScreen.moveAction for that time. Several orders for one time run one after another
     * in the order they were added.
     */
    public final void addEvent(UnitOrder e, byte delay) {
        // Hashtable compares keys with equals, so a new Byte of the same value finds the existing
        // entry.
        Byte theTime = new Byte(delay);
        Vector events;
        if ((events = (Vector)pendingEvents.get(theTime))==null) {
            events = new Vector();
            events.addElement(e);
            pendingEvents.put(theTime, events);
        } else {
            events.addElement(e);
        }
        GameScreen.moveAction.add(unit, delay);
        busy = true;
    }
    /**
     * Targets tile (xx, yy) plus a random offset chosen by figure%3. Example: xx 2, yy 1 and an
     * offset of {15,18} give pixel (75, 48), which is then converted to fixed point.
     */
    public final void moveTo(byte xx, byte yy, byte figure, byte delay) {
        byte[] offset = randomOffsets(figure);
        addEvent(new UnitOrder(this, GameScreen.toFixed(xx*30 + offset[0]), GameScreen.toFixed(yy*30 + offset[1])), delay);
    }
    
    /**
     * Runs one tick for time. It returns true, and clears busy, only when no list exists for time
     * and no projectile is flying. Otherwise it returns false.
     */
    public final boolean processEvents(byte time) {
        Byte theTime = new Byte(time);
        Vector events;
        if ((events = (Vector)pendingEvents.get(theTime))!=null||projectiles.size()>0) {
            busy = true;
            // i-- after a removal keeps the next projectile from being skipped when the vector
            // shifts down.
            for (int i=0; i<projectiles.size(); i++) {
                Missile shell;
                if ((shell =(Missile)projectiles.elementAt(i)).update()) {
                    // A finished homing shell drops every pending order of its target and queues a
                    // hit order for the target at this same time.
                    if (shell.isHoming) {
                    	shell.target.pendingEvents.clear();
                        shell.target.addEvent(new UnitOrder(shell.target), time);
                    }
                    projectiles.removeElementAt(i);
                    Renderer.effects.removeElement(shell);
                    i--;
                }
            }
            
            // No orders for this time but projectiles still fly. The unit goes back to resting
            // unless it is in a hit state, and types 1 and 2 also restart at frameIndex 0.
            if(events==null) {
            	if(state==4||state==2);
            	else if(type==2||type==1) {
            		frameIndex=0;
            		state=3;
            	}
            	else
                	state=3;
            }
            else if (events.size()>0) {
                UnitOrder frontEvent;
                // advance returns true when the order is complete. The order then leaves the list,
                // and the next one starts on a later call.
                if ((frontEvent = (UnitOrder)events.firstElement()).advance()) {
                    events.removeElementAt(0);
                }
            } else {
                // Empty list: the key is removed so a later call with this time finds no entry.
                // Types 1 and 2 enter state 5, which draw turns into state 3 after two frame
                // steps.
                pendingEvents.remove(theTime);
                if(state==4||state==2);
            	else if(type==2||type==1) {
                    frameIndex=0;
                    state=5;
            	}
                else
                	state=3;
            }
            return false;
        } else {
            busy = false;
            return true;
        }
    }
    
    /**
     * Steps the animation, then draws only the current frame. The clip is the frame's width,
     * centred on posX and ending at posY.
     */
    public final void draw(Graphics g, Renderer r) {
        // Frame counters step only while blink is set. Otherwise the same frame is redrawn.
        if(Mid.gameScreen.blink) {
        	switch(state) {
            	case 0:
                    frameIndex++;
                    // Vehicles have a single walking frame, so frameIndex stays 0. Other types
                    // cycle 0 to 3.
                    if(type==4||type==5)	{if(frameIndex>=1) frameIndex=0;}
                    else if(frameIndex>=4) frameIndex=0;
        		break;
        	case 1:
        		// Types 0 and 3 play firing frames 0 to 2 and then return to rest. Types 1 and 2
        		// hold frame 1 until an order changes state.
        		if(type!=2&&type!=1&&type!=4&&type!=5) {frameIndex++; if(frameIndex>=3){frameIndex=0;state=3;}}
        		else if(type!=4&&type!=5) frameIndex=1;
        		else {frameIndex=0;}
        		break;
        	case 2:
        		frameIndex++;
                // Hit frames advance and then hold the last one: 2 for types 0 and 3 and 1 for
                // types 1 and 2. Vehicles loop between 2 and 3.
                if(type!=2&&type!=1&&type!=4&&type!=5){if(frameIndex>=3) frameIndex=2;}
                else if(type!=4&&type!=5){if(frameIndex>=2) frameIndex=1;}
                else{if(frameIndex>=4) frameIndex=2;}
        		break;
        	case 4:
        		if(type==4||type==5){frameIndex++;frameIndex%=2;}
        		break;
        	case 5:
        		// Starting from frameIndex 0, the first step reaches 1, and the next step keeps
        		// frameIndex at 1 and settles in state 3.
        		frameIndex++;if(frameIndex>=2){frameIndex=1;state=3;}
        		break;
        	case 6:
        		// Plays the firing frames backwards to 0 and then switches to walking. A move
        		// order enters this state when a type 1 or 2 unit starts moving from another
        		// state.
        		frameIndex--;if(frameIndex<0){frameIndex=0;state=0;}
        		break;
        	}
        }
        
        byte fr = currentFrame();
        int start=timeline[fr];
        int width;
        
        // A frame spans from start to the next offset, and the last frame ends at the image's
        // width. While walking, a repeated offset means the next entry is not this frame's end.
        // Example with 0,12,23,12,34: index 3 has start 12, and the entry before it, 23, is
        // larger, so the frame ends at 23. Index 2 has start 23, and the next entry, 12, is
        // smaller, so the frame ends at 34.
        if(fr+1==timeline.length) width=sprite.getWidth();
        else if(fr-1<0||state!=0) width=timeline[fr+1];
        else {
            if(timeline[fr-1]>start) width=timeline[fr-1];
            else if(timeline[fr+1]<start) width=timeline[fr+2];
            else width=timeline[fr+1];
        }
        
        // Example: start 12 and end 23 give a width of 11 and a half width of 5, so the clip
        // begins 5 pixels left of the unit's screen x.
        g.setClip(GameScreen.fixedToInt(posX) - r.cameraX - ((width-start)>>1), GameScreen.fixedToInt(posY)-r.cameraY - sprite.getHeight(), width-start, sprite.getHeight());
        // Also shifting the image left by start puts strip column start at the clip's left edge.
        // The BOTTOM anchor puts the sprite's bottom on posY.
        g.drawImage(sprite, GameScreen.fixedToInt(posX) - r.cameraX-start-((width-start)>>1), GameScreen.fixedToInt(posY)-r.cameraY , Graphics.BOTTOM|Graphics.LEFT);
    }
    
    /**
     * Chooses the strip for unit.kind 0 to 5, giving the allied side the first table of each pair.
     * Any other kind yields null.
     */
    private short[] pickRows() {
    	switch(unit.kind) {
    		case 0:
    			return unit.side==GameScreen.alliedSide?soldierAmericanFrames:soldierGermanFrames;
			case 1:
				return unit.side==GameScreen.alliedSide?sniperAmericanFrames:sniperGermanFrames;
			case 2:
				return unit.side==GameScreen.alliedSide?machineGunAmericanFrames:machineGunGermanFrames;
			case 3:
				return unit.side==GameScreen.alliedSide?bazookaAmericanFrames:bazookaGermanFrames;
			case 4:
                return unit.side==GameScreen.alliedSide?stuartFrames:pumaFrames;
			case 5:
                return unit.side==GameScreen.alliedSide?shermanFrames:panzerFrames;
    	}
    	return null;
    	
    }
    
    /**
     * Returns number offsets taken from offsetsA, offsetsC and offsetsB in turn by index. Entries
     * are the table arrays themselves, so two results can be the same array. Any Throwable, such
     * as the one from a negative number, is logged and gives null.
     */
    public static final Vector getUnitPositions(byte number) {
        try {
            Vector result = new Vector(number);
            for (byte l=0; l<number; l++) result.addElement(randomOffsets(l));
            return result;
        } catch (Throwable e) {
            DebugMidlet.log("Inside AnimatedUnit.getUnitPositions(): "+e);
        }
        return null;
    }
    
    /**
     * l%3 picks the table: 0 gives offsetsA, 1 gives offsetsC and 2 gives offsetsB. A negative l
     * gives a negative remainder, which matches no case and returns null.
     */
    private static byte[] randomOffsets(byte l) {
        switch (l%3) {
            case 0:
                return (byte[])offsetsA[Math.abs(random.nextInt())%offsetsA.length];
            case 1:
                return (byte[])offsetsC[Math.abs(random.nextInt())%offsetsC.length];
            case 2:
                return (byte[])offsetsB[Math.abs(random.nextInt())%offsetsB.length];
        }
        return null;
    }
}
