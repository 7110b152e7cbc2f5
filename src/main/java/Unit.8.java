// Game object shared by units, triggers and target markers.
// Covers target selection, target marker behaviour and trigger handling.
final class Unit implements Renderable, Settings, Updatable {
	private static boolean initialized = false;
	static Unit[] lists = new Unit[4];
	private static Unit[] reserve = new Unit[4];
	static Unit player;
	private static Unit[] allies = new Unit[25];
	static Unit[] queued = new Unit[25];
	static int[] unitIds = new int[25];
	static Unit[] units = new Unit[40];
	private static boolean signal2;
	private static boolean signal128;
	private static boolean locked;
	private static boolean suspended;
	private static boolean blocked;
	private static boolean signal8;
	private static boolean signal32;
	private static boolean signal1;
	private static boolean signal4;
	private static boolean signal64;
	private static boolean signal256;
	private static boolean signal16;
	// Bit 2 forces every candidate distance to -100, bit 4 turns off the line-of-sight check.
	private static int targetingOverride = -1;
	Unit target;
	int type;
	int health;
	int posX;
	int posY;
	int cooldown;
	int accelX;
	int turnRate;
	int[] stats;
	int[] attributes = null;
	private Unit[] children = null;
	int[] bounds;
	int flags2;
	int state;
	public int phase;
	Animator controller;
	static Unit[][] groups = new Unit[15][];
	private static int[] rectBuf = new int[4];
	public static int bonusCount = 0;
	public static boolean enabled = true;
	public static boolean debugMode = false;
	public static long seed = -86065491L;
	private static boolean dirty = false;
	private static int[] scaleTable = {300, 400, 500};
	public static boolean debugDraw = false;
	private static int direction = 768;
	private static Unit lockedTarget = null;
	private static Unit nearestTarget = null;
	private static Unit targetMarker = null;
	private static Unit[] candidates = new Unit[15];
	private static int[] viewport = new int[4];
	static boolean paused = false;

