final class Unit implements Renderable, Settings, Updatable
{
	private static boolean paused = false;
	static Unit[] team = new Unit[4];
	private static Unit[] teamBackup = new Unit[4];
	static Unit player;
	private static Unit[] pool = new Unit[25];
	static Unit[] units = new Unit[40];
	private static boolean canAttack;
	private static boolean builderOrder;
	private static boolean autoAttack;
	private static boolean accelerating;
	private static boolean stalled;
	// -86065491 marks an unset value
	int colorSeed = -86065491;
	Unit target;
	int type; int posX; int posY; int velY;
	int flags;
	int[] stats;
	int[] attributes = null;
	private Unit[] children = null;
	int[] bounds;
	int flags2;
	int state;
	Animator controller;
	private static int keyA; private static int keyB; private static int keyC;
	private static int keyD; private static int keyE;
	
	// Tiles crossed by a line, packed as (tileX << 16) + tileY; entry 0 holds the count
	private static int[] computeLinePath(int originX, int originY, int targetX, int targetY)
	{
		if (originX < 0 || originY < 0 || targetX < 0 || targetY < 0)
		{
			lookup[0] = 0;
			return lookup;
		}
		int[] path;
		(path = lookup)[0] = 0;
		int pathLen = 1;
		boolean swapped;
		// A steep line has its axes swapped so x is always the long axis. The tile is packed back
		// in the original axis order whenever swapped is set.
		if (swapped = Math.abs(targetY - originY) > Math.abs(targetX - originX))
		{
			int tmp = originX;
			originX = originY;
			originY = tmp;
			tmp = targetX;
			targetX = targetY;
			targetY = tmp;
		}
		boolean flipped;
		// The walk always runs toward larger x. The list is reversed at the end so it still starts
		// at the origin tile.
		if (flipped = originX > targetX)
		{
			int tmp = originX;
			originX = targetX;
			targetX = tmp;
			tmp = originY;
			originY = targetY;
			targetY = tmp;
		}
		int dx = targetX - originX;
		int dy = Math.abs(targetY - originY);
		int x = originX;
		int y = originY;
		int encodedPoint;
		if (swapped)
		{
			encodedPoint = (y / 20 << 16) + x / 20;
		}
		else
		{
			encodedPoint = (x / 20 << 16) + y / 20;
		}
		path[pathLen++] = encodedPoint;
		path[0] = 1;
		// A purely vertical or single-point line in swapped space yields only the origin tile.
		if (dx == 0)
		{
			return path;
		}
		int stepX = 20 - x % 20;
		x += stepX;
		int remainder = (dx / 2) - dy * stepX;
		int stepChange = Math.abs(remainder / dx);
		if (remainder % dx != 0 && dy != 0)
		{
			stepChange++;
		}
		y += originY < targetY ? stepChange : -stepChange;
		remainder %= dx;
		int lastTileY = y / 20;
		int baseY = y;
		for (; x <= targetX; x += 20)
		{
			if (swapped)
			{
				encodedPoint = (y / 20 << 16) + x / 20;
			}
			else
			{
				encodedPoint = (x / 20 << 16) + y / 20;
			}
			path[pathLen++] = encodedPoint;
			path[0] = pathLen - 1;
			stepChange = Math.abs(((remainder -= dy * 20) - (dx - 1)) / dx);
			y = baseY + (originY < targetY ? stepChange : -stepChange);
			// When y enters a new tile row between two columns and stays inside the segment's
			// vertical span, that row's tile is recorded as well, so diagonal steps don't skip a
			// tile.
			if (y / 20 != lastTileY && y >= Math.min(originY, targetY) && y <= Math.max(originY, targetY))
			{
				if (originY < targetY ? y % 20 != 0 : Math.abs(y % 20) != 19)
				{
					if (swapped)
					{
						encodedPoint = (y / 20 << 16) + x / 20;
					}
					else
					{
						encodedPoint = (x / 20 << 16) + y / 20;
					}
					path[pathLen++] = encodedPoint;
					path[0] = pathLen - 1;
				}
				lastTileY = y / 20;
			}
		}
		// Both maxIndex and halfLen equal the count, so entries 1..count are swapped end to end.
		if (flipped)
		{
			int maxIndex = path[0];
			int halfLen = path[0];
			for (int i = 1; i < 1 + (halfLen / 2); i++)
			{
				int temp = path[i];
				path[i] = path[(maxIndex + 1) - i];
				path[(maxIndex + 1) - i] = temp;
			}
		}
		return path;
	}
	
