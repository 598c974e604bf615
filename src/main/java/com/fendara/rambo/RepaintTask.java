/*
 * Drives the game loop from a Timer: each tick runs the game's update and repaints the canvas,
 * unless the owner is not running. When GameCanvas2 holds a nonzero video rectangle, only the
 * strips above, below, left and right of it are repainted, so the direct video is not drawn over.
 */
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
		// For frame step 4, a late tick is dropped without updating: scheduled at 1000 ms, run at
		// 1050 with delay 40 gives 50 >= 40, so it is skipped.
		if (GameCanvas2.getFrameStep(owner) == 4 && System.currentTimeMillis() - scheduledExecutionTime() >= GameCanvas2
				.getFrameDelay(owner)) {

			return;

		}

		GameCanvas2.getGame(owner).update();
		// The update still runs while paused; only painting is skipped.
		if (!GameCanvas2.isPaused(owner)) {
			if (GameCanvas2.videoHeight > 0 && GameCanvas2.videoWidth > 0) {
				if (GameCanvas2.videoY > 0) {
					// Each strip is serviced at once, so it finishes painting before the next
					// strip is queued.
					owner.repaint(0, 0, owner.getWidth(), GameCanvas2.videoY);
					owner.serviceRepaints();
				}
				if (GameCanvas2.videoY + GameCanvas2.videoHeight < owner
						.getHeight()) {
					owner
							.repaint(
									0,
									GameCanvas2.videoY + GameCanvas2.videoHeight,
									owner.getWidth(),
									owner.getHeight()
											- (GameCanvas2.videoY + GameCanvas2.videoHeight));

					owner.serviceRepaints();
				}
				if (GameCanvas2.videoX > 0) {
					owner.repaint(0, GameCanvas2.videoY,
							GameCanvas2.videoX, GameCanvas2.videoHeight);
					owner.serviceRepaints();
				}
				if (GameCanvas2.videoX + GameCanvas2.videoWidth < owner
						.getWidth()) {
					owner
							.repaint(
									GameCanvas2.videoX + GameCanvas2.videoWidth,
									GameCanvas2.videoY,
									owner.getWidth()
											- (GameCanvas2.videoX + GameCanvas2.videoWidth),

									GameCanvas2.videoHeight);

					owner.serviceRepaints();
				}
			} else {
				owner.repaint();
				owner.serviceRepaints();

			}
		}
	}
}