	// Picks the closest visible unit in front of this one and puts a target marker on it.
	private void acquireTarget(boolean sameFacing) {
		// While a locked target exists but is flagged 4096 or dead, outside mode 524288 and with
		// signal16 lowered, the scan is skipped and nearestTarget and targetMarker keep their
		// previous values.
		if (player.flags2 != 524288 && !signal16 && lockedTarget != null
				&& (lockedTarget.hasFlag(4096) || !lockedTarget.isAlive())) {
			return;
		}
		int bestDist = 35344;
		Unit best = null;
		int count = 0;
		Unit candidate;
		for (int i = 0; i < allies.length && (candidate = allies[i]) != null; i++) {
			if (candidate.isTargetable()) {
				boolean visible = true;
				boolean facing = facesRight();
				if (!sameFacing) {
					facing = !facing;
				}
				// Behind the unit, a candidate stays visible only in a narrow band of 262 to 270
				// degrees, or 270 to 278 on the mirrored side. Degrees are scaled to
				// Engine.DEG_360 units before comparing.
				if (facing && centerX() > candidate.centerX()) {
					int angle;
					if ((angle = angleTo(centerX(), aimOriginY(this), aimPointX(candidate), aimPointY(candidate))) < 262 * Engine.DEG_360 / 360
							|| angle > 270 * Engine.DEG_360 / 360) {
						visible = false;
					}
				} else if (!facing && centerX() < candidate.centerX()) {
					int angle;
					if ((angle = angleTo(centerX(), aimOriginY(this), aimPointX(candidate), aimPointY(candidate))) > 278 * Engine.DEG_360 / 360
							|| angle < 270 * Engine.DEG_360 / 360) {
						visible = false;
					}
				}
				// In mode 524288 the candidate must also be in sight and within 45 degrees of the
				// facing direction: at most 45 or at least 315 when facing, 135 to 225 otherwise.
				if (player.flags2 == 524288) {
					if (candidate.isInSightOf(this)) {
						int angle = angleTo(centerX(), aimOriginY(this), aimPointX(candidate), aimPointY(candidate));
						if (facing && angle < 315 * Engine.DEG_360 / 360 && angle > 45 * Engine.DEG_360 / 360) {
							visible = false;
						}
						if (!facing && (angle < 135 * Engine.DEG_360 / 360 || angle > 225 * Engine.DEG_360 / 360)) {
							visible = false;
						}
					} else {
						visible = false;
					}
				}
				// A candidate that fails the checks loses its marker slot, so a stale marker is
				// not left on it.
				if (!visible) {
					int slot = slotIndex(candidate.type, 2);
					if (candidate.children[slot] != null) {
						candidate.children[slot] = null;
					}
				} else {
					boolean inView = candidate.handleEvent(7, -1, -1);
					int dx = candidate.centerX() - centerX();
					int dy = candidate.centerY() - centerY();
					int distSq = dx * dx + dy * dy;
					boolean checkLine = true;
					// Units that answer event 7 are tested against the window: the whole rect
					// normally, a single point in mode 524288. Others decide for themselves
					// through event 8 with the squared distance.
					boolean eligible = inView
							? player.flags2 != 524288 ? rectInWindow(candidate.bounds) : pointInWindow(candidate.bounds)
							: candidate.handleEvent(8, distSq, -1);
					// The override is applied after eligibility is decided. Forcing -100 only
					// affects ranking: every distance ties, and the strict less-than keeps the
					// first accepted candidate.
					if (targetingOverride != -1) {
						if ((targetingOverride & 2) != 0) {
							distSq = -100;
						}
						if ((targetingOverride & 4) != 0) {
							checkLine = false;
						}
					}
					if (!eligible) {
						int slot = slotIndex(candidate.type, 2);
						if (candidate.children[slot] != null) {
							candidate.children[slot] = null;
						}
					} else if (candidate.isAlive()) {
						boolean lineBlocked = false;
						// Tiles on the line to the candidate, count in [0], each packed as x << 16 | y.
						int[] tiles = computeLinePath(centerX(), aimOriginY(this), aimPointX(candidate), aimPointY(candidate));
						// A tile below 20 never blocks, except tile 1 in mode 524288. A blocking
						// tile whose centre (tile * 20 + 10) lies inside the candidate's bounds is
						// ignored only when the override clears checkLine.
						for (int t = 1; t <= tiles[0]; t++) {
							int tileX = tiles[t] >> 16;
							int tileY = tiles[t] & 0xffff;
							if (World.tileAt(tileX, tileY) < 20) {
								if (player.flags2 != 524288) {
									continue;
								}
								if (World.tileAt(tileX, tileY) != 1) {
									continue;
								}
							}
							if (checkLine || !pointInRect(tileX * 20 + 10, tileY * 20 + 10, candidate.bounds)) {
								lineBlocked = true;
								break;
							}
						}
						if (!lineBlocked) {
							if (best == null) {
								best = candidate;
								bestDist = distSq;
							} else if (distSq < bestDist) {
								best = candidate;
								bestDist = distSq;
							}
							candidates[count++] = candidate;
						}
					}
				}
			}
		}
		nearestTarget = best;
		if (best != null) {
			int slot = slotIndex(best.type, 2);
			// A marker flagged 4096 is dropped so that a fresh one is allocated below.
			if (best.children[slot] != null && best.children[slot].hasFlag(4096)) {
				best.children[slot] = null;
			}
			if (best.children[slot] == null) {
				int markerType = best.type == 1 ? 11 : 5;
				Unit marker;
				(marker = allocate(-3, aimPointX(best), aimPointY(best), markerType, 0, World.frames[6])).setAnimation(markerType, 1);
				// updateTargetMarker follows the unit stored in children[0].
				marker.children[0] = best;
				if (isFlipped()) {
					marker.addFlag(1);
				}
				// State flag 2 means the marker should be shown. updateTargetMarker reads and
				// clears it on every update, so a marker that this method does not flag again
				// hides itself.
				marker.setStateFlag(2);
				marker.activate();
				best.children[slotIndex(best.type, 2)] = marker;
				marker.cooldown = 400;
			} else {
				best.children[slot].setStateFlag(2);
				best.children[slot].activate();
			}
			// nearestTarget is best here, so this is the slot that was just filled.
			int markerSlot = slotIndex(nearestTarget.type, 2);
			targetMarker = best.children[markerSlot];
			return;
		}
		targetMarker = null;
	}