	private static int angleToYUp(int originX, int originY, int targetX, int targetY)
	{
		// Negates dy so that positive y points upward.
		return angleOf(targetX - originX, -(targetY - originY));
	}
	
	private static int angleTo(int originX, int originY, int targetX, int targetY)
	{
		return angleOf(targetX - originX, targetY - originY);
	}
	
	private static int angleOf(int x, int y)
	{
		if (x == 0)
		{
			if (y >= 0)
			{
				return Screen.fullCircle;
			}
			return Screen.halfCircle;
		}
		boolean xSign = false;
		if (x < 0)
		{
			xSign = true;
			x =- x;
		}
		boolean ySign = false;
		if (y < 0)
		{
			ySign = true;
			y =- y;
		}
		// Slope in 8.8 fixed point. For example y=1, x=1 gives 256. The search below needs
		// Screen.tableValue to rise over 0..fullCircle.
		int target = (y << 8) / x;
		int lo = 0;
		int hi = Screen.fullCircle;
		// binary search in the slope table
		while ((lo + 1) < hi)
		{
			int mid = (lo + hi) >> 1;
			if (target > Screen.tableValue(mid))
			{
				lo = mid;
			}
			else
			{
				hi = mid;
			}
		}
		int lowIndex = target >= Screen.tableValue(hi) ? hi : lo;
		int angle = lowIndex;
		if (xSign)
		{
			// For negative x and negative y the angle is mirrored, and it drops by one when the
			// slope falls between two table entries.
			angle = Screen.maxIndex - lowIndex;
			if (target != Screen.tableValue(lowIndex))
			{
				angle--;
			}
		}
		if (ySign)
		{
			angle =- angle;
			if (target != Screen.tableValue(lowIndex))
			{
				angle--;
			}
			angle += Screen.offset;
		}
		return angle;
	}
	
	/**
	 * Sine is 8.8 fixed point, so magnitude 10 at a sine of 256 gives 10. The result lives in the
	 * shared aimTmp and is overwritten by the next call. Unlike offsetAt, the y component is
	 * negated here.
	 */
	private static int[] vectorFromAngle(int magnitude, int angle)
	{
		int[] vector = aimTmp;
		int vx = magnitude * Screen.sine(angle) >> 8;
		int vy = -(magnitude * Screen.sine(Screen.fullCircle - angle)) >> 8;
		vector[0] = vx;
		vector[1] = vy;
		return vector;
	}
	
	private static int[] offsetAt(int magnitude, int angle)
	{
		int[] vector = aimTmp;
		int vx = magnitude * Screen.sine(angle) >> 8;
		int vy = magnitude * Screen.sine(Screen.fullCircle - angle) >> 8;
		vector[0] = vx;
		vector[1] = vy;
		return vector;
	}
	
	static Unit[][] groups = new Unit[15][];
	private static int[] aimTmp = new int[4];
	private static int[] lookup = new int[150];
	private static int[] rectBuf = new int[4];
	private static int[] spareRect = new int[4];
	private static int keyF;
	private static boolean braking;
	private static boolean blockedA;
	private static boolean blockedB;
	static boolean allowOverlap = false;
	public static boolean enabled = true;
	public static boolean showBounds = false;
	public static boolean showTiles = false;
	static final int[] defaultMove = {-86065491, -86065491, 5};
	public static boolean skipChecks = false;
	private static int direction = 768;
	private static Unit hovered = null;
	private static Unit selected = null;
	
	final int getCursorX()
	{
		return controller.route;
	}
	
	private int getCursorY()
	{
		return controller.index;
	}
	
	final void moveToward(int direction)
	{
		setPosition(direction, -86065491, -86065491);
	}
	
	final void halt(int direction)
	{
		controller.setAnim(-1, -1);
		moveToward(direction);
		postEvent(6, 0, 0);
	}
	
	private void moveWithOffset(int direction, int magnitude)
	{
		if (magnitude != -86065491)
		{
			setPosition(direction, flags2, magnitude);
		}
		else
		{
			moveToward(direction);
		}
	}
	
