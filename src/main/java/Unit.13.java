final class Unit implements Renderable, Settings, Updatable {

	/**
	 * The array size LIST_COUNT is a compile-time constant, so it is inlined here even though it
	 * is declared at the end of the class.
	 */
	static Unit[] lists = new Unit[Unit.LIST_COUNT];
	private static Unit[] reserve = new Unit[Unit.LIST_COUNT];
	static Unit player;
	private static Unit[] activeUnits = new Unit[25];
	static Unit[] allies = new Unit[25];
	static Unit[] allUnits = new Unit[40];
	private static Unit focus;

	private static boolean canAttack;
	private static boolean builderOrder;
	private static boolean paused2;
	private static boolean flagO;
	private static boolean flagP;
	private static boolean autoAttack;
	private static boolean flagT;
	private static boolean busy2;
	private static boolean flagC;

	private int lastX;
	private int lastY;
	// -86065491 marks an unset value throughout this class
	int colorSeed = -86065491;
	Unit nextInList;
	Unit target;
	int type;
	int health;
	int posX;
	int posY;
	int cooldown;
	int accelX;
	int energy;
	int velY;
	private int anchorX;
	private int anchorY;
	int flags2;
	int[] stats;
	int[] attributes = null;
	private Unit[] children = null;
	int[] bounds;
	int pendingRecoil;
	int state;
	Animator controller;

	private static int[] aimTmp = new int[4];
	public static boolean switchOn = true;
	public static boolean switchOff = false;
	static final int[] DEFAULT_RULE = {-86065491, -86065491, 5};
	private static boolean haltFlag = false;
	private static boolean followLeader = false;
	public static boolean externalFlag = false;
	private static boolean moving = false;
	private static boolean[] slotFlags = new boolean[10];
	private static Unit pendingTarget = null;
	static int frameCount = 0;
	static boolean debugDraw = false;
	private static int counter = 0;
	private static int[] sharedInts;

	private boolean onEvent(int event) {
		int attackFlag;
		int dx;
		int dy;
		int shiftT;
		int rowTop;

		Unit hero = GameWorld.hero;
		// These sums are taken before event -1 rewrites attributes 2, 7 and 9, but that event
		// returns before they are read.
		int thres1 = attributes[7] + attributes[2];
		int thres2 = attributes[9] + attributes[2];
		Unit self = this;

		if (event == -1) {
			counter = 0;
			if (getCursorX() == 7) {
				moveHorizontal(0);
			} else {
				moveHorizontal(1);
			}

			int[] arr;
			Unit sub;
			// children[0] exists only when attributes[3] <= 2; the per-frame code tests the same
			// condition before touching it.
			if (self.attributes[3] <= 2) {

				arr = new int[6];
				sub = allocate(-5, 1, arr, GameWorld.templates[18]);
				sub.attributes = null;
				sub.health = -10;
				sub.cooldown = 400;

				self.children[0] = sub;

			}

			int scanY = self.bounds[1];
			int checkX1 = self.bounds[2] + 20;
			int checkX2 = self.bounds[0] - 20;
			int k = 0;

			// look up to four tile rows down for a blocked tile beside the unit
			for (k = 0; k < 4; k++) {

				int tile1 = tileAtPixel(checkX2, scanY);
				if (tile1 < 20) {
					int tile2 = tileAtPixel(checkX1, scanY);
					if (tile2 < 20) {
						scanY += 20;
						continue;
					}
				}

				// Integer division snaps the row down to a multiple of 20, e.g. 47 becomes 40.
				rowTop = scanY;

				rowTop = rowTop / 20;
				rowTop = rowTop * 20;

				shiftY(rowTop - 3 - 1, self.bounds[1]);

				self.attributes[2] = self.posY;
				// Setting k to 5 ends the loop and keeps the fallback below from running.
				k = 5;
			}

			// k stays 4 only when all four scanned rows were open on both sides.
			if (k == 4) {

				rowTop = self.bounds[1];

				rowTop = rowTop / 20;
				rowTop = rowTop * 20;
				rowTop--;

				shiftY(rowTop, self.bounds[1]);

				self.attributes[2] = self.posY;
			}

			if (self.attributes[7] != 0) {
				// This re-expresses the limit relative to attributes[2] after snapping to a row.
				// For example, a7=50, a2=100, posY=100 and bounds[1]=80 give 140-1+100-80-100 =
				// 59.
				int val = self.attributes[7] + self.attributes[2];
				val = val / 20;
				val = val * 20;
				val--;
				val = val + self.posY;
				val = val - self.bounds[1];
				val = val - self.attributes[2];

				self.attributes[7] = val;
			}

			if (self.attributes[9] != 0) {
				int val = self.attributes[9] + self.attributes[2];
				val = val / 20;
				val = val * 20;
				val--;
				val = val + self.posY;
				val = val - self.bounds[1];
				val = val - self.attributes[2];

				self.attributes[9] = val;
			}
		}

		if (event == 1022) {
			self.moveHorizontal(0);
			return true;
		}

		if (event == 1029) {
			self.moveHorizontal(1);
			return true;
		}

		if (event == 2) {
			if (self.attributes[3] <= 2) {
				attackFlag = 1;
			} else {
				attackFlag = 0;
			}

			switch (self.state) {
				default:
					break;

				case 1: {
					if (attackFlag != 0) {
						moveToward(0);
					} else {
						moveToward(4);
					}

					self.velY = 0;
					break;
				}

				case 7:
				case 9: {

					tryWin();

					self.setStateFlag(256);

					break;
				}

				case 8:
				case 10: {

					tryWin();

					self.clearStateFlag(256);

					int oldY = self.posY;
					int oldX = self.posX;

					int shiftX = self.posX;

					if (self.velY < 0) {
						if (self.stats[0] == self.attributes[2]) {
							shiftX = 0;
						} else {
							shiftX = self.attributes[6];
						}

						shiftX = shiftX + self.attributes[1];

						self.setPos(shiftX, self.stats[0] + 30);
					}

					if (self.velY > 0) {
						if (self.stats[1] == self.attributes[2]) {
							shiftX = 0;
						} else {
							shiftX = self.attributes[8];
						}

						shiftX = shiftX + self.attributes[1];

						self.setPos(shiftX, self.stats[1] - 30);
					}

					int targetY;

					if (self.velY > 0) {
						targetY = GameWorld.selected.bounds[1];
						targetY = targetY + 30 + 30;
					} else {
						targetY = GameWorld.selected.bounds[3];
						targetY = targetY - 30;
						targetY = targetY + 10;
					}

					self.setPos(shiftX, targetY);

					// The hero moves by the same delta as this unit, so its offset to the unit is
					// kept.
					hero.setPos(hero.posX + self.posX - oldX,
							hero.posY + self.posY - oldY);

					GameWorld.selected.dispatchEvent(0, -1, -1);

					resetTargeting();

					return true;
				}

				case 5: {

					GameWorld.playSound(24);

					tryWin();
					resetTargeting();

					hero.setPosition(138, 65536, 0);

					int oldY = posY;

					if (velY < 0) {
						self.setPos(self.posX, self.stats[0]);
					} else {
						self.setPos(self.posX, self.stats[1]);
					}

					self.velY = 0;

					// The hero's vertical delta is applied only when it is the unit stored in this
					// child slot.
					if (self.children[0 + distanceAlt(type, 4)] == hero) {
						hero.setY(hero.posY + self.posY - oldY);
						hero.velY = 0;
					}

					break;
				}

				case 4: {

					GameWorld.playSound(24);

					// When both destinations are set, stats[1] decides the direction.
					if (self.stats[1] != -86065491) {
						if (self.stats[1] < self.posY) {
							// 52*64 = 3328; shifted right by 8 elsewhere, this gives 13.
							self.velY = -52 * 64;
						} else {
							self.velY = 52 * 64;
						}
					} else if (self.stats[0] != -86065491) {
						if (self.stats[0] < self.posY) {
							self.velY = -52 * 64;
						} else {
							self.velY = 52 * 64;
						}
					}

					if (self.velY > 0) {

						if (attackFlag != 0) {
							moveToward(2);
						} else {
							moveToward(6);
						}

					} else {

						if (attackFlag != 0) {
							moveToward(1);
						} else {
							moveToward(5);
						}
					}

					GameWorld.hero.moveTo(65536 * 1, 0);

					hero.moveToward(137);

					GameWorld.hero.velY = self.velY;
					hero.setY(self.posY);
					break;
				}

				case 2: {

					// The offset is taken only on the first pass; event -1 clears counter back to
					// 0.
					if (counter == 0) {
						counter = self.posY - hero.posY;
					}

					setChild(0, null);

					setChild(1, null);

					// && binds tighter than ||, so this reads (a7 set and at a2) or below a2.
					if (self.attributes[7] != 0 && self.posY == self.attributes[2] || self.posY > self.attributes[2]) {
						dx = self.posX;
						dy = GameWorld.mouseY + 10;
						// Math.max keeps the sprite no more than 140 above posY.
						dy = Math.max(self.posY - 140, dy);
						spawnSprite(dx, dy, 6, 0);
					}

					if (self.attributes[9] != 0 && self.posY == self.attributes[2] || self.posY < self.attributes[2]) {
						dx = self.posX;
						dy = GameWorld.mouseY + Settings.VIEW_BOTTOM - 15;
						// Math.min keeps the sprite no more than 40 below posY.
						dy = Math.min(self.posY + 40, dy);
						spawnSprite(dx, dy, 12, 1);
					}

					followLeader = true;
					break;
				}
			}
		}

		// Only event 0 goes on to the per-frame state logic; every other event returns here.
		if (event != 0) {
			return true;
		}

		if (attributes[3] <= 2) {
			children[0].setPos(posX, posY);
		}

		self.computeBox();

		Unit head = children[0 + distanceAlt(type, 4)];

		switch (self.state) {
			default:
				break;

			case 0: {
				if (self.attributes[3] <= 2) {
					self.children[0].setStateFlag(128);
				}

				break;
			}

			case 1: {
				if (self.attributes[3] <= 2) {
					self.children[0].clearStateFlag(128);
				}

				if (head != null && Math.abs(GameWorld.hero.posX - self.posX)
						< Math.abs(GameWorld.hero.bounds[2] - GameWorld.hero.bounds[0])) {
					moveHorizontal(2);
				}

				break;
			}

			case 2: {
				followLeader = true;

				Unit trailHead;
				if ((trailHead = getChild(0)) != null) {
					trailHead.markDone();
				}
				if ((trailHead = getChild(1)) != null) {
					trailHead.markDone();
				}

				// Both destinations are reset to unset every frame in state 2, then refilled only
				// if still allowed.
				self.stats[0] = -86065491;
				self.stats[1] = -86065491;

				// An upward destination needs canAttack and a hero not in state 3; downward uses
				// builderOrder instead.
				if (self.posY != thres1 && canAttack && hero.state != 3) {
					if (self.posY > self.attributes[2]) {
						self.stats[0] = self.attributes[2];
					} else if (self.attributes[7] != 0 && self.posY > thres1) {
						self.stats[0] = thres1;
					}
				}

				if (self.posY != thres2 && builderOrder && hero.state != 3) {
					if (self.posY < self.attributes[2]) {
						self.stats[1] = self.attributes[2];
					} else if (self.attributes[9] != 0 && self.posY < thres2) {
						self.stats[1] = thres2;
					}
				}

				if (self.stats[1] == -86065491 && self.stats[0] == -86065491) {
					if (head == null) {
						moveHorizontal(1);
					}
					break;
				}

				tryWin();

				moveHorizontal(3);

				hero.resetMotion();
				hero.setPosition(136, 300, 0);
				hero.shiftX(self.centerX(), hero.centerX());
				break;
			}

			case 3: {
				tryWin();
				debugDraw = true;

				if (hero.isAtLastIndex()) {
					moveHorizontal(4);
				}

				moving = true;
				break;
			}

			case 4: {
				frameCount = self.velY;
				debugDraw = true;

				tryWin();
				if (self.velY < 0) {
					if (isFree2(hero.centerX(), hero.bounds[1])) {
						GameWorld.playEffect(27);
						moveHorizontal(7);
					}
					break;
				}

				if (self.velY > 0) {
					if (isFree2(hero.centerX(), hero.bounds[3])) {
						GameWorld.playEffect(27);
						moveHorizontal(7);
					}
					break;
				}

				if (self.velY < 0 && self.posY <= self.stats[0]) {
					moveHorizontal(5);
				}

				if (self.velY > 0 && self.posY >= self.stats[1]) {
					moveHorizontal(5);
				}

				moving = true;
				break;
			}

			case 5: {
				tryWin();

				Unit heroLocal = hero;
				if (!heroLocal.controller.isFinished()
						&& hero.getCursorX() == 137) {
					break;
				}

				moveHorizontal(6);
				break;
			}

			case 6: {
				debugDraw = false;

				selectTargetAt(centerX(), centerY());

				collectNearby();

				moveHorizontal(1);
				break;
			}

			case 8: {
				tryWin();

				// velY >> 8 divides by 256 rounding toward negative infinity, e.g. 3328 gives 13
				// and -3328 gives -13.
				GameWorld.trackVertical(hero.centerY() + (self.velY >> 8), 0);
			}
			// falls through

			case 10: {
				tryWin();

				// State 8 falls into this body, so the state is tested again here.
				if (self.state == 10) {

					if (self.velY < 0) {
						if (self.posY <= self.stats[0]) {
							moveHorizontal(5);
						}
					}

					if (self.velY > 0) {
						if (self.posY >= self.stats[1]) {
							moveHorizontal(5);
						}
					}

				} else {

					if (self.velY < 0) {
						if (isFree2(hero.centerX(), hero.bounds[1])) {
							GameWorld.playEffect(27);
							moveHorizontal(9);
						}
					}

					if (self.velY > 0) {
						// This checks the hero's bottom edge plus one step of its own vertical
						// speed.
						shiftT = hero.velY >> 8;
						shiftT = hero.bounds[3] + shiftT;

						if (isFree2(hero.centerX(), shiftT)) {
							GameWorld.playEffect(27);
							moveHorizontal(9);
						}
					}

				}

				break;
			}

			case 7: {
				tryWin();

				if (GameWorld.screenMode != 27) {

					moveHorizontal(8);

				} else {

					GameWorld.updateView(GameWorld.mouseX, GameWorld.mouseY, 0, 4, 3);

				}

				moving = true;
				break;
			}

			case 9: {
				tryWin();

				if (GameWorld.screenMode != 27) {

					moveHorizontal(10);

				} else {

					GameWorld.updateView(GameWorld.mouseX, GameWorld.mouseY, 0, 4, 3);

				}

				moving = true;
				break;
			}
		}

		handleEvent2(true, false, false, 0);

		return true;
	}

	private boolean handleAction(int action, int range, int detail) {
		Animator controller = this.controller;
		int frame = controller.frameIndex;
		int state = this.state;
		Unit self = this;

		switch (action) {
			default: {
				break;
			}

			case 1022: {
				moveHorizontal(6);
				break;
			}

			case 1029: {
				moveHorizontal(2);
				break;
			}

			case -2: {

				switch (state) {

					case 5:
					case 4:
					case 3: {

						moveHorizontal(2);
						break;
					}

					default:
						break;
				}

				break;
			}

			case 1:
				switch (detail) {
					case 4:
						if (state != 6) {
							return true;
						}

						return false;

					case 3:
						if (state != 6) {
							return true;
						}

						return false;

					default:
						break;
				}

				return true;

			case -1: {
				// The child is looked up by the id in attributes[6] only while the slot is empty;
				// -1 means there is no id.
				if (self.children[0] == null && attributes[6] != -1) {
					self.children[0] = findById(attributes[6]);
				}

				if (frame != 14 && frame != 4) {
					self.moveTo(0, 2);
				} else {
					self.moveTo(0, 6);
				}

				break;
			}

			case 7:
				return false;

			case 8: {
				if (state != 2 || range > 35344
						|| !rectInWindow(bounds)) {
					return false;
				}

				return true;
			}

			case 1002:
			case 1001: {
				if (state != 7) {
					moveHorizontal(3);
				}

				return true;
			}

			case 2: {

				boolean faceLeft = getCursorX() <= 3 || getCursorX() == 14;

				switch (state) {
					default:
						break;

					case 7: {
						if (!faceLeft) {
							moveToward(4);
							break;
						}

						moveToward(4);
						break;
					}

					case 2: {
						if (faceLeft) {
							moveToward(0);
							// Both flag bits must be set.
							if (hasFlag(0x00000002) && hasFlag(0x80000000)) {
								moveHorizontal(7);
							}
							break;
						}

						moveToward(5);

						if (hasFlag(0x00000002) && hasFlag(0x80000000)) {
							moveHorizontal(7);
						}
						break;

					}

					case 3: {

						if (faceLeft) {
							moveWithOffset(2, 4);
							GameWorld.playSound(23);
							break;
						}

						moveWithOffset(7, 4);
						GameWorld.playSound(23);
						break;
					}

					case 5: {

						if (faceLeft) {
							moveWithOffset(1, 2);
							if (GameWorld.level == 0x00000019) {
								break;
							}
							GameWorld.playSound(23);
							break;
						}

						moveWithOffset(6, 2);
						if (GameWorld.level == 0x00000019) {
							break;
						}
						GameWorld.playSound(23);
						break;
					}

					case 4: {
						addFlag(0x80000000);
						if (faceLeft) {
							moveToward(3);
							break;
						}
						moveToward(8);
						break;
					}
				}

				break;
			}

			case 6: {
				if (frame == 5 || frame == 14) {

					self.moveTo(0, 6);

				} else {

					if (frame == 8) {

						self.moveHorizontal(4);

					} else {

						self.moveHorizontal(2);

					}

				}

				break;
			}
		}

		// Only action 0 reaches the auto-mode reset below.
		if (action != 0) {
			return true;
		}

		switch (state) {
			default:
				break;

			case 5:
			case 6:
			case 7:
				setAutoMode(false);
				break;

			case 1:
				setAutoMode(false);
				break;

			case 2:
				setAutoMode(false);
				break;
		}

		flushPending();

		return true;
	}

	private int[] getTargetPos() {
		// This returns the shared static aimTmp, so each call overwrites the previous result.
		int[] pos = aimTmp;
		int index = 0 + distance(type, 10);
		pos[0] = stats[index];
		pos[1] = stats[index + 1];
		return pos;
	}

	private void storeTargetPos(int x, int y) {
		// Once the flag is set, new values are added to the stored position unless the selected
		// tile kind is 2.
		if (hasStateFlag(0x00100000) && GameWorld.tileKinds[GameWorld.selectedIndex] != 2) {
			x = x + getTargetPos()[0];
			y = y + getTargetPos()[1];
		}

		int index = 0 + distance(type, 10);
		stats[index] = x;
		stats[index + 1] = y;
		// Setting the flag makes the next call accumulate onto this value.
		setStateFlag(0x00100000);
	}

	/**
	 * Returns true when nothing is selected or the point lies outside the selected unit's bounds.
	 */
	private static boolean isFree2(int x, int y) {
		if (GameWorld.selected != null
				&& pointInRect(x, y, GameWorld.selected.bounds)) {
			return false;
		}

		return true;
	}

	private static boolean overlapsFocus(Unit other) {
		if (GameWorld.selected != null
				&& rectsOverlap(other.bounds, GameWorld.selected.bounds)) {
			return true;
		}

		return false;
	}

	private boolean updateCameraZone(int event) {
		if (event != 0) {
			return true;
		}

		Unit hero = GameWorld.hero;
		switch (this.attributes[10]) {
			case 0: {
				if (hasFlag(256) && pointInRect((hero.anchorX - hero.lastX) >> 8,
						(hero.anchorY - hero.lastY) >> 8, bounds)) {
					if (!pointInRect(hero.posX, hero.posY, bounds)) {
						hero.moveX((hero.anchorX - hero.lastX) >> 8);
						hero.syncPosition();
					}

					Unit other;
					// activeUnits is scanned up to its first null entry.
					for (int i = 0; i < activeUnits.length && (other = activeUnits[i]) != null; i++) {
						if ((other.hasAbility(14) || other.type == 71)
								&& pointInRect((other.anchorX - other.lastX) >> 8, (other.anchorY - other.lastY) >> 8, bounds)
								&& !isOnScreen(other.bounds)) {
							// A unit crossing the zone edge is pushed back to that edge; the left
							// edge is checked first.
							if (other.bounds[0] <= bounds[0]) {
								other.shiftX(bounds[0], other.bounds[0]);
							} else if (other.bounds[2] >= bounds[2]) {
								other.shiftX(bounds[2], other.bounds[2]);
							}
							other.syncPosition();
						}
					}
				}

				if (pointInRect(hero.posX, hero.posY, bounds)) {
					int camX = GameWorld.camera[0];
					int camY = GameWorld.camera[GameWorld.cameraYIndex];
					int lock = GameWorld.camera[GameWorld.cameraLockIndex];
					int lockX = lock;
					int lockY = lock;

					// Bits of attributes[11] clamp the camera: 1 left, 4 right, 2 top, 8 bottom.
					if ((this.attributes[11] & 1) != 0) {
						int max = Math.max(GameWorld.camera[0], bounds[0]);
						if (GameWorld.mouseX < bounds[0]) {
							lockX = 1;
						}
						camX = max;
					}

					if ((this.attributes[11] & 4) != 0) {
						// Keeps the view's right edge inside the zone: camX is at most bounds[2]
						// minus the view width.
						int min = Math.min(camX, bounds[2] - Settings.VIEW_WIDTH);
						if (GameWorld.mouseX > bounds[2] - Settings.VIEW_WIDTH) {
							lockX = 1;
						}
						camX = min;
					}

					if ((this.attributes[11] & 2) != 0) {
						int max = Math.max(GameWorld.camera[GameWorld.cameraYIndex], bounds[1]);
						if (GameWorld.mouseY < bounds[1]) {
							lockY = 2;
						}
						camY = max;
					}

					if ((this.attributes[11] & 8) != 0) {
						int min = Math.min(camY, bounds[3] - Settings.VIEW_HEIGHT);
						if (GameWorld.mouseY > bounds[3] - Settings.VIEW_HEIGHT) {
							lockY = 2;
						}
						camY = min;
					}

					// combine horizontal (1) and vertical (2) locks into 3
					if (lockX != 3) {
						if (lockX == 1 && lockY == 2) {
							lock = 3;
						} else if (lock == 1 && lockY == 2) {
							lock = 3;
						} else if (lock == 2 && lockX == 1) {
							lock = 3;
						} else if (lockX == 1) {
							lock = 1;
						} else if (lockY == 2) {
							lock = 2;
						}
					}

					GameWorld.updateView(camX, camY, GameWorld.camera[GameWorld.cameraParamIndex], lock, 1);

					// Zone entry runs once, when this zone is not already the selected one.
					if (hasFlag(1) && !GameWorld.transitioning && GameWorld.selected != this) {
						if (GameWorld.selected != null) {
							// The previous zone is left before this one takes its place.
							exitSelectedZone();
						}

						GameWorld.selected = this;

						if (hasFlag(4)) {
							Unit marker;
							(marker = spawnMarker(-6, 0, 0)).pendingRecoil = 0;
						}

						if (GameWorld.selected.hasFlag(64)) {
							GameWorld.applyZoneMode();
						} else {
							GameWorld.resetZoneMode();
						}

						// restart the units waiting inside the newly entered zone
						for (Unit unit = lists[1]; unit != null; unit = unit.nextInList) {
							if (unit.hasStateFlag(16)
									&& pointInRect(unit.attributes[1], unit.attributes[2], GameWorld.selected.bounds)
									&& unit.hasStateFlag(4096)) {
								unit.dispatchEvent(9, 0, 0);
								// The state is reset before init and event -1, so the unit
								// restarts from state 0.
								unit.state = 0;
								unit.pendingRecoil = 0;
								unit.init(unit.type, unit.attributes, null);
								unit.dispatchEvent(-1, 0, 0);
							}
						}
					}
				}

				break;
			}

			case 1:
				if (pointInRect(hero.posX, hero.posY, bounds)) {
					// The camera follows the hero at the offset stored in attributes 12 and 13.
					GameWorld.camera[0] = hero.posX + this.attributes[12];
					GameWorld.camera[GameWorld.cameraYIndex] = hero.posY + this.attributes[13];
				}
				break;

			default:
				break;
		}

		return true;
	}

	private Unit getChild(int slot) {
		return children[0 + distanceAlt(type, slot + 6)];
	}

	private void setChild(int slot, Unit child) {
		children[0 + distanceAlt(type, slot + 6)] = child;
	}

	private Unit spawnSprite(int x, int y, int frameIdx, int slot) {
		return spawnChild(x, y, 13, frameIdx, slot);
	}

	private Unit spawnChild(int x, int y, int templateIdx, int frameIdx, int slot) {
		Unit child = allocate(-5, x, y, frameIdx, 0, GameWorld.templates[templateIdx]);
		setChild(slot, child);
		child.cooldown = 400;
		return child;
	}

	private void applyRules(int[] rules) {
		applyRuleList(rules, -86065491, -86065491);
	}

	private void applyRulesWith(int[] rules, int delta) {
		applyRuleList(rules, -86065491, delta);
	}

	// rules are triples of (current state, next state, flags)
	private void applyRuleList(int[] rules, int unused, int delta) {
		// Only complete triples are read; the first triple whose state matches wins, and any
		// trailing partial triple is ignored.
		for (int i = 0; i < rules.length / 3; i++) {
			if (state == rules[(i * 3) + 0]) {
				// An unset delta means a plain moveToward without an offset.
				if (delta != -86065491) {
					moveWithOffset(rules[(i * 3) + 1], delta);
				} else {
					moveToward(rules[(i * 3) + 1]);
				}

				// Bit 0 of the flags keeps the current motion; when it is clear, motion is reset.
				if ((rules[(i * 3) + 2] & 0x00000001) == 0) {
					resetMotion();
				}

				return;
			}
		}
	}

	private static boolean containsValue(int value, int[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return true;
			}
		}

		return false;
	}

	private Unit createCursor() {
		Unit cursor = allocate(-4, posX, posY, 13, 0, GameWorld.templates[21]);
		cursor.cooldown = 401;
		int[] r = getVisualBox();
		// Falls back to the collision bounds when there is no visual box.
		if (r == null) {
			r = bounds;
		}
		// >> 1 halves the sum, e.g. (10 + 31) >> 1 = 20.
		cursor.setPos((r[0] + r[2]) >> 1, (r[1] + r[3]) >> 1);
		return cursor;
	}

	private static final int LIST_COUNT = 4;
}
