/*
 * Ties the game to the MIDlet lifecycle: the first start creates the single GameCanvas and every
 * start resumes its timer. Pause and destroy stop the timer, and quit destroys before notifying
 * the platform.
 */
package com.fendara.rambo;

import javax.microedition.midlet.MIDlet;

public final class Rambo extends MIDlet {

	private static GameCanvas game;

	protected final void startApp() {

		if (game == null) {
			game = new GameCanvas(this);
		}
		GameCanvas.startTimer();
	}

	protected final void destroyApp(boolean flag) {

		if (flag) {
			GameCanvas.stopTimer();
			game = null;
		}
	}

	protected final void pauseApp() {

		if (game != null) {
			GameCanvas.stopTimer();
		}
	}

	public final void quit() {

		destroyApp(true);
		notifyDestroyed();
	}

}
