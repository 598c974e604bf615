/*
 * Runs one level of a scrolling shooter on a MIDP canvas. loadLevel builds the background layers,
 * the HUD animations and an empty actor ring. update then handles input, the player state machine,
 * wave spawning and every actor once per tick, and ends by setting the scroll position that render
 * uses to draw the background, actors and HUD. Waves come from waveTable, whose entries index
 * patternTable records of seven ints each; the next wave starts only when the current records are
 * spent and activeEnemies is zero. Most shared values are GameCanvas statics, and loadLevel must
 * run before update, render or release.
 */
package com.fendara.rambo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	/**
	 * Player states; setState resets the timers each state needs and picks the message panel
	 * sequence that goes with it.
	 */
	private static final int STATE_TITLE = -1;
	private static final int STATE_AIMING = 0;
	private static final int STATE_FIRING = 1;
	private static final int STATE_HURT = 2;
	private static final int STATE_STAGE_CLEAR = 3;
	private static final int STATE_DYING = 4;
	private static final int STATE_GAME_OVER = 5;
	private static final int STATE_BONUS = 6;
	/**
	 * Effect kinds are indices into effectSprites (0 and 1); EFFECT_NONE marks an empty slot in
	 * effectSlots.
	 */
	private static final int EFFECT_NONE = -1;
	private static final int EFFECT_SPREAD = 0;
	private static final int EFFECT_BEAM = 1;
	// Background layers, five values each: kind (0 image, 1 fill colour), image id or colour,
	// height adjustment, parallax percentage, scroll speed.
	private static final int[][] levelData = {
		{0, 159, 0, 160, -160, 0, 158, 0, 140, -140, 0, 157, 0, 120, -120, 0, 156, 22,
		 110, 0, 0, 153, 9, 110, 0, 0, 154, 15, 100, 0, 0, 162, 48, 40, 0, 0, 163, 0, 10, 0, 1, 11388630, 0, 0, 0},
		{0, 159, 0, 160, -160, 0, 158, 0, 140, -140, 0, 157, 0, 120, -120, 0, 156, 22, 110, 0, 0, 153, 9, 110, 0, 0,
		 155, 5, 110, 0, 0, 160, 0, 100, -100, 0, 161, 48, 40, 0, 0, 163, 0, 10, 0, 1, 11388630, 0, 0, 0},
		{0, 169, 0, 100, 0, 0, 170, 0, 100, 0, 0, 168, 34, 80, 0, 0, 172, 0, 10, 0, 1, 2190154, 0, 0, 0},
		{0, 167, 0, 100, 0, 0, 166, 81, 40, 0, 0, 171, 0, 10, 0, 1, 12045271, 0, 0, 0},
		{0, 181, 0, 100, 0, 0, 182, 4, 40, 0, 0, 183, 18, 10, 0, 0, 184, 0, 0, 0, 1, 4318975, 0, 0, 0},
		{0, 180, 23, 100, 0, 0, 182, 4, 40, 0, 0, 183, 18, 10, 0, 0, 184, 0, 0, 0, 1, 4318975, 0, 0, 0}};
	/**
	 * Parallel per-layer arrays built by loadLevel, with index 0 being the layer nearest the
	 * bottom of the screen; a null image marks a colour-fill layer.
	 */
	private static Image[] tileImages = null;
	/**
	 * Horizontal scroll of each layer in 8.8 fixed point, changed by tileSpeeds every drawn frame.
	 */
	private static int[] tileOffsets = null;
	private static int[] tileSpeeds = null;
	/**
	 * Bottom edge of each layer on screen, stacked upward by loadLevel.
	 */
	private static int[] tileY = null;
	private static int[] tileParallax = null;
	/**
	 * Colour for the fill layer; -1 would turn the fill off, but loadLevel always resets it to
	 * black before reading the level data.
	 */
	private static int backgroundColor;
	private Animation scorePanel;
	/**
	 * Counts up in TITLE, HURT, DYING and STAGE_CLEAR, and down in GAME_OVER and BONUS.
	 */
	private int stateTimer;
	private int frameCounter;
	private Animation weaponPanel;
	/**
	 * Crosshair position in screen pixels, kept within 0..screenWidth-1 and 0..screenHeight-1;
	 * checkHit adds the scroll to get world coordinates.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Consecutive ticks the crosshair has moved, capped at 4; at 4 the move speed doubles from 3
	 * to 6.
	 */
	private int moveCount;
	/**
	 * Cleared at the start of each tick and set again only in STATE_FIRING, so at most one
	 * checkHit per tick can report a hit.
	 */
	private boolean pendingHit;
	private Animation messagePanel;
	private int state;
	/**
	 * Ticks of invulnerability after recovering from a hit; damagePlayer is ignored while it is
	 * positive, and the message panel blinks on its odd values.
	 */
	private int cooldown = 0;
	/**
	 * First of three message panel sequences for the current group of three levels (level 7 gives
	 * 6): base for firing, base+1 for bonus, base+2 for idle.
	 */
	private int spriteBase;
	private boolean bonusReady;
	private boolean effectsVisible;
	private Animation[] effectSprites;
	/**
	 * Two effect slots of four ints each: kind, x, y and animation frame. A slot empties once its
	 * frame reaches 4.
	 */
	private int[] effectSlots = new int[8];
	/**
	 * Counts ticks while firing; an effect is placed every third tick.
	 */
	private int spawnTimer;
	/**
	 * Slot (0 or 1) for the next effect; the two slots alternate, so at most two effects are alive
	 * at once.
	 */
	private int spawnIndex;
	/**
	 * Each pattern record is seven ints: tick to spawn at, sprite type (negative spawns nothing),
	 * variant, height above the screen bottom, offset, extra horizontal distance beyond the screen
	 * edge, and placement flag (0 left edge, 1 right edge mirrored, 2 right edge, 3 at the battle
	 * scroll).
	 */
	private final int[] patternSingle = {0, 6, 0, 108, 0, 0, 0};
	private final int[] patternSingleAlt = {0, 6, 0, 108, 0, 0, 1};
	private final int[] patternLeft = {0, 6, 0, 108, -60, 0, 0};
	private final int[] patternRight = {0, 6, 0, 108, 60, 0, 1};
	private final int[] patternLeftLow = {0, 6, 3, 108, -60, 0, 0};
	private final int[] patternRightLow = {0, 6, 3, 108, 60, 0, 1};
	private final int[] patternFanLeft = {0, 6, 0, 108, 0, 0, 0, 0, 6, 0, 108, -30, 30, 0, 0, 6, 0, 108, -60, 60, 0};
	private final int[] patternFanRight = {0, 6, 0, 108, 0, 0, 1, 0, 6, 0, 108, 30, 30, 1, 0, 6, 0, 108, 60, 60, 1};
	private final int[] patternWaveLeft = {0, 15, 1, 104, 0, 0, 2, 0, 15, 1, 104, 0, 60, 2, 80, 6, 0, 108, 0, 0, 0, 80, 6, 0, 108, -30, 30, 0, 80, 6, 0, 108, -60, 60, 0};
	private final int[] patternWaveRight = {0, 15, 1, 104, 0, 0, 2, 0, 15, 1, 104, 0, 60, 2, 0, 17, 0, 195, 0, 0, 0, 0, 6, 0, 108, 0, 0, 1, 0, 6, 0, 108, 30, 30, 1, 0, 6, 0, 108, 60, 60, 1};
	private final int[] patternTriLeft = {0, 0, 0, 60, 0, 0, 2, 80, 6, 0, 108, 0, 0, 0, 80, 6, 0, 108, -30, 30, 0, 80, 6, 0, 108, -60, 60, 0};
	private final int[] patternTriRight = {0, 0, 0, 60, 0, 0, 2, 80, 6, 0, 108, 0, 0, 1, 80, 6, 0, 108, 30, 30, 1, 80, 6, 0, 108, 60, 60, 1};
	private final int[] patternCrossLeft = {0, 6, 0, 108, 0, 0, 0, 0, 6, 0, 108, -30, 30, 0, 0, 6, 0, 108, -60, 60, 0, 0, 5, 2, 60, 0, 0, 0};
	private final int[] patternCrossRight = {0, 6, 0, 108, 0, 0, 1, 0, 6, 0, 108, 30, 30, 1, 0, 6, 0, 108, 60, 60, 1, 0, 5, 2, 60, 0, 30, 1};
	private final int[] patternBossA = {0, 16, 0, 108, GameCanvas.screenWidth >> 1, 0, 0};
	private final int[] patternBossB = {0, 17, 0, 195, 0, 0, 0, 0, 6, 0, 108, 0, 0, 0};
	private final int[] patternShotSmall = {0, 2, 0, 60, 0, 0, 0};
	private final int[] patternSideLeft = {0, 3, 16, 0, 60, 0, 3};
	private final int[] patternSideRight = {0, 3, 17, 0, 60, 0, 3};
	private final int[] patternSpiralA = {0, 6, 0, 108, -30, 0, 0, 0, 6, 3, 108, -60, 30, 0, 20, 6, 0, 108, 30, 0, 1, 20, 6, 3, 108, 60, 30, 1, 30, 5, 2, 60, -60, 0, 0, 40, 5, 2, 60, 60, 0, 1};
	private final int[] patternSpiralB = {0, 16, 0, 108, GameCanvas.screenWidth >> 1, 0, 0, 80, 6, 0, 108, -30, 0, 0, 100, 5, 2, 60, 0, 0, 0, 190, 6, 0, 108, -60, 30, 0};
	private final int[] patternSpiralC = {0, 16, 0, 108, GameCanvas.screenWidth >> 1, 0, 0, 80, 6, 0, 108, -30, 0, 0, 190, 6, 0, 108, -60, 30, 0, 250, 5, 2, 60, 60, 0, 1, 300, 5, 2, 60, -60, 0, 0};
	private final int[] patternSpiralD = {0, 16, 0, 108, GameCanvas.screenWidth >> 1, 0, 0, 80, 6, 0, 108, -30, 0, 0, 190, 6, 0, 108, -60, 30, 0, 250, 5, 2, 60, 60, 0, 1, 300, 5, 2, 60, -60, 0, 0, 300, 17, 0, 195, 0, 0, 0};
	private final int[] patternBurstSmall = {0, 2, 0, 60, 0, 0, 0, 200, 17, 0, 195, 0, 0, 0};
	private final int[] patternBurstLarge = {0, 2, 0, 60, 0, 0, 0, 200, 17, 0, 195, 30, 0, 0, 400, 17, 0, 195, -30, 0, 0};
	private final int[] patternRing = {0, 2, 1, 60, 0, 0, 0, 0, 27, 1, 123, 0, 0, 0};
	private final int[] patternDiagLeft = {0, 6, 0, 121, 0, 0, 0, 20, 5, 0, 52, -60, 0, 0, 40, 7, 0, 178, 60, 0, 0};
	private final int[] patternDiagRight = {0, 6, 0, 121, 0, 0, 1, 20, 5, 0, 52, 60, 0, 1, 40, 7, 0, 178, -60, 0, 1};
	private final int[] patternDiagLeftShort = {0, 6, 0, 121, -60, 0, 0, 20, 7, 0, 178, 60, 0, 1};
	private final int[] patternDiagRightShort = {0, 6, 0, 121, 60, 0, 1, 20, 7, 0, 178, -60, 0, 0};
	private final int[] patternDiagCross = {0, 6, 3, 121, -60, 0, 0, 0, 6, 3, 121, 60, 0, 1};
	private final int[] patternDiagDown = {0, 5, 0, 52, 60, 0, 0, 0, 6, 0, 121, 60, 0, 0, 0, 7, 0, 178, 60, 0, 0};
	private final int[] patternZigLeft = {0, 6, 0, 121, 0, 0, 0, 0, 6, 0, 121, -30, 30, 0, 0, 6, 0, 121, -60, 60, 0};
	private final int[] patternZigRight = {0, 6, 0, 121, 0, 0, 1, 0, 6, 0, 121, 30, 30, 1, 0, 6, 0, 121, 60, 60, 1};
	private final int[] patternZigWideLeft = {0, 15, 0, 121, 0, 0, 2, 0, 15, 0, 121, 0, 60, 2, 80, 6, 0, 121, 0, 0, 0, 80, 6, 0, 121, -30, 30, 0, 80, 6, 0, 121, -60, 60, 0};
	private final int[] patternZigWideRight = {0, 15, 0, 121, 0, 0, 2, 0, 15, 0, 121, 0, 60, 2, 0, 17, 0, 195, 0, 0, 0, 0, 6, 0, 121, 0, 0, 1, 0, 6, 0, 121, 30, 30, 1, 0, 6, 0, 121, 60, 60, 1};
	private final int[] patternCurveLeft = {80, 6, 0, 121, 0, 0, 0, 80, 6, 0, 121, -30, 30, 0, 80, 6, 0, 121, -60, 60, 0};
	private final int[] patternCurveRight = {80, 6, 0, 121, 0, 0, 1, 80, 6, 0, 121, 30, 30, 1, 80, 6, 0, 121, 60, 60, 1};
	private final int[] patternCurveDown = {0, 5, 0, 52, 0, 0, 0, 0, 6, 0, 121, 0, 0, 0, 0, 6, 0, 121, -30, 30, 0, 0, 6, 0, 121, -60, 60, 0};
	private final int[] patternCurveDownRight = {0, 5, 0, 52, 0, 30, 1, 0, 6, 0, 121, 0, 0, 1, 0, 6, 0, 121, 30, 30, 1, 0, 6, 0, 121, 60, 60, 1};
	private final int[] patternBossC = {0, 16, 0, 121, GameCanvas.screenWidth, 0, 0};
	private final int[] patternBossD = {0, 17, 0, 195, 0, 0, 0, 0, 6, 0, 121, 0, 0, 0};
	private final int[] patternShotTiny = {0, 2, 0, 52, 0, 0, 0};
	private final int[] patternSideLeftFast = {0, 3, 0, 0, 52, 0, 3};
	private final int[] patternSideRightFast = {0, 3, 1, 0, 52, 0, 3};
	private final int[] patternBurstMedium = {0, 15, 0, 121, 0, 0, 2, 0, 15, 0, 121, 0, 60, 2, 0, 7, 0, 178, -60, 0, 0, 0, 6, 0, 121, 0, 0, 1, 0, 6, 0, 121, 30, 30, 1, 0, 6, 0, 121, 60, 60, 1};
	private final int[] patternSpiralTight = {0, 7, 0, 178, -60, 0, 0, 0, 6, 0, 121, 0, 0, 0};
	private final int[] patternSweep = {0, 5, 0, 52, -60, 0, 0, 0, 5, 0, 52, 60, 0, 1, 20, 6, 0, 121, -30, 0, 0, 20, 6, 3, 121, -60, 30, 0, 30, 6, 0, 121, 30, 0, 1, 40, 6, 3, 121, 60, 30, 1};
	private final int[] patternPulse = {0, 4, 0, 121, 0, 0, 0};
	private final int[] patternFanSmall = {0, 6, 0, 121, 0, 0, 0, 20, 5, 0, 52, -60, 0, 0};
	private final int[] patternHomingLeft = {0, 22, 0, 108, 0, 0, 0, 0, 17, 0, 195, 60, 0, 0, 60, 21, 0, 60, -60, 0, 0};
	private final int[] patternHomingRight = {0, 22, 0, 108, 0, 0, 1, 0, 17, 0, 195, -60, 0, 0, 100, 21, 0, 60, 60, 0, 1};
	private final int[] patternHomingLeftB = {0, 22, 0, 108, -60, 0, 0, 0, 17, 0, 195, 60, 0, 0, 80, 22, 0, 108, 60, 0, 1};
	private final int[] patternHomingRightB = {0, 22, 0, 108, 60, 0, 1, 0, 17, 0, 195, -60, 0, 0, 80, 22, 0, 108, -60, 0, 0};
	private final int[] patternHomingSide = {0, 22, 3, 108, -60, 0, 0, 0, 22, 3, 108, 60, 0, 1};
	private final int[] patternHomingDown = {0, 21, 0, 60, 60, 0, 0, 0, 22, 0, 108, 60, 0, 0, 0, 17, 0, 195, 60, 0, 0};
	private final int[] patternStreamA = {0, 22, 0, 108, 0, 0, 0, 0, 22, 0, 108, -30, 30, 0, 0, 22, 0, 108, -60, 60, 0};
	private final int[] patternStreamB = {0, 22, 0, 108, 0, 0, 1, 0, 22, 0, 108, 30, 30, 1, 0, 22, 0, 108, 60, 60, 1};
	private final int[] patternCascade = {0, 1, 0, 108, 0, 0, 2, 0, 20, 0, 108, 0, 0, 2, 0, 20, 0, 108, 0, 60, 2, 0, 22, 0, 108, 0, 0, 0, 0, 22, 0, 108, -30, 30, 0, 0, 22, 0, 108, -60, 60, 0};
	private final int[] patternCascadeB = {0, 20, 0, 108, 0, 0, 2, 0, 20, 0, 108, 0, 60, 2, 0, 22, 0, 108, 0, 0, 1, 0, 22, 0, 108, 30, 30, 1, 0, 22, 0, 108, 60, 60, 1};
	private final int[] patternStreamC = {0, 22, 0, 108, 0, 0, 0, 0, 22, 0, 108, -30, 30, 0, 0, 22, 0, 108, -60, 60, 0};
	private final int[] patternStreamD = {0, 22, 0, 108, 0, 0, 1, 0, 22, 0, 108, 30, 30, 1, 0, 22, 0, 108, 60, 60, 1};
	private final int[] patternStreamE = {0, 21, 0, 60, 0, 0, 0, 0, 22, 0, 108, 0, 0, 0, 0, 22, 0, 108, -30, 30, 0, 0, 22, 0, 108, -60, 60, 0};
	private final int[] patternStreamF = {0, 21, 0, 60, 0, 30, 1, 0, 22, 0, 108, 0, 0, 1, 0, 22, 0, 108, 30, 30, 1, 0, 22, 0, 108, 60, 60, 1};
	private final int[] patternRainA = {0, 17, 0, 195, -60, 0, 0, 50, 17, 0, 195, 60, 0, 1, 120, 22, 0, 108, 0, 0, 0};
	private final int[] patternRainB = {0, 21, 3, 60, 60, 0, 1, 0, 25, 0, 108, 0, 0, 0, 60, 17, 0, 195, 60, 0, 0, 100, 22, 3, 108, 60, 0, 1};
	private final int[] patternRainC = {0, 24, 0, 60, 0, 0, 0, 60, 22, 3, 108, -60, 0, 0, 80, 22, 3, 108, 60, 0, 1, 100, 17, 0, 195, 60, 0, 0};
	private final int[] patternTail = {0, 8, 0, 60, 0, 0, 0};
	private final int[] patternTailLeft = {0, 3, 0, 0, 60, 0, 3};
	private final int[] patternTailRight = {0, 3, 1, 0, 60, 0, 3};
	/**
	 * The order matters: advanceWave adds 26 for levels 3 to 5 and 50 for levels 6 to 8, so
	 * waveTable value 15 on level 4 selects entry 41, patternBossC.
	 */
	private final int[][] patternTable = {
		patternSingle, patternSingleAlt, patternLeft, patternRight,
		patternLeftLow, patternRightLow, patternFanLeft, patternFanRight,
		patternWaveLeft, patternWaveRight, patternTriLeft, patternTriRight,
		patternCrossLeft, patternCrossRight, patternBossA, patternBossB,
		patternShotSmall, patternSideLeft, patternSideRight,
		patternSpiralA, patternSpiralB, patternSpiralC, patternSpiralD,
		patternBurstSmall, patternBurstLarge, patternRing,
		patternDiagLeft, patternDiagRight, patternDiagLeftShort,
		patternDiagRightShort, patternDiagCross, patternDiagDown,
		patternZigLeft, patternZigRight, patternZigWideLeft, patternZigWideRight,
		patternCurveLeft, patternCurveRight, patternCurveDown, patternCurveDownRight,
		patternBossC, patternBossD, patternShotTiny,
		patternSideLeftFast, patternSideRightFast,
		patternBurstMedium, patternSpiralTight, patternSweep, patternPulse,
		patternFanSmall, patternHomingLeft, patternHomingRight,
		patternHomingLeftB, patternHomingRightB, patternHomingSide, patternHomingDown,
		patternStreamA, patternStreamB, patternCascade, patternCascadeB,
		patternStreamC, patternStreamD, patternStreamE, patternStreamF,
		patternRainA, patternRainB, patternRainC,
		patternTail, patternTailLeft, patternTailRight
			};
	// Per level: pattern indices; entries with bit 0x8000 set are markers (49152 turns scrolling on).
	private final int[][] waveTable = {
		{32768, 0, 1, 2, 3, 4, 5, 6, 7, 17, 15, 1, 12, 13, 0, 1, 15, 49152, 18,
		 8, 9, 10, 11, 17, 19, 9, 10, 8, 32768, 17, 15, 1, 12, 13, 0, 1, 15, 3,
		 17, 4, 5, 6, 7, 1, 2, 12, 49152, 18, 11, 19, 8, 9, 17, 10, 8, 19, 11},
		{49152, 17, 16, 32768, 14, 49152, 18, 23, 32768, 20, 49152, 17, 23, 32768, 21, 49152, 18, 24, 32768, 22},
		{49152, 25},
		{32768, 0, 1, 2, 3, 4, 17, 5, 6, 7, 20, 1, 17, 12, 13, 0, 1, 4, 49152, 18,
		 8, 19, 10, 11, 8, 19, 11, 10, 32768, 17, 20, 1, 12, 13, 0, 1, 4, 5, 17, 2, 3, 6, 7, 12,
		 13, 20, 49152, 18, 8, 19, 10, 11, 21, 10, 21, 19},
		{32768, 7, 15, 4, 12, 13, 6, 12, 13, 17, 7, 15, 13, 6, 7, 15, 4, 49152, 18, 10, 11,
		 9, 8, 21, 9, 11, 8, 32768, 17, 4, 6, 15, 7, 15, 4, 6, 7, 17, 13, 7, 15, 4, 6, 15, 7,
		 49152, 18, 10, 8, 21, 9, 11, 11, 9, 8},
		{32768, 22},
		{32768, 3, 4, 5, 0, 1, 15, 6, 7, 18, 14, 1, 0, 1, 2, 12, 13,
		 49152, 19, 10, 11, 8, 9, 11, 8, 10, 9, 32768, 18, 14, 1, 12, 13, 0, 1, 14, 3, 18, 4, 5,
		 6, 7, 16, 5, 3, 49152, 19, 9, 10, 11, 8, 10, 9, 11, 8},
		{32768, 0, 1, 2, 3, 4, 5, 6, 7, 18, 14, 1, 12, 13, 0, 1, 15, 49152, 19, 8, 9, 10, 11,
		 10, 9, 11, 8, 32768, 18, 14, 1, 12, 13, 0, 1, 14, 3, 18, 4, 5, 6, 7, 16, 14, 3,
		 49152, 19, 10, 11, 8, 9, 11, 10, 10, 11},
		{49152, 17}};
	/**
	 * Index into patternTable of the running wave; -1 until the title delay ends, and update
	 * spawns nothing while it is -1.
	 */
	private int currentWave = -1;
	/**
	 * Offset of the next seven-int record in the current pattern.
	 */
	private int sequenceIndex;
	/**
	 * Position in this level's waveTable row, including the marker entries.
	 */
	private int waveStep;
	/**
	 * Ticks since the wave started, compared for equality with each record's first value.
	 */
	private int elapsedTicks;
	/**
	 * Spawned enemies flagged 0x200 that still block the next wave; update only counts it up, and
	 * a wave advances once it is back to zero.
	 */
	public int activeEnemies;
	private boolean sequenceActive;
	/**
	 * While set, worldX grows each tick; markers in waveTable switch it, and it is forced on when
	 * the stage is cleared.
	 */
	private boolean scrolling = true;
	/**
	 * Maps the nine levels to the six background sets in levelData and the weapon rules in update.
	 */
	private static int[] levelToGroup = {0, 1, 1, 2, 3, 3, 4, 5, 5};
	/**
	 * Camera centre in 8.8 fixed point; only worldX changes in this class, so scrollY stays at 0.
	 */
	private int worldX;
	private int worldY;
	/**
	 * Top-left of the view in world pixels, worked out from worldX and worldY at the end of each
	 * update; -1 until then, which makes render draw nothing.
	 */
	public int scrollX;
	public int scrollY;
	public static int killCount;
	public static int hitCount;
	/**
	 * Copies of the GameCanvas screen size taken by the constructor.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Sentinel of a circular doubly linked actor list: empty when next and prev point to itself.
	 * render walks it forward and update walks it backward.
	 */
	public static Actor spriteHead;
	public boolean inMenu;
	private boolean savedDialogOpen;
	/**
	 * 0 to 3 select a pause menu option; 80 and 81 are the text pages opened by options 2 and 3.
	 */
	private int menuIndex;
	private int savedLeftIcon;
	private int savedRightIcon;
	private String[] menuLines;

	/**
	 * Draws the layers from the last to the first, so the colour fill (last in every levelData
	 * row) goes down first and layer 0 ends up in front.
	 */
	private void drawBackground(Graphics g) {
		if (tileImages == null) return;
		for (int bi = tileImages.length - 1; bi >= 0; --bi) {
			if (tileImages[bi] != null) {
				// Speeds are subtracted, so the negative speeds in levelData raise the offset;
				// -160 adds 0.625 pixels per frame.
				tileOffsets[bi] -= tileSpeeds[bi];
				if (tileOffsets[bi] < 0) {
					tileOffsets[bi] += GameCanvas.screenWidth << 8;
				} else if (tileOffsets[bi] > tileImages[bi].getWidth() << 8) {
					tileOffsets[bi] -= tileImages[bi].getWidth() << 8;
				}
				// With the static size equal to the GameCanvas size, this is simply -scrollY.
				int offsetY = GameCanvas.screenHeight - (scrollY + screenHeight);
				// Starts at or left of 0 and repeats the image across the screen; scrollX 100,
				// parallax 40, offset 0 and width 176 give tiles at -40 and 136.
				for (int px = -(scrollX * tileParallax[bi] / 100 + (tileOffsets[bi] >> 8)) % tileImages[bi].getWidth();
				     px < GameCanvas.screenWidth;
				     px += tileImages[bi].getWidth()) {
					// Anchored at BOTTOM|LEFT, so tileY holds each layer's bottom edge.
					g.drawImage(tileImages[bi], px, tileY[bi] + offsetY, Graphics.BOTTOM | Graphics.LEFT);
				}
			} else if (backgroundColor != -1) {
				// For the fill layer, which is always last, there is no next layer, so lastY is 0
				// and the whole screen is filled.
				int lastY = (bi + 1 < tileImages.length) ? tileY[bi + 1] : 0;
				g.setColor(backgroundColor);
				g.fillRect(0, lastY, GameCanvas.screenWidth, GameCanvas.screenHeight - lastY);
			}
		}
	}

	/**
	 * Ignored while hurt, dying, on game over, in bonus or during cooldown; otherwise goes to
	 * DYING when health reaches 0, else to HURT.
	 */
	public final void damagePlayer(int damage) {
		if (state == STATE_HURT || state == STATE_DYING
		 || state == STATE_GAME_OVER || state == STATE_BONUS || cooldown > 0) return;
		GameCanvas.damageHealth(damage);
		if (GameCanvas.health == 0) {
			setState(STATE_DYING);
		} else {
			setState(STATE_HURT);
		}
	}

	/**
	 * The first switch resets the timers, the second picks the message panel sequence. The second
	 * is skipped while messagePanel is null, but the AIMING case in the first switch needs
	 * weaponPanel.
	 */
	private void setState(int newState) {
		state = newState;
		switch (newState) {
			case STATE_TITLE:
				stateTimer = 0;
				break;
			case STATE_FIRING:
				spawnTimer = 0;
				break;
			case STATE_DYING:
				stateTimer = 0;
				break;
			case STATE_GAME_OVER:
				stateTimer = 80;
				break;
			case STATE_BONUS:
				spawnTimer = 0;
				stateTimer = 80;
				break;
			case STATE_HURT:
				stateTimer = 0;
				break;
			case STATE_STAGE_CLEAR:
				cooldown = 0;
				stateTimer = 0;
				break;
			case STATE_AIMING:
				weaponPanel.setFrame(0);
				break;
		}
		// STATE_GAME_OVER has no case below, so the panel keeps the sequence of the state before
		// it.
		if (messagePanel == null) return;
		switch (newState) {
			case STATE_TITLE:
			case STATE_AIMING:
				messagePanel.setSequence(spriteBase + 2);
				messagePanel.setFrame(0);
				break;
			case STATE_HURT:
				messagePanel.setSequence(spriteBase + 2);
				break;
			case STATE_STAGE_CLEAR:
				messagePanel.setSequence(spriteBase + 2);
				messagePanel.setFrame(0);
				break;
			case STATE_DYING:
				messagePanel.setSequence(9);
				break;
			case STATE_BONUS:
				messagePanel.setSequence(spriteBase + 1);
				break;
			case STATE_FIRING:
				messagePanel.setSequence(spriteBase);
				break;
		}
	}

	/**
	 * Returns true for at most one enemy per frame: pendingHit is set only in STATE_FIRING and
	 * cleared by the first hit. Any overlap also hides the shot effects for this frame.
	 */
	public final boolean checkHit(Actor enemy) {
		// The crosshair is in screen pixels while enemy positions are 8.8 world values, so the
		// crosshair is moved into world pixels first.
		int px = cursorX + scrollX;
		int py = cursorY + scrollY;
		int hitLeft, hitRight;
		// bit 1 of the flags mirrors the sprite horizontally
		if ((enemy.flags & 1) != 0) {
			// Mirroring flips the box around posX: hitLeft -5 and hitRight 10 give x-5..x+10
			// normally and x-9..x+6 mirrored.
			hitLeft = (enemy.posX >> 8) - enemy.animation.getHitRight() + 1;
			hitRight = (enemy.posX >> 8) - enemy.animation.getHitLeft() + 1;
		} else {
			hitLeft = (enemy.posX >> 8) + enemy.animation.getHitLeft();
			hitRight = (enemy.posX >> 8) + enemy.animation.getHitRight();
		}
		int hitTop = (enemy.posY >> 8) + enemy.animation.getHitTop();
		int hitBottom = (enemy.posY >> 8) + enemy.animation.getHitBottom();
		// The vertical test assumes getHitTop() is not greater than getHitBottom() for the enemy's
		// animation.
		if (px <= hitRight && px >= hitLeft && py <= hitBottom && py >= hitTop) {
			// Any overlap hides the effects, even when the hit was already taken this tick; update
			// sets effectsVisible to true again each tick before updating the actors.
			effectsVisible = false;
			if (pendingHit) { pendingHit = false; return true; }
			return false;
		}
		return false;
	}

	/**
	 * Draws a black band across the middle of the screen with border tiles above and below and the
	 * text centred between them. With a border tile 8 high and a lineHeight of 12, lineH is 20; on
	 * a 208 high screen the band runs from 84 to 124.
	 */
	private static void drawMessage(Graphics g, String text) {
		int tileH = GameCanvas.borderTileH.getHeight();
		int lineH = GameCanvas.font.lineHeight + tileH;
		int y = (GameCanvas.screenHeight >> 1) - lineH;
		g.setColor(0);
		// Starts half a tile below the top border and ends half a tile above the bottom one, so
		// the fill sits behind both border rows.
		g.fillRect(0, y + (tileH >> 1), GameCanvas.screenWidth, (lineH << 1) - tileH);
		for (int x = 0; x < GameCanvas.screenWidth; x += GameCanvas.borderTileH.getWidth()) {
			g.drawImage(GameCanvas.borderTileH, x, y, Graphics.LEFT | Graphics.TOP);
		}
		int textY = y + lineH;
		// The minus binds before the shift, so the x centres the text.
		GameCanvas.font.drawText(g, text, GameCanvas.screenWidth - GameCanvas.font.measureWidth(text) >> 1,
			textY + (GameCanvas.font.padLeft >> 1));
		textY += lineH;
		for (int x = 0; x < GameCanvas.screenWidth; x += GameCanvas.borderTileH.getWidth()) {
			g.drawImage(GameCanvas.borderTileH, x, textY, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	/**
	 * Draws, in order, the bonus flash, the hurt border, the shot effects, the crosshair, the
	 * message panel, and then the score panel parts with the lives, health, charges and score; the
	 * centred messages go last.
	 */
	private void drawHud(Graphics g) {
		// During bonus the whole screen goes red every fourth frame.
		if (state == STATE_BONUS && (frameCounter & 3) == 0) {
			g.setColor(0xFF0000);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		if (state == STATE_HURT) {
			g.setColor(0xFF0000);
			g.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
		}
		if (effectsVisible) {
			for (int i = 0; i < 2; i++) {
				int se;
				if ((se = effectSlots[i << 2]) != EFFECT_NONE) {
					effectSprites[se].setFrame(effectSlots[(i << 2) + 3]);
					effectSprites[se].drawParts(g, effectSlots[(i << 2) + 1], effectSlots[(i << 2) + 2]);
				}
			}
		}
		if (state != STATE_GAME_OVER && state != STATE_TITLE && state != STATE_DYING && state != STATE_STAGE_CLEAR) {
			weaponPanel.drawParts(g, cursorX, cursorY);
		}
		// Odd cooldown values skip the panel, so it blinks while the player cannot be hurt.
		if (messagePanel != null && (cooldown & 1) == 0) {
			messagePanel.drawParts(g, 0, GameCanvas.screenHeight);
		}
		scorePanel.setSequence(0);
		scorePanel.drawParts(g, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int livesX = GameCanvas.screenWidth + scorePanel.anchorX;
		int livesY = GameCanvas.screenHeight + scorePanel.anchorY;
		// Height of sequence 0, read before the sequence changes, so the next row is drawn
		// directly above it.
		int yOff = scorePanel.sequenceHeight;
		int count = 0;
		boolean showCount = false;
		if (bonusReady) {
			scorePanel.setSequence(5);
			scorePanel.setFrame(frameCounter & 1);
		} else {
			scorePanel.setSequence(4);
			// Power runs 0 to 200 here, so the frame goes from 0 to 5; 120 gives frame 3.
			scorePanel.setFrame(GameCanvas.power / 40);
		}
		scorePanel.drawParts(g, GameCanvas.screenWidth, GameCanvas.screenHeight - yOff);
		scorePanel.selectPart(1);
		String livesStr = "X" + GameCanvas.lives;
		GameCanvas.smallFont.drawText(g, livesStr,
			livesX + scorePanel.frameWidth,
			livesY + (scorePanel.frameHeight + GameCanvas.smallFont.padLeft >> 1));
		if (GameCanvas.health > 0) {
			// Multiplies before dividing so small widths keep precision: a width of 60 at health
			// 50 gives 30, so the part is drawn as a partly filled bar.
			scorePanel.frameWidth *= GameCanvas.health;
			scorePanel.frameWidth /= 100;
			scorePanel.draw(g, livesX, livesY);
		}
		// Top-left corner: the flashing bonus sign, else gas charges, else shield charges with
		// their count.
		if (bonusReady) {
			scorePanel.setSequence(3);
			scorePanel.setFrame(frameCounter & 1);
		} else if (GameCanvas.gas > 0) {
			scorePanel.setSequence(2);
			count = GameCanvas.gas;
			showCount = true;
		} else {
			scorePanel.setSequence(1);
			count = GameCanvas.shield;
			showCount = true;
		}
		scorePanel.drawParts(g, 0, 0);
		// The shift applies to the sum: (sequenceHeight + padLeft) / 2.
		int textY = scorePanel.sequenceHeight + GameCanvas.smallFont.padLeft >> 1;
		if (showCount) {
			GameCanvas.smallFont.drawText(g, "X" + count, scorePanel.sequenceWidth, textY);
		}
		String scoreStr;
		// Zero-pads the score to five digits: 42 becomes "00042"; scores of 10000 and above are
		// shown as they are.
		if (GameCanvas.score < 10) {
			scoreStr = "0000";
		} else if (GameCanvas.score < 100) {
			scoreStr = "000";
		} else if (GameCanvas.score < 1000) {
			scoreStr = "00";
		} else if (GameCanvas.score < 10000) {
			scoreStr = "0";
		} else {
			scoreStr = "";
		}
		scoreStr = scoreStr + GameCanvas.score;
		GameCanvas.smallFont.drawText(g, scoreStr, GameCanvas.screenWidth - GameCanvas.smallFont.measureWidth(scoreStr), textY);
		// Stage clear shows its text after 50 ticks; the title swaps to a second text after 20
		// ticks.
		if (state == STATE_STAGE_CLEAR) {
			if (stateTimer > 50) {
				drawMessage(g, GameCanvas.loadText(34));
			}
		} else if (state == STATE_TITLE) {
			if (stateTimer > 20) {
				drawMessage(g, GameCanvas.loadText(33));
			} else {
				drawMessage(g, GameCanvas.loadText(32));
			}
		} else if (state == STATE_GAME_OVER) {
			drawMessage(g, GameCanvas.loadText(23));
		}
	}

	/**
	 * Skips marker entries (bit 0x8000) before taking a pattern index: 49152 (0xC000) sets
	 * scrolling, 32768 clears it. The marker value left in force is the last one
	 * passed.
	 */
	private void advanceWave() {
		int val;
		while (((val = waveTable[GameCanvas.level][waveStep]) & 0x8000) != 0) {
			scrolling = (val == 49152);
			waveStep++;
		}
		currentWave = waveTable[GameCanvas.level][waveStep];
		// Both offsets apply from level 6, so levels 6 to 8 add 50 in total.
		if (GameCanvas.level >= 3) currentWave += 26;
		if (GameCanvas.level >= 6) currentWave += 24;
		// Resets the per-wave counters, so the new pattern's records play from tick 0.
		sequenceIndex = 0;
		activeEnemies = 0;
		sequenceActive = true;
		elapsedTicks = 0;
	}

	public GameScreen() {
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		killCount = 0;
		hitCount = 0;
		// Puts the camera centre at half the screen in 8.8 fixed point, so the first update gives
		// scroll 0,0.
		worldX = screenWidth << 8 >> 1;
		worldY = screenHeight << 8 >> 1;
	}

	/**
	 * Needs spriteHead from loadLevel; it cuts the head's links, unloads every ImageEntry and
	 * drops the panels before asking for garbage collection.
	 */
	public final void release() {
		GameCanvas.pauseSound();
		GameCanvas.releaseMusic();
		Actor head = spriteHead;
		spriteHead = null;
		head.prev = null;
		head.next = null;
		for (int i = 0; i < ImageEntry.entries.length; i++) {
			if (ImageEntry.entries[i] != null) ImageEntry.entries[i].unload();
		}
		scorePanel = null;
		messagePanel = null;
		weaponPanel = null;
		effectSprites = null;
		System.gc();
	}

	/**
	 * The sprite type is also the ImageEntry index. Returns null when the type is out of range or
	 * has no entry; front picks insertBefore, otherwise insertAfter, on the list head.
	 */
	private Actor spawnSprite(int type, boolean front) {
		Actor sprite;
		if (type < ImageEntry.count) {
			if (ImageEntry.entries[type] != null) {
				sprite = new Actor(type);
				if (front) {
					spriteHead.insertBefore(sprite);
				} else {
					spriteHead.insertAfter(sprite);
				}
				return sprite;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Loads the ImageEntry at the index, and does nothing for a negative index. spawnSprite
	 * indexes the same array by sprite type.
	 */
	private static void playSound(int soundIndex) {
		if (soundIndex >= 0) ImageEntry.entries[soundIndex].load();
	}

	/**
	 * Builds one level: HUD animations, empty effect slots, background layers stacked from the
	 * screen bottom, level-specific and common entries, and a fresh actor ring. Sets scrollX to
	 * -1, so nothing is drawn until the first update.
	 */
	public final void loadLevel(int levelIndex) {
		int levelIdx;
		System.gc();
		scorePanel = new Animation(129, 95);
		scorePanel.setSequence(0);
		weaponPanel = new Animation(130, 96);
		weaponPanel.setSequence(0);
		cursorX = GameCanvas.screenWidth >> 1;
		cursorY = GameCanvas.screenHeight >> 1;
		moveCount = 0;
		messagePanel = new Animation(131, 97);
		// Message sequences come from GameCanvas.level, while the background and the entries come
		// from the levelIndex argument.
		spriteBase = GameCanvas.level / 3 * 3;
		setState(STATE_TITLE);
		effectSprites = new Animation[2];
		effectSprites[0] = new Animation(141, 107);
		effectSprites[0].setSequence(0);
		effectSprites[1] = new Animation(142, 108);
		effectSprites[1].setSequence(0);
		for (levelIdx = 0; levelIdx < effectSlots.length; ++levelIdx) {
			effectSlots[levelIdx] = EFFECT_NONE;
		}
		spawnIndex = 0;
		frameCounter = 0;
		levelIdx = levelToGroup[levelIndex];
		int layerCount = 0;
		// Five ints per layer, so a row of 45 values yields 9 layers.
		if (levelIdx >= 0) layerCount = levelData[levelIdx].length / 5;
		if (layerCount > 0) {
			tileImages = new Image[layerCount];
			tileOffsets = new int[layerCount];
			tileY = new int[layerCount];
			tileSpeeds = new int[layerCount];
			tileParallax = new int[layerCount];
		}
		backgroundColor = 0x000000;
		int ly = GameCanvas.screenHeight;
		for (int li = 0; li < layerCount; ++li) {
			tileParallax[li] = levelData[levelIdx][li * 5 + 3];
			tileSpeeds[li] = levelData[levelIdx][li * 5 + 4];
			tileOffsets[li] = 0;
			tileY[li] = ly;
			tileImages[li] = null;
			switch (levelData[levelIdx][li * 5]) {
				case 0: {
					int id;
					if ((id = levelData[levelIdx][li * 5 + 1]) != -1) {
						tileImages[li] = GameCanvas.loadImage(id);
						// The next layer's bottom goes up by the image height less the adjustment:
						// a 40 high image with adjustment 22 puts the next layer 18 pixels higher,
						// overlapping this one.
						ly -= tileImages[li].getHeight() - levelData[levelIdx][li * 5 + 2];
					}
					break;
				}
				case 1:
					backgroundColor = levelData[levelIdx][li * 5 + 1];
					break;
			}
		}
		System.gc();
		// Loads the entries of the sprite types each level spawns; the common ones after the
		// switch include types 14 and 18, the shield and gas actors spawned in update.
		switch (levelIndex) {
			case 0:
				playSound(9);
				playSound(0);
				playSound(17);
				playSound(5);
				playSound(6);
				playSound(7);
				playSound(15);
				break;
			case 1:
				playSound(9);
				playSound(1);
				playSound(2);
				playSound(13);
				playSound(17);
				playSound(5);
				playSound(6);
				playSound(16);
				break;
			case 2:
				playSound(2);
				playSound(27);
				playSound(13);
				break;
			case 3:
			case 4:
				playSound(9);
				playSound(17);
				playSound(5);
				playSound(6);
				playSound(7);
				playSound(15);
				break;
			case 5:
				playSound(26);
				playSound(4);
				playSound(12);
				break;
			case 6:
			case 7:
				playSound(9);
				playSound(17);
				playSound(21);
				playSound(22);
				playSound(23);
				playSound(24);
				playSound(25);
				playSound(1);
				playSound(20);
				break;
			case 8:
				playSound(1);
				playSound(12);
				playSound(8);
		}
		playSound(10);
		playSound(11);
		playSound(14);
		playSound(18);
		playSound(19);
		playSound(3);
		scrollY = -1;
		scrollX = -1;
		inMenu = false;
		// The new sentinel points to itself, so the list starts empty and any earlier actors are
		// dropped.
		spriteHead = new Actor(-1);
		spriteHead.next = spriteHead.prev = spriteHead;
		waveStep = 0;
		Actor elem = spriteHead.prev;
		while (elem != spriteHead) {
			elem.setState(-1);
			elem = elem.prev;
		}
		GameCanvas.vehiclesDestroyed = 0;
		GameCanvas.vehicleTotal = 0;
		GameCanvas.soldiersDestroyed = 0;
		GameCanvas.soldierTotal = 0;
		GameCanvas.loadMusic(128);
		GameCanvas.startLoop(true);
		System.gc();
	}

	/**
	 * One tick: pause menu input when inMenu; otherwise the pause key, dialog dismissal, or the
	 * game itself (scrolling, wave spawns, state machine, crosshair, special weapons, effects,
	 * actors). The scroll position is always recomputed at the end.
	 */
	public final void update() {
		int sprite;
		if (inMenu) {
			// Up and down only count on the option list, and only when one key alone is pressed;
			// the index wraps between 0 and 3.
			if (menuIndex < 80) {
				if (GameCanvas.pressedKeys == 1) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = 3;
					}
				} else if (GameCanvas.pressedKeys == 8) {
					menuIndex++;
					if (menuIndex > 3) {
						menuIndex = 0;
					}
				}
			}
			// Both icons are reset first; only resuming (option 0) restores the saved icons and
			// dialog state.
			if ((GameCanvas.pressedKeys & 0x830) != 0) {
				GameCanvas.leftIcon = 0;
				GameCanvas.rightIcon = -1;
				switch (menuIndex) {
					case 0: {
						GameCanvas.leftIcon = savedLeftIcon;
						GameCanvas.rightIcon = savedRightIcon;
						GameCanvas.dialogOpen = savedDialogOpen;
						GameCanvas.startLoop(true);
						inMenu = false;
						break;
					}
					case 1: {
						GameCanvas.setMusic(!GameCanvas.musicOn);
						GameCanvas.saveGame();
						break;
					}
					case 2: {
						String text = GameCanvas.loadText(12);
						menuLines = GameCanvas.font.wrap(text, GameCanvas.screenWidth);
						GameCanvas.rightIcon = 4;
						// Moves to a text page; a later select from 80 or 81 switches
						// GameCanvas.state, while back returns to option 2 or 3.
						menuIndex = 80;
						break;
					}
					case 3: {
						String text = GameCanvas.loadText(26);
						menuLines = GameCanvas.font.wrap(text, GameCanvas.screenWidth);
						GameCanvas.rightIcon = 4;
						menuIndex = 81;
						break;
					}
					case 80: {
						GameCanvas.leftIcon = -1;
						GameCanvas.state = 2;
						GameCanvas.menuScreen = 4;
						break;
					}
					case 81: {
						GameCanvas.state = 8;
						break;
					}
				}
			} else if ((GameCanvas.pressedKeys & 0x40) != 0) {
				GameCanvas.leftIcon = 0;
				GameCanvas.rightIcon = -1;
				switch (menuIndex) {
					case 80: {
						menuIndex = 2;
						break;
					}
					case 81: {
						menuIndex = 3;
						break;
					}
				}
			}
			return;
		}
		// Pausing saves the icons and the dialog flag, so that choosing option 0 can put them
		// back.
		if (GameCanvas.leftIcon == 2
		 && (GameCanvas.pressedKeys & 0x20) != 0) {
			GameCanvas.pauseSound();
			inMenu = true;
			menuIndex = 0;
			savedDialogOpen = GameCanvas.dialogOpen;
			GameCanvas.dialogOpen = false;
			savedLeftIcon = GameCanvas.leftIcon;
			savedRightIcon = GameCanvas.rightIcon;
			GameCanvas.leftIcon = 0;
			GameCanvas.rightIcon = -1;
			return;
		}
		// While a dialog is open nothing advances; only fire or select closes it.
		if (GameCanvas.dialogOpen) {
			if ((GameCanvas.pressedKeys & 0x810) != 0) {
				GameCanvas.dialogOpen = false;
			}
		} else {
			if (scrolling) {
				// worldX is 8.8 fixed point, so this scrolls 0.75 pixels per tick while
				// scrolling is set.
				worldX += 192;
			}
			int flag;
			if (currentWave != -1) {
				// Spawns every record whose tick equals elapsedTicks, several per tick when they
				// share a tick. Ticks in a pattern must not decrease, because a record whose tick
				// has already passed never matches and stalls the sequence.
				while (sequenceActive) {
					if (elapsedTicks != patternTable[currentWave][sequenceIndex]) break;
					if ((sprite = patternTable[currentWave][sequenceIndex + 1]) >= 0) {
						// The result is used without a null check, so every spawned type needs a
						// loaded entry.
						Actor enemy = spawnSprite(sprite, false);
						enemy.variant = patternTable[currentWave][sequenceIndex + 2];
						enemy.offset = patternTable[currentWave][sequenceIndex + 4];
						// Case 1 falls through to case 2, so mirrored enemies also enter from the
						// right. Right-side spawns start one sprite width plus the extra distance
						// past the right edge; default spawns start that far left of the view.
						switch (flag = patternTable[currentWave][sequenceIndex + 6]) {
							case 1:
								enemy.flags |= 1;
							case 2:
								enemy.offset += GameCanvas.screenWidth >> 1;
								enemy.setPosition(
									scrollX + GameCanvas.screenWidth + enemy.animation.sequenceWidth
									  + patternTable[currentWave][sequenceIndex + 5],
									GameCanvas.screenHeight - patternTable[currentWave][sequenceIndex + 3]);
								break;
							case 3:
								if (scrolling) {
									enemy.setPosition(GameCanvas.battle.scrollX + GameCanvas.screenWidth,
									 GameCanvas.battle.scrollY);
								} else {
									enemy.setPosition(GameCanvas.battle.scrollX + GameCanvas.screenWidth >> 1,
									 GameCanvas.battle.scrollY);
								}
								break;
							default:
								enemy.offset += GameCanvas.screenWidth >> 1;
								enemy.setPosition(
									scrollX - enemy.animation.sequenceWidth
									  - patternTable[currentWave][sequenceIndex + 5],
									GameCanvas.screenHeight - patternTable[currentWave][sequenceIndex + 3]);
								break;
						}
						enemy.setState(-1);
						// enemies that must be destroyed before the next wave starts
						switch (enemy.type) {
							case 0:
							case 2:
							case 4:
							case 8:
							case 15:
							case 16:
							case 17:
							case 20:
							case 27:
								++activeEnemies;
								++GameCanvas.vehicleTotal;
								enemy.flags |= 0x200;
								break;
							case 5:
							case 6:
							case 7:
							case 21:
							case 22:
							case 23:
							case 24:
							case 25:
								++activeEnemies;
								++GameCanvas.soldierTotal;
								enemy.flags |= 0x200;
								break;
						}
					}
					sequenceIndex += 7;
					if (sequenceIndex >= patternTable[currentWave].length) {
						sequenceActive = false;
					}
				}
				++elapsedTicks;
				// The next wave waits until the records are spent and every flagged enemy is gone.
				// Running off the end of the row clears the stage, and the state check keeps that
				// from firing twice.
				if (!sequenceActive && activeEnemies == 0 && state != STATE_STAGE_CLEAR) {
					waveStep++;
					if (waveStep < waveTable[GameCanvas.level].length) {
						advanceWave();
					} else {
						scrolling = true;
						setState(STATE_STAGE_CLEAR);
					}
				}
			}
			++frameCounter;
			boolean enableMove = false;
			if (cooldown > 0) --cooldown;
			// Cleared every tick and set again only in FIRING, so hits count only while firing.
			pendingHit = false;
			switch (state) {
				case STATE_TITLE:
					++stateTimer;
					// The first wave starts 40 ticks after loadLevel.
					if (stateTimer == 40) {
						advanceWave();
						setState(STATE_AIMING);
					}
					break;
				case STATE_AIMING:
					enableMove = true;
					if ((GameCanvas.pressedKeys & 0x810) != 0) {
						setState(STATE_FIRING);
					}
					break;
				case STATE_FIRING: {
					enableMove = true;
					if (messagePanel != null) {
						messagePanel.advance();
					}
					if ((GameCanvas.pressedKeys & 0x810) != 0) {
						setState(STATE_AIMING);
					}
					pendingHit = true;
					break;
				}
				case STATE_HURT:
					enableMove = true;
					if (messagePanel != null) {
						messagePanel.advance();
					}
					++stateTimer;
					// HURT lasts three ticks and then grants 30 ticks of cooldown.
					if (stateTimer == 3) {
						cooldown = 30;
						setState(STATE_AIMING);
					}
					break;
				case STATE_STAGE_CLEAR:
					++stateTimer;
					if (stateTimer == 100) {
						GameCanvas.state = 6;
					}
					break;
				case STATE_DYING:
					if (messagePanel != null) {
						messagePanel.advance();
					}
					++stateTimer;
					// At tick 9 the game ends if no lives are left, otherwise a life is taken; at
					// tick 18 play resumes with cooldown. After game over the state has changed,
					// so tick 18 is never reached.
					if (stateTimer == 18) {
						cooldown = 30;
						setState(STATE_AIMING);
					} else if (stateTimer == 9) {
						if (GameCanvas.lives == 0) {
							setState(STATE_GAME_OVER);
						} else {
							GameCanvas.loseLife();
						}
					}
					break;
				case STATE_GAME_OVER:
					// Post-decrement, so 80 gives 81 ticks before returning to the menu.
					if (stateTimer-- == 0) {
						GameCanvas.state = 2;
						GameCanvas.menuScreen = 4;
					}
					break;
				case STATE_BONUS:
					if (messagePanel != null) {
						messagePanel.advance();
					}
					// Bonus lasts 81 ticks. Every fourth tick the crosshair jumps near the centre
					// and each on-screen actor takes 3 damage; at the end the power is spent and
					// firing resumes.
					if (stateTimer-- == 0) {
						cursorX = GameCanvas.screenWidth >> 1;
						cursorY = GameCanvas.screenHeight >> 1;
						GameCanvas.power = 0;
						setState(STATE_FIRING);
					} else if ((frameCounter & 3) == 0) {
						int distX = GameCanvas.screenWidth >> 1;
						cursorX = (distX >> 1) + GameCanvas.randomInt(0, distX);
						cursorY = (distX >> 1) + GameCanvas.randomInt(0, distX);
						for (Actor enemy = spriteHead.next; enemy != spriteHead; enemy = enemy.next) {
							if (enemy.isOnScreen()) {
								enemy.takeDamage(3);
							}
						}
					}
					break;
			}
			if (enableMove) {
				// Speed 3, or 6 once the crosshair has moved on four ticks in a row.
				int moveSpeed = 3 + (moveCount == 4 ? 3 : 0);
				int oldX = cursorX;
				if ((GameCanvas.keyState & 2) != 0) {
					cursorX -= moveSpeed;
				} else if ((GameCanvas.keyState & 4) != 0) {
					cursorX += moveSpeed;
				}
				if (cursorX < 0) {
					cursorX = 0;
				}
				if (cursorX >= GameCanvas.screenWidth) {
					cursorX = GameCanvas.screenWidth - 1;
				}
				int oldY = cursorY;
				if ((GameCanvas.keyState & 1) != 0) {
					cursorY -= moveSpeed;
				} else if ((GameCanvas.keyState & 8) != 0) {
					cursorY += moveSpeed;
				}
				if (GameCanvas.cheatUnlocked
				 && (GameCanvas.pressedKeys & 0x40) != 0) {
					GameCanvas.state = 6;
				}
				if (cursorY < 0) {
					cursorY = 0;
				}
				if (cursorY >= GameCanvas.screenHeight) {
					cursorY = GameCanvas.screenHeight - 1;
				}
				// An unmoved crosshair, including one held against an edge, resets the speed-up.
				if (oldX == cursorX && oldY == cursorY) {
					moveCount = 0;
				} else {
					++moveCount;
					if (moveCount > 4) {
						moveCount = 4;
					}
				}
			}
			// Exact match on 1024 means the special key alone. The bonus takes priority, then
			// gas charges, then shield charges.
			if ((state == STATE_AIMING || state == STATE_FIRING) && GameCanvas.pressedKeys == 1024) {
				if (bonusReady) {
					setState(STATE_BONUS);
				} else if (GameCanvas.gas > 0) {
					Actor gas = spawnSprite(18, true);
					gas.offset = scrollY + cursorY;
					gas.setState(-1);
					gas.setPosition(scrollX + (GameCanvas.screenWidth >> 1),
						scrollY + (GameCanvas.screenHeight >> 2));
					GameCanvas.gas--;
				} else if (GameCanvas.shield > 0) {
					Actor bomb = spawnSprite(14, true);
					bomb.variant = 1;
					bomb.offset = scrollY + cursorY;
					bomb.setState(-1);
					bomb.setPosition(scrollX + cursorX, scrollY + (GameCanvas.screenHeight >> 1));
					GameCanvas.shield--;
				}
			}
			// Ages both effect slots; a slot is cleared on its fourth frame, so each effect shows
			// frames 0 to 3.
			for (int i = 0; i < 2; i++) {
				if (effectSlots[i << 2] != EFFECT_NONE) {
					if (++effectSlots[(i << 2) + 3] == 4) {
						effectSlots[i << 2] = EFFECT_NONE;
						effectSlots[(i << 2) + 1] = -1;
						effectSlots[(i << 2) + 2] = -1;
						effectSlots[(i << 2) + 3] = 0;
					}
				}
			}
			int weaponCount = 0;
			int weaponEffect = EFFECT_NONE;
			// Picks the crosshair sequence (0 to 2) and the effect from how high the crosshair is.
			// For group 0 on a 208 high screen, y 150 gives 0 and beam, y 100 gives 1 and spread,
			// and y 50 gives 2 and no effect.
			flag = levelToGroup[GameCanvas.level];
			switch (flag) {
				case 0:
					weaponEffect = EFFECT_BEAM;
					if (cursorY <= GameCanvas.screenHeight - 92) {
						++weaponCount;
						weaponEffect = EFFECT_SPREAD;
					}
					if (cursorY <= GameCanvas.screenHeight - 144) {
						++weaponCount;
						weaponEffect = EFFECT_NONE;
					}
					break;
				case 1:
					weaponEffect = EFFECT_BEAM;
					if (cursorY <= GameCanvas.screenHeight - 92) {
						++weaponCount;
						weaponEffect = EFFECT_SPREAD;
					}
					if (cursorY <= GameCanvas.screenHeight - 120) {
						++weaponCount;
						weaponEffect = EFFECT_BEAM;
					}
					if (cursorY <= GameCanvas.screenHeight - 144) {
						// In group 1 the highest band removes the effect without raising the count
						// past 2.
						weaponEffect = EFFECT_NONE;
					}
					break;
				case 2:
					weaponEffect = EFFECT_SPREAD;
					if (cursorY <= GameCanvas.screenHeight - 96) {
						++weaponCount;
					}
					if (cursorY <= GameCanvas.screenHeight - 135) {
						++weaponCount;
					}
					break;
				case 3:
					weaponEffect = EFFECT_SPREAD;
					if (cursorY <= GameCanvas.screenHeight - 96) {
						++weaponCount;
					}
					if (cursorY <= GameCanvas.screenHeight - 145) {
						++weaponCount;
					}
					break;
				case 4:
				case 5:
					weaponEffect = EFFECT_SPREAD;
					if (cursorY <= GameCanvas.screenHeight - 105) {
						++weaponCount;
						weaponEffect = EFFECT_SPREAD;
					}
					if (cursorY <= GameCanvas.screenHeight - 163) {
						++weaponCount;
						weaponEffect = EFFECT_NONE;
					}
					break;
			}
			// Sets the sequence only when the count changes, so the crosshair animation is not
			// restarted every tick.
			if (weaponCount != weaponPanel.currentSequence) {
				weaponPanel.setSequence(weaponCount);
			}
			if (state == STATE_FIRING || state == STATE_BONUS) {
				++spawnTimer;
				if (spawnTimer == 3) {
					spawnTimer = 0;
					// Placing nothing when the effect is EFFECT_NONE keeps spawnIndex where it is,
					// so the slots still alternate.
					if (weaponEffect != EFFECT_NONE) {
						effectSlots[spawnIndex << 2] = weaponEffect;
						effectSlots[(spawnIndex << 2) + 1] = cursorX;
						effectSlots[(spawnIndex << 2) + 2] = cursorY;
						effectSlots[(spawnIndex << 2) + 3] = 0;
						spawnIndex++;
						if (spawnIndex == 2) {
							spawnIndex = 0;
						}
					}
				}
				weaponPanel.advance();
			}
			// The bonus is ready only at exactly 200 power with health of 20 or less.
			bonusReady = (GameCanvas.power == 200 && GameCanvas.health <= 20);
			// Set before the actors update, so an overlap found by checkHit during this pass hides
			// the effects in the next render.
			effectsVisible = true;
			for (Actor s = spriteHead.prev; s != spriteHead; s = s.prev) {
				s.update();
			}
		}
		// World centre to view top-left: worldX 25600 on a 176 wide screen gives scrollX 12.
		scrollX = (worldX >> 8) - (screenWidth >> 1);
		scrollY = (worldY >> 8) - (screenHeight >> 1);
	}

	public final void render(Graphics g) {
		// scrollX is -1 between loadLevel and the first update, when nothing is ready to draw.
		if (scrollX == -1) return;
		if (inMenu) {
			g.setColor(0x000000);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (menuIndex < 80) {
				// Centres the four menu lines vertically, with a red bar behind the selected one.
				int y = (GameCanvas.screenHeight - (GameCanvas.font.lineHeight << 2)) >> 1;
				String str = null;
				for (int opt = 0; opt < 4; ++opt) {
					switch (opt) {
						case 0:
							str = GameCanvas.loadText(27);
							break;
						case 1:
							str = GameCanvas.loadText(28);
							// Option 1 appends the music state text, which changes with musicOn.
							str = str + GameCanvas.loadText(30) + " ";
							if (GameCanvas.musicOn) {
								str = str + GameCanvas.loadText(20);
							} else {
								str = str + GameCanvas.loadText(19);
							}
							break;
						case 2:
							str = GameCanvas.loadText(17);
							break;
						case 3:
							str = GameCanvas.loadText(25);
							break;
					}
					if (opt == menuIndex) {
						g.setColor(0xFF0000);
						g.fillRect(0, y - GameCanvas.font.padLeft, GameCanvas.screenWidth,
							GameCanvas.font.padTotal);
					}
					GameCanvas.font.drawText(g, str, (GameCanvas.screenWidth - GameCanvas.font.measureWidth(str)) >> 1, y);
					y += GameCanvas.font.lineHeight;
				}
			} else {
				// Text pages centre the lines that were wrapped when the page was opened.
				int y = (GameCanvas.screenHeight - GameCanvas.font.lineHeight * menuLines.length) >> 1;
				for (int line = 0; line < menuLines.length; ++line) {
					GameCanvas.font.drawText(g, menuLines[line],
					 (GameCanvas.screenWidth - GameCanvas.font.measureWidth(menuLines[line])) >> 1, y);
					y += GameCanvas.font.lineHeight;
				}
			}
			return;
		}
		// Background first, then actors from the list front to back, then the HUD on top.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawBackground(g);
		for (Actor s = spriteHead.next; s != spriteHead; s = s.next) {
			s.render(g);
		}
		drawHud(g);
	}
}
