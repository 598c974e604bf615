/*
 * Builds the menu screen picked by an integer code. setScreen records the previous code and clears
 * the soft-key icons and dialog flag. It then either lays out centred text items or opens a dialog
 * or image for that code. setLayout must run before addItem because it sets the first y and the
 * initial selection. items must already hold TextItem objects.
 */
package com.fendara.rambo;

import javax.microedition.lcdui.Image;

public class MenuState {

	public static int screen;

	public static int previousScreen;

	String title;

	Image image;

	TextItem[] items;

	int selection;

	int lastSelection;

	public boolean musicStarted;

	boolean showMoreGames;

	boolean wapLinked;

	int itemCount;

	private int nextY;

	/**
	 * Centres lineCount lines on y = screenHeight - 87: with height 320, line height 20 and 5
	 * lines, nextY = 233 - 40 = 193.
	 */
	private void setLayout(int selection, int lineCount) {
		nextY = (GameCanvas.screenHeight - 87)
				- ((lineCount - 1) * GameCanvas.font.lineHeight >> 1);
		this.selection = selection;
	}

	private void addItem(int textId) {

		// Items beyond the array length are dropped silently.
		if (itemCount == items.length) {
			return;
		}
		items[itemCount].textId = textId;
		items[itemCount].text = GameCanvas.loadText(textId);
		// The shift applies to the whole difference, so text 100 wide on a 240 screen gets x = 70.
		items[itemCount].x = GameCanvas.screenWidth
				- GameCanvas.font.measureWidth(items[itemCount].text) >> 1;

		items[itemCount].y = nextY;
		itemCount++;
		nextY += GameCanvas.font.lineHeight;
	}

	public final void setScreen(int screenIndex) {

		previousScreen = screen;
		screen = screenIndex;
		// Dialog and image screens add no items, so itemCount stays 0 for them.
		itemCount = 0;
		GameCanvas.rightIcon = -1;
		GameCanvas.leftIcon = -1;
		GameCanvas.dialogOpen = false;
		System.gc();
		String s;
		switch (screen) {
		case 2:
			int language = 0;
			// The current language preselects its row; -1 falls back to row 0.
			if ((language = GameCanvas.language) == -1) {
				language = 0;
			}
			setLayout(language, 5);
			addItem(0);
			addItem(1);
			addItem(2);
			addItem(3);
			addItem(4);

			title = GameCanvas.loadText(16);
			GameCanvas.leftIcon = 0;
			// The right soft key appears only when arriving from screen 6.
			if (previousScreen == 6) {
				GameCanvas.rightIcon = 1;
			}

			break;

		case 4:
			setLayout(0, 5);
			addItem(22);
			if (showMoreGames) {
				addItem(7);
			}
			addItem(21);
			addItem(14);
			addItem(25);
			title = "Menu";
			GameCanvas.leftIcon = 0;
			break;

		case 3:
			// Preselects row 0 when music is on, otherwise row 1.
			setLayout(GameCanvas.musicOn ? 0 : 1, 2);
			addItem(20);
			addItem(19);
			title = GameCanvas.loadText(28);
			GameCanvas.leftIcon = 0;
			if (previousScreen == 6) {
				GameCanvas.rightIcon = 1;
			}
			break;

		case 5:
			setLayout(0, 3);
			addItem(10);
			addItem(8);
			addItem(5);
			title = GameCanvas.loadText(14);
			GameCanvas.leftIcon = 0;
			GameCanvas.rightIcon = 1;
			break;

		case 10:
			// Without saved state the extra item is left out and the block is centred for one
			// line.
			if (GameCanvas.savedState == -1) {
				setLayout(0, 1);
			} else {
				setLayout(0, 2);
				addItem(27);
			}
			addItem(13);
			title = GameCanvas.loadText(22);
			GameCanvas.leftIcon = 0;
			GameCanvas.rightIcon = 1;
			break;

		case 6:
			setLayout(0, 2);
			addItem(28);
			addItem(16);
			title = GameCanvas.loadText(21);
			GameCanvas.leftIcon = 0;
			GameCanvas.rightIcon = 1;
			break;

		case 7:
			GameCanvas.showDialog(GameCanvas.loadText(15),
					GameCanvas.screenWidth, GameCanvas.screenHeight, false);
			GameCanvas.leftIcon = 0;
			break;
		case 8:

			GameCanvas.showDialog((new StringBuffer()).append("v").append(
					"01.00.20").append("\n\n")
					.append(GameCanvas.loadText(6)).toString(),
					GameCanvas.screenWidth, GameCanvas.screenHeight, false);
			GameCanvas.leftIcon = 0;
			break;
		case 9:
		case 11:
			if (screen == 11) {
				s = GameCanvas.loadText(12);
			} else {
				s = GameCanvas.loadText(26);
			}
			GameCanvas.showDialog(s, GameCanvas.screenWidth,
					GameCanvas.screenHeight, false);
			GameCanvas.leftIcon = 0;
			GameCanvas.rightIcon = 4;
			break;

		case 12:
			try {
				if (wapLinked) {
					// If loading fails, the previous image is kept.
					image = Image.createImage("/WapLink1.png");
				} else {
					image = Image.createImage("/NoWapLink1.png");
				}

			} catch (Exception exception) {
			}
			if (wapLinked) {
				GameCanvas.leftIcon = 0;
			} else {

				GameCanvas.leftIcon = -1;
			}
			GameCanvas.rightIcon = 1;
			break;

		case 13:
			GameCanvas.showDialog(GameCanvas.loadText(9), GameCanvas.screenWidth,
					GameCanvas.screenHeight, false);
			GameCanvas.leftIcon = 0;
			break;
		}
		System.gc();
	}
}