	public final void setPosition(int route, int targetX, int targetY)
	{
		int previous = controller.route;
		int move = -1;
		// -86065491 means no target. Only a full pair sets colorSeed and move 1, and it clears
		// flag 0x400000. A missing target sets that flag.
		if (targetX != -86065491 && targetY != -86065491)
		{
			controller.setAnim(-1, -1);
			colorSeed = targetX | (targetY & 0xFFFF);
			move = 1;
		}
		// Repeating the same route without a target restarts the animation rather than continuing
		// it.
		if (previous == route && !hasStateFlag(0x400000) && move == -1)
		{
			controller.setAnim(-1, -1);
		}
		if (move == -1)
		{
			setStateFlag(0x400000);
		}
		else
		{
			clearStateFlag(0x400000);
		}
		controller.setAnim(route, move);
		// The step delay and the path refresh happen only on a real change to a route other than
		// -1.
		if (previous != route && route != -1)
		{
			controller.setDelay(Settings.stepDelay);
		}
		if (previous != route && route != -1)
		{
			refreshPath();
		}
	}
	
	private void resetAndMove(int direction)
	{
		colorSeed = -86065491;
		// Going through route -1 first makes the next call see a changed route, which forces the
		// delay and path refresh even when the direction is unchanged.
		moveToward(-1);
		moveToward(direction);
	}
	
	private void resetAndMoveWith(int direction, int magnitude)
	{
		colorSeed = -86065491;
		moveToward(-1);
		moveWithOffset(direction, magnitude);
	}
	
	private Frame getRoute()
	{
		if (controller != null)
		{
			return controller.frame;
		}
		return null;
	}
	
	public final int centerX()
	{
		return bounds[0] + bounds[2] >> 1;
	}
	
	private int centerY()
	{
		return bounds[1] + bounds[3] >> 1;
	}
	
	private static int boxCenterX(int[] box)
	{
		return box[0] + box[2] >> 1;
	}
	
	private static int boxCenterY(int[] box)
	{
		return box[1] + box[3] >> 1;
	}
	
	private int[] getVisualBox()
	{
		// Type 9 in states 2 to 4 has no visual box. The shared empty box is returned instead.
		if (type == 9)
		{
			switch (state)
			{
				case 2: case 3: case 4:
				
				return GameWorld.emptyBox;
			}
		}
		// Uses the shared rectBuf, so the result is valid only until the next call. Returns null
		// when there is no controller frame.
		int[] box = rectBuf;
		Frame route = getRoute();
		if (route != null)
		{
			computeRoute(route, box, getCursorX(), getCursorY(), -1, flags & 7);
			box[0] += posX;
			box[1] += posY;
			box[2] += posX;
			box[3] += posY;
			return box;
		}
		return null;
	}
	
