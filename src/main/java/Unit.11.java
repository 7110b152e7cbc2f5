/**
 * Unit is one game object: per-instance state plus shared static tables. activeUnits is scanned
 * only up to its first null slot.
 */
final class Unit
	implements Renderable, Settings, Updatable
{
	private static boolean		initialized			= false;

	private static int			lastFireTime		= 0;

	static Unit[]				lists				= new Unit[4];

	private static Unit[]		reserve				= new Unit[4];

	static Unit					player				= null;

	private static Unit[]		activeUnits			= new Unit[25];

	static Unit[]				allies				= new Unit[25];

	static Unit[]				allUnits			= new Unit[40];

	private static Unit			focus				= null;

	private static boolean		canAttack			= false;

	private static boolean		builderOrder		= false;

	private static boolean		paused				= false;

	private static boolean		locked				= false;

	private static boolean		altHeld				= false;

	private static boolean		autoAttack			= false;

	private static boolean		altActionHeld		= false;

	private static boolean		latched				= false;

	Unit						target;

	int							type;

	int							health;

	int							posX;

	int							posY;

	int							cooldown;

	int							accelX;

	int							accelY;

	int							turnRate;

	int							velY;

	int[]						stats;

	int[]						attributes			= null;

	private Unit[]				children			= null;

	int[]						bounds;

	int							flags2;

	int							state;

	public int					phase;

	Animator					controller;

	static Unit[][]				groups				= new Unit[15][];

	private static int[]		aimTmp				= new int[4];

	private static byte[]		tileData;

	private static int[]		rectBuf				= new int[4];

	private static int[]		cameraRect			= new int[4];

	private static boolean		blockedLeft			= false;

	private static boolean		blockedTop			= false;

	private static boolean		blockedRight		= false;

	static boolean				allowOverlap		= false;

	public static boolean		enabled				= true;

	public static boolean		debugMode			= false;

	public static boolean		mirrored			= false;

	public static long			seed				= -86065491L;

	public static boolean		fixedView			= false;

	public static int			viewWidth			= 1280;

	private static boolean		gameOver			= false;

	public static boolean		muted				= false;

	private static boolean		done				= false;


	private static boolean[]	slotFlags			= new boolean[10];


	private static Unit			hovered				= null;

	private static int			lastKeyX			= -1;

	private static int			lastKeyY			= -1;


	private void updateAttack()
	{
		if (player.flags2 == 0x80000)
		{
			if (!fixedView)
			{
				if (mirrored)
				{
					storeTargetPos(0, viewWidth);
				}
				else
				{
					storeTargetPos(viewWidth, 0);
				}
			}
			else
			{
				storeTargetPos(0, 0);
			}
		}
		cooldown = player.cooldown + 1;
		boolean hit = false;
		Unit match = null;
		Unit enemy;
		// The scan stops at the first null, so activeUnits must be packed from index 0; units
		// stored after a gap are never hit-tested.
		for (int i = 0; i < activeUnits.length && (enemy = activeUnits[i]) != null; i++)
		{
			if (!enemy.isReady() || !enemy.isSelectable())
			{
				continue;
			}
			// A unit that already has flag 1024, or lies off camera, gets flag 1024 set. It is
			// then skipped here until something clears that flag.
			if (!enemy.hasStateFlag(1024) && enemy.overlapsCamera())
			{
				if (rectsOverlap(bounds, enemy.bounds))
				{
					hit = true;
				}
				if (hit)
				{
					match = enemy;
					break;
				}
			}
			else
			{
				enemy.setStateFlag(1024);
			}
		}
		// Only the first overlapping unit takes the hit, because the loop breaks on it, so one
		// attack posts at most one 1002 event.
		if (hit)
		{
			match.postEvent(1002, stats[5], 0, 0, this);
			if (Game.mainUnit.stats[35] == 3)
			{
				Unit shape;
				(shape = allocate(-4, getTargetX(match), getTargetY(match), 8, 0, Game.frames[21])).setPosition(8, 0, 0);
				shape.cooldown = 401;
			}
			resetMotion();
			setStateFlag(4096);
			return;
		}
		else if (checkRange())
		{
			return;
		}
		else if (!hasStateFlag(1024))
		{
			markDone();
			return;
		}
	}

	private void spawnDebris(int type, int count)
	{
		Unit u;
		(u = allocate(-7, posX, bounds[1], type + 3 - 1, 0, Game.frames[66])).moveTo(type, count);
	}

	private boolean handleLinkedTarget()
	{
		if (player != null)
		{
			if (rectsOverlap(bounds, player.bounds))
			{
				// The first argument is getCursorX() - 2. State 0 is sent as 20 and any other
				// state as itself.
				player.postEvent(1033, getCursorX() - 3 + 1, state == 0 ? 20 : state, 0, this);
				Game.playSound(12);
			}
			else if (hasStateFlag(8192))
			{
				markDone();
			}
		}
		return true;
	}

	private boolean handleAction(int event, int page)
	{
		Unit boss = Game.mainUnit;
		int[] rect;
		(rect = rectBuf)[0] = attributes[8] + posX;
		rect[1] = attributes[9] + posY;
		rect[2] = attributes[8] + attributes[6] + posX;
		rect[3] = attributes[9] + attributes[7] + posY;
		normalizeBox(rect);
		// Event 1 is a query that changes no state: page 1 reports boss.hasFlag(1), and every
		// other page answers true.
		if (event == 1)
		{
			switch (page)
			{
				case 1:
					return boss.hasFlag(1);
				default:
					return true;
			}
		}
		else if (event == -1 || event == -2)
		{
			// Events -1 and -2 reset to state 0, clear both stored key values to -1 and relink the
			// child slot from the id in attributes[11].
			moveHorizontal(0);
			lastKeyY = -1;
			lastKeyX = -1;
			children[0 + distanceAlt(type, 5)] = findById(attributes[11]);
			if (children[0 + distanceAlt(type, 5)] != null)
			{
				setStateFlag(32768);
			}
		}
		else if (event == 2)
		{
			if (getCursorX() <= 1)
			{
				moveToward(state == 5 ? 1 : 0);
			}
			else
			{
				moveToward(state == 5 ? 2 : 3);
			}
			switch (state)
			{
				case 1:
					spawnSprite(posX, posY + 30, 14, 0);
					createSprite(posX, posY, 6, 8, 1);
					break;
				case 2:
					tryWin();
					if (boss.moveTo(196608, 300))
					{
						aimAtTarget();
						boss.setPosition(boss.getCursorX(), 196608, 301);
						Game.playSound(16);
					}
					else
					{
						moveHorizontal(0);
					}
					break;
				case 5:
					int flag = 1;
					int i = 0;
					if (!hasFlag(1))
					{
						// Bits 0..7 of attributes[10] each spawn one effect of type i + 27 into
						// children[i]. For example, mask 5 fills children[0] with type 27 and
						// children[2] with type 29. Nothing spawns while hasFlag(1) is set.
						for (; i < 8; i++)
						{
							if ((attributes[10] & flag) != 0)
							{
								Unit eff;
								(eff = allocate(-5, posX, posY, i + 27, 0, Game.frames[13])).cooldown = 400;
								children[i + 0] = eff;
							}
							flag <<= 1;
						}
					}
					if (hasFlag(2))
					{
						boss.moveToward(63);
					}
					else
					{
						boss.moveToward(64);
					}
					int[] ar;
					ar = boss.applyRoute(rectBuf, 0);
					int cx, cy;
					// + binds tighter than >>, so this is the midpoint of the route box. For
					// example, {10, 20, 30, 40} gives cx 20 and cy 30.
					cx = ar[0] + ar[2] >> 1;
					cy = ar[1] + ar[3] >> 1;
					boss.shiftX(centerX(), cx);
					boss.shiftY(centerY(), cy);
					Game.neighbour.updateCamera(boss, 0);
					break;
				case 4:
					tryWin();
					gameOver = true;
					boss.resetMotion();
					break;
			}
		}
		// Only event 0 acts below; every other event falls through and returns true.
		switch (event)
		{
			case 0:
				int dirMask = attributes[10];
				boolean overlap = rectsOverlap(rect, boss.bounds);
				boolean better = isBetterThan(boss);
				// && binds tighter than ||, so the state-19 exclusion applies only to flags2
				// 65536.
				boolean grabbable = boss.flags2 == 65536 && boss.state != 19 || boss.flags2 == 0x20000 || boss.flags2 == 0x80000;
				if (attributes[11] > 0)
				{
					tryAttack(true, true);
				}
				switch (state)
				{
					case 0:
						if (grabbable && overlap && (better || boss.flags2 == 65536))
						{
							moveHorizontal(1);
						}
						else if (boss.state == 304)
						{
							int[] ar;
							ar = boss.applyRoute(rectBuf, 0);
							// The grab needs box overlap and no more than 45 units between this
							// center and the boss route center.
							if (rectsOverlap(bounds, boss.bounds) && vectorLength(centerX() - (ar[0] + ar[2]) / 2, centerY() - (ar[1] + ar[3]) / 2) <= 45)
							{
								// The boss's facing flag 1 follows the sign of turnRate: set when
								// turnRate is zero or less.
								if (boss.turnRate > 0)
								{
									boss.clearStateFlag(1);
								}
								else
								{
									boss.setStateFlag(1);
								}
								moveHorizontal(5);
								boss.moveTo(0x30000, 302);
								boss.updateSelection(this);
								boss.computeBox();
								ar = boss.applyRoute(rectBuf, 0);
								if (hasFlag(2))
								{
									boss.moveToward(63);
								}
								else
								{
									boss.moveToward(64);
								}
								int cx, cy;
								cx = ar[0] + ar[2] >> 1;
								cy = ar[1] + ar[3] >> 1;
								boss.shiftX(centerX(), cx);
								boss.shiftY(centerY(), cy);
							}
						}
						break;
					case 1:
						Unit c;
						(c = getChild(0)).setPos(posX, posY + 30);
						if (c != null)
						{
							c.markDone();
						}
						(c = getChild(1)).setPos(posX, posY);
						if (c != null)
						{
							c.markDone();
							if (c.controller.frame == c.controller.frameCount() - 1)
							{
								c.moveToward(9);
							}
						}
						if (overlap && (better || boss.flags2 == 65536))
						{
							if (altHeld && boss.state != 10 && boss.state != 9 && boss.state != 11)
							{
								if (!better)
								{
									boss.updateSelection(this);
								}
								moveHorizontal(2);
							}
						}
						else
						{
							moveHorizontal(0);
						}
						break;
					case 2:
						if (boss.flags2 == 196608)
						{
							tryWin();
							if (boss.controller.isFinished())
							{
								moveHorizontal(4);
								boss.setPosition(60, 196608, 301);
							}
						}
						else
						{
							moveHorizontal(0);
						}
						break;
					case 4:
						if (tryWin())
						{
							if (boss.getCursorX() == 60 && boss.isAtLastIndex())
							{
								boss.moveHorizontal(301);
								boss.moveToward(62);
							}
							gameOver = true;
							int[] ar;
							int cx, cy;
							ar = boss.applyRoute(rectBuf, 0);
							cx = ar[0] + ar[2] >> 1;
							cy = ar[1] + ar[3] >> 1;
							int x1, y1, x2, y2, spd;
							x1 = centerX();
							y1 = centerY();
							// The shift by 8 moves both points to fixed point with 8 fraction
							// bits; for example, 100 becomes 25600.
							x1 <<= 8;
							y1 <<= 8;
							x2 = cx;
							y2 = cy;
							x2 <<= 8;
							y2 <<= 8;
							// At phase 2, spd is 4096 and the tolerance is 2048 + 512 + 1 = 2561.
							spd = 3072 + 512 * phase;
							if (boss.moveToOffset(x1, y1, spd, (Math.abs(spd) >> 1) + (Math.abs(spd) >> 3) + 1, true, true, x2, y2))
							{
								boss.moveTo(0x30000, 302);
								moveHorizontal(5);
							}
						}
						break;
					case 5:
						if (boss.state == 302 || boss.state == 305)
						{
							if (attributes[11] > 0)
							{
								int[] ar;
								ar = boss.applyRoute(rectBuf, 0);
								int cx, cy;
								cx = ar[0] + ar[2] >> 1;
								cy = ar[1] + ar[3] >> 1;
								boss.shiftX(centerX(), cx);
								boss.shiftY(centerY(), cy);
							}
							int p = 1;
							int jj = 0;
							if (!hasFlag(1))
							{
								for (; jj < 8; jj++)
								{
									if ((attributes[10] & p) != 0)
									{
										if (children[0 + jj] != null)
										{
											children[0 + jj].markDone();
										}
									}
									p <<= 1;
								}
							}
							int st = 1;
							// The first matching branch wins, in this order: bits 1, 2, 4, 8, then
							// builderOrder, then bits 0x20, 0x40, 0x80. Each stores its angle in
							// lastKeyY and its bit in lastKeyX. For example, bit 2 gives 45
							// degrees and bit 0x40 gives 180.
							if ((dirMask & 1) != 0 && altHeld)
							{
								lastKeyY = Screen.QUARTER_TURN;
								lastKeyX = 1;
							}
							else if ((dirMask & 2) != 0 && altHeld)
							{
								// Multiplying before dividing by 360 keeps integer precision for
								// each angle.
								lastKeyY = 45 * Screen.FULL_TURN / 360;
								lastKeyX = 2;
							}
							else if ((dirMask & 4) != 0 && altHeld)
							{
								lastKeyY = 0 * Screen.FULL_TURN / 360;
								lastKeyX = 4;
							}
							else if ((dirMask & 8) != 0 && altHeld)
							{
								lastKeyY = 315 * Screen.FULL_TURN / 360;
								lastKeyX = 8;
							}
							else if (builderOrder)
							{
								moveHorizontal(0);
								boss.moveTo(131072, 204);
								boss.stepAndCollide(true);
								// This break leaves state 5 without running the st != 0 launch
								// block.
								break;
							}
							else if ((dirMask & 0x20) != 0 && altHeld)
							{
								lastKeyY = 225 * Screen.FULL_TURN / 360;
								lastKeyX = 32;
							}
							else if ((dirMask & 0x40) != 0 && altHeld)
							{
								lastKeyY = 180 * Screen.FULL_TURN / 360;
								lastKeyX = 64;
							}
							else if ((dirMask & 0x80) != 0 && altHeld)
							{
								lastKeyY = 135 * Screen.FULL_TURN / 360;
								lastKeyX = 128;
							}
							else
							{
								st = 0;
							}
							if (st != 0)
							{
								int[] ar;
								ar = boss.applyRoute(rectBuf, 0);
								int cy;
								cy = ar[1] + ar[3] >> 1;
								moveHorizontal(6);
								boss.moveHorizontal(303);
								boss.setX(boss.centerX());
								boss.moveWithOffset(60, 304);
								boss.setY(boss.posY + cy - boss.centerY());
								tryWin();
							}
						}
						else
						{
							moveHorizontal(0);
						}
						break;
					case 6:
						tryWin();
						gameOver = true;
						if (boss.isAtLastIndex())
						{
							int[] ar0;
							// The launch speed is 9216 along the stored angle. Only the x part of
							// the -512 vector is used as the offset.
							ar0 = vectorFromAngle(9216, lastKeyY);
							boss.setVelocity(ar0[0], ar0[1]);
							ar0 = vectorFromAngle(-512, lastKeyY);
							boss.setOffset(ar0[0], 0);
							boss.moveToward(62);
							boss.moveTo(196608, 304);
							boss.setOffset(boss.accelX, boss.accelY + 768);
							moveHorizontal(7);
							if (boss.turnRate < 0)
							{
								boss.setStateFlag(1);
							}
							else if (boss.turnRate > 0)
							{
								boss.clearStateFlag(1);
							}
							setStateFlag(32768);
						}
						break;
					case 7:
						if (boss.flags2 == 196608 && boss.state == 304)
						{
							if (tryWin() && player.getCursorX() != 61)
							{
								Unit br;
								br = Game.mainUnit;
								// Each stored direction bit cancels the launch only while the boss
								// still moves the matching way. Bits 8 and 0x20 are not checked
								// here.
								if ((lastKeyX & 1) != 0 && br.velY >= 0)
								{
									br.setOffset(0, 0x300);
									br.moveTo(131072, 204);
								}
								if ((lastKeyX & 2) != 0 && br.turnRate <= 0)
								{
									br.turnRate = 0;
									br.setOffset(0, 0x300);
									br.moveTo(131072, 204);
								}
								if ((lastKeyX & 4) != 0 && br.turnRate <= 0)
								{
									br.turnRate = 0;
									br.setOffset(0, 0x300);
									br.moveTo(131072, 204);
								}
								if ((lastKeyX & 0x40) != 0 && br.turnRate >= 0)
								{
									br.turnRate = 0;
									br.setOffset(0, 0x300);
									br.moveTo(131072, 204);
								}
								if ((lastKeyX & 0x80) != 0 && br.turnRate >= 0)
								{
									br.turnRate = 0;
									br.setOffset(0, 0x300);
									br.moveTo(131072, 204);
								}
								if (br.hasOpening() && br.turnRate != 0 && br.velY != 0)
								{
									br.resetMotion();
								}
								else if (isFree(br.posX, br.bounds[3] + 1 + 40))
								{
									br.setPosition(61, 65536, 0);
								}
							}
						}
						else
						{
							moveHorizontal(0);
							clearStateFlag(32768);
						}
						break;
				}
		}
		return true;
	}

	private void aimAtTarget()
	{
		// When the player has flag 1 set, the angle is mirrored to HALF_TURN - angle before the
		// 60/45/30-degree bands pick the pose.
		int angle = angleToYUp(player.centerX(), player.centerY(), posX, posY);
		if (player.hasStateFlag(1))
		{
			angle = 180 * Screen.FULL_TURN / 360 - angle;
		}
		if (angle > 60 * Screen.FULL_TURN / 360)
		{
			player.moveToward(66);
		}
		else if (angle > 45 * Screen.FULL_TURN / 360)
		{
			player.moveToward(67);
		}
		else if (angle > 30 * Screen.FULL_TURN / 360)
		{
			player.moveToward(68);
		}
		else
		{
			player.moveToward(64);
		}
	}

	private boolean handleOrder(int event, int page)
	{
		Unit boss = Game.mainUnit;
		int[] rect;
		(rect = rectBuf)[0] = attributes[8] + posX;
		rect[1] = attributes[9] + posY;
		rect[2] = attributes[8] + attributes[6] + posX;
		rect[3] = attributes[9] + attributes[7] + posY;
		normalizeBox(rect);
		if (event == 1)
		{
			switch (page)
			{
				case 1:
					return boss.hasFlag(1);
				default:
					return true;
			}
		}
		else if (event == 2)
		{
			switch (state)
			{
				case 1:
					int yAdj = posY + 30;
					if (Game.hoverTarget != null && !pointInRect(posX, yAdj - 15, Game.hoverTarget.bounds))
					{
						yAdj = posY + 22;
					}
					spawnSprite(posX, yAdj, 14, 0);
					createSprite(posX, posY, 6, 8, 1);
					break;
				case 2:
					if (boss.moveTo(196608, 300))
					{
						if (boss.flags2 == 196608 && boss.getPrevY() == 302)
						{
							boss.refreshSelection();
							boss.moveToward(65);
						}
						else
						{
							aimAtTarget();
						}
						boss.setPosition(boss.getCursorX(), 196608, 301);
						Game.playSound(16);
					}
					else
					{
						moveHorizontal(0);
					}
					break;
				case 4:
					// stats 0..3 hold the swing: start angle, angular step, radius, current angle
					int i = angleToYUp(posX, posY, boss.centerX(), boss.centerY());
					stats[0] = i;
					stats[2] = boss.posY - posY;
					// The step sign comes from which side the boss is on, shifted into 8-bit fixed
					// point.
					stats[1] = (boss.posX > posX ? -moveSpeed : moveSpeed) << 8;
					stats[3] = stats[0];
					tryWin();
					gameOver = true;
					boss.resetMotion();
					boss.moveTo(0x30000, 300);
					boss.setPosition(60, 196608, 301);
					break;
				case 7:
					int dx1, dy1;
					dx1 = boss.centerX() - posX;
					dy1 = boss.centerY() - posY;
					int dist;
					int[] ar0 = aimTmp;
					// A zero distance yields a zero velocity instead of dividing by zero.
					// Otherwise the boss moves at 2560 toward this unit, with y negated.
					if ((dist = vectorLength(dx1, dy1)) == 0)
					{
						ar0[0] = 0;
						ar0[1] = 0;
					}
					else
					{
						ar0[0] = Screen.divFixed(Screen.mulFixed(2560, dx1), dist);
						ar0[1] = Screen.divFixed(Screen.mulFixed(2560, dy1), dist);
					}
					boss.setVelocity(ar0[0], -ar0[1]);
					boss.moveTo(131072, 201);
					break;
			}
		}
		if (event != 0)
		{
			return true;
		}
		boolean overlap = rectsOverlap(rect, boss.bounds);
		boolean better = isBetterThan(boss);
		boolean grabbable = boss.flags2 == 65536 && boss.state != 19 || boss.flags2 == 0x20000 || boss.flags2 == 0x80000;
		// While the boss has flags2 196608 and state 302, the better test is inverted and grabbing
		// is always allowed.
		if (boss.flags2 == 196608 && boss.state == 302)
		{
			better = !better;
			grabbable = true;
		}
		switch (state)
		{
			case 0:
				if (grabbable && overlap && better)
				{
					moveHorizontal(1);
				}
				break;
			case 1:
				Unit c;
				if ((c = getChild(0)) != null)
				{
					c.markDone();
				}
				if ((c = getChild(1)) != null)
				{
					c.markDone();
					if (c.controller.frame == c.controller.frameCount() - 1)
					{
						c.moveToward(9);
					}
				}
				if (overlap && better)
				{
					if (altHeld)
					{
						moveHorizontal(2);
					}
				}
				else
				{
					moveHorizontal(0);
				}
				break;
			case 2:
				if (boss.flags2 == 196608)
				{
					if (boss.controller.isFinished())
					{
						moveHorizontal(4);
					}
				}
				else
				{
					moveHorizontal(0);
				}
				break;
			case 4:
				if (tryWin())
				{
					allowOverlap = true;
					if (boss.getCursorX() == 60 && boss.controller.isFinished())
					{
						boss.moveToward(62);
					}
					// Each frame the angle advances by the base step plus phase * chargeRate / 3,
					// added or subtracted according to the boss facing flag.
					stats[3] += (stats[1] >> 8) + (!boss.hasStateFlag(1) ? phase * chargeRate / 3 : -phase * chargeRate / 3);
					int i = stats[3];
					// cos(QUARTER_TURN - i) equals sin(i), so the boss is placed on a circle of
					// radius stats[2] around this unit, with y negated.
					boss.setPos((stats[2] * Screen.cosFixed(i) >> 8) + posX, -(stats[2] * Screen.cosFixed(Screen.QUARTER_TURN - i) >> 8) + posY);
					boss.stepAndCollide(true);
					int y = !boss.hasStateFlag(1) ? 300 * Screen.FULL_TURN / 360 : 240 * Screen.FULL_TURN / 360;
					// The swing ends when any side is blocked, or at 300 degrees facing one way
					// and 240 the other. Only an unblocked end snaps the boss to the exact end
					// angle.
					if (blockedTop || blockedRight || blockedLeft || (i >= 300 * Screen.FULL_TURN / 360 && !boss.hasStateFlag(1)) || (i <= 240 * Screen.FULL_TURN / 360 && boss.hasStateFlag(1)))
					{
						if (!blockedTop && !blockedRight && !blockedLeft)
						{
							boss.setPos((stats[2] * Screen.cosFixed(y) >> 8) + posX, -(stats[2] * Screen.cosFixed(Screen.QUARTER_TURN - y) >> 8) + posY);
						}
						moveHorizontal(7);
					}
				}
				break;
			case 7:
				// State 7 holds until phase exceeds Settings.maxPower.
				if (phase <= Settings.maxPower)
				{
					break;
				}
				moveHorizontal(0);
				break;
		}
		return true;
	}

	/**
	 * Airborne types are selectable except in states 114 and 115; all other types always are.
	 */
	private boolean isSelectable()
	{
		if (isAirborne())
		{
			if (state != 114 && state != 115)
			{
				return true;
			}
			return false;
		}
		return true;
	}

	private boolean isAirborne()
	{
		if (type != 11 && type != 27 && type != 29 && type != 30 && type != 35 && type != 54 && type != 56 && type != 59 && type != 63)
		{
			return false;
		}
		return true;
	}

	private boolean isReady()
	{
		// Type 56 in state 1 is never ready; any other unit is ready exactly when hasLink(2) is.
		if (type == 56 && state == 1)
		{
			return false;
		}
		return hasLink(2);
	}

	private void setStat(int index, int value)
	{
		stats[0 + distance(type, 14)] = value;
	}

	public final int getEnergy()
	{
		// Energy sits at stats offset 1 from the per-type base distance(type, 14).
		return stats[1 + distance(type, 14)];
	}

	public final void setEnergy(int value)
	{
		stats[1 + distance(type, 14)] = value;
	}

	private void issueOrder(int order, boolean ok)
	{
		resetMotion();
		// A rejected order with a negative code calls moveTo(0, 1); any other rejected code
		// reselects the player.
		if (!ok)
		{
			if (order < 0)
			{
				moveTo(0, 1);
			}
			else
			{
				updateSelection(player);
			}
			return;
		}
		// Orders 2 and 110 become order 1 unless attributes[6] is 1.
		if (attributes[6] != 1 && (order == 2 || order == 110))
		{
			order = 1;
		}
		// Once done is set, every accepted order ends in state 111.
		if (!done)
		{
			if (attributes[6] == 2)
			{
				moveTo(65536, 121);
			}
			else if (order == 3)
			{
				// Order 3 acts only when more than 10 ticks have passed since lastFireTime.
				if (Game.tick - lastFireTime > 10)
				{
					moveHorizontal(105);
				}
			}
			else if (order == 2)
			{
				// The check is one unit ahead in the facing direction; isInactive() reverses it.
				if (outsideBounds(isInactive() ? posX + 1 : posX - 1))
				{
					moveHorizontal(109);
					return;
				}
				moveHorizontal(107);
				int[] ar;
				ar = applyRoute(rectBuf, 0);
				// The spawn starts at the route-box center, heading HALF_TURN when inactive and 0
				// otherwise.
				spawnUnit(0, 2560, ar[0] + ar[2] >> 1, ar[1] + ar[3] >> 1, isInactive() ? Screen.HALF_TURN : 0);
			}
			else if (order == 1)
			{
				int ps;
				// Only a previous state of 110 or 107 leads to 106; any other leads to 109.
				if ((ps = getPrevY()) != 110 && ps != 107)
				{
					moveHorizontal(109);
				}
				else
				{
					moveHorizontal(106);
				}
			}
			else if (order == 0)
			{
				if (outsideBounds(isInactive() ? posX - 1 : posX + 1))
				{
					moveHorizontal(109);
				}
				else
				{
					moveHorizontal(110);
				}
			}
		}
		else
		{
			moveHorizontal(111);
		}
	}

}