	// Target marker: follows the unit it marks and shows or hides itself.
	private void updateTargetMarker() {
		// State flag 1 remembers whether the marker is currently shown, and flag 2 is the request
		// for this update.
		boolean shown = hasStateFlag(2);
		clearStateFlag(2);
		Unit marked = children[0];
		switch (state) {
			case 0:
				{
					if (shown && !hasStateFlag(1)) {
						if (marked.type != 1) {
							setAnimation(0, 1);
						}
						setStateFlag(1);
					} else if (!shown && hasStateFlag(1)) {
						setAnimation(5, 1);
						clearStateFlag(1);
						if (targetMarker != null) {
							// On hiding, the marker jumps to the current target marker's position
							// so that it animates out from there.
							setPos(targetMarker.posX, targetMarker.posY);
						}
					}
					// Once the intro animation ends, the marker steps one frame and idles in state
					// 1.
					if (controller.isFinished()) {
						setFrame(getFrame() + 1);
						changeState(1);
					}
					// Targets are shifted by 8 because movement works in fixed point with 8
					// fractional bits.
					moveTo(aimPointX(marked) << 8, aimPointY(marked) << 8, 10240, 5120, true, true);
					applyMovement();
					updateSprite();
					return;
				}
			case 1:
				{
					if (shown && !hasStateFlag(1)) {
						if (marked.type != 1) {
							setFrame(1);
						}
						setStateFlag(1);
						if (targetMarker != null) {
							setPos(targetMarker.posX, targetMarker.posY);
						}
					} else if (!shown && hasStateFlag(1)) {
						setAnimation(6, 1);
						clearStateFlag(1);
					}
					moveTo(aimPointX(marked) << 8, aimPointY(marked) << 8, 10240, 5120, true, true);
					applyMovement();
					updateSprite();
					break;
				}
			default:
				break;
		}
	}

	// Among the aiming frames 33..38 next to the given one, returns the one pointing closest to the nearest target.
	private int nearestAimFrame(int frame) {
		int bestDiff = Integer.MAX_VALUE;
		int best = frame;
		for (int candidate = Math.max(33, frame - 1); candidate <= Math.min(38, best + 1); candidate++) {
			int[] rect;
			// Frames 33..38 map to frame rects 20..25, and the angle is measured from the rect
			// centre.
			int angle = angleTo((rect = player.getFrameRect(rectBuf, candidate + 26 - 39, 0, 0))[0] + rect[2] >> 1, rect[1] + rect[3] >> 1,
					aimPointX(nearestTarget), aimPointY(nearestTarget));
			// Each frame is 15 degrees apart: frame 33 is 90 degrees and frame 38 is 15.
			int frameAngle = (39 - candidate) * (15 * Engine.DEG_360 / 360);
			if (isFlipped()) {
				// When flipped, frame angles are mirrored about 180, and target angles past 270
				// clamp to 180. Unflipped, target angles past 180 clamp to 0.
				frameAngle = Engine.DEG_180 - frameAngle;
				if (angle > Engine.DEG_270) {
					angle = Engine.DEG_180;
				}
			} else if (angle > Engine.DEG_180) {
				angle = 0;
			}
			if (Math.abs(angle - frameAngle) < bestDiff) {
				bestDiff = Math.abs(angle - frameAngle);
				best = candidate;
			}
		}
		return best;
	}

