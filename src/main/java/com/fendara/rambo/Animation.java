/*
 * Plays frame sequences described by a flat table of 16-bit values read from a resource, drawing
 * pieces of one sprite sheet. setSequence finds a sequence record and calls setFrame(0). setFrame
 * loads the frame's offset, anchor, box, part count and hit rectangle. drawParts then blits each
 * part through selectPart and draw, and advance is called once per tick to move the frame.
 * setSequence must run first, so that sequenceOffset and partIndex point into the table.
 */
package com.fendara.rambo;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {

	/**
	 * data[1] starts the part rectangles, four ints each; data[3] starts a per-frame index;
	 * data[4] counts sequences; data[5] starts the sequence index. Every other offset read below
	 * comes from these.
	 */
	private int[] data = null;

	private Image sheet;

	private int frameX;

	private int frameY;

	public int frameWidth;

	public int frameHeight;

	public int boxWidth;

	public int boxHeight;

	private int partCount;

	private int hitLeft;

	private int hitTop;

	private int hitRight;

	private int hitBottom;

	private int partIndex;

	/**
	 * Stays -1 until the first setSequence, so a first call with index 0 is not taken for a
	 * repeat.
	 */
	public int currentSequence = -1;

	public int sequenceFrame = -1;

	public int sequenceWidth;

	public int sequenceHeight;

	public int frameTotal;

	private int loopPause;

	private int frameTicks;

	private int sequenceOffset;

	public int boxX;

	public int boxY;

	public int anchorX;

	public int anchorY;

	private int frameIndex;

	private int delayTicks;

	private int tickCount;

	private int loopCountdown;

	private int reverseCountdown;

	private boolean visibleDefault;

	private boolean visible;

	public boolean pingPong;

	public int mirror;

	Animation(int imageId, int dataId) {

		delayTicks = 0;
		tickCount = 0;
		loopCountdown = 0;
		reverseCountdown = 0;
		visibleDefault = true;
		visible = true;
		pingPong = false;
		sheet = GameCanvas.loadImage(imageId);
		data = readData(dataId);

	}

	Animation(Image image, int[] data) {

		delayTicks = 0;
		tickCount = 0;
		loopCountdown = 0;
		reverseCountdown = 0;
		visibleDefault = true;
		visible = true;
		pingPong = false;
		sheet = image;
		this.data = data;

	}

	/**
	 * The first short gives how many shorts follow. readShort is signed, so stored values range
	 * from -32768 to 32767. Any read failure becomes a RuntimeException carrying the cause text.
	 */
	public static int[] readData(int dataId) {
		try {
			int[] data;
			DataInputStream dataInputStream = GameCanvas
					.openGroupStream(dataId);
			int length = dataInputStream.readShort();
			data = new int[length];
			for (int i = 0; i < data.length; i++) {
				data[i] = dataInputStream.readShort();
			}
			dataInputStream.close();
			return data;
		} catch (Exception exception) {
			throw new RuntimeException(new StringBuffer().append(
					"Unable to load: ").append(exception).toString());
		}
	}

	final void selectPart(int index) {

		// Each part rectangle takes four ints, so part 3 starts at data[1] + 12.
		int i = data[1] + (index << 2);
		frameX = data[i++];
		frameY = data[i++];
		frameWidth = data[i++];
		frameHeight = data[i];
	}

	final void draw(Graphics graphics, int x, int y) {
		ClippedDrawer.drawClipped(graphics, sheet, frameX, frameY, frameWidth,
				frameHeight, mirror, x, y, 0);

	}

	final void setSequence(int index) {
		// Asking for the current sequence again keeps its frame and timers running instead of
		// restarting; an index at or above data[4] is ignored.
		if (currentSequence == index) {
			return;
		}
		if (index < data[4]) {
			int i = data[data[5] + index];
			currentSequence = index;
			sequenceFrame = 0;
			// The two leading ints of a sequence record are skipped. The next four are width,
			// height, frame count and a packed timing word.
			i++;
			i++;
			sequenceWidth = data[i++];
			sequenceHeight = data[i++];
			frameTotal = data[i++];
			int j = data[i++];
			// High bits give the hold at the last frame and the low byte gives ticks per frame, so
			// 0x0203 yields a hold of 2 and 3 ticks per frame.
			loopPause = j >> 8;
			frameTicks = j & 0xff;
			sequenceOffset = i;
			setFrame(0);

			tickCount = delayTicks = frameTicks;
			reverseCountdown = loopCountdown = loopPause;
			visibleDefault = true;
		}
	}

	public final void setFrame(int index) {
		// Each frame entry in a sequence holds five ints: x and y offset, anchor x and y, and the
		// frame record index.
		int i = index * 5;

		sequenceFrame = index;

		boxX = data[sequenceOffset + i + 0];
		boxY = data[sequenceOffset + i + 1];
		anchorX = data[sequenceOffset + i + 2];
		anchorY = data[sequenceOffset + i + 3];

		frameIndex = data[sequenceOffset + i + 4];

		// The frame record is found through the index at data[3]. It skips two ints, then holds
		// box size, part count and hit rectangle, and partIndex is left on the part triples that
		// follow.
		int j = data[data[3] + frameIndex];
		j++;
		j++;

		// Parse animation frame metadata
		boxWidth = data[j++];

		boxHeight = data[j++];

		partCount = data[j++];

		hitLeft = data[j++];

		hitTop = data[j++];

		hitRight = data[j++];

		hitBottom = data[j++];

		partIndex = j;
	}

	/**
	 * Hit edges are the frame offset plus the frame's hit rectangle, with no draw position added.
	 */
	public final int getHitLeft() {
		return boxX + hitLeft;
	}

	public final int getHitTop() {
		return boxY + hitTop;
	}

	public final int getHitRight() {
		return boxX + hitRight;
	}

	public final int getHitBottom() {
		return boxY + hitBottom;
	}

	final void drawParts(Graphics graphics, int x, int y) {
		if (!visible) {
			return;
		}

		// Part triples are dx, dy and part index; selectPart overwrites frameX to frameHeight for
		// each one.
		int i = sequenceFrame * 5;
		if (mirror == 2) {
			x -= data[sequenceOffset + i + 0];
		} else {
			x += data[sequenceOffset + i + 0];
		}
		y += data[sequenceOffset + i + 1];
		int k = partIndex;
		// Mode 2 reflects parts about column x: a part with dx 5 and width 10 drawn at x 100 lands
		// on 86..95 instead of 105..114.
		if (mirror == 2) {
			for (int l = 0; l < partCount; l++) {
				selectPart(data[k + 2]);
				draw(graphics, x - data[k + 0] - frameWidth + 1, y
						+ data[k + 1]);
				k += 3;
			}

		} else {
			for (int i1 = 0; i1 < partCount; i1++) {
				selectPart(data[k + 2]);
				draw(graphics, x + data[k + 0], y + data[k + 1]);
				k += 3;
			}

		}
	}

	/**
	 * Returns true only on the call that wraps the sequence. Each frame lasts frameTicks + 1
	 * calls: with 3, three calls count tickCount down to 0 and the fourth changes frame.
	 */
	public final boolean advance() {
		// With pingPong set, frames step downward and wrap from 0 to the last frame; otherwise
		// they step upward and wrap to 0.
		if (pingPong) {
			if (tickCount > 0) {
				tickCount--;
			} else if (sequenceFrame > 0) {
				tickCount = delayTicks;
				setFrame(sequenceFrame - 1);
			} else {
				// At the end frame the animation holds for loopPause extra calls, showing
				// visibleDefault, then wraps and forces visible back on.
				if (reverseCountdown <= 0) {
					reverseCountdown = loopCountdown;
					tickCount = delayTicks;
					setFrame(frameTotal - 1);
					visible = true;
					return true;
				}
				reverseCountdown--;
				visible = visibleDefault;
			}
			return false;
		}

		if (tickCount > 0) {
			tickCount--;
		} else if (sequenceFrame < frameTotal - 1) {
			tickCount = delayTicks;
			setFrame(sequenceFrame + 1);
		} else {
			if (reverseCountdown <= 0) {
				reverseCountdown = loopCountdown;
				tickCount = delayTicks;
				setFrame(0);
				visible = true;
				return true;
			}
			reverseCountdown--;
			visible = visibleDefault;
		}
		return false;

	}
}