	/**
	 * Fixed boxes are relative to the unit's position with its feet at y=0. For example -9..9 by
	 * -58..0 is an 18 by 58 box. Types or states that don't set updated fall through to the
	 * animation frame. That frame path returns null without a controller.
	 */
	private int[] computeBox()
	{
		boolean updated = false;
		if (bounds == null)
		{
			bounds = new int[4];
		}
		int[] box = bounds;
		switch (type)
		{
			case -2:
			box[0] = stats[0];
			box[1] = stats[1];
			box[2] = stats[2];
			box[3] = stats[3];
			updated = true;
			break;
			
			case 0:
			switch (flags2)
			{
				case 65536: case 196608:
				switch (state)
				{
					case 5:
					break;
					
					case 9: case 10:
					computeRoute(getRoute(), box, getCursorX(), getCursorY(), -1, 0);
					box[1] = -24;
					box[3] = 0;
					updated = true;
					break;
					
					case 301: case 302: case 304: case 305:
					if (getCursorX() != 64 && state != 302 && state != 305)
					{
						box[0] = -9;
						box[1] = -58;
						box[2] = 9;
						box[3] = 0;
						updated = true;
						break;
					}
					box[0] = -24;
					box[1] = -58;
					box[2] = -8;
					box[3] = 0;
					updated = true;
					break;
					
					default:
					box[0] = -9;
					box[1] = -58;
					box[2] = 9;
					box[3] = 0;
					updated = true;
					break;
				}
				break;
				
				case 131072:
				box[0] = -9;
				box[1] = -58;
				box[2] = 9;
				box[3] = 0;
				updated = true;
				break;
				
				default:
				box[0] = -9;
				box[1] = -58;
				box[2] = 9;
				box[3] = 0;
				updated = true;
				break;
			}
			break;
			
			case 17:
			box[0] = attributes[6];
			box[1] = attributes[7];
			box[2] = attributes[8];
			box[3] = attributes[9];
			updated = true;
			break;
			
			case 63:
			box[0] = -9;
			box[1] = -58;
			box[2] = 9;
			box[3] = 0;
			updated = true;
			break;
			
			case 8: case 54:
			box[0] = 0;
			box[1] = 0;
			box[2] = 1;
			box[3] = 1;
			updated = true;
			break;
			
			case 59:
			box[0] = -15;
			box[1] = -30;
			box[2] = 15;
			box[3] = 0;
			updated = true;
			break;
			
			case 11:
			box[0] = -9;
			box[1] = -58;
			box[2] = 9;
			box[3] = 0;
			updated = true;
			break;
			
			case 9:
			box[0] = -10;
			box[1] = -10;
			box[2] = 10;
			box[3] = 10;
			updated = true;
			break;
			
			case 56:
			if (state != 1)
			{
				box[0] = -16;
				box[1] = -68;
				box[2] = 16;
				box[3] = 5;
			}
			else
			{
				box[0] = 0;
				box[1] = 0;
				box[2] = 0;
				box[3] = 0;
			}
			updated = true;
			break;
			
			case 30:
			box[0] = -26;
			box[1] = -20;
			box[2] = 26;
			box[3] = 20;
			updated = true;
			break;
			
			case 2: case 3: case 4: case 57: case 10: case 76:
			box[0] = 0;
			box[1] = 0;
			box[2] = attributes[6];
			box[3] = attributes[7];
			updated = true;
			break;
			
			case 12:
			box[0] = attributes[6];
			box[1] = attributes[7];
			box[2] = attributes[6] + attributes[8];
			box[3] = attributes[7] + attributes[9];
			if (children[1] != null)
			{
				Unit child = children[1];
				int offsetX = child.posX - child.attributes[1];
				int offsetY = child.posY - child.attributes[2];
				box[0] += offsetX;
				box[1] += offsetY;
				box[2] += offsetX;
				box[3] += offsetY;
			}
			updated = true;
			break;
			
			case 1:
			if (getRoute().partCount(getRoute().frameIndex(getCursorX(), getCursorY())) == 0)
			{
				box[0] = 0;
				box[1] = 0;
				box[2] = 0;
				box[3] = 0;
				updated = true;
			}
			break;
		}
		if (updated)
		{
			// Flag 1 mirrors the box horizontally, except for type 10, and flag 2 mirrors it
			// vertically.
			if (type != 10 && hasStateFlag(1))
			{
				int tmp = box[0];
				box[0] = -box[2];
				box[2] = -tmp;
			}
			if (hasStateFlag(2))
			{
				int tmp = box[1];
				box[1] = -box[3];
				box[3] = -tmp;
			}
		}
		else
		{
			// no fixed box for this type: take it from the current animation frame
			if (controller == null)
			{
				return null;
			}
			if (bounds == null)
			{
				bounds = new int[4];
			}
			Frame frame = getRoute();
			int route = getCursorX();
			int index = getCursorY();
			if (frame.partCount(frame.frameIndex(route, index)) <= 0)
			{
				computeRoute(frame, bounds, route, index, -1, flags & 7);
			}
			else
			{
				computeRoute(frame, bounds, route, index, 0, flags & 7);
			}
		}
		bounds[0] += posX;
		bounds[1] += posY;
		bounds[2] += posX;
		bounds[3] += posY;
		// Mirroring can leave the corners reversed, so they are put back in min/max order.
		normalizeBox(bounds);
		return bounds;
	}
	
	private static void normalizeBox(int[] rect)
	{
		if (rect[0] > rect[2])
		{
			int tmp = rect[0];
			rect[0] = rect[2];
			rect[2] = tmp;
		}
		if (rect[1] > rect[3])
		{
			int tmp = rect[1];
			rect[1] = rect[3];
			rect[3] = tmp;
		}
	}
	
