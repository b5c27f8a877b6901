/**
 * single projectile emitter
 */
public class Emitter
{
    //to track rotation while moving
    int targetX;
    int targetY;
    /**
     * -1 means the heading is not computed yet. It is set on the first step and then kept.
     */
    int heading = -1;

    //number of time units left before the emitter is done
    byte remaining = -1;

    //time units at which shots are fired
    byte[] slots;

    //these are the parameters used to position its next shot
    boolean first;
    boolean trailing = false;
    Game target = null;
    Unit cell = null;
    //the game that this emitter belongs to
    Game host = null;

    //mode in which the emitter is operating
    byte mode;

    /**
     * Fire from Game onto Cell
     */
    public Emitter(Game game, Unit cell) {
        first = true;
        mode = 3;
        this.host = game;
        this.cell = cell;
        // The byte cast keeps remaining positive only while power is at most 8.
        this.remaining = (byte)(15 * game.power);
        slots = new byte[host.power];
        // Picks host.power distinct shot times in 1 .. remaining - 1. At least that many values
        // must exist or the loop never ends. Power 2 gives remaining 30 and times from 1 to 29.
        assignSlots(remaining);
    }

    /**
     * Idles
     */
    public Emitter(Game game) {
        host = game;
        first = true;
        this.mode = 2;
        // Idling lasts 15 steps.
        remaining = 15;
    }

    /**
     * Move toward the specified x, y
     */
    public Emitter(Game game, int x, int y) {
        first = true;
        targetX = x;
        targetY = y;
        host = game;
        this.mode = 0;
    }

    /**
     * Fire from Game onto Target
     */
    public Emitter(Game game, Game target, boolean trailing) {
        first = true;
        this.mode = 1;
        // Type 2 fires over 5 steps per power unit instead of 15, so power 3 gives 15 steps rather
        // than 45.
        if (game.type != 2)
            this.remaining = (byte)(15 * game.power);
        else
            this.remaining = (byte)(5 * game.power);

        this.target = target;
        this.host = game;

        slots = new byte[host.power];
        assignSlots(remaining);

        this.trailing = trailing;
    }
	
    /** 
     * assign slots to store the times at which the game should
     * express the given power
     */
    private void assignSlots(byte max) {
        int p;

        for(int i = 0; i < host.power; ++i)
            slots[i] = -1;

        for(int i = 0; i < host.power; ++i) {
            	p = (byte)(Math.abs(Game.random.nextInt()) % max);
            	// 0 is rejected because stepping stops when remaining reaches 0, so a shot at time
            	// 0 would never fire.
            	if(p == 0) {
                    i--;
                    continue;
                }
            	
                slots[i] = (byte)p;
				
		// A repeated time retries the same index, so every slot is distinct and fires once.
		for(int j = 0; j < i; ++j) {
                    //if we find a match previously in the array
                    if(slots[j] == (byte)p) {
                        --i;
                        break;
                    }
		}
        }
    }

    /**
     * Step the emitter
     */
    public boolean step() {
        // Returns true once the emitter has finished.
        switch( mode ) {
            case 0:    //moving
                return moveToward();
            case 1:    //targeting
                return spawnOnTarget();
            case 2:    //idle
                return idle();
            case 3:    //cannon
                return spawnOnCell();
        }
        
        // An unknown mode finishes immediately.
        return true;    //we shouldn't get here
    }

