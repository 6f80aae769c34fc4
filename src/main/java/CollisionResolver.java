/**
 * Moves an actor against the other entities (Assets.entities from index 4 up to
 * Assets.objectCount) and against a 16-pixel tile grid read through Camera.tileAt. tryMove is the
 * entry point: pushAgainstAll records each entity's collision flag through Game.setSlotHold and
 * stops the actor flush against a blocking entity, then collideWithTiles picks a slide method from
 * the actor's animIndex (0 up, 1 down, 2 left, 3 right). Tile and entity stops may add a 2-pixel
 * side step, checked again with pushAgainstAll in recurse mode, which never nudges further.
 * Bounding boxes sit in shared static fields, so the slide methods rely on the caller having just
 * filled the actor's box.
 */
public final class CollisionResolver
{
	/**
	 * Set by collideWith after it knocks an entity back; nothing in this class resets it.
	 */
	public static boolean pushed = false;
	/**
	 * The actor's body box (getLeftX/TopY/RightX/BottomY), refilled by each entry into the entity
	 * or tile checks; slideUp/Down/Left/Right read it without refreshing it.
	 */
	private static int curLeft;
	private static int curTop;
	private static int curBottom;
	private static int curRight;
	/**
	 * The other entity's body box, filled by isOverlapping and tryPushEntity.
	 */
	private static int otherLeft;
	private static int otherTop;
	private static int otherBottom;
	private static int otherRight;
	/**
	 * Scratch holder for the latest getCollisionFlag result.
	 */
	private static int lastResult;

	/**
	 * True for even frames when the hit box has nonzero width.
	 */
	public static boolean isSlotAligned(Entity actor)
	{
		if(actor.frame % 2 == 0 && actor.getHitLeft() != actor.getHitRight())
			return true;
		return false;
	}

	/**
	 * Returns true if the actor was stopped or repositioned. Entity pushing runs only when the
	 * game is not paused. When paused and not on the scrolling stage, the flags are only recorded. Tile
	 * collision runs afterwards in both cases.
	 */
	public static boolean tryMove(Entity actor, int dist)
	{
		if(!Game.paused)
		{
			if(pushAgainstAll(actor, actor.animIndex, dist, false))
				return true;
		}
		else if(!Game.scrollingStage)
		{
			// Slots 0 to 3 are skipped here and in every other entity loop in this class.
			for(int index = 4;index < Assets.objectCount;index++)
			{
				lastResult = getCollisionFlag(actor, Assets.entities[index]);
				if(lastResult != -1)
					Game.setSlotHold(index, lastResult);
			}
		}
		return collideWithTiles(actor, dist);
	}

	/**
	 * Stops at the first entity for which applyState returns true; only the handleHit path can
	 * return true.
	 */
	public static void resolveOthers(Entity actor)
	{
		for(int index = 4;index < Assets.objectCount;index++)
			if(applyState(actor, Assets.entities[index]))
				break;
	}

	/**
	 * Stops at the first entity whose collideWith returns true, which is either a triggered area
	 * or an entity caught after knock-back.
	 */
	public static void resolveRemaining(Entity actor)
	{
		for(int index = 4;index < Assets.objectCount;index++)
			if(collideWith(actor, Assets.entities[index]))
				break;
	}

	private static boolean applyState(Entity actor, Entity target)
	{
		if(target.special)
			return handleHit(actor, target);
		// Returning entities are reset from their contactState: -1 stops movement, 0 releases the
		// hold, and both then return false.
		if(target.returning)
			switch(target.contactState)
			{
			case -1:
				target.stopMoving();
				break;
			case 0:
				target.releaseHold();
			case 1:
			default:
				return false;
			}
		return false;
	}