	private int[] applyRoute(int[] rect, int framePos)
	{
		computeRoute(getRoute(), rect, getCursorX(), getCursorY(), framePos, flags & 7);
		rect[0] += posX;
		rect[1] += posY;
		rect[2] += posX;
		rect[3] += posY;
		return rect;
	}
	
	private int[] applyRouteRange(int[] rect, int direction, int route, int framePos)
	{
		computeRoute(getRoute(), rect, direction, route, framePos, flags & 7);
		rect[0] += posX;
		rect[1] += posY;
		rect[2] += posX;
		rect[3] += posY;
		return rect;
	}
	
	private boolean hasNext()
	{
		return controller.isFinished();
	}
	
	private boolean isAtLastIndex()
	{
		if (controller.index == controller.frameCount() - 1)
		{
			return true;
		}
		return false;
	}
	
	private void computeRoute(Frame frame, int[] rect, int mask, int framePos, int framePos2, int typeFilter)
	{
		// A part index at or past the part count gives an all-zero rect. An index of -1 goes to
		// routeFill instead of a single part.
		if (frame.partCount(frame.frameIndex(mask, framePos)) <= framePos2)
		{
			for (int i = 0; i < 4; i++)
			{
				rect[i] = 0;
			}
			return;
		}
		if (framePos2 != -1)
		{
			frame.routeStep(mask, framePos, framePos2, rect, typeFilter);
			int routeX = rect[0];
			int routeY = rect[1];
			int routeWidth = rect[2];
			int routeHeight = rect[3];
			int lodIndex = frame.frameFlags(mask, framePos);
			int offsetX = frame.offsetX(mask, framePos);
			int offsetY = frame.offsetY(mask, framePos);
			if (hasStateFlag(1))
			{
				offsetX = -offsetX;
			}
			if (hasStateFlag(2))
			{
				offsetY = -offsetY;
			}
			// bit 4 marks a part drawn rotated by a quarter turn
			if ((lodIndex & 0x4) != 0)
			{
				rect[0] = routeX;
				rect[2] = routeX + routeWidth;
				rect[1] = routeY;
				rect[3] = routeY + routeHeight;
				// Quarter turn: (x0,y0,x1,y1) becomes (-y1,x0,-y0,x1). A part at x 2..6, y 1..4
				// becomes x -4..-1, y 2..6, and is then mirrored about routeX and routeY when
				// flags 1 or 2 are set.
				int amount = rect[3];
				rect[3] = rect[2];
				rect[2] = -rect[1];
				rect[1] = rect[0];
				rect[0] = -amount;
				if (hasStateFlag(1))
				{
					int tmp = rect[0];
					rect[0] = -(rect[2] - routeX) - routeX;
					rect[2] = -(tmp - routeX) - routeX;
				}
				if (hasStateFlag(2))
				{
					int tmp = rect[1];
					rect[1] = -(rect[3] - routeY) - routeY;
					rect[3] = -(tmp - routeY) - routeY;
				}
				rect[0] += offsetX;
				rect[2] += offsetX;
				rect[1] += offsetY;
				rect[3] += offsetY;
			}
			else
			{
				rect[0] = routeX + offsetX;
				rect[2] = routeX + routeWidth + offsetX;
				rect[1] = routeY + offsetY;
				rect[3] = routeY + routeHeight + offsetY;
			}
		}
		else
		{
			frame.routeFill(rect, mask, framePos, 0, 0, typeFilter);
		}
	}
	
	private void snapUp()
	{
		computeBox();
		int centerX = (bounds[0] + bounds[2]) >> 1;
		int targetY = bounds[3] + 1;
		// Scans the centre column downward in 20-pixel steps until a tile of 12 or more, or until
		// GameWorld.width is reached.
		while (targetY < GameWorld.width && !isWalkable(tileAtPixel(centerX, targetY)))
		{
			targetY += 20;
		}
		// Puts the box bottom one pixel above the found tile row. For a row of 2 the bottom lands
		// at y=39, and the position keeps its offset from the bottom.
		int adjustment = (posY - bounds[3]) + (20 * (targetY / 20)) - 1;
		setPos(posX, adjustment);
		clearOffset();
	}
	
