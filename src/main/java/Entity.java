/*
 * A map entity unpacks its level record in update and keeps a position plus three boxes: a view
 * box for culling, a hit box and a sub box. It draws itself from a sprite sheet described by frame
 * rectangles and multi-part frame definitions. The flag byte read by update chooses which extra
 * fields get loaded. Each on-screen draw refreshes the hit and sub boxes from the current frame,
 * then steps the animation. Movement helpers give a back-and-forth patrol and a timed or walked
 * return to a saved home point, while Camera supplies the view origin and Game can keep the entity
 * stopped.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Entity {
	/**
	 * Half-rate counter: frame >> 1 picks the sequence entry, so each entry is shown for two
	 * draws.
	 */
	public byte frame;
	public short posX;
	public short posY;
	public byte animIndex;
	public boolean visible;
	public boolean stopped;
	public boolean blocked;
	public boolean returning;
	public boolean aggressive;
	public boolean attacking;
	public boolean charged;
	public boolean special;
	public boolean animated;
	/**
	 * Sentinel -127 means no code; getHitCode only exposes it while attacking or aggressive.
	 */
	private byte hitCode;
	private int targetId;
	public byte kind;
	public byte level;
	public byte tier;
	public byte variant;
	public byte minLevel;
	public byte areaId;
	/**
	 * updateWait compares waitTimer against waitLimit << 4, so the value 24 set in update gives
	 * 384 calls.
	 */
	private int waitLimit;
	private int waitTimer;
	public byte contactState;
	private int homeX;
	private int homeY;
	public byte moveSpeed;
	private byte velX;
	private byte velY;
	/**
	 * Number of swing ticks spent moving before the entity pauses and reverses.
	 */
	private byte swingX;
	private byte swingY;
	private byte homeVelX;
	private byte homeVelY;
	private byte homeAnim;
	private byte swingTimerX;
	private byte swingTimerY;
	public byte state;
	private Image sheet;
	private byte[][] frameRects;
	private byte[][][] frameDefs;
	private byte[][] animSequences;
	/**
	 * View box offsets from the position, read only by isOnScreen for culling.
	 */
	private short boxBottom;
	private short boxLeft;
	private short boxRight;
	private short boxTop;
	/**
	 * Hit box offsets; draw overwrites them from the current frame, and special records load them
	 * from update instead.
	 */
	private short bottomOffset;
	private short leftOffset;
	private short rightOffset;
	private short topOffset;
	/**
	 * Sub box offsets, also refreshed by draw from row 1 of the frame definition.
	 */
	private short subBottomY;
	private short subLeftX;
	private short subRightX;
	private short subTopY;
	private int tickCount;
	private int flipFlags;

	/**
	 * Sentinels such as -127 and -100 mark fields that update has not filled; the default boxes
	 * apply until update or draw replaces them.
	 */
	public Entity(Image sheet, byte[][] frameRects, byte[][][] frameDefs, byte[][] animSequences) {
		this.frame         = 0;
		this.posX          = 0;
		this.posY          = 0;
		this.animIndex     = 0;
		this.visible       = false;
		this.stopped       = false;
		this.blocked       = false;
		this.returning     = false;
		this.aggressive    = false;
		this.attacking     = false;
		this.charged       = false;
		this.special       = false;
		this.animated      = false;
		this.hitCode       = -127;
		this.targetId      = -127;
		this.kind          = -100;
		this.level         = -100;
		this.tier          = -100;
		this.variant       = -100;
		this.minLevel      = -100;
		this.areaId        = -1;
		this.contactState  = 0;
		this.state         = -1;
		this.boxBottom     = 0;
		this.boxLeft       = -10;
		this.boxRight      = 10;
		this.boxTop        = -30;
		this.bottomOffset  = 0;
		this.leftOffset    = -6;
		this.rightOffset   = 6;
		this.topOffset     = -6;
		this.subBottomY    = 2;
		this.subLeftX      = -7;
		this.subRightX     = 7;
		this.subTopY       = -7;
		this.tickCount     = 0;
		this.flipFlags     = 0;
		this.sheet         = sheet;
		this.frameRects    = frameRects;
		this.frameDefs     = frameDefs;
		this.animSequences = animSequences;
	}

	public final void update(short[] position, byte[] data) {
		this.posX      = position[0];
		this.posY      = position[1];
		this.animIndex = data[0];

		// data[1] holds the flag bits
		short bits = RandomUtil.toUnsigned(data[1]);
		this.stopped    = (bits & 1) != 0;
		this.blocked    = (bits & 2) != 0;
		this.returning  = (bits & 4) != 0;
		this.aggressive = (bits & 8) != 0;
		this.attacking  = (bits & 16) != 0;
		this.charged    = (bits & 32) != 0;
		this.special    = (bits & 64) != 0;
		this.animated   = (bits & 128) != 0;

		// A plain record reads its view box from data[2..5], whereas a special record reuses those
		// bytes as halves of its 16-bit hit offsets.
		if (!this.special) {
			this.boxBottom = data[2];
			this.boxLeft   = data[3];
			this.boxRight  = data[4];
			this.boxTop    = data[5];
		}

		if (this.special) {
			this.boxBottom = 0;
			this.boxLeft   = 0;
			this.boxRight  = 0;
			this.boxTop    = 0;
			// With stopped forced on, isOnScreen stays false and draw never overwrites the hit
			// offsets loaded here.
			this.stopped   = true;
			this.bottomOffset = (short) RandomUtil.packBytes(data[2], data[3]);
			this.leftOffset  = (short) RandomUtil.packBytes(data[4], data[5]);
			this.rightOffset         = (short) RandomUtil.packBytes(data[6], data[7]);
			this.topOffset           = (short) RandomUtil.packBytes(data[8], data[9]);
			this.variant   = data[10];
			this.minLevel  = data[11];
			this.areaId    = data[12];
		} else if (this.attacking || this.aggressive) {
			this.hitCode = data[6];
			// When Game reports the switch already on, the entity starts stopped and is neither
			// drawn nor counted.
			if (Game.isSwitchOn(this.hitCode)) {
				this.stopped = true;
			}
		} else if (this.returning) {
			// The start position and velocities become the home state that resetToHome restores.
			this.homeAnim    = this.animIndex;
			this.homeX       = position[0];
			this.homeY       = position[1];
			this.moveSpeed   = data[6];
			this.homeVelX    = (this.velX = data[7]);
			this.homeVelY    = (this.velY = data[8]);
			this.swingX      = data[9];
			this.swingY      = data[10];
			this.waitTimer   = 0;
			this.waitLimit   = 24;
		} else if (this.charged) {
			this.targetId = RandomUtil.packBytes(data[6], data[7]);
			this.kind  = data[8];
			this.level = data[9];
			this.tier  = data[10];

			// Kind 6 stays active and switches to animation 2 when its target is active; other
			// kinds are stopped instead.
			if (this.kind == 6) {
				if (Game.isTargetActive(this.targetId)) {
					this.animIndex = 2;
				}
			} else if (Game.isTargetActive(this.targetId)) {
				this.stopped = true;
			}
		} else if (!this.blocked) {
			if (this.animated) {
				this.homeVelX    = (this.velX = data[6]);
				this.homeVelY    = (this.velY = data[7]);
				this.swingX      = data[8];
				this.swingY      = data[9];
				this.minLevel    = data[10];
				this.areaId      = data[11];
			}
		}
	}

	/**
	 * Shares the sheet and frame tables but not the state; the copy starts with constructor
	 * defaults.
	 */
	public static Entity copyOf(Entity other) {
		return new Entity(other.sheet, other.frameRects, other.frameDefs, other.animSequences);
	}
	
	public final boolean isOnScreen() {
		// The screen is 240 by 320: posX 100 with offsets -10 and 10 and camera X 0 gives 110 >= 0
		// and 90 <= 240, so it is visible horizontally. The result is also kept in visible for
		// countFrames.
		this.visible = !this.stopped
			&& this.boxRight + this.posX >= Camera.getCameraX()
			&& this.boxLeft  + this.posX <= Camera.getCameraX() + 240
			&& this.boxBottom + this.posY >= Camera.getCameraY()
			&& this.boxTop    + this.posY <= Camera.getCameraY() + 320;
		return this.visible;
	}
	
	public final void setPosition(int x, int y, byte anim) {
		this.posX = (short) x;
		this.posY = (short) y;
		this.resetAnim(anim);
	}
	
	/**
	 * Sub box edges in world space; they reflect the last frame drawn.
	 */
	public final int getLeftX() {
		return this.posX + this.subLeftX;
	}
	
	public final int getTopY() {
		return this.posY + this.subTopY;
	}
	
	public final int getRightX() {
		return this.posX + this.subRightX;
	}
	
	public final int getBottomY() {
		return this.posY + this.subBottomY;
	}
	
	/**
	 * Hit box edges in world space, likewise taken from the last frame drawn or from a special
	 * record.
	 */
	public final int getHitLeft() {
		return this.posX + this.leftOffset;
	}
	
	public final int getHitTop() {
		return this.posY + this.topOffset;
	}
	
	public final int getHitRight() {
		return this.posX + this.rightOffset;
	}
	
	public final int getHitBottom() {
		return this.posY + this.bottomOffset;
	}
	
	public final boolean hasState(byte s) {
		return this.state == s;
	}
	
	public final int getHitCode() {
		return (this.attacking || this.aggressive) ? this.hitCode : -127;
	}
	
	public final int getTargetId() {
		return this.charged ? this.targetId : -127;
	}
	
	public final void setX(int x) {
		this.posX = (short) x;
	}
	
	public final void setY(int y) {
		this.posY = (short) y;
	}
	
	public final void resetAnim(byte anim) {
		this.frame = 0;
		this.tickCount = 0;
		this.animIndex = anim;
	}
	
	/**
	 * Starting at frame 1 shows the first entry for one draw only and leaves frame 0 until the
	 * sequence wraps, so countFrames skips this first pass.
	 */
	public final void setAnimOnce(byte anim) {
		this.frame = 1;
		this.tickCount = 0;
		this.animIndex = anim;
	}
	
	public final void moveX(int v) {
		this.posX += v;
	}
	
	public final void moveY(int v) {
		this.posY += v;
	}
	
	public final boolean isActive() {
		return !this.stopped;
	}
	
	public final void setActive(boolean v) {
		this.stopped = !v;
	}

	/**
	 * contactState is the state CollisionResolver keeps for a returning entity: -1 knocked back,
	 * 1 walking home (resetToHome sets 0 again), 0 free to patrol.
	 */
	public final void stopMoving() {
		this.contactState = 1;
	}

	public final void releaseHold() {
		this.contactState = 0;
	}
	
	private void advanceFrame() {
		this.frame++;
		// A sequence of 3 entries cycles frame through 0..5 before wrapping to 0.
		if (this.frame >= (this.animSequences[this.animIndex].length << 1)) {
			this.frame = 0;
		}
	}
	
	/**
	 * Counts loop starts seen while visible and returns true on every maxCount-th one, resetting
	 * the count.
	 */
	public final boolean countFrames(int maxCount) {
		if (this.visible && this.frame == 0) {
			this.tickCount++;
			if (this.tickCount >= maxCount) {
				this.tickCount = 0;
				return true;
			}
		}
		return false;
	}
	
	public final void draw(Graphics g) {
		if (!this.isOnScreen()) {
			return;
		}
		
		if (this.animSequences.length < this.animIndex) {
			System.out.println("数组越界...");
		}
		
		int frameIdx = RandomUtil.toUnsigned(this.animSequences[this.animIndex][this.frame >> 1]);
		// Row 0 of a frame definition holds hit offsets and row 1 the sub box; rows from 2 on are
		// parts holding a rectangle index, a flip mode and x and y offsets.
		this.bottomOffset = this.frameDefs[frameIdx][0][0];
		this.leftOffset  = this.frameDefs[frameIdx][0][1];
		this.rightOffset         = this.frameDefs[frameIdx][0][2];
		this.topOffset           = this.frameDefs[frameIdx][0][3];
		this.subBottomY    = this.frameDefs[frameIdx][1][0];
		this.subLeftX      = this.frameDefs[frameIdx][1][1];
		this.subRightX     = this.frameDefs[frameIdx][1][2];
		this.subTopY       = this.frameDefs[frameIdx][1][3];
		
		int partCount = this.frameDefs[frameIdx].length;
		for (int i = 2; i < partCount; i++) {
			int drawX = this.posX + this.frameDefs[frameIdx][i][2] - Camera.getCameraX();
			int drawY = this.posY + this.frameDefs[frameIdx][i][3] - Camera.getCameraY();
			
			// Rectangle bytes 1 and 0 act as width and height: a flip shifts the part back by that
			// size. A mode outside 0-3 reuses the previous part's flip flags.
			switch (this.frameDefs[frameIdx][i][1]) {
				case 0:
					this.flipFlags = 0;
					break;
				case 1:
					this.flipFlags = DirectGraphics.FLIP_VERTICAL;
					drawY -= RandomUtil.toUnsigned(this.frameRects[this.frameDefs[frameIdx][i][0]][0]);
					break;
				case 2:
					this.flipFlags = DirectGraphics.FLIP_HORIZONTAL;
					drawX -= RandomUtil.toUnsigned(this.frameRects[this.frameDefs[frameIdx][i][0]][1]);
					break;
				case 3:
					this.flipFlags = DirectGraphics.FLIP_VERTICAL | DirectGraphics.FLIP_HORIZONTAL;
					drawX -= RandomUtil.toUnsigned(this.frameRects[this.frameDefs[frameIdx][i][0]][1]);
					drawY -= RandomUtil.toUnsigned(this.frameRects[this.frameDefs[frameIdx][i][0]][0]);
					break;
			}
			
			HudRenderer.drawImageFrameClipped(g,
					this.sheet,
					RandomUtil.toUnsigned(this.frameRects[this.frameDefs[frameIdx][i][0]][2]),
					RandomUtil.toUnsigned(this.frameRects[this.frameDefs[frameIdx][i][0]][3]),
					RandomUtil.toUnsigned(this.frameRects[this.frameDefs[frameIdx][i][0]][1]),
					RandomUtil.toUnsigned(this.frameRects[this.frameDefs[frameIdx][i][0]][0]),
					this.flipFlags,
					drawX,
					drawY);
		}
		
		// The animation advances only when drawn, so off-screen entities hold their frame.
		this.advanceFrame();
	}
	
	/**
	 * Each axis moves for swing ticks, then stands still, then reverses and picks the facing
	 * animation. With swingX 10 and velX 2 it moves 20 px over ticks 1-10, stands through tick 31,
	 * then flips to -2 with animation 2.
	 */
	public final void updateSwing() {
		if (this.velX != 0) {
			this.swingTimerX++;
			if (this.swingTimerX <= this.swingX) {
				this.moveX(this.velX);
			} else if (this.swingTimerX > this.swingX) {
				this.moveX(0);
			}
			if (this.swingTimerX > this.swingX + 20) {
				this.swingTimerX = 0;
				this.velX = (byte) -this.velX;
				this.resetAnim(this.velX < 0 ? (byte) 2 : (byte) 3);
			}
		}
		if (this.velY != 0) {
			this.swingTimerY++;
			if (this.swingTimerY <= this.swingY) {
				this.moveY(this.velY);
			} else if (this.swingTimerY > this.swingY) {
				this.moveY(0);
			}
			if (this.swingTimerY > this.swingY + 20) {
				this.swingTimerY = 0;
				this.velY = (byte) -this.velY;
				this.resetAnim(this.velY < 0 ? (byte) 0 : (byte) 1);
			}
		}
	}

	/**
	 * With waitLimit 24 the entity snaps home on the 385th call after the last reset.
	 */
	public final void updateWait() {
		this.waitTimer++;
		if (this.waitTimer > this.waitLimit << 4) {
			this.resetToHome();
		}
	}

	/**
	 * Restores the spawn state recorded in update, un-stops the entity and clears contactState.
	 */
	private void resetToHome() {
		this.waitTimer     = 0;
		this.stopped       = false;
		this.contactState  = 0;
		this.setX(this.homeX);
		this.setY(this.homeY);
		this.velX          = this.homeVelX;
		this.velY          = this.homeVelY;
		this.swingTimerX   = 0;
		this.swingTimerY   = 0;
		this.frame         = 0;
		this.animIndex     = this.homeAnim;
	}

	/**
	 * Steps 2 px per call, first along x, then along y once x is within 2. Animations are 2 left,
	 * 3 right, 0 up and 1 down. From x 105 toward 100 it goes to 103, then 101, then moves
	 * vertically. Each step restarts the animation at frame 0.
	 */
	public final void moveTowardHome() {
		if (this.posX > this.homeX) {
			if (Math.abs(this.posX - this.homeX) <= 2) {
				if (this.posY > this.homeY) {
					this.moveY(-2);
					this.resetAnim((byte) 0);
				} else if (this.posY < this.homeY) {
					this.moveY(2);
					this.resetAnim((byte) 1);
				}
			} else {
				this.resetAnim((byte) 2);
				this.moveX(-2);
			}
		} else if (this.posX <= this.homeX) {
			if (Math.abs(this.posX - this.homeX) <= 2) {
				if (this.posY > this.homeY) {
					this.moveY(-2);
					this.resetAnim((byte) 0);
				} else if (this.posY < this.homeY) {
					this.moveY(2);
					this.resetAnim((byte) 1);
				}
			} else {
				this.moveX(2);
				this.resetAnim((byte) 3);
			}
		}
		
		// Within 2 px on both axes counts as home; resetToHome snaps to the exact point and
		// restores the patrol.
		if (Math.abs(this.posX - this.homeX) <= 2 && Math.abs(this.posY - this.homeY) <= 2) {
			this.resetToHome();
		}
	}
}