    /**
     * Spawn Projectiles toward the Cell
     */
    private boolean spawnOnCell() {
        if(heading == -1) {
            // Cells are 30 pixels, so column 2 has its center at 75 before the fixed-point
            // conversion.
            int centerX = GameScreen.toFixed( cell.column * 30 + 15 );
            int centerY = GameScreen.toFixed( cell.row * 30 + 15 );
            heading = GameScreen.fixedAngleFromVector(centerX - host.x, centerY - host.y);
        }

        host.angle = heading;

	for(int i = 0; i < this.slots.length; ++i) {
            // A slot fires when the countdown equals its value. It is then cleared to -1.
            if(slots[i] == remaining) {
                Projectile proj;
                int pwr = 0;
                switch(host.type) {
                    case 0:
                    case 1:
                    case 2:
                        pwr = 0;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        pwr = 1;
                        break;
                    default:
                        break;
                }

                if(this.trailing) {
                    proj = new Projectile((byte)pwr, host, this.cell);
                } else {
                    proj = new Projectile((byte)pwr, host, this.cell);
                }

                host.projectiles.addElement(proj);
                Renderer.overlays.addElement(proj);
                slots[i] = -1;
            	host.state = 1;
            }
        }

	remaining--;

	if(remaining == 0) {
            return true;
        }

	return false;
   } 



    /**
     * Spawn Projectiles toward the Target
     */
    private boolean spawnOnTarget() {
        //get the fixed-pt direction vector
        if(heading == -1) {
            heading = GameScreen.fixedAngleFromVector(target.x - host.x, target.y - host.y);
        }
        host.angle = heading;
		
		//fire a projectile for every slot scheduled at this time
		for(int i = 0; i < this.slots.length; ++i) {
			if(slots[i] == remaining) {
                            //shoot it out
                            Projectile proj;
                            int pwr = 0;

                            switch(host.type) {
                                case 0:
                                case 1:
                                case 2:
                                    pwr = 0;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    pwr = 1;
                                    break;
                                default:
                                    pwr = 0;
				}

                            if(this.trailing) {
                                proj = new Projectile((byte)pwr, host, target, true);
                            } else {
                                proj = new Projectile((byte)pwr, host, target, false);
                            }

                            host.projectiles.addElement(proj);
                            Renderer.overlays.addElement(proj);
                            //then take one out
                            slots[i] = -1;
                            // Types 1 and 2 use animation 1 when firing; all other types use 0.
                            if (host.type != 2 && host.type != 1) {
                                host.animation = 0;
                            } else {
                                host.animation = 1;
                            }

			    host.state = 1;
			}
		}
		
		remaining--;
		
		if(remaining == 0) {
			return true;
		}
		
		return false;
	} 

	
	/**
	 * idle in place 
	 */
	private boolean idle() {
            // Sets the idle state only on the first step, and only when the host is not already in
            // state 4 or 2.
            if (first && host.state != 4 && host.state != 2) {

                host.animation = 0;
                first = false;
                host.state = 2;
            }
		
            remaining--;
		
            if(remaining == 0) {
                //break off the idle work
                host.animation = 0;
                // State 4 marks the end of idling.
                host.state = 4;
                return true;
            }

            return false;
	}

	
	/**
	 * move from start to the end 
	 */
	private boolean moveToward() {
            // Other types are forced to state 0 every step. Types 1 and 2 switch to 6 unless they
            // are already in 0.
            if (host.type != 2 && host.type != 1) {
                host.state = 0;
            } else if (host.state != 0) {
                host.state = 6;
            }
            
            if(heading == -1) {
                heading = GameScreen.fixedAngleFromVector(targetX - host.x, targetY - host.y);
            }
            
            host.angle = heading;

            // y is subtracted, so heading 0 moves toward smaller y.
            host.x += GameScreen.fixedMul(GameScreen.fixedSin( heading ), GameScreen.toFixed(host.speed));
            host.y -= GameScreen.fixedMul(GameScreen.fixedCos( heading ), GameScreen.toFixed(host.speed));
				
            Renderer.moveUnit(host);
		
            //check if it's within the range of twice its speed
            if(host.x > (targetX - GameScreen.toFixed(host.speed*2)) && host.x < targetX+GameScreen.toFixed(host.speed*2)
                    && (host.y > (targetY - GameScreen.toFixed(host.speed*2)) && host.y < targetY+GameScreen.toFixed(host.speed*2))) {
                // Arrival is a square window of half-width twice the speed, wider than one step,
                // so the unit cannot step over it. The position is not snapped to the target.
                return true;
            }

            return false;
	}
}
