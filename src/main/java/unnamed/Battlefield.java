package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Battlefield {

	/**
	 * Indexed by spawn offset (unit index * 3), the same as unitStates and the unitSpawns triples.
	 */
	public static int[]   unitCells; // index of the grid cell each unit is in
	/**
	 * Shared output of collectVisible (8-int records, 512 fit) and collectInRange (4-int records),
	 * so each call overwrites what the last one stored.
	 */
	public static int[]   drawList;  // list used to store information about units that were collected

	public static int[][] cellLeft; // x position of top, left corner of grid cells
	public static int[][] cellTop;  // y position of top, left corner of grid cells
	public static int[][] cellIndex;  // index of grid cells

	public static int[] scratchQuad;    // used as a scratch quad
	public static boolean  unitMoved;  // determines if a unit has changed which grid cell it is in
	private static int activeCount;    // number of units that need update
	/**
	 * Eight slots of 11 ints: [0] spawn offset or -1 when free, [1][2] velocity, [3] force, [4]
	 * power, [5] momentum left, [6] starting momentum, [7] accumulated flow, [8] spawn index, [9]
	 * offset of the unit that launched it or -1, [10] behavior type.
	 */
	private static int[][] activeUnits;  // holds all units that need movement updates
	private static boolean hasAnimating;   // if any active unit still has momentum left

	private static short[] unitSpawns;  // unit type and position triples
	private static short[] unitStats;   // per unit type data, 7 values each
	private static int[]   unitStates;  // unit state: 0 intact, 1 marked for removal, 2 destroyed
	private static final int[] scratchRect; // scratch rectangle
	/**
	 * Set by setOrigin in 10-bit fixed point; a moving unit past it loses its momentum.
	 */
	private static int originX; // horizontal bound in fixed point
	private static int originY; // vertical bound in fixed point

	private static int fieldHeight;
	private static int cellHeight;
	private static int fieldWidth;
	private static int cellWidth;
	private static int gridColumns;
	private static int lastDecayTick;

	static {
		drawList = new int[4096];
		scratchQuad = new int[4];
		scratchRect = new int[4];
	}

	/**
	 * Null input returns early and leaves the previous state in place. Spawns are copied because
	 * stepUnits writes positions back into them; stats are kept by reference.
	 */
	public static final void setup(short[] spawns, short[] stats) {
		// safety check
		if (spawns == null || stats == null) {
			return;
		}
		int y;
		unitSpawns = new short[spawns.length];
		System.arraycopy(spawns, 0, unitSpawns, 0, unitSpawns.length);
		unitStats = stats;
		int MaxPP = 8;
		activeUnits = new int[MaxPP][11];
		unitStates = new int[spawns.length];
		for (y = 0; y < 8; ++y) activeUnits[y][0] = -1;
		activeCount = 0;
		int GridSize = 15;
		cellLeft = new int[GridSize][GridSize];
		cellTop = new int[GridSize][GridSize];
		cellIndex = new int[GridSize][GridSize];
		unitCells = new int[spawns.length];
		fieldWidth = World.terrain.getWidth();
		fieldHeight = World.terrain.getHeight();
		// The field is split into 14 cells per axis, their size rounded up so that they cover it.
		// Because the build loops below include the far edge of the 14th cell, they produce 15
		// corner positions, which is why the arrays are 15x15.
		cellWidth = (fieldWidth + 13) / 14;
		cellHeight = (fieldHeight + 13) / 14;
		gridColumns = 14;
		buildGrid();
	}

	public static final void release() {
		unitSpawns = null;
		unitStats = null;
		activeUnits = null;
		unitStates = null;
		cellLeft = cellTop = cellIndex = null;
		unitCells = null;
		lastDecayTick = 0;
		Runtime.getRuntime().gc();
		Thread.currentThread().yield();
	}

	/**
	 * Marks become destruction only once more than 24 ticks have passed since the last decay, so a
	 * marked unit stays visible for a while.
	 */
	public static final void decayStates(final int tick) {
		if (tick - lastDecayTick > 24) {
			// set states that are marked for removal to destroyed once enough frames have passed
			for (int y = 0; y < unitStates.length; ++y) if (unitStates[y] == 1) unitStates[y] = 2;
			lastDecayTick = tick;
		}
	}

	public static final void renderUnits() {
		Geometry.setRect(scratchRect, World.getViewX(), World.getViewY(), Camera.getWidth(), Camera.getHeight());
		final int count = collectVisible(scratchRect);
		if (count <= 0) return;
		final int[] drawItems = drawList;
		int i = 0;
		for (int j = 0; j < count; ++j, i += 8) {
			final int sprite = drawItems[i + 4]; // sprite index
			final int frame = drawItems[i + 5]; // sprite frame
			final int spawn = drawItems[i + 7]; // spawn offset
			final int px = drawItems[i + 0];
			final int py = drawItems[i + 1];
			if (frame == -1) {
				Camera.drawSprite(sprite, px, py);
			} else {
				// px is the sprite's left edge, so adding half the frame width gives the centre
				// that drawFrame is handed.
				Camera.drawFrame(frame, px + (Camera.frameWidth(frame) >> 1), py, unitStates[spawn]);
			}
		}
	}

	public static final void renderVisible(final Graphics graphics, final int[] rect) {
		final int count = collectVisible(rect);
		if (count <= 0) return;
		Camera.beginClip(graphics);
		final int[] drawItems = drawList;
		int i = 0;
		for (int j = 0; j < count; ++j, i += 8) {
			// Skips units whose base line is at or above the rectangle's bottom edge. Only units
			// standing below it are redrawn.
			if (drawItems[i + 3] <= rect[3]) continue;
			final int am = drawItems[i + 4]; // sprite index
			final int sp = drawItems[i + 5]; // sprite frame
			final int su = drawItems[i + 7]; // spawn offset
			final int px = drawItems[i + 0];
			final int py = drawItems[i + 1];
			if (!Camera.clipTo(graphics, rect) || unitStates[su] == 2) continue;
			if (sp == -1) {
				Camera.drawSprite(am, px, py);
			} else {
				Camera.drawFrame(sp, px + (Camera.frameWidth(sp) >> 1), py, unitStates[su]);
			}
		}
		Camera.endClip(graphics);
	}

	public static final void renderWith(final Graphics graphics, final Renderer renderer) {
		Geometry.setRect(scratchRect, World.getViewX(), World.getViewY(), Camera.getWidth(), Camera.getHeight());
		int count;
		if ((count = collectVisible(scratchRect)) == 0) {
			return;
		}
		final int[] drawItems = drawList;
		int i = 0;
		for (int j = 0; j < count; ++j, i += 8) {
			scratchQuad[0] = drawItems[i + 0];
			scratchQuad[1] = drawItems[i + 1];
			scratchQuad[2] = drawItems[i + 2];
			scratchQuad[3] = drawItems[i + 3];
			renderer.render(graphics, scratchQuad);
		}
	}

	/**
	 * Corner tables are filled row by row, and cellIndex counts up in that order. Each unit's cell
	 * is then found by testing its projected point against all 14x14 cell boxes.
	 */
	private static void buildGrid() {
		int tile = 0;
		int col = 0;
		int row = 0;
		int ind = 0;
		for (int y = 0; y <= cellHeight * 14; y += cellHeight) {
			for (int x = 0; x <= cellWidth * 14; x += cellWidth) {
				cellLeft[col][row] = x;
				cellTop[col][row] = y;
				cellIndex[col][row] = ind;
				if (++col > gridColumns) {
					col = 0;
				}
				++ind;
			}
			++row;
		}
		final int total = unitSpawns.length / 3;
		tile = 0;
		for (int x = 0; x < total; ++x, tile += 3) {
			final int wx = unitSpawns[tile + 1] >> 0;
			final int wy = unitSpawns[tile + 2] >> 0;
			final int wz = World.sampleTerrain(wx, wy) >> 0;
			final int px = wx;
			// Screen y is half the world y minus terrain height, e.g. y 200 on ground height 30
			// gives 70.
			final int py = (wy >> 1) - wz;
			// Each test also reads the u+1, v+1 corner. With inclusive bounds, a point on a shared
			// edge ends up in the last cell that matches.
			for (int v = 0; v < 14; ++v) {
				for (int u = 0; u < 14; ++u) {
					final int left = cellLeft[u][v];
					final int top = cellTop[u][v];
					final int right = cellLeft[u + 1][v + 1];
					final int bottom = cellTop[u + 1][v + 1];
					if (px >= left && px <= right && py >= top && py <= bottom) {
						unitCells[tile] = cellIndex[u][v];
					}
				}
			}
		}
	}

	/**
	 * Returns how many units whose cell lies in the rectangle's cell range also overlap it on
	 * screen. Units with sprite -1 are never collected.
	 */
	private static final int collectVisible(final int[] rect) {
		int x = 0;
		final int total = unitSpawns.length / 3;
		int tile = 0;
		int idx = 0;
		final int minCol = rect[0] / cellWidth;
		final int maxCol = rect[2] / cellWidth;
		final int minRow = rect[1] / cellHeight;
		final int maxRow = rect[3] / cellHeight;
		for (int i = 0; i < total; ++i) {
			boolean inView = false;
			for (int v = minRow; v <= maxRow; ++v) {
				for (int u = minCol; u <= maxCol; ++u) {
					if (unitCells[tile] == cellIndex[u][v]) {
						inView = true;
						break;
					}
					if (inView) {
						break;
					}
				}
			}
			if (inView) {
				final short uw = unitSpawns[tile + 0]; // unit type
				final int wx = unitSpawns[tile + 1] >> 0; // unit x
				final int wy = unitSpawns[tile + 2] >> 0; // unit y
				final int wz = World.sampleTerrain(wx, wy) >> 0; // unit altitude
				final int px = wx;
				final int py = (wy >> 1) - wz;
				final int unitStat = uw * 7;
				final short ss1 = unitStats[unitStat + 0]; // unit sprite index
				final short ss2 = unitStats[unitStat + 1]; // unit sprite frame
				if (ss1 != -1) {
					int sw = Geometry.spriteWidth(ss1);
					int sh = Geometry.spriteHeight(ss1);
					if (ss2 != -1) {
						sw = Camera.frameWidth(ss2);
						sh = Camera.frameHeight(ss2);
					}
					final int sx = px - (sw >> 1);
					final int sy = py - sh;
					if (Geometry.intersects(rect, sx, sy, sw, sh)) {
						drawList[idx + 0] = sx;
						drawList[idx + 1] = sy;
						drawList[idx + 2] = sx + sw;
						drawList[idx + 3] = py;
						drawList[idx + 4] = ss1;
						drawList[idx + 5] = ss2;
						// Slot 6 is never written here.
						drawList[idx + 7] = tile;
						idx += 8;
						++x;
					}
				}
			}
			tile += 3;
		}
		return x;
	}

	/**
	 * Takes 10-bit fixed-point coordinates and keeps units within 48 units of that point (48
	 * squared is 2304). Only units in the same grid cell as the point are tested.
	 */
	private static final int collectInRange(int px, int py) {
		px >>= 10;
		py >>= 10;
		final int total = unitSpawns.length / 3;
		int tile = 0;
		int idx = 0;
		int count = 0;
		final int mx = px >> 0;
		final int my = py >> 0;
		final int mz = World.sampleTerrain(px, my) >> 0;
		final int wx = mx;
		final int wy = (my >> 1) - mz;
		for (int i = 0; i < total; ++i) {
			final int cellX = wx / cellWidth;
			final int cellY = wy / cellHeight;
			boolean inCell;
			if ((inCell = (unitCells[tile] == cellIndex[cellX][cellY])) != false) {
				final short uw = unitSpawns[tile + 0]; // unit type
				int ux = unitSpawns[tile + 1]; // unit x
				int uy = unitSpawns[tile + 2]; // unit y
				int ul = 0;
				final int unitStat = uw * 7;
				final short ub = unitStats[unitStat + 5]; // unit placement behavior
				final short uf = unitStats[unitStat + 0]; // unit sprite index
				final short uMob = unitStats[unitStat + 4]; // unit mobility
				// Mobility 1 lifts the hit point by 24 and mobility 2 by 14. The lift is also
				// reported as the height offset.
				if (1 == uMob) {
					uy -= 24;
					ul = 24;
				}
				if (2 == uMob) {
					uy -= 14;
					ul = 14;
				}
				if (uf > 0) {
					if (ub == 1) {
						uy -= Geometry.spriteHeight(uf) >> 1;
					}
					final int dx = ux - px;
					final int dy = uy - py;
					if ((dx < 48 || dy < 48) && dx * dx + dy * dy < 2304) {
						drawList[idx++] = ux << 10;
						drawList[idx++] = uy << 10;
						drawList[idx++] = ul << 10;
						drawList[idx++] = i; // store spawn unit index
						++count;
					}
				}
			}
			tile += 3;
		}
		return count;
	}

	/**
	 * Returns true when the actor hit at least one unit in range.
	 */
	public static final boolean updateUnits(final Actor unit) {
		boolean update = false;
		final int n;
		if ((n = collectInRange(unit.getX(), unit.getY())) > 0) {
			int idx = 0;
			final int[] units = drawList;
			for (int count = n; count > 0; --count) {
				final int wx = units[idx++]; // unit x
				final int wy = units[idx++]; // unit y
				final int wz = units[idx++]; // unit height offset
				final int su = units[idx++]; // unit spawn index
				final int ui = su * 3;
				final short uw = unitSpawns[ui + 0]; // unit type
				final int unitStat = uw * 7;
				final short power = unitStats[unitStat + 2]; // unit hit power
				final short unitTag = unitStats[unitStat + 3]; // unit behavior type
				final short uh = unitStats[unitStat + 6]; // unit effect type
				// A destroyed unit is skipped; the records after it are still tested.
				if (unitStates[ui] > 1) {
					continue;
				}
				// Contact is toggled before and after the hit test so that every record leaves it
				// as it found it.
				unit.toggleContact(wx, wy, wz, World.frameCount);
				final int hit = unit.hitTest(wx, wy, wz, World.frameCount);
				if (hit > 0) {
					update = true;
					if (uh > 0) {
						for (int l = 0; l < 4; ++l) {
							World.addParticle(wx, wy, 0, unit.getX(), unit.getY(), unit.getZ(), uh);
						}
					}
					switch (unitTag) {
						case 1: {
							if (unitStates[ui] == 0) {
								unitStates[ui] = 1;
								adjustMorale(unit, hit);
								break;
							}
							break;
						}
						// Types 0 and 2 start moving with the actor's displacement as velocity and
						// its momentum as both start and remaining value. Type 2 is also marked
						// for removal.
						case 0:
						case 2: {
							if (unitStates[ui] != 0 || activeCount >= 8) {
								break;
							}
							if (unitTag == 2) {
								unitStates[ui] = 1;
							}
							boolean found = false;
							int free = -1;
							for (int s = 0; s < 8; ++s) {
								if (free == -1 && activeUnits[s][0] == -1) {
									free = s;
								}
								if (activeUnits[s][0] == ui) {
									found = true;
									break;
								}
							}
							// activeCount below 8 means a free slot exists, so free is set
							// whenever the unit is not already active.
							if (found) break;
							activeUnits[free][0] = ui;
							activeUnits[free][9] = -1;
							activeUnits[free][8] = su;
							activeUnits[free][4] = power;
							activeUnits[free][3] = unit.getForce();
							activeUnits[free][1] = unit.getX() - unit.getPrevX();
							activeUnits[free][2] = unit.getY() - unit.getPrevY();
							activeUnits[free][10] = unitTag;
							activeUnits[free][7] = 0;
							activeUnits[free][6] = unit.getMomentum();
							activeUnits[free][5] = unit.getMomentum();
							adjustMorale(unit, hit);
							++activeCount;
							break;
						}
					}
				}
				unit.toggleContact(wx, wy, wz, World.frameCount);
			}
		}
		return update;
	}

	public static final void stepUnits() {
		for (int i = 0; i < 8; ++i) {
			if (activeUnits[i][0] != -1) {
				// Cleared for each slot, so a slot is freed once it has no momentum left.
				hasAnimating = false;
				final int ui = activeUnits[i][0];
				final int pgrp = activeUnits[i][9];
				final int pp = activeUnits[i][4];
				final int pa = activeUnits[i][3];
				final int psd = activeUnits[i][5];
				final int pvx = activeUnits[i][1];
				final int pvy = activeUnits[i][2];
				final int pt = activeUnits[i][10];
				int wx = unitSpawns[ui + 1] << 10;
				int wy = unitSpawns[ui + 2] << 10;
				// Flow magnitude is accumulated with 17 bits dropped and raises the decay below.
				activeUnits[i][7] += Math.abs(Camera.sampleFlow(wx, wy)) >> 10 >> 7;
				final int ps = activeUnits[i][7];
				final int xa = wx >> 10;
				final int ya = wy >> 10;
				final int za = World.sampleTerrain(xa, ya) >> 0;
				final int xb = xa;
				final int yb = (ya >> 1) - za;
				final int cellX = xb / cellWidth;
				final int cellY = yb / cellHeight;
				unitMoved = (unitCells[ui] != cellIndex[cellX][cellY]);
				if (unitMoved) {
					for (int v = 0; v < 14; ++v) {
						for (int u = 0; u < 14; ++u) {
							final int left = cellLeft[u][v];
							final int top = cellTop[u][v];
							final int right = cellLeft[u + 1][v + 1];
							final int bottom = cellTop[u + 1][v + 1];
							if (xb >= left && xb <= right && yb >= top && yb <= bottom) {
								unitCells[ui] = cellIndex[u][v];
							}
						}
					}
				}
				if (psd > 0) {
					hasAnimating = true;
					int decay = Camera.normalize(ps * pp / 100 + Camera.scaleForce(ps * pa * 10 / 100));
					// The decay never drops below 5 per step, so momentum always runs out.
					if (decay < 5) {
						decay = 5;
					}
					activeUnits[i][5] -= decay;
					// Remaining momentum as a percent of the start scales the velocity, e.g. 50 of
					// 200 gives 25, so a velocity of 40 moves 10.
					final int ratio = activeUnits[i][5] * 100 / activeUnits[i][6];
					final int dx = ratio * pvx / 100;
					final int dy = ratio * pvy / 100;
					wx += dx;
					wy += dy;
					if (wx < 0 || wy < 0 || wx > originX || wy > originY) {
						activeUnits[i][5] = 0;
					}
				}
				int count = World.countTilesAt(wx, wy);
				int idx = 0;
				final int[] tiles = World.getRenderBuffer();
				while (count > 0) {
					--count;
					// Tile records are 4 ints: x, y, radius. A hit reverses direction and halves
					// momentum.
					if (isWithinRadius(wx, wy, tiles[idx + 0], tiles[idx + 1], tiles[idx + 2])) {
						activeUnits[i][1] = -activeUnits[i][1];
						activeUnits[i][2] = -activeUnits[i][2];
						activeUnits[i][5] >>= 1;
					}
					idx += 4;
				}
				int n2 = collectInRange(wx, wy);
				idx = 0;
				final int[] units = drawList;
				while (n2 > 0) {
					final int wt = units[idx + 0];
					final int wu = units[idx + 1];
					final int wv = units[idx + 2]; // unit height offset
					final int wi = units[idx + 3]; // unit index
					final int wx2 = wi * 3;
					final short uw = unitSpawns[wx2 + 0]; // unit type
					final int unitStat = uw * 7;
					final short power = unitStats[unitStat + 2]; // unit hit power
					final short unitTag = unitStats[unitStat + 3]; // unit behavior type
					boolean canSpawn = true;
					boolean canDestroy = true;
					switch (unitTag) {
						case 0: {
							canDestroy = false;
							break;
						}
						case 1: {
							canSpawn = false;
							break;
						}
					}
					// [9] excludes the unit that launched this one, so the pair does not bounce
					// off each other right away.
					if (unitStates[wx2] == 0 && wx2 != ui && wx2 != pgrp && isWithinRadius(wx, wy, wt, wu, wv)) {
						activeUnits[i][1] = -activeUnits[i][1];
						activeUnits[i][2] = -activeUnits[i][2];
						activeUnits[i][5] >>= 1;
						if (canDestroy && unitStates[wx2] == 0) {
							unitStates[wx2] = 1;
						}
						if (activeCount < 8 && canSpawn) {
							boolean found = false;
							int free = -1;
							for (int s = 0; s < 8; ++s) {
								if (free == -1 && activeUnits[s][0] == -1) {
									free = s;
								}
								if (activeUnits[s][0] == wx2) {
									found = true;
									break;
								}
							}
							if (!found) {
								activeUnits[free][0] = wx2;
								activeUnits[free][9] = ui;
								activeUnits[free][8] = wi;
								activeUnits[free][4] = power;
								activeUnits[free][10] = unitTag;
								activeUnits[free][3] = activeUnits[i][3];
								// Velocity was already reversed above, so the struck unit keeps
								// this unit's original direction. Doubling gives back the momentum
								// held before halving.
								activeUnits[free][1] = -activeUnits[i][1];
								activeUnits[free][2] = -activeUnits[i][2];
								activeUnits[free][7] = 0;
								activeUnits[free][5] = activeUnits[i][5] * 2;
								activeUnits[free][6] = activeUnits[i][6];
								++activeCount;
							}
						}
					}
					idx += 4;
					--n2;
				}
				// Stored back as whole units, so the fractional 10 bits are lost each step.
				unitSpawns[ui + 1] = (short) (wx >> 10);
				unitSpawns[ui + 2] = (short) (wy >> 10);
				if (!hasAnimating) {
					activeUnits[i][0] = -1;
					--activeCount;
					if (pt == 2 && unitStates[ui] == 0) {
						unitStates[ui] = 1;
					}
				}
			}
		}
	}

	private static final boolean isWithinRadius(final int x1, final int y1, final int x2, final int y2, final int n) {
		boolean inRadius = false;
		// In 10-bit fixed point the limit is (400 + r squared) shifted by 10, i.e. a 20-unit base
		// radius. For r = 24 that is 999424, about 31.6 units. The products are long so squaring
		// cannot overflow int.
		final int limit = 409600 + (n * n >> 10);
		final int px = x1 >> 0;
		final int py = y1 >> 0;
		final long dx = px - x2;
		final long dy = py - y2;
		final long distSq = dx * dx + dy * dy >> 10;
		if (distSq < limit) {
			inRadius = true;
		}
		return inRadius;
	}

	private static final void adjustMorale(final Actor unit, int y) {
		// Only hits above 8228 count. Morale is capped at 20 and level at 10.
		if ((y -= 8192) > 36) {
			if (unit.getMorale() < 20) unit.setMorale(unit.getMorale() + 1);
			if (unit.getLevel() < 10) unit.setLevel(unit.getLevel() + 1);
		}
	}

	public static final void setOrigin(final int n, final int n2) {
		originX = n << 10;
		originY = n2 << 10;
	}
}
