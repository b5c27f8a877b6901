import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Missile
{
	private byte kind;          // Type of projectile
	private byte frame;         // Current animation frame
	private int x, y;           // Projectile position (fixed-point world coords)
	private int targetX, targetY; // End point of the bullet trail (fixed-point world coords)
	private int originX, originY; // Aim point before spread (fixed-point world coords)
	private int heading;        // Direction of flight

	public boolean done = false;      // True when the current phase of the projectile has ended
	public AnimatedUnit sprite;          // Source AnimatedUnit (shooter)
	public AnimatedUnit target;          // Target AnimatedUnit
	public int spreadX, spreadY;   // Spread offsets for accuracy variance
	public boolean isHoming;       // Homing flag passed in by the caller

	private static final int hitRange = GameScreen.toFixed(6);
	private static final int speedDefault = GameScreen.toFixed(5);
	private static final int speedSniper = GameScreen.toFixed(12);
	private static final int speedMachineGun = GameScreen.toFixed(9);
	private static final int speedRocket = GameScreen.toFixed(5);
	private static final int speedRocketFast = GameScreen.toFixed(12);
	private static final int rocketRange = GameScreen.toFixed(3);
	private static final int rocketRangeFast = GameScreen.toFixed(7);

	// Launch offsets (x, y pairs, one pair per heading frame) by shooter type.
	// "Flagged" tables are used when the shooter's side equals GameScreen.alliedSide.
	private static final byte offsetsKind3Flagged[] = {(byte)2,(byte)18,(byte)10,(byte)16,(byte)17,(byte)13,(byte)10,(byte)4,(byte)7,(byte)4,(byte)3,(byte)5,(byte)1,(byte)11,(byte)2,(byte)16};
	private static final byte offsetsKind2Flagged[] = {(byte)4,(byte)24,(byte)17,(byte)23,(byte)29,(byte)21,(byte)17,(byte)7,(byte)4,(byte)0,(byte)2,(byte)4,(byte)0,(byte)20,(byte)2,(byte)23};
	private static final byte offsetsKind1Flagged[] = {(byte)6,(byte)26,(byte)19,(byte)23,(byte)26,(byte)22,(byte)17,(byte)10,(byte)5,(byte)2,(byte)0,(byte)8,(byte)0,(byte)22,(byte)0,(byte)26};
	private static final byte offsetsKind0Flagged[] = {(byte)4,(byte)14,(byte)11,(byte)13,(byte)13,(byte)7,(byte)9,(byte)4,(byte)4,(byte)1,(byte)0,(byte)3,(byte)0,(byte)7,(byte)1,(byte)11};
	private static final byte offsetsKind4Flagged[] = {(byte)11,(byte)22,(byte)21,(byte)17,(byte)22,(byte)13,(byte)18,(byte)4,(byte)11,(byte)0,(byte)6,(byte)2,(byte)1,(byte)13,(byte)4,(byte)19};
	private static final byte offsetsKind5Flagged[] = {(byte)8,(byte)19,(byte)19,(byte)14,(byte)20,(byte)13,(byte)16,(byte)5,(byte)8,(byte)2,(byte)7,(byte)3,(byte)4,(byte)12,(byte)3,(byte)15};
	private static final byte offsetsKind3Plain[] = {(byte)3,(byte)16,(byte)10,(byte)15,(byte)17,(byte)10,(byte)10,(byte)5,(byte)7,(byte)4,(byte)3,(byte)4,(byte)1,(byte)9,(byte)2,(byte)14};
	private static final byte offsetsKind2Plain[] = {(byte)4,(byte)24,(byte)19,(byte)23,(byte)29,(byte)21,(byte)17,(byte)8,(byte)4,(byte)0,(byte)3,(byte)5,(byte)0,(byte)20,(byte)2,(byte)23};
	private static final byte offsetsKind1Plain[] = {(byte)5,(byte)26,(byte)18,(byte)23,(byte)26,(byte)22,(byte)17,(byte)10,(byte)5,(byte)3,(byte)0,(byte)8,(byte)0,(byte)22,(byte)0,(byte)26};
	private static final byte offsetsKind0Plain[] = {(byte)4,(byte)13,(byte)10,(byte)13,(byte)13,(byte)7,(byte)9,(byte)4,(byte)4,(byte)1,(byte)0,(byte)3,(byte)0,(byte)7,(byte)0,(byte)11};
	private static final byte offsetsKind4Plain[] = {(byte)10,(byte)32,(byte)26,(byte)27,(byte)29,(byte)18,(byte)24,(byte)7,(byte)9,(byte)0,(byte)1,(byte)2,(byte)0,(byte)19,(byte)0,(byte)29};
	private static final byte offsetsKind5Plain[] = {(byte)7,(byte)27,(byte)22,(byte)27,(byte)27,(byte)19,(byte)20,(byte)4,(byte)7,(byte)0,(byte)0,(byte)7,(byte)0,(byte)19,(byte)0,(byte)26};

	// Horizontal start offsets of the frames in rocket.png
	private static final short frameOffsets[] = { 0, 3, 9, 15, 21, 24, 30, 37, 42 };

	private static Image rocketImage, explosionImage, explosion3Image;
	private static byte explosionFrameWidth, explosionFrameHeight,explosion3FrameWidth, explosion3FrameHeight;

	// Projectile aimed at the centre of a board cell.
	public Missile(byte kind, AnimatedUnit sprite, Unit board)
	{
		this.kind = kind;
		this.sprite = sprite;
		int bX = GameScreen.toFixed(board.column*30+15); // cell centre X in world coords
		int bY = GameScreen.toFixed(board.row*30+15); // cell centre Y in world coords
		switch (this.kind)
		{
			case 0:	// 0:子彈
			case 1:	// 1:火箭彈
				// Calculate spread offset
				spreadX = GameScreen.toFixed(Math.abs(GameUnit.random.nextInt()%15));
				// Spread is taken from the absolute value, so it lies in 0..14 world units, and X
				// and Y share one value, so the aim point is shifted right and up by the same
				// amount.
				spreadY = spreadX;
				// Heading from the shooter to the cell centre (with spread)
				heading = GameScreen.fixedAngleFromVector(bX+spreadX-sprite.posX,bY-spreadY-sprite.posY);
				
				// Launch point relative to the shooter's current frame
				byte frameNo0 = sprite.currentFrame();
				// timeline holds the start offsets of the frames in the shooter's sheet, and the
				// last frame ends at the sheet width.
				short s0 = sprite.timeline[frameNo0]; // start offset of this frame
				// The cast to byte wraps once half the frame width exceeds 128 pixels, so frames
				// are taken to be narrower than 256 pixels.
				byte offsetX = (byte) ( - ((
							(frameNo0+1==sprite.timeline.length)? sprite.sprite.getWidth():sprite.timeline[frameNo0+1]) // end offset of this frame
							-s0)>>1 ); // half the width of this frame
				// The launch point starts at the top-left of the frame (half a width left, a full
				// height up) before the table offset is added.
				byte offsetY = (byte) ( -sprite.sprite.getHeight() );
				// lookupOffsets reads the heading set above, so the first angle must be computed
				// before this call; it returns null for shooter types above 5.
				byte[] flags0 = this.lookupOffsets();
				offsetX += flags0[0];
				offsetY += flags0[1];
				this.x = sprite.posX + GameScreen.toFixed(offsetX);
				this.y = sprite.posY + GameScreen.toFixed(offsetY);
				// Aim at the cell centre
				this.originX = bX;
				this.originY = bY;
				// Recalculate heading from actual launch position
				this.heading = GameScreen.fixedAngleFromVector(this.originX+spreadX-(sprite.posX+GameScreen.toFixed(offsetX)),this.originY-spreadY-(sprite.posY+GameScreen.toFixed(offsetY)));
				if(this.kind==0) {
					// Bullet: trail of length hitRange along the heading
					this.targetX = this.x + GameScreen.fixedMul(GameScreen.fixedCos(this.heading),hitRange);
					this.targetY = this.y - GameScreen.fixedMul(GameScreen.fixedSin(this.heading),hitRange);
				} else {
					// Rocket: no trail
					this.targetX = x;
					this.targetY = y;
				}
				break;
			default:
				break;
		}
	}


	// Projectile fired by sprite at target.
	// Bullets and rockets aim at the target's position at the time of firing;
	// explosions are placed at the target's position.
	public Missile(byte kind, AnimatedUnit sprite, AnimatedUnit target, boolean isHoming)
	{
		this.kind = kind;
		this.sprite = sprite;
		this.target = target;
		this.isHoming = isHoming;
		switch (this.kind)
		{
			case 0:	// 0:子彈
			case 1:	// 1:火箭彈
				// This uses the width of frame 0, so the timeline must have at least two entries;
				// a frame narrower than 2 pixels makes frameW>>1 zero and the modulo throws.
				int frameW = sprite.timeline[1] - sprite.timeline[0];
				// This keeps the sign of the random value, so horizontal spread lies anywhere
				// within plus or minus half a frame width.
				spreadX = GameScreen.toFixed(GameUnit.random.nextInt()%(frameW>>1));
				// Vertical spread is always zero or positive, from 0 up to the target height minus
				// 1, and the aim point is moved up by it.
				spreadY = GameScreen.toFixed(Math.abs(GameUnit.random.nextInt())%target.sprite.getHeight());
				heading = GameScreen.fixedAngleFromVector(target.posX+spreadX-sprite.posX,target.posY-spreadY-sprite.posY);
				
				byte frameNo0 = sprite.currentFrame();
				short s0 = sprite.timeline[ frameNo0 ]; // start offset of this frame
				byte offsetX = (byte) ( - ((
							(frameNo0+1==sprite.timeline.length)? sprite.sprite.getWidth():sprite.timeline[frameNo0+1]) // end offset of this frame
							-s0)>>1 ); // half the width of this frame
				byte offsetY = (byte) ( -sprite.sprite.getHeight() );
				byte[] flags0 = this.lookupOffsets();
				offsetX += flags0[0];
				offsetY += flags0[1];
				this.x = sprite.posX + GameScreen.toFixed(offsetX);
				this.y = sprite.posY + GameScreen.toFixed(offsetY);
				
				// Set origin to target's position at time of firing
				this.originX = target.posX;
				this.originY = target.posY;
				this.heading = GameScreen.fixedAngleFromVector(this.originX+spreadX-(sprite.posX+GameScreen.toFixed(offsetX)),originY-spreadY-(sprite.posY+GameScreen.toFixed(offsetY)));
				if(this.kind==0) {
					// Bullet: calculate trail endpoint
					this.targetX = this.x + GameScreen.fixedMul(GameScreen.fixedCos(this.heading),hitRange);
					this.targetY = this.y - GameScreen.fixedMul(GameScreen.fixedSin(this.heading),hitRange);
				} else {
					// Rocket
					this.targetX = this.x;
					this.targetY = this.y;

				}
				break;

			case 2:	// 2: bullet impact
			case 3:	// 3: rocket explosion
				// Fixed-position effect at the target
				this.x = target.posX;
				this.y = target.posY;
				this.frame = 0; // Start at first animation frame
				break;
			default:
				break;
		}
	}

	// Projectile or effect at an explicit position (x and y in world units).
	public Missile(byte kind, int x, int y)
	{
		this.kind=kind;
		// Position is given in whole world units and stored as fixed point, like every other
		// coordinate here.
		this.x=GameScreen.toFixed(x);
		this.y=GameScreen.toFixed(y);
		this.frame = 0;
	}

	// Load projectile sprite sheets into static image fields.
	public final static void loadImages()
	{
		// The progress total is always 3, but only images not loaded yet step it, so a second call
		// stops short of the total.
		Mid.gameScreen.showMessage(TextResources.loadingText,(byte)3); // three images to load
		// Rocket
		if (rocketImage==null)
		{
			rocketImage = Mid.loadImage("/rocket.png");
			Mid.gameScreen.advanceProgress();
		}
		// Bullet impact, 3 frames in one row
		if (explosionImage==null)
		{
			explosionImage = Mid.loadImage("/explosion.png");
			Mid.gameScreen.advanceProgress();
			if(explosionImage != null) {
				// Frame width is kept as a byte, so frames wider than 127 pixels wrap to a
				// negative value.
				explosionFrameWidth = (byte)(explosionImage.getWidth()/3); // 3 frames per row
				explosionFrameHeight = (byte)explosionImage.getHeight();
			}
		}
		// Rocket explosion, 4 frames in one row
		if (explosion3Image==null)
		{
			explosion3Image = Mid.loadImage("/explosion3.png");
			Mid.gameScreen.advanceProgress();
			if(explosion3Image != null) {
				explosion3FrameWidth = (byte)(explosion3Image.getWidth()/4); // 4 frames per row
				explosion3FrameHeight = (byte)explosion3Image.getHeight();
			}
		}
	}

	// Update projectile state each frame; returns true when the projectile can be removed
	public final boolean update()
	{
		// A finished bullet or rocket uses one extra call to turn into its impact kind and restart
		// at frame 0; only impacts return true, on the call after done is set.
		if (done) {
			// A finished bullet or rocket turns into its impact animation
			if (this.kind==1) {
				this.kind=3; this.frame = 0; this.done=false; return false;
			} else if (this.kind==0) {
				this.kind=2; this.frame = 0; this.done=false; return false;
			} else {
				return true;
			}
		}
		int speed;
		switch (this.kind)
		{
			case 0: // 0:子彈
				// Shooter types other than 1 and 2 get the default speed.
				speed=0;
				// Speed depends on the shooter type
				switch (this.sprite.type)
				{
					default:
					case 0: speed=speedDefault; break;
					case 1: speed=speedSniper; break;
					case 2: speed=speedMachineGun; break;
				}
				int s1 = GameScreen.fixedMul(GameScreen.fixedCos(this.heading),speed); // step in X
				int s2 = GameScreen.fixedMul(GameScreen.fixedSin(this.heading),speed); // step in Y
				// The hit test runs before the move, so a bullet faster than 2*hitRange (the sniper
				// type moves 12 per step) can pass the aim point without ending and fly on until
				// it leaves the map.
				if (GameScreen.fixedDistance(this.x,this.y,originX+spreadX,originY-spreadY)<=hitRange) {
					// Hit: trail ends at the aim point
					this.targetX=originX+spreadX;
					this.targetY=originY-spreadY;
					this.done=true;
				} else{
					// Not yet in range: move the trail end along
					this.targetX+=s1;
					this.targetY-=s2;
				}
				// The head moves by the same step as the trail end, so the line keeps its length
				// until the hit snaps the trail end to the aim point.
				this.x+=s1;
				this.y-=s2;
				if (outBound(this.x,this.y)) this.done=true;
				break;
			case 1: // 1:火箭彈
				// Shooter types 4 and 5 fire fast rockets
				if(this.sprite.type!=4&&this.sprite.type!=5) {
					this.x+=GameScreen.fixedMul(GameScreen.fixedCos(this.heading),speedRocket);
					this.y-=GameScreen.fixedMul(GameScreen.fixedSin(this.heading),speedRocket);
					// The test runs after the move with a range about half the step (3 for speed
					// 5, 7 for speed 12), so a rocket lands on the aim point before it can pass
					// it.
					if (GameScreen.fixedDistance(this.x,this.y,originX+spreadX,originY-spreadY)<=rocketRange) {
						this.x=originX+spreadX;
						this.y=originY-spreadY;
						this.done=true;
					}
				} else {
					this.x+=GameScreen.fixedMul(GameScreen.fixedCos(this.heading),speedRocketFast);
					this.y-=GameScreen.fixedMul(GameScreen.fixedSin(this.heading),speedRocketFast);
					if (GameScreen.fixedDistance(this.x,this.y,originX+spreadX,originY-spreadY)<=rocketRangeFast) {
						this.x=originX+spreadX;
						this.y=originY-spreadY;
						this.done=true;
					}
				}
				if (outBound(this.x,this.y)) this.done=true;
				break;
			case 2: // 2: bullet impact
				// Frames go up only in render, so this ends the 3-frame impact once frame reaches
				// 3.
				if (this.frame==3) this.done=true;
				break;
			case 3: // 3: rocket explosion
				if (this.frame==4) this.done=true;
				break;
		}
		return false;
	}

	// Render projectile on screen
	public final void render(Graphics g,Renderer GScreen)
	{
		switch (this.kind)
		{
			case 0: // 0:子彈
				g.setColor(0xFF,0xFF,0x00);
				// The clip is reset to the full screen because the impact and rocket branches
				// leave it set to a single frame.
				g.setClip(0,0,GameScreen.canvasWidth,GameScreen.canvasHeight);
				g.drawLine(GameScreen.fixedToInt(this.x)-GScreen.cameraX,GameScreen.fixedToInt(this.y)-GScreen.cameraY,GameScreen.fixedToInt(this.targetX)-GScreen.cameraX,GameScreen.fixedToInt(this.targetY)-GScreen.cameraY);
				break;
			case 1: // 1:火箭彈
				drawRocket(g, GScreen);
				break;
			case 2: // 2: bullet impact
				g.setClip( GameScreen.fixedToInt(this.x)-GScreen.cameraX-(explosionFrameWidth>>1), GameScreen.fixedToInt(this.y)-GScreen.cameraY-(explosionFrameHeight>>1), explosionFrameWidth, explosionFrameHeight );
				// The whole sheet is shifted left by frame*width so that only the current frame
				// shows through the clip.
				g.drawImage(explosionImage,GameScreen.fixedToInt(this.x)-GScreen.cameraX-(explosionFrameWidth>>1)-this.frame*explosionFrameWidth,
						GameScreen.fixedToInt(this.y)-GScreen.cameraY-(explosionFrameHeight>>1), Graphics.TOP|Graphics.LEFT);
				// Frames move forward only on animation ticks, so impacts last a number of ticks,
				// not update calls.
				if(Mid.gameScreen.blink) this.frame++;
				break;
			case 3: // 3: rocket explosion
				g.setClip( GameScreen.fixedToInt(this.x)-GScreen.cameraX-(explosion3FrameWidth>>1), GameScreen.fixedToInt(this.y)-GScreen.cameraY-(explosion3FrameHeight>>1), explosion3FrameWidth, explosion3FrameHeight );
				g.drawImage(explosion3Image,GameScreen.fixedToInt(this.x)-GScreen.cameraX-(explosion3FrameWidth>>1)-this.frame*explosion3FrameWidth,
						GameScreen.fixedToInt(this.y)-GScreen.cameraY-(explosion3FrameHeight>>1), Graphics.TOP|Graphics.LEFT);
				if(Mid.gameScreen.blink) this.frame++;
				break;
			default:
				break;
		}
	}

	// Draws the rocket frame matching its heading
	private void drawRocket(Graphics g, Renderer GScreen ) {
		byte frame0=headingFrame();

		short s0 = frameOffsets[ frame0 ]; // start offset of this frame
		// The last rocket frame ends at the image width, so frameOffsets needs no closing entry.
		int s1 = (frame0+1==frameOffsets.length)? rocketImage.getWidth() : frameOffsets[frame0+1]; // end offset of this frame
		g.setClip(GameScreen.fixedToInt(this.x)-GScreen.cameraX-((s1-s0)>>1), GameScreen.fixedToInt(this.y)-GScreen.cameraY-(rocketImage.getHeight()),
				s1-s0, rocketImage.getHeight()  );
		// The image is anchored at its bottom edge, so the rocket's bottom sits at its y, matching
		// the clip rectangle placed a full height above y.
		g.drawImage( rocketImage, GameScreen.fixedToInt(this.x)-GScreen.cameraX - s0-((s1-s0)>>1), GameScreen.fixedToInt(this.y)-GScreen.cameraY,
				Graphics.BOTTOM|Graphics.LEFT);
	}

	// Maps the heading to one of the 8 rocket frames
	private byte headingFrame() {
		// Headings below the first bound or at or above the last one share frame 2; the bands in
		// between are about 51470 fixed-point units wide each and go to frames 3..7, then 0 and 1.
		if(this.heading<386039 && this.heading>=25735) {
		if(this.heading>=25735 && this.heading<77208)
			return (byte)3;
		else if(this.heading>=77208 && this.heading<128678)
			return (byte)4;
		else if(this.heading>=128678 && this.heading<180152)
			return (byte)5;
		else if(this.heading>=180152 && this.heading<231622)
			return (byte)6;
		else if(this.heading>=231622 && this.heading<283095)
			return (byte)7;
		else if(this.heading>=283095 && this.heading<334565)
			return (byte)0;
		else if(this.heading>=334565 && this.heading<386039)
			return (byte)1;
		else return (byte)0;
		}
		else return (byte)2;
	}

	// Returns the launch offset {x, y} for the shooter's type, side and current heading frame
	private byte[] lookupOffsets()
	{
		byte frame=headingFrame();

		byte[] result = new byte[2]; // [0]: x, [1]: y
		byte[] lookup;
		switch (this.sprite.type)
		{
			case 0:
				if(this.sprite.side==GameScreen.alliedSide)
					lookup = offsetsKind0Flagged;
				else
					lookup = offsetsKind0Plain;
				// Each table holds eight (x, y) pairs, one per frame from headingFrame, so index
				// frame*2 is x and frame*2+1 is y.
				result[0] = lookup[frame<<1];
				result[1] = lookup[(frame<<1) + 1];
				return result;

			case 1:
				if(this.sprite.side==GameScreen.alliedSide)
					lookup = offsetsKind1Flagged;
				else
					lookup = offsetsKind1Plain;
				result[0] = lookup[frame<<1];
				result[1] = lookup[(frame<<1) + 1];
				return result;

			case 2:
				if(this.sprite.side==GameScreen.alliedSide)
					lookup = offsetsKind2Flagged;
				else
					lookup = offsetsKind2Plain;
				result[0] = lookup[frame<<1];
				result[1] = lookup[(frame<<1) + 1];
				return result;

			case 3:
				if(this.sprite.side==GameScreen.alliedSide)
					lookup = offsetsKind3Flagged;
				else
					lookup = offsetsKind3Plain;
				result[0] = lookup[frame<<1];
				result[1] = lookup[(frame<<1) + 1];
				return result;

			case 4:
			case 5:
				if(this.sprite.side==GameScreen.alliedSide)
					lookup = (this.sprite.type==4)? offsetsKind4Flagged: offsetsKind5Flagged;
				else
					lookup = (this.sprite.type==4)? offsetsKind4Plain: offsetsKind5Plain;
				result[0] = lookup[frame<<1];
				result[1] = lookup[(frame<<1) + 1];
				return result;
		}
		// Any other shooter type gives null, and both callers then fail when they read the result.
		return null;
	}

	// Bounds check: returns true if (x, y) is outside the map area.
	private boolean outBound(int x,int y)
	{
		if (x<0) return true;
		else if (x>GameScreen.toFixed(Mid.gameScreen.map.width*30)) return true;
		else if (y<0) return true;
		else if (y>GameScreen.toFixed(Mid.gameScreen.map.height*30)) return true;
		return false;
	}

}