	/**
	 * Hit box of the other entity is tested against the body box of the actor, and afterwards the
	 * reverse pair is tested, so the knock-back can leave only one of the two overlapping.
	 */
	private static boolean collideWith(Entity actor, Entity other)
	{
		if(other.special)
			return handleHit(actor, other);
		if(!other.returning)
			return false;
		// A hit box of zero width and zero height means there is nothing to touch, so the hold is
		// released.
		if(other.getHitLeft() == other.getHitRight() && other.getHitTop() == other.getHitBottom())
		{
			other.releaseHold();
			return false;
		}
		if(!other.isOnScreen())
		{
			other.stopMoving();
			return false;
		}
		if(other.getHitLeft() < actor.getRightX() && other.getHitTop() < actor.getBottomY() && other.getHitRight() > actor.getLeftX() && other.getHitBottom() > actor.getTopY())
		{
			// knock the entity back away from the actor
			if(other.posX >= actor.posX)
			{
				// Within 10 pixels horizontally the push is vertical, and the direction byte
				// passed to resetAnim matches the moved direction (0 up, 1 down, 2 left, 3 right);
				// with equal posY nothing moves.
				if(Math.abs(other.posX - actor.posX) <= 10)
				{
					if(other.posY > actor.posY)
					{
						other.moveY(-10);
						other.resetAnim((byte) 0);
					} else
					if(other.posY < actor.posY)
					{
						other.moveY(10);
						other.resetAnim((byte) 1);
					}
				} else
				{
					other.moveX(-10);
					other.resetAnim((byte) 2);
				}
			} else
			if(other.posX < actor.posX)
				if(Math.abs(other.posX - actor.posX) <= 10)
				{
					if(other.posY > actor.posY)
					{
						other.moveY(-10);
						other.resetAnim((byte) 0);
					} else
					if(other.posY < actor.posY)
					{
						other.moveY(10);
						other.resetAnim((byte) 1);
					}
				} else
				{
					other.moveX(10);
					other.resetAnim((byte) 3);
				}
			// contactState -1 makes a later pass without overlap call stopMoving.
			other.contactState = -1;
			pushed = true;
			// Still overlapping after the 10-pixel knock-back: the entity is deactivated, its
			// moveSpeed goes to BattleScreen.areaLevel and game state 7 is entered, ending the
			// loop.
			if(other.getLeftX() < actor.getHitRight() && other.getTopY() < actor.getHitBottom() && other.getRightX() > actor.getHitLeft() && other.getBottomY() > actor.getHitTop())
			{
				BattleScreen.areaLevel = other.moveSpeed;
				other.setActive(false);
				Script.showEffect(other, (byte) 0);
				Game.triggered = true;
				Game.changeState(7);
				return true;
			}
			return false;
		}
		// No overlap: contactState -1 stops the entity, 0 releases its hold, 1 leaves it as is.
		switch(other.contactState)
		{
		case -1:
			other.stopMoving();
			break;

		case 0:
			other.releaseHold();
			break;

		case 1:
			break;
		}
		return false;
	}

	/**
	 * Returns true on any overlap except variant 0 while paused, even when the area slot is not
	 * open and nothing triggers.
	 */
	private static boolean handleHit(Entity actor, Entity other)
	{
		if(!other.isOnScreen())
			return false;
		if(other.getHitLeft() < actor.getRightX() && other.getHitTop() < actor.getBottomY() && other.getHitRight() > actor.getLeftX() && other.getHitBottom() > actor.getTopY())
		{
			switch(other.variant)
			{
			// Variant 0 falls through to the default branch when not paused.
			case 0:
				if(Game.paused)
					return false;
			default:
				if(Game.isSlotOpen(other.areaId))
					Script.triggerArea(other.areaId);
				break;
			}
			return true;
		}
		// Out of contact the entity's hold is released.
		other.releaseHold();
		return false;
	}