	// Converts a direction into a step index around base, one step per stepAngle.
	private static int angleToStep(int dx, int dy, int base, int stepAngle) {
		// dy is negated, and a negative direction negates it back. The lower half is then folded
		// up, and its sign is reapplied to the step.
		int y = -dy;
		if (direction < 0) {
			y = -y;
		}
		boolean negative = false;
		if (y < 0) {
			y = -y;
			negative = true;
		}
		int angle = 0;
		if (dx != 0) {
			if (y > 0) {
				angle = angleOf(dx, y);
			}
		} else {
			angle = y >= 0 ? Engine.DEG_90 : Engine.DEG_270;
		}
		// Angles from 90 plus one step upward are mirrored, so left and right share step indices.
		if (angle >= Engine.DEG_90 + stepAngle) {
			angle = Engine.DEG_180 - angle;
		}
		int rounded;
		int step;
		// Adding half a step rounds to the nearest step. With stepAngle = DEG_90 / 4, an angle
		// just below DEG_90 + stepAngle rounds to 5 and is clamped to 4.
		if ((step = (rounded = angle + (angle > 0 ? stepAngle >> 1 : -stepAngle >> 1)) / stepAngle) == Engine.DEG_90 / stepAngle + 1) {
			step = Engine.DEG_90 / stepAngle;
		}
		if (negative) {
			step = -step;
		}
		return base + step;
	}

	// Returns whether any signal selected by mask is raised; clear resets the selected ones.
	private static boolean consumeSignals(int mask, boolean clear) {
		// Every selected bit is visited without short-circuiting, so clear resets all selected
		// signals, not only the first raised one.
		boolean raised = false;
		if ((mask & 1) != 0) {
			raised |= signal1;
			signal1 &= !clear;
		}
		if ((mask & 2) != 0) {
			raised |= signal2;
			signal2 &= !clear;
		}
		if ((mask & 4) != 0) {
			raised |= signal4;
			signal4 &= !clear;
		}
		if ((mask & 8) != 0) {
			raised |= signal8;
			signal8 &= !clear;
		}
		if ((mask & 0x10) != 0) {
			raised |= signal16;
			signal16 &= !clear;
		}
		if ((mask & 0x20) != 0) {
			raised |= signal32;
			signal32 &= !clear;
		}
		if ((mask & 0x40) != 0) {
			raised |= signal64;
			signal64 &= !clear;
		}
		if ((mask & 0x80) != 0) {
			raised |= signal128;
			signal128 &= !clear;
		}
		if ((mask & 0x100) != 0) {
			raised |= signal256;
			signal256 &= !clear;
		}
		// Bits 0x200 and 0x400 read keys live and are never cleared.
		if ((mask & 0x400) != 0) {
			raised |= Engine.isKeyDown(16);
		}
		if ((mask & 0x200) != 0) {
			raised |= Engine.isKeyDown(6);
		}
		return raised;
	}

	// Trigger that switches to the area given in attributes[9].
	private boolean handleLevelTrigger(int event) {
		if (event == 1004) {
			// State flags 2 and 4 are passed as they are, and flag 8 is passed inverted. The
			// switch trigger passes flag 8 uninverted.
			boolean stateBit2 = hasStateFlag(2);
			if (hasStateFlag(1)) {
				World.prepareTransition();
			}
			boolean stateBit4 = hasStateFlag(4);
			boolean withoutBit8 = !hasStateFlag(8);
			World.loadArea(World.areaForId(attributes[9]), stateBit2, stateBit4, withoutBit8);
			// Flag 16 re-arms through state 2, which waits for the link to leave; otherwise the
			// trigger is retired.
			if (hasStateFlag(16)) {
				changeState(2);
			} else {
				markDone();
			}
			return true;
		}
		if (event == -1) {
			// The link comes from the id in attributes[8], or is the hero when that id is 0 or
			// less.
			if (children[0] == null) {
				if (attributes[8] > 0) {
					children[0] = findById(attributes[8]);
				} else {
					children[0] = World.hero;
				}
			}
			if (attributes[3] == 1) {
				addFlag(32768);
			}
			return true;
		}
		if (event != 0) {
			return true;
		}
		// Flag 64 retires the trigger once player.stats[34] reaches the last level.
		if (hasStateFlag(64) && player.stats[34] == World.levelCount - 1) {
			markDone();
			return true;
		}
		Unit link = children[0];
		switch (state) {
			case 0:
				{
					boolean triggered = false;
					switch (attributes[3]) {
						case 0:
							if (rectsOverlap(link.bounds, bounds)) {
								triggered = true;
							}
							break;
						case 1:
							// Mode 1 polls only once phase reaches 5 and resets phase after each
							// poll. With no link, it fires at once.
							if (phase >= 5) {
								if (link == null) {
									triggered = true;
								} else {
									triggered = isTargetCleared(link);
								}
								phase = 0;
							}
							break;
						case 2:
							if (rectsOverlap(link.bounds, bounds) && consumeSignals(attributes[10], true)) {
								triggered = true;
							}
							break;
						case 5:
							if (rectsOverlap(World.viewRect, bounds)) {
								triggered = true;
							}
							break;
						default:
							break;
					}
					if (triggered) {
						// Flag 32 defers firing to state 1 until the player is ready.
						boolean waitForPlayer = hasStateFlag(32) && !player.isReady();
						if (!waitForPlayer) {
							sendEvent(1004, 0, 0, 0, this);
							break;
						}
						changeState(1);
					}
					break;
				}
			case 1:
				if (player.isReady()) {
					sendEvent(1004, 0, 0, 0, this);
				}
				break;
			case 2:
				if (!rectsOverlap(link.bounds, bounds)) {
					changeState(0);
				}
				break;
			default:
				break;
		}
		return true;
	}

