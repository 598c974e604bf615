package com.fendara.rambo;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {

	private final GameCanvas2 owner;

	RepaintTask(GameCanvas2 game) {

		owner = game;
	}

	@Override
	public final void run() {

		if (!GameCanvas2.isRunning(owner)) {
			return;
		}
		if (GameCanvas2.getFrameStep(owner) == 4 && System.currentTimeMillis() - scheduledExecutionTime() >= GameCanvas2
				.getFrameDelay(owner)) {

			return;

		}

		GameCanvas2.getGame(owner).update();
		if (!GameCanvas2.isPaused(owner)) {
			if (GameCanvas2.cursorX > 0 && GameCanvas2.cursorY > 0) {
				if (GameCanvas2.counter > 0) {
					owner.repaint(0, 0, owner.getWidth(), GameCanvas2.counter);
					owner.serviceRepaints();
				}
				if (GameCanvas2.counter + GameCanvas2.cursorX < owner
						.getHeight()) {
					owner
							.repaint(
									0,
									GameCanvas2.counter + GameCanvas2.cursorX,
									owner.getWidth(),
									owner.getHeight()
											- (GameCanvas2.counter + GameCanvas2.cursorX));

					owner.serviceRepaints();
				}
				if (GameCanvas2.selection > 0) {
					owner.repaint(0, GameCanvas2.counter,
							GameCanvas2.selection, GameCanvas2.cursorX);
					owner.serviceRepaints();
				}
				if (GameCanvas2.selection + GameCanvas2.cursorY < owner
						.getWidth()) {
					owner
							.repaint(
									GameCanvas2.selection + GameCanvas2.cursorY,
									GameCanvas2.counter,
									owner.getWidth()
											- (GameCanvas2.selection + GameCanvas2.cursorY),

									GameCanvas2.cursorX);

					owner.serviceRepaints();
				}
			} else {
				owner.repaint();
				owner.serviceRepaints();

			}
		}
	}
}