	/**
	 * Yields -1 for no effect, otherwise 64, 8 or 32, which callers pass as is to Game.setSlotHold
	 * for the entity's slot.
	 */
	public static int getCollisionFlag(Entity actor, Entity other)
	{
		// Only blocked or stopped entities count, and any of returning, attacking or animated
		// rules the entity out.
		if(!other.blocked && !other.stopped)
			return -1;
		if(other.returning || other.attacking || other.animated)
			return -1;
		if(other.getHitLeft() == other.getHitRight())
			return -1;
		if(other.getHitLeft() < actor.getRightX() && other.getHitTop() < actor.getBottomY() && other.getHitRight() > actor.getLeftX() && other.getHitBottom() > actor.getTopY())
		{
			// stopped takes precedence over aggressive and charged: such an entity yields 64 only
			// when the party level reaches minLevel and the area slot is open.
			if(other.stopped)
			{
				switch(other.variant)
				{
				case 0:
					if(Game.paused)
						return -1;
				default:
					if(Game.partyLevel >= other.minLevel && Game.isSlotOpen(other.areaId))
						return 64;
					return -1;
				}
			}
			// Aggressive wins over charged; an entity that is neither gives -1.
			if(other.aggressive)
				return 8;
			return !other.charged ? -1 : 32;
		}
		return -1;
	}

	/**
	 * Returns true on the first overlapping blocking entity; otherwise the result is whether the
	 * tile under the actor's position is 0 or -2.
	 */
	public static boolean isBlocked(Entity actor)
	{
		int index = 4;
		do
		{
			if(index >= Assets.objectCount)
				break;
			if(isOverlapping(actor, Assets.entities[index]))
				return true;
			index++;
		} while(true);
		// posX and posY shifted by 4 give the tile column and row, so a position of 37 lies in
		// tile 2.
		return isFreeTile(Camera.tileAt(actor.posX >> 4, actor.posY >> 4));
	}

	/**
	 * Uses body boxes of both entities, unlike the hit-box tests above, and ignores returning or
	 * stopped entities and zero-width ones.
	 */
	private static boolean isOverlapping(Entity actor, Entity other)
	{
		if(!other.blocked)
			return false;
		if(other.returning || other.stopped)
			return false;
		curLeft = actor.getLeftX();
		curTop = actor.getTopY();
		curRight = actor.getRightX();
		curBottom = actor.getBottomY();
		otherLeft = other.getLeftX();
		otherTop = other.getTopY();
		otherRight = other.getRightX();
		otherBottom = other.getBottomY();
		if(otherLeft == otherRight)
			return false;
		if(otherLeft < curRight && otherTop < curBottom && otherRight > curLeft && otherBottom > curTop)
			return true;
		return false;
	}

	/**
	 * Records flags for every entity reached, even in recursive calls, and stops at the first
	 * entity that repositions the actor.
	 */
	private static boolean pushAgainstAll(Entity actor, byte dir, int dist, boolean recurse)
	{
		int index = 4;
		do
		{
			if(index >= Assets.objectCount)
				break;
			lastResult = getCollisionFlag(actor, Assets.entities[index]);
			if(lastResult != -1)
				Game.setSlotHold(index, lastResult);
			if(tryPushEntity(actor, Assets.entities[index], dir, dist, recurse))
				return true;
			index++;
		} while(true);
		return false;
	}