	// An area (type 17) is cleared when no live unit stands in it; any other unit when it is gone.
	private static boolean isTargetCleared(Unit area) {
		boolean cleared;
		if (area.type == 17) {
			area.updateBounds();
			int inside = 0;
			// units is read up to its first null entry. Bounds are refreshed first so that
			// positions are tested against the current area.
			for (int i = 0; i < units.length && units[i] != null; i++) {
				Unit unit;
				if ((unit = units[i]).isKillable() && !unit.hasFlag(4096) && !unit.hasFlag(32) && unit.isAlive()
						&& pointInRect(unit.posX, unit.posY, area.bounds)) {
					inside++;
				}
			}
			cleared = inside == 0;
		} else {
			cleared = area.hasFlag(4096) || area.isKillable() && !area.isAlive() || area.hasFlag(32);
		}
		return cleared;
	}

	// Trigger that forwards its event from attributes[10..13] to another unit.
	private boolean handleEventTrigger(int event, int arg) {
		switch (event) {
			case -2:
			case -1:
				{
					if (children[0] == null) {
						if (attributes[8] > 0) {
							children[0] = findById(attributes[8]);
						} else {
							children[0] = World.hero;
						}
					}
					if (attributes[3] == 1) {
						addFlag(32768);
					}
					int forwarded;
					// Forwarding one of these events makes the trigger repeatable: flag 1 sends it
					// back to state 0 after firing instead of retiring it.
					if ((forwarded = attributes[10]) == 15 || forwarded == 41 || forwarded == 42 || forwarded == 46 || forwarded == 57 || forwarded == 70) {
						setStateFlag(1);
						addFlag(32768);
					}
					// Event 41 forces mode 4, which tests the link's position rather than its
					// bounds.
					if (forwarded == 41) {
						attributes[3] = 4;
					}
					break;
				}
			case 0:
				if (hasStateFlag(64) && player.stats[34] == World.levelCount - 1) {
					markDone();
					break;
				}
				switch (state) {
					case 0:
						{
							Unit link = children[0];
							boolean triggered = false;
							switch (attributes[3]) {
								case 0:
									if (World.areaTypes[World.currentArea] == 2 && link == null) {
										if (rectsOverlap(World.viewRect, bounds)) {
											triggered = true;
										}
										break;
									}
									if (link != null && rectsOverlap(link.bounds, bounds)) {
										triggered = true;
									}
									break;
								case 1:
									if (phase >= 5) {
										triggered = isTargetCleared(link);
										phase = 0;
									}
									break;
								case 4:
									triggered = pointInRect(link.posX, link.posY, bounds);
									break;
								case 5:
									if (rectsOverlap(World.viewRect, bounds)) {
										triggered = true;
									}
									break;
								default:
									break;
							}
							if (triggered) {
								boolean waitForPlayer = hasStateFlag(32) && !player.isReady();
								if (!waitForPlayer) {
									sendEvent(1004, 0, 0, 0, this);
								} else {
									changeState(1);
								}
							}
							return true;
						}
					case 1:
						if (player.isReady()) {
							sendEvent(1004, 0, 0, 0, this);
						}
						return true;
					default:
						return true;
				}
			case 3:
			case 4:
				if (arg == 32) {
					int sign;
					// A positive attributes[11] matches event 3 and a negative one matches event
					// 4. Zero matches neither, which gives wanted frame 0.
					boolean matches = (sign = attributes[11]) > 0 && event == 3 || sign < 0 && event == 4;
					int wantedFrame = matches ? 2 : 0;
					if (attributes[10] == 41) {
						Unit unit;
						for (int i = 0; i < allies.length && (unit = allies[i]) != null; i++) {
							// The unit's attributes[8] is compared with this trigger's health.
							if (unit.type == 5 && isTriggerable(unit) && unit.getFrame() >= 0 && unit.getFrame() <= 3 && unit.attributes[8] == health
									&& unit.getFrame() != wantedFrame && unit.state != 1) {
								unit.changeState(3);
							}
						}
					}
				}
				break;
			case 1004:
				{
					Unit receiver;
					// Event 99 addresses a trigger. Otherwise an id of 0 or less means the player,
					// and an unresolved receiver falls back to the link.
					if (attributes[10] == 99) {
						receiver = findTriggerById(attributes[9]);
					} else if (attributes[9] <= 0) {
						receiver = player;
					} else {
						receiver = findById(attributes[9]);
					}
					if (receiver == null) {
						receiver = children[0];
					}
					receiver.sendEvent(attributes[10], attributes[11], attributes[12], attributes[13], this);
					if (hasStateFlag(1)) {
						changeState(0);
						break;
					}
					markDone();
					break;
				}
			default:
				break;
		}
		return true;
	}

