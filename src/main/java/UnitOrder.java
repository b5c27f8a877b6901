/**
 * Describes one queued order for an AnimatedUnit and runs it one tick at a time through advance,
 * which returns true when the order is done. mode picks the behaviour: 0 walks owner toward
 * targetX, targetY, 1 fires at target, 2 plays being hit for 15 ticks, and 3 fires at the centre
 * of targetTile. Firing orders count timer down and launch a Missile on each tick listed in slots,
 * adding it to both the owner's projectiles and Renderer.effects. Moving and firing orders compute
 * angle on their first tick and reuse it.
 */
public final class UnitOrder {
    /**
     * timer counts the ticks left. A move order leaves it at -1 and does not read it.
     */
    public byte mode,timer=-1;
    public int angle=-1, targetX, targetY;
    public AnimatedUnit owner=null, target=null;
    public Unit targetTile = null;
    public boolean homing=false;
    /**
     * Tick values at which shots fire. Each one becomes -1 once its shot has left.
     */
    public byte[] slots;
    
    public UnitOrder(AnimatedUnit o, AnimatedUnit target, boolean homing) {
        this.mode=1;
        // Type 2 gets 5 ticks per shot instead of 15. Its 8 shots give a timer of 40, and the byte
        // cast fits any shotCount up to 8.
        if(o.type!=2)timer=(byte)(15*o.shotCount);
        else timer=(byte)(5*o.shotCount);
        this.target=target;
        this.owner=o;
        slots = new byte[this.owner.shotCount];
        
        fillSlots(timer);
        this.homing=homing;
    }
    public UnitOrder(AnimatedUnit o, int x, int y) {
        this.targetX=x;
        this.targetY=y;
        this.owner=o;
        this.mode=0;
    }
    public UnitOrder(AnimatedUnit o) {
        this.owner=o;
        this.mode=2;
        this.timer=15;
    }
    /**
     * Unlike the order that fires at a unit, this one gives every type 15 ticks per shot.
     */
    public UnitOrder(AnimatedUnit o, Unit targetTile) {
        this.mode = 3;
        this.owner = o;
        this.targetTile = targetTile;
        timer=(byte)(15*o.shotCount);
        slots = new byte[this.owner.shotCount];
        fillSlots(timer);
    }
    /**
     * Makes a hit order start the hit animation and the vibration only on its first tick.
     */
    public boolean firstHit = true;
    public final boolean advance() {
        switch (mode) {
            case 0: // move towards a point
                // A type 1 or 2 unit that is not already walking goes through state 6 first, which
                // draw plays back to state 0.
                if(owner.type!=2&&owner.type!=1) owner.state=0;
                else{if(owner.state!=0) owner.state=6;}
                
                if (angle==-1) {
                    int distanceX = targetX - owner.posX;
                    int distanceY = targetY - owner.posY;
                    angle = GameScreen.fixedAngleFromVector(distanceX, distanceY);
                }
                owner.heading = angle;
                // Each tick moves speed units along the heading. The y axis is subtracted because
                // screen y grows downward.
                owner.posX += GameScreen.fixedMul(GameScreen.fixedCos(angle), GameScreen.toFixed(owner.speed));
                owner.posY -= GameScreen.fixedMul(GameScreen.fixedSin(angle), GameScreen.toFixed(owner.speed));
                
                Renderer.relocateObject(owner);
                
                // The move finishes inside a square of plus or minus 2*speed around the target, so
                // overshoot by one step still ends it.
                if (owner.posX>targetX-GameScreen.toFixed(owner.speed*2)
                &&  owner.posX<targetX+GameScreen.toFixed(owner.speed*2)
                &&  owner.posY>targetY-GameScreen.toFixed(owner.speed*2)
                &&  owner.posY<targetY+GameScreen.toFixed(owner.speed*2)) return true;
                break;
            case 1: // fire at another unit
                if (angle==-1) {
                    int distanceX = target.posX - owner.posX;
                    int distanceY = target.posY - owner.posY;
                    angle = GameScreen.fixedAngleFromVector(distanceX, distanceY);
                }
                owner.heading = angle;
                
                // A shot fires when timer equals a slot value. Slots lie between 1 and timer minus
                // 1, so no shot fires on the first call. Example: shotCount 3 and timer 45 with
                // slots {30,12,7} fire on the 16th, 34th and 39th calls.
                for (int l=0; l<slots.length; l++) {
                    if (slots[l]==timer) {
                        // Owner types 0 to 2 fire missile type 0, and types 3 to 5 fire missile
                        // type 1.
                        int type = 0;
                        switch (owner.type) {
                            case 0:
                            case 1:
                            case 2:
                                type = 0;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                type = 1;
                                break;
                        }
                        Missile missile;
                        if (homing) missile = new Missile((byte)type, owner, target, true);
                        else missile = new Missile((byte)type, owner, target, false);
                        owner.projectiles.addElement(missile);
                        Renderer.effects.addElement(missile);
                        slots[l]=-1;
                        // Types 1 and 2 show firing frame 1, which is the frame draw holds for
                        // them in state 1.
                        if(owner.type!=2&&owner.type!=1) owner.frameIndex = 0;
                        else owner.frameIndex = 1;
                        owner.state = 1;
                    }
                }
                // The order completes on the call that brings timer to 0, so it lasts as many
                // calls as its starting timer.
                timer--;
                if (timer==0) return true;
                break;
            case 3: // fire at the centre of a tile
            	if(angle==-1) {
                    // Aims at pixel 15, 15 of the 30-pixel tile, which is its centre.
                    int centreX = GameScreen.toFixed(targetTile.column*30 + 15);
                    int centreY = GameScreen.toFixed(targetTile.row*30 + 15);
                    angle = GameScreen.fixedAngleFromVector(centreX - owner.posX, centreY - owner.posY);
                }
                owner.heading = angle;
                
                for (int l=0; l<slots.length; l++) {
                    if (slots[l]==timer) {
                        int type = 0;
                        switch (owner.type) {
                            case 0:
                            case 1:
                            case 2:
                                type = 0;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                type = 1;
                                break;
                        }
                        Missile missile;
                        if (homing) missile = new Missile((byte)type, owner, targetTile);
                        else missile = new Missile((byte)type, owner, targetTile);
                        owner.projectiles.addElement(missile);
                        Renderer.effects.addElement(missile);
                        slots[l]=-1;
                        
                        owner.state = 1;
                    }
                }
                timer--;
                if (timer==0) return true;
            	break;
            case 2: // being hit
            	// A unit already in a hit state keeps its animation, but the timer still runs.
            	if(firstHit&&owner.state!=4&&owner.state!=2) {
            		owner.frameIndex=0;
            		firstHit = false;
            		Mid.vibrate(300);
            		owner.state = 2;
                }
            	
            	timer--;
            	// After 15 ticks the unit is left in state 4 with frameIndex 0.
            	if (timer==0){
            		owner.frameIndex=0;
            		owner.state=4;
            		return true;
            	}
            	
        		break;
            default:
                return true;
        }
        return false;
    }
    
    // picks distinct random non-zero timer ticks at which shots are fired
    private void fillSlots(byte timer) {
        for (int l=0; l<owner.shotCount; l++) {
            slots[l] = -1;
        }
        
        // Draws values between 1 and timer minus 1. A zero or repeated draw decrements l so the
        // same slot is drawn again. The loop therefore finishes only when timer minus 1 is at
        // least shotCount. That holds for the timers the constructors give types 0 to 5, for
        // example 39 possible values for type 2's eight shots.
        for (int l=0; l<owner.shotCount; l++) {
            byte fValue = 0;
            if ((fValue=(byte)(Math.abs(AnimatedUnit.random.nextInt())%(timer)))!=0) {
                slots[l] = fValue;
                for (int nn=0; nn<l; nn++) {
                    if (slots[nn]==fValue) {
                        l--;
                        break;
                    }
                }
            } else {
                l--;
            }
        }
    }
}