	/**
	 * Moves the actor to one pixel short of the other entity's facing edge when the gap along dir
	 * is under dist; a negative gap (already overlapping) also counts.
	 */
	private static boolean tryPushEntity(Entity actor, Entity other, byte dir, int dist, boolean recurse)
	{
		if(!other.blocked)
			return false;
		if(other.returning || other.stopped)
			return false;
		curLeft = actor.getLeftX();
		curTop = actor.getTopY();
		curRight = actor.getRightX();
		curBottom = actor.getBottomY();
		otherLeft = other.getLeftX();
		otherTop = other.getTopY();
		otherRight = other.getRightX();
		otherBottom = other.getBottomY();
		if(otherLeft == otherRight)
			return false;
		// Each case first checks the tiles along the other entity's facing edge under the actor's
		// extent; if either blocks in that direction, the tile pass handles the stop instead.
		switch(dir)
		{
		case 0:
			if(blocksUp(Camera.tileAt(curLeft >> 4, otherBottom >> 4)) || blocksUp(Camera.tileAt(curRight >> 4, otherBottom >> 4)))
				return false;
			if(curTop - otherBottom < dist && otherLeft < curRight && curBottom > otherTop && otherRight > curLeft)
			{
				// Keeps the offset of posY from the box top: posY 100, top 92, otherBottom 80
				// gives posY 89 and top 81.
				actor.setY(otherBottom + (actor.posY - curTop) + 1);
				// Only the outer call nudges sideways, which keeps the recursion from pushing back
				// and forth.
				if(!recurse)
					nudgeHorizontal(actor, other);
				return true;
			}
			break;

		case 1:
			if(blocksDown(Camera.tileAt(curLeft >> 4, otherTop >> 4)) || blocksDown(Camera.tileAt(curRight >> 4, otherTop >> 4)))
				return false;
			if(otherTop - curBottom < dist && otherLeft < curRight && otherRight > curLeft && otherBottom > curTop)
			{
				// Mirror of the upward case: the bottom lands one pixel above otherTop.
				actor.setY(otherTop + (actor.posY - curBottom) - 1);
				if(!recurse)
					nudgeHorizontal(actor, other);
				return true;
			}
			break;

		case 2:
			if(blocksLeft(Camera.tileAt(otherRight >> 4, curTop >> 4)) || blocksLeft(Camera.tileAt(otherRight >> 4, curBottom >> 4)))
				return false;
			if(curLeft - otherRight < dist && otherLeft < curRight && otherTop < curBottom && otherBottom > curTop)
			{
				// The left edge lands one pixel right of otherRight, keeping the posX offset.
				actor.setX(otherRight + (actor.posX - curLeft) + 1);
				if(!recurse)
					nudgeVertical(actor, other);
				return true;
			}
			break;

		case 3:
			if(blocksRight(Camera.tileAt(otherLeft >> 4, curTop >> 4)) || blocksRight(Camera.tileAt(otherLeft >> 4, curBottom >> 4)))
				return false;
			if(otherLeft - curRight < dist && otherTop < curBottom && otherRight > curLeft && otherBottom > curTop)
			{
				// The right edge lands one pixel left of otherLeft.
				actor.setX(otherLeft + (actor.posX - curRight) - 1);
				if(!recurse)
					nudgeVertical(actor, other);
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Steps 2 pixels away from the other entity's posX, right when the actor is strictly to the
	 * right and left otherwise (equal posX included); an entity push or tile slide in that
	 * direction replaces the plain move.
	 */
	private static void nudgeHorizontal(Entity actor, Entity other)
	{
		curLeft = actor.getLeftX();
		curTop = actor.getTopY();
		curRight = actor.getRightX();
		curBottom = actor.getBottomY();
		if(actor.posX > other.posX)
		{
			if(!pushAgainstAll(actor, (byte) 3, 2, true))
			{
				if(slideRight(actor, 2))
					return;
				actor.moveX(2);
			}
		} else
		if(!pushAgainstAll(actor, (byte) 2, 2, true) && !slideLeft(actor, 2))
			actor.moveX(-2);
	}

	/**
	 * Vertical counterpart: down when the actor's posY is greater, otherwise up.
	 */
	private static void nudgeVertical(Entity actor, Entity other)
	{
		curLeft = actor.getLeftX();
		curTop = actor.getTopY();
		curRight = actor.getRightX();
		curBottom = actor.getBottomY();
		if(actor.posY > other.posY)
		{
			if(!pushAgainstAll(actor, (byte) 1, 2, true))
			{
				if(slideDown(actor, 2))
					return;
				actor.moveY(2);
			}
		} else
		if(!pushAgainstAll(actor, (byte) 0, 2, true) && !slideUp(actor, 2))
			actor.moveY(-2);
	}

	/**
	 * Non-blocked actors pass through tiles; animIndex values other than 0 to 3 do nothing.
	 */
	private static boolean collideWithTiles(Entity actor, int dist)
	{
		if(!actor.blocked)
			return false;
		curLeft = actor.getLeftX();
		curTop = actor.getTopY();
		curRight = actor.getRightX();
		curBottom = actor.getBottomY();
		switch(actor.animIndex)
		{
		case 0:
			return slideUp(actor, dist);

		case 1:
			return slideDown(actor, dist);

		case 2:
			return slideLeft(actor, dist);

		case 3:
			return slideRight(actor, dist);
		}
		return false;
	}

	private static boolean slideUp(Entity actor, int dist)
	{
		int row = curTop >> 4;
		int colLeft = curLeft >> 4;
		int colRight = curRight >> 4;
		// Offset that puts the top edge at row*16+1: top 37 gives row 2 and step 32-37+1 = -4.
		int step = (row << 4) - curTop + 1;
		// Proceeds only when this move reaches the row above, e.g. dist 6 with step -4.
		if(step > -dist)
		{
			byte tileA = Camera.tileAt(colLeft, row - 1);
			byte tileB = Camera.tileAt(colRight, row - 1);
			// Only the left-column tile is tested for solid (9 and above) and hazard (-2 and
			// below) values.
			if(isSolidTile(tileA))
			{
				actor.moveY(step);
				if(Game.paused)
					GameData.setAnimation((byte) 0, false);
				Script.triggerExit(tileA);
				return true;
			}
			// While paused, only solid and hazard tiles stop the actor; blocking masks and the
			// scrolling-stage check are skipped.
			if(Game.paused)
			{
				if(isHazardTile(tileA))
				{
					actor.moveY(step);
					return true;
				}
				return false;
			}
			// On the scrolling stage, a triggering tile ends the climb, restores all 100 map rows
			// from the backup and stops sound 100. The actor is not moved.
			if(Game.scrollingStage && (triggersUp(tileA) || triggersUp(tileB)))
			{
				Game.climbing = false;
				// restore the map rows from their backup
				for(int index = 0;index < 100;index++)
					System.arraycopy(GameData.defaultItems[index], 0, GameData.items[index], 0, GameData.items[index].length);

				Script.triggerArea((byte) 100);
				return true;
			}
			// After snapping, a single blocked column causes a 2-pixel side step: left when the
			// column beyond is closed and the left side is open, right when it is open, each
			// skipped if an entity is pushed instead.
			if(blocksUp(tileA) || blocksUp(tileB))
			{
				actor.moveY(step);
				if(blocksUp(tileA) && !blocksUp(tileB))
					if(blocksRight(Camera.tileAt(colLeft + 1, row)) || blocksUp(Camera.tileAt(colLeft + 1, row - 1)))
					{
						if(!blocksLeft(Camera.tileAt(colLeft - 1, row)) && !blocksUp(Camera.tileAt(colLeft - 1, row - 1)) && !pushAgainstAll(actor, (byte) 2, 2, true))
							actor.moveX(-2);
					} else
					if(!pushAgainstAll(actor, (byte) 3, 2, true))
						actor.moveX(2);
				if(!blocksUp(tileA) && blocksUp(tileB))
					if(blocksRight(Camera.tileAt(colRight + 1, row)) || blocksUp(Camera.tileAt(colRight + 1, row - 1)))
					{
						if(!blocksLeft(Camera.tileAt(colRight - 1, row)) && !blocksUp(Camera.tileAt(colRight - 1, row - 1)) && !pushAgainstAll(actor, (byte) 2, 2, true))
							actor.moveX(-2);
					} else
					if(!pushAgainstAll(actor, (byte) 3, 2, true))
						actor.moveX(2);
				return true;
			}
			// Only when the box covers more than one column are the neighbouring tiles tried; the
			// actor is snapped and shifted sideways beside the blocked tile, then checked against
			// entities.
			int curLeftCol = curLeft >> 4;
			if(curLeftCol != curRight >> 4)
				if(colLeft == curLeftCol)
				{
					if(blocksUp(Camera.tileAt(colLeft + 1, row - 1)))
					{
						actor.moveY(step);
						// Right edge to one pixel left of column colLeft+1: right 40 with colLeft
						// 1 moves by 32-40-1 = -9, to 31.
						actor.moveX(((colLeft + 1) << 4) - curRight - 1);
						pushAgainstAll(actor, (byte) 2, 2, true);
						return true;
					}
				} else
				if(blocksUp(Camera.tileAt(colLeft - 1, row - 1)))
				{
					actor.moveY(step);
					actor.moveX((colLeft << 4) - curLeft + 1);
					pushAgainstAll(actor, (byte) 3, 2, true);
					return true;
				}
		}
		return false;
	}

	private static boolean slideDown(Entity actor, int dist)
	{
		int row = curBottom >> 4;
		int colLeft = curLeft >> 4;
		int colRight = curRight >> 4;
		// Offset that puts the bottom edge at the last pixel of its row: bottom 37 gives 48-37-1 =
		// 10, bottom at 47.
		int step = ((row + 1) << 4) - curBottom - 1;
		// Proceeds only when the remaining gap is below dist.
		if(step < dist)
		{
			byte tileA = Camera.tileAt(colLeft, row + 1);
			byte tileB = Camera.tileAt(colRight, row + 1);
			if(isSolidTile(tileA))
			{
				actor.moveY(step);
				if(Game.paused)
					GameData.setAnimation((byte) 1, false);
				Script.triggerExit(tileA);
				return true;
			}
			if(Game.paused)
			{
				if(isHazardTile(tileA))
				{
					actor.moveY(step);
					return true;
				}
				return false;
			}
			if(Game.scrollingStage && (triggersDown(tileA) || triggersDown(tileB)))
			{
				Game.climbing = false;
				// restore the map rows from their backup
				for(int index = 0;index < 100;index++)
					System.arraycopy(GameData.defaultItems[index], 0, GameData.items[index], 0, GameData.items[index].length);

				Script.triggerArea((byte) 100);
				return true;
			}
			if(blocksDown(tileA) || blocksDown(tileB))
			{
				actor.moveY(step);
				if(blocksDown(tileA) && !blocksDown(tileB))
					if(blocksRight(Camera.tileAt(colLeft + 1, row)) || blocksDown(Camera.tileAt(colLeft + 1, row + 1)))
					{
						if(!blocksLeft(Camera.tileAt(colLeft - 1, row)) && !blocksDown(Camera.tileAt(colLeft - 1, row + 1)) && !pushAgainstAll(actor, (byte) 2, 2, true))
							actor.moveX(-2);
					} else
					if(!pushAgainstAll(actor, (byte) 3, 2, true))
						actor.moveX(2);
				if(blocksDown(tileB) && !blocksDown(tileA))
					if(blocksRight(Camera.tileAt(colRight + 1, row)) || blocksDown(Camera.tileAt(colRight + 1, row + 1)))
					{
						if(!blocksLeft(Camera.tileAt(colRight - 1, row)) && !blocksDown(Camera.tileAt(colRight - 1, row + 1)) && !pushAgainstAll(actor, (byte) 2, 2, true))
							actor.moveX(-2);
					} else
					if(!pushAgainstAll(actor, (byte) 3, 2, true))
						actor.moveX(2);
				return true;
			}
			int curLeftCol = curLeft >> 4;
			if(curLeftCol != curRight >> 4)
				if(colLeft == curLeftCol)
				{
					if(blocksDown(Camera.tileAt(colLeft + 1, row + 1)))
					{
						actor.moveY(step);
						actor.moveX(((colLeft + 1) << 4) - curRight - 1);
						pushAgainstAll(actor, (byte) 2, 2, true);
						return true;
					}
				} else
				if(blocksDown(Camera.tileAt(colLeft - 1, row + 1)))
				{
					actor.moveY(step);
					actor.moveX((colLeft << 4) - curLeft + 1);
					pushAgainstAll(actor, (byte) 3, 2, true);
					return true;
				}
		}
		return false;
	}

	private static boolean slideLeft(Entity actor, int dist)
	{
		int col = curLeft >> 4;
		int rowTop = curTop >> 4;
		int rowBottom = curBottom >> 4;
		// Same snap as slideUp on the x axis: left 37 gives step -4 and a left edge of 33.
		int step = (col << 4) - curLeft + 1;
		if(step > -dist)
		{
			byte tileA = Camera.tileAt(col - 1, rowBottom);
			byte tileB = Camera.tileAt(col - 1, rowTop);
			if(isSolidTile(tileA))
			{
				actor.moveX(step);
				if(Game.paused)
					GameData.setAnimation((byte) 2, false);
				Script.triggerExit(tileA);
				return true;
			}
			if(Game.paused)
			{
				if(isHazardTile(tileA))
				{
					actor.moveX(step);
					return true;
				}
				return false;
			}
			if(Game.scrollingStage && (triggersLeft(tileA) || triggersLeft(tileB)))
			{
				Game.climbing = false;
				// restore the map rows from their backup
				for(int index = 0;index < 100;index++)
					System.arraycopy(GameData.defaultItems[index], 0, GameData.items[index], 0, GameData.items[index].length);

				Script.triggerArea((byte) 100);
				return true;
			}
			if(blocksLeft(tileA) || blocksLeft(tileB))
			{
				actor.moveX(step);
				// Any horizontal stop also steps 2 pixels vertically: up when the tile below-left
				// or the floor below is closed and the space above is open, otherwise down.
				if(blocksLeft(Camera.tileAt(col - 1, rowBottom + 1)) || blocksDown(Camera.tileAt(col, rowBottom + 1)))
				{
					if(!blocksLeft(Camera.tileAt(col - 1, rowBottom - 1)) && !blocksUp(Camera.tileAt(col, rowBottom - 1)) && !pushAgainstAll(actor, (byte) 0, 2, true))
						actor.moveY(-2);
				} else
				if(!pushAgainstAll(actor, (byte) 1, 2, true))
					actor.moveY(2);
				return true;
			}
			// When the box covers more than one row, the tile left of the row above the bottom is
			// tried and the actor is moved down to top at rowBottom*16+1: top 30, rowBottom 2
			// gives +3.
			int curTopRow = curTop >> 4;
			if(curTopRow != curBottom >> 4)
				if(rowBottom == curTopRow)
				{
					if(blocksLeft(Camera.tileAt(col - 1, rowBottom + 1)))
					{
						actor.moveX(step);
						actor.moveY(((rowBottom + 1) << 4) - curBottom - 1);
						pushAgainstAll(actor, (byte) 0, 2, true);
						return true;
					}
				} else
				if(blocksLeft(Camera.tileAt(col - 1, rowBottom - 1)))
				{
					actor.moveX(step);
					actor.moveY((rowBottom << 4) - curTop + 1);
					pushAgainstAll(actor, (byte) 1, 2, true);
					return true;
				}
		}
		return false;
	}

	private static boolean slideRight(Entity actor, int dist)
	{
		int col = curRight >> 4;
		int rowTop = curTop >> 4;
		int rowBottom = curBottom >> 4;
		// Right edge to the last pixel of its column: right 37 gives 48-37-1 = 10, at 47.
		int step = ((col + 1) << 4) - curRight - 1;
		if(step < dist)
		{
			byte tileA = Camera.tileAt(col + 1, rowBottom);
			byte tileB = Camera.tileAt(col + 1, rowTop);
			if(isSolidTile(tileA))
			{
				actor.moveX(step);
				if(Game.paused)
					GameData.setAnimation((byte) 3, false);
				Script.triggerExit(tileA);
				return true;
			}
			if(Game.paused)
			{
				if(isHazardTile(tileA))
				{
					actor.moveX(step);
					return true;
				}
				return false;
			}
			if(Game.scrollingStage && (triggersRight(tileA) || triggersRight(tileB)))
			{
				Game.climbing = false;
				// restore the map rows from their backup
				for(int index = 0;index < 100;index++)
					System.arraycopy(GameData.defaultItems[index], 0, GameData.items[index], 0, GameData.items[index].length);

				Script.triggerArea((byte) 100);
				return true;
			}
			if(blocksRight(tileA) || blocksRight(tileB))
			{
				actor.moveX(step);
				if(blocksRight(Camera.tileAt(col + 1, rowBottom + 1)) || blocksDown(Camera.tileAt(col, rowBottom + 1)))
				{
					if(!blocksRight(Camera.tileAt(col + 1, rowBottom - 1)) && !blocksUp(Camera.tileAt(col, rowBottom - 1)) && !pushAgainstAll(actor, (byte) 0, 2, true))
						actor.moveY(-2);
				} else
				if(!pushAgainstAll(actor, (byte) 1, 2, true))
					actor.moveY(2);
				return true;
			}
			int curTopRow = curTop >> 4;
			if(curTopRow != curBottom >> 4)
				if(rowBottom == curTopRow)
				{
					if(blocksRight(Camera.tileAt(col + 1, rowBottom + 1)))
					{
						actor.moveX(step);
						actor.moveY(((rowBottom + 1) << 4) - curBottom - 1);
						pushAgainstAll(actor, (byte) 0, 2, true);
						return true;
					}
				} else
				if(blocksRight(Camera.tileAt(col + 1, rowBottom - 1)))
				{
					actor.moveX(step);
					actor.moveY((rowBottom << 4) - curTop + 1);
					pushAgainstAll(actor, (byte) 1, 2, true);
					return true;
				}
		}
		return false;
	}

	/**
	 * Tile values 9 and above are solid and call Script.triggerExit with the tile.
	 */
	private static boolean isSolidTile(byte tile)
	{
		if(tile >= 9)
			return true;
		return false;
	}

	/**
	 * 0 and -2, the two values that block in every direction.
	 */
	private static boolean isFreeTile(byte tile)
	{
		return tile == 0 || tile == -2;
	}

	/**
	 * Any value of -2 or below; this range includes -2, which is also a free tile.
	 */
	private static boolean isHazardTile(byte tile)
	{
		return tile <= -2;
	}

	/**
	 * Each triggers* set equals the matching blocks* set without -2. So -2 blocks in every
	 * direction but never triggers the scrolling stage's restore.
	 */
	private static boolean triggersUp(byte tile)
	{
		switch(tile)
		{
		case 0:
		case 3:
		case 6:
		case 7:
			return true;
		}
		return false;
	}

	/**
	 * Tiles 1 to 4 each block one side (1 down, 2 right, 3 up, 4 left) and 5 to 8 two sides (5
	 * down and right, 6 up and right, 7 up and left, 8 down and left); 0 and -2 block all four and
	 * other values none.
	 */
	private static boolean blocksUp(byte tile)
	{
		switch(tile)
		{
		case 0:
		case 3:
		case 6:
		case 7:
		case -2: 
			return true;
		case 1:
		case 2:
		case 4:
		case 5:
		}
		return false;
	}

	private static boolean triggersDown(byte tile)
	{
		switch(tile)
		{
		case 0:
		case 1:
		case 5:
		case 8:
			return true;
		}
		return false;
	}

	private static boolean blocksDown(byte tile)
	{
		switch(tile)
		{
		case 0:
		case 1:
		case 5:
		case 8:
		case -2: 
			return true;
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		}
		return false;
	}

	private static boolean triggersLeft(byte tile)
	{
		switch(tile)
		{
		case 0:
		case 4:
		case 7:
		case 8:
			return true;
		}
		return false;
	}

	private static boolean blocksLeft(byte tile)
	{
		switch(tile)
		{
		case 0:
		case 4:
		case 7:
		case 8:
		case -2: 
			return true;
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
		}
		return false;
	}

	private static boolean triggersRight(byte tile)
	{
		switch(tile)
		{
		case 0:
		case 2:
		case 5:
		case 6:
			return true;
		}
		return false;
	}

	private static boolean blocksRight(byte tile)
	{
		switch(tile)
		{
		case 0:
		case 2:
		case 5:
		case 6:
		case -2: 
			return true;
		case 1:
		case 3:
		case 4:
		case 7:
		case 8:
		}
		return false;
	}
}