	// Trigger that moves the hero to the linked destination.
	private boolean handleWarpTrigger(int event) {
		if (event != -1 && event != -2) {
			if (event == 2) {
				return true;
			}
			if (event != 0) {
				return true;
			}
			Unit hero = World.hero;
			Unit destination = children[0];
			Unit partner = children[1];
			switch (state) {
				case 0:
					if (World.areaTypes[World.currentArea] == 2 && rectsOverlap(World.viewRect, bounds)) {
						if (destination == null) {
							return false;
						}
						int x = destination.bounds[0];
						int y = hero.posY + (destination.posY - posY);
						// Screen x includes a lead of turnRate >> 8, so the camera keeps the hero
						// at the same place on screen after the jump.
						int screenX = hero.posX + (hero.turnRate >> 8) - World.cameraX;
						hero.setPos(x, y);
						World.setCamera(x - screenX, bonusCount + (destination.posY - posY), -1, 3, 2);
						World.refreshView();
						break;
					}
					if (rectsOverlap(World.hero.bounds, bounds)) {
						boolean facingRight = destination.facesRight();
						// The exit is snapped to the 20-pixel grid beside the destination. With
						// bounds[2] = 87, x = 100 facing right; with bounds[0] = 87, x = 80 facing
						// left. With bounds[3] = 95, y = 79.
						int x = facingRight ? destination.bounds[2] / 20 * 20 + 20 : destination.bounds[0] / 20 * 20;
						int y = destination.bounds[3] / 20 * 20 - 1;
						if (hasStateFlag(64)) {
							hero.setPos(x, y);
							updateCamera(hero, 0);
						} else {
							hero.enterState(65536, 7);
							hero.updateSprite();
							if (facingRight) {
								hero.removeFlag(1);
							} else {
								hero.addFlag(1);
							}
							hero.setPos(x, y);
							// 2816 in 8-bit fixed point is 11 pixels per update while the hero
							// walks out in state 7.
							int speed = facingRight ? 2816 : -2816;
							hero.turnRate = speed;
							World.setCamera(x - Settings.VIEW_HALF_WIDTH, y - Settings.VIEW_HALF_HEIGHT - (Settings.VIEW_HALF_HEIGHT >> 1), -1, 3, 2);
							World.playSound(25);
						}
						destination.changeState(1);
						if (partner != null) {
							partner.changeState(5);
						}
						if (destination.children[1] != null) {
							destination.children[1].changeState(4);
						}
					}
					break;
				case 1:
					// State 1 is set on this unit by the warp that sent the hero here, and it
					// re-arms once the hero leaves state 7.
					if (hero.state != 7) {
						changeState(0);
						if (children[1] != null && children[1].state != 6) {
							children[1].changeState(5);
						}
					}
					break;
				default:
					break;
			}
			return true;
		}
		// Unlike the other triggers, a missing id leaves the link null rather than falling back to
		// the hero.
		if (children[0] == null && attributes[8] > 0) {
			children[0] = findById(attributes[8]);
		}
		if (children[1] == null && attributes[9] > 0) {
			children[1] = findById(attributes[9]);
		}
		return true;
	}