	private void snapDown()
	{
		computeBox();
		int centerX = (bounds[0] + bounds[2]) >> 1;
		int targetY = bounds[1] - 1;
		while (targetY > 0 && !isWalkable(tileAtPixel(centerX, targetY)))
		{
			targetY -= 20;
		}
		// Puts the box top at the found row's base plus 21. For row 1 the top lands at y=41.
		int adjustment = (posY - bounds[1]) + (20 * (targetY / 20)) + 20 + 1;
		setPos(posX, adjustment);
	}
	
	private static int alignToGrid(int value)
	{
		return (value / 20) * 20;
	}
	
	private static boolean isWalkable(int tile)
	{
		// Tile values of 12 and above count as walkable.
		return tile >= 12;
	}
	
	private static int tileAt(int originX, int originY)
	{
		return GameWorld.getTile(originX, originY);
	}
	
	private static int tileAtPixel(int originX, int originY)
	{
		return GameWorld.getTile(originX / 20, originY / 20);
	}
	
	private static boolean isWallType(int type)
	{
		if (type != 13 && type != 17 && type != 16)
		{
			return false;
		}
		return true;
	}
	
	private static boolean isDoorType(int type)
	{
		if (type != 12 && type != 14 && type != 15)
		{
			return false;
		}
		return true;
	}
	
	private static boolean isSolidType(int type)
	{
		if (isWallType(type) || isDoorType(type))
		{
			return true;
		}
		return false;
	}
	
	private boolean tryCornerSnap()
	{
		int adjustX; int targetY; int tile;
		int tileNE; int tileInner; int tileNW;
		// The sign of the static direction decides whether rows are probed below or above the box.
		int stepY = direction >= 0 ? 1 : -1;
		int stepY2 = direction >= 0 ? 2 : -2;
		int tileY = direction >= 0 ? ((bounds[1] - 10) / 20) + 1 : ((bounds[3] + 10) / 20) - 1;
		if (isInactive())
		{
			tileInner = (tileNE = (bounds[0] - 10) / 20) + 1;
			tileNW = tileNE - 1;
		}
		else
		{
			tileInner = (tileNE = (bounds[2] + 10) / 20) - 1;
			tileNW = tileNE + 1;
		}
		if (GameWorld.getTile(tileNE, tileY) < 18)
		{
			tileY += direction >= 0 ? 1 : -1;
		}
		if (((tile = GameWorld.getTile(tileNE, tileY)) == 21 || tile == 25 || tile == 23) && GameWorld.getTile(tileNE, tileY - stepY) < 12 && GameWorld.getTile(tileInner, tileY) < 12 && GameWorld.getTile(tileInner, tileY - stepY) < 12 && GameWorld.getTile(tileNW, tileY - stepY) < 18 && GameWorld.getTile(tileInner, tileY + stepY) < 12 && GameWorld.getTile(tileInner, tileY + stepY2) < 12)
		{
			// On a match the unit is placed 6 pixels inside the corner tile and one pixel past its
			// row edge.
			adjustX = isInactive() ? (tileNE * 20) + 20 - 6 : (tileNE * 20) + 6;
			setX(adjustX);
			targetY = direction >= 0 ? (tileY * 20) - 1 : (tileY * 20) + 20 + 1;
			setY(targetY);
			moveTo(65536, 5);
			resetMotion();
			return true;
		}
		return false;
	}
	
	private static boolean isGoalTile(int tile)
	{
		// Requires player to be set, since the tile under the player also counts as a goal.
		if (keyE == tile || keyF == tile || keyB == tile || keyA == tile || keyC == tile || keyD == tile || tileAtPixel(player.posX, player.posY) == tile) return true;
		return false;
	}
	
	private boolean hasOpening()
	{
		// Any vertical velocity against the direction rules out an opening. Otherwise the pixel
		// just past the leading edge is tested.
		if (direction >= 0)
		{
			if (velY < 0)
			{
				return false;
			}
			return isFree(posX, bounds[3] + 1);
		}
		else
		{
			if (velY > 0)
			{
				return false;
			}
			return isFree(posX, bounds[1] - 1);
		}
	}
}