	// Trigger that fires once its linked unit touches it and the configured signals are raised.
	private boolean handleSwitchTrigger(int event) {
		switch (event) {
			case -1:
				if (children[0] == null) {
					if (attributes[8] > 0) {
						children[0] = findById(attributes[8]);
					} else {
						children[0] = World.hero;
					}
				}
				return true;
			case 0:
				{
					Unit link = children[0];
					switch (state) {
						case 0:
							{
								boolean touching = false;
								if (rectsOverlap(link.bounds, bounds)) {
									touching = true;
								}
								if (touching) {
									changeState(1);
								}
								break;
							}
						case 1:
							{
								boolean linkReady = true & !(hasStateFlag(32) && !link.isReady());
								// Signals are only tested here, not cleared. An attributes[10] of
								// 0 needs no signal.
								boolean fire = linkReady & !(attributes[10] != 0 && !consumeSignals(attributes[10], false));
								if (fire) {
									sendEvent(1004, 0, 0, 0, this);
									break;
								}
								if (!hasStateFlag(64) && !hasStateFlag(128)) {
									break;
								}
								if (hasStateFlag(64)) {
									showEffect();
								}
								Unit child;
								if ((child = getChild(0)) != null) {
									// The hint is placed 30 pixels above the top of the link's
									// bounds.
									child.setPos(children[0].posX, children[0].bounds[1] - 30);
									child.activate();
								}
								break;
							}
						case 2:
							// Flag 256 re-arms at once; otherwise the trigger waits until the link
							// leaves.
							if (!hasStateFlag(256) && !rectsOverlap(link.bounds, bounds) || hasStateFlag(256)) {
								changeState(0);
							}
							break;
						default:
							break;
					}
					break;
				}
			case 2:
				switch (state) {
					case 1:
						{
							if (!hasStateFlag(64) && !hasStateFlag(128)) {
								break;
							}
							if (hasStateFlag(64)) {
								showEffect();
							}
							// Index of the lowest signal bit in attributes[10], at most 9.
							int bit = 0;
							for (int mask = 1; bit < 9 && (attributes[10] & mask) == 0; mask <<= 1, bit++) {}
							spawnSprite(children[0].posX, children[0].bounds[1] - 30, bit + 5, 0);
							break;
						}
					default:
						break;
				}
				break;
			case 1004:
				{
					if (attributes[9] > 0) {
						Unit receiver;
						if ((receiver = findTriggerById(attributes[9])) != null) {
							receiver.onTriggered(this);
						} else {
							boolean stateBit2 = hasStateFlag(2);
							if (hasStateFlag(1)) {
								World.prepareTransition();
							}
							boolean stateBit4 = hasStateFlag(4);
							boolean stateBit8 = hasStateFlag(8);
							World.loadArea(World.areaForId(attributes[9]), stateBit2, stateBit4, stateBit8);
						}
					}
					if (hasStateFlag(16)) {
						changeState(2);
					} else {
						markDone();
					}
					return true;
				}
			default:
				break;
		}
		return true;
	}
}
