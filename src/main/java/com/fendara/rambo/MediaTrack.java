/*
 * Keeps a shared Vector of media players addressed by integer handles; the static entry points
 * return -2 instead of throwing. createTrack stores a track and loads it on the calling thread
 * through ensureLoaded and run. Loading realizes and prefetches a Player, then sets state to 1, or
 * to -1 with error kept. play, stop and release move state between 0 (unloaded), 1 (ready) and 2
 * (playing), and 3 is accepted as both stoppable and playable. playerUpdate keeps state in step
 * with end of media and device loss, and the enable and volume settings are static and reach every
 * listed track.
 */
package com.fendara.rambo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MediaTrack implements Runnable, PlayerListener {

	private Player player;

	private VolumeControl volumeControl;

	/**
	 * Held by whichever track's slot equals videoTrackIndex; release of that track clears it.
	 */
	private static VideoControl videoControl;

	private static boolean mediaEnabled = true;

	private static Vector mediaList = new Vector();

	/**
	 * Disabling stops every listed track; null slots throw inside the inner try and are passed
	 * over. Enabling restarts nothing: it only lets later playTrack calls start playback.
	 */
	public static void setEnabled(boolean flag) {
		try {
			if (mediaEnabled != flag) {
				if (!flag) {
					int l = mediaList.size();
					for (int i = 0; i < l; i++) {
						MediaTrack mediaTrack = (MediaTrack) mediaList
								.elementAt(i);
						try {
							mediaTrack.stop();
						} catch (Exception exception) {
						}
					}
				}
				mediaEnabled = flag;
			}
		} catch (Exception exception) {
			return;
		}
	}

	// The requested volume is ignored; a fixed level of 50 is applied.
	public static int setVolume(int volume) {
		try {
			boolean oldVolumeEnabled = mediaControlledVolumeEnabled;
			int newVolume = 50;
			if (newVolume > 100) {
				newVolume = 100;
			} else if (newVolume < 0) {
				newVolume = 0;
			}
			// The level is fixed at 50 and the enabled flag is copied unchanged. Tracks are
			// therefore updated only when the stored volume differs from 50, and the stored value
			// starts at 50.
			if (mediaControlledVolumeEnabled != oldVolumeEnabled
					|| mediaControlledVolume != newVolume) {
				for (int i = 0; i < mediaList.size(); i++) {
					MediaTrack mediaTrack;
					if ((mediaTrack = (MediaTrack) mediaList.elementAt(i)) != null) {
						mediaTrack.applyVolume(newVolume,
								mediaTrack.level, oldVolumeEnabled,
								mediaTrack.trackMute, false);
					}
				}
				mediaControlledVolumeEnabled = oldVolumeEnabled;
				mediaControlledVolume = newVolume;
			}
			return mediaControlledVolume;
		} catch (Exception exception) {
		}
		return -2;
	}

	private static boolean mediaControlledVolumeEnabled = false;

	private static int mediaControlledVolume = 50;

	/**
	 * -1 means no limit on slots.
	 */
	private static int nbPlayerSimultaneous = -1;

	private static boolean wasInterupted = false;

	private static boolean videoDisplayed = true;

	/**
	 * The argument is ignored; the limit becomes 1 and 1 is returned.
	 */
	public static int limitTracks(int nb) {
		nbPlayerSimultaneous = 1;
		return 1;
	}

	private String locator = null;

	public static int createMidiTrack(byte[] data) {
		return createTrack(data, "audio/midi");
	}

	private static int videoTrackIndex = -1;

	private byte[] data = null;

	private InputStream inputStream = null;

	private String mimeType = null;

	private int state = 0;

	private long mediaTime = 0L;

	private int loopCount = 1;

	private int level = 100;

	private boolean trackMute = false;

	private Exception error = null;

	private static int videoHeight = -1;

	private static int videoWidth = -1;

	/**
	 * Returns the slot index as the track handle, or -2 on any failure. With a limit set and the
	 * list already at that size, the first null slot is reused; if there is none, the call fails.
	 */
	private static int createTrack(byte[] data, String mimeType) {
		try {
			MediaTrack track = new MediaTrack();
			track.data = data;
			track.inputStream = null;
			track.locator = null;
			track.mimeType = mimeType;
			if (nbPlayerSimultaneous == -1) {
				mediaList.addElement(track);
			} else {
				if (mediaList.size() >= nbPlayerSimultaneous) {
					int i;
					for (i = 0; i < mediaList.size(); i++) {
						if (mediaList.elementAt(i) == null) {
							mediaList.setElementAt(track, i);
							break;
						}
					}
					if (i == mediaList.size()) {
						throw new Exception("The media array is full");
					}
				} else {
					mediaList.addElement(track);
				}
			}
			// ensureLoaded runs run() on this thread, so state is normally already 1 or -1 here.
			// The loop only sleeps in 100 ms steps while state is still 0.
			track.ensureLoaded();
			for (; track.state == 0; Thread.sleep(100L))
				;
			if (track.error != null) {
				// A failed load frees its slot for reuse.
				mediaList.setElementAt(null, mediaList.indexOf(track));
				throw track.error;
			}
			return mediaList.indexOf(track);
		} catch (Exception exception) {
		}
		return -2;
	}

	/**
	 * An index outside the list is caught and gives -2; an empty slot gives 0.
	 */
	public static int releaseTrack(int index) {
		try {
			MediaTrack mediaTrack;
			if ((mediaTrack = (MediaTrack) mediaList.elementAt(index)) != null) {
				mediaTrack.release();
				mediaList.setElementAt(null, index);
			}
			return 0;
		} catch (Exception exception) {
		}
		return -2;
	}

	/**
	 * Returns 1 even while media is disabled and nothing starts. Looping maps to loop count -1,
	 * which a Player treats as endless.
	 */
	public static int playTrack(int index, boolean loop) {
		try {
			MediaTrack mediaTrack;
			if ((mediaTrack = (MediaTrack) mediaList.elementAt(index)) == null) {
				throw new Exception(new StringBuffer().append("[Track ")
						.append(index).append("] not loaded").toString());
			} else {
				if (mediaTrack.state == 3) {
					mediaTrack.stop();
				}
				mediaTrack.setLoopCount(loop ? -1 : 1);
				if (mediaEnabled) {
					mediaTrack.play();
				}
			}
			return 1;
		} catch (Exception exception) {
		}
		return -2;
	}

	public static int stopTrack(int index) {
		try {
			MediaTrack mediaTrack;
			if ((mediaTrack = (MediaTrack) mediaList.elementAt(index)) != null
					&& mediaEnabled) {
				mediaTrack.stop();
			}
			return 0;
		} catch (Exception exception) {
		}
		return -2;
	}

	/**
	 * Events from any player other than this track's own are ignored.
	 */
	public final void playerUpdate(Player player, String event,
			Object eventData) {
		if (player == this.player) {
			try {

				if (END_OF_MEDIA.equals(event)) {
					mediaTime = 0L;
					// A single-play track goes back to ready so it can be played again; a looping
					// track stays in state 2.
					if (loopCount == 1) {
						state = 1;
						return;
					} else {
						return;
					}
				}
				if (event.equals(DEVICE_UNAVAILABLE)) {
					// The position is kept but state stays 2. DEVICE_AVAILABLE then resumes from
					// that position, but only for a track still marked playing.
					mediaTime = player.getMediaTime();
					player.stop();
					return;

				}
				if (event.equals(DEVICE_AVAILABLE)) {
					if (state == 2) {
						player.setLoopCount(loopCount);
						seek(mediaTime);
						player.start();
					}
					return;

				}
			} catch (Exception exception) {
			}
		}
	}

	// Converts the specified volume level to the actual volume level which
	// will be played, taking into consideration the level of the track and
	// the overall volume level set by the application (mediaControlledVolume).
	private void applyVolume(int volume, int level, boolean muted,
			boolean trackMute, boolean force) {
		// Example: level 60 with volume 50 gives 60 * 50 / 100 = 30. The control is set only when
		// volume or level differ from the stored values, or when force is set, as run does after
		// prefetch.
		if (level > 100) {
			level = 100;
		} else if (level < 0) {
			level = 0;
		}

		int volumeLevel;
		volumeLevel = level * volume / 100;

		if (volume != mediaControlledVolume || level != this.level || force) {
			volumeControl.setLevel(volumeLevel);
			this.level = level;
		}

		if (muted != mediaControlledVolumeEnabled
				|| trackMute != this.trackMute || force) {
			// Mute is on if either the track flag or the global flag is set.
			volumeControl.setMute(trackMute || muted);
			this.trackMute = trackMute;
		}

	}

	/**
	 * Called directly by ensureLoaded, not started as a thread. Each stage waits up to the
	 * waitForState timeout. Any failure closes the player, stores error and sets state -1.
	 */
	public final void run() {
		error = null;
		try {

			if (data == null) {
				throw new Exception("Unsupported datas");
			}
			player = Manager.createPlayer(new ByteArrayInputStream(data),
					mimeType);

			player.addPlayerListener(this);

			player.realize();
			waitForState(Player.REALIZED);
			// Only the track whose slot equals videoTrackIndex sets up direct video on the game
			// canvas. Each setup step is tried on its own, so a call the device rejects does not
			// stop loading.
			if (mediaList.indexOf(this) == videoTrackIndex
					&& (videoControl = (VideoControl) player
							.getControl("VideoControl")) != null) {
				try {
					videoControl.initDisplayMode(
							VideoControl.USE_DIRECT_VIDEO, GameBase.canvas);

				} catch (Exception ex) {
				}
				try {
					videoControl.setDisplayLocation(0, 0);
				} catch (Exception ex) {

				}
				// The source size is read once and then reused for later video tracks.
				if (videoWidth == -1) {
					videoWidth = videoControl.getSourceWidth();
				}
				if (videoHeight == -1) {
					videoHeight = videoControl.getSourceHeight();
				}
				try {
					videoControl.setDisplaySize(videoWidth, videoHeight);
				} catch (Exception ex) {

				}
				try {
					videoControl.setDisplayFullScreen(false);
				} catch (Exception ex) {

				}
				// The rectangle written here tells RepaintTask which area to leave unpainted; a
				// zero size makes it repaint the whole canvas.
				if (videoDisplayed) {
					GameCanvas2.videoX = 0;
					GameCanvas2.videoY = 0;
					GameCanvas2.videoWidth = videoWidth;
					GameCanvas2.videoHeight = videoHeight;

				} else {
					GameCanvas2.videoX = 0;
					GameCanvas2.videoY = 0;
					GameCanvas2.videoWidth = 0;
					GameCanvas2.videoHeight = 0;
				}
				GameBase.canvas.repaint();
				GameBase.canvas.serviceRepaints();

			}

			player.prefetch();
			waitForState(Player.PREFETCHED);
			// VolumeControl is fetched after prefetch; applyVolume with force then pushes the
			// current global level and mute onto it.
			volumeControl = (VolumeControl) player.getControl("VolumeControl");

			applyVolume(mediaControlledVolume, level,
					mediaControlledVolumeEnabled, trackMute, true);
			mediaTime = 0L;
			state = 1;
		} catch (Exception exception1) {
			error = new Exception(new StringBuffer().append("Load error : ")
					.append(exception1.getMessage()).toString());
			if (player != null) {
				player.close();
				player = null;
			}
			state = -1;
		}

	}

	// Polls the player until it reaches the given state or the timeout passes.
	private void waitForState(int state) throws Exception {
		// A 3 second deadline with 1 second sleeps gives about four state checks. An interrupted
		// sleep ends the wait early, and the final check decides.
		long timeout = System.currentTimeMillis() + 3000L;
		while (getState() != state && System.currentTimeMillis() <= timeout) {
			try {
				Thread.sleep(1000L);
			} catch (Exception ex) {

				break;
			}
		}
		if (getState() != state) {
			throw new Exception("Waiting for state - Timeout");
		}
	}

	private int getState() {
		return player.getState();
	}

	/**
	 * Loads from state 0 and also after a failed load (-1), so a failed track can be retried.
	 */
	private synchronized void ensureLoaded() {
		if (state == 0 || state == -1) {
			state = 0;
			run();
		}

	}

	private synchronized void play() throws Exception {
		if (state == 0) {
			ensureLoaded();
		}
		if (state == -1 && error != null) {
			throw error;
		}
		// Stopping a playing track first sets its position to 0, so replaying it restarts from the
		// beginning.
		if (state == 2) {
			stop();
		}
		if (state == 1 || state == 3) {

			try {
				if (mediaList.indexOf(this) == videoTrackIndex
						&& videoControl != null) {
					videoControl.setVisible(videoDisplayed);

				}

				setLoopCount(loopCount);
				seek(mediaTime);
				player.start();
				// State becomes 2 only once the Player reports STARTED; a timeout is rethrown with
				// the track index.
				waitForState(Player.STARTED);
				state = 2;
				return;

			} catch (Exception exception) {
				throw new Exception(new StringBuffer().append("[Track ")
						.append(mediaList.indexOf(this)).append(
								"] Play error : ").append(
								exception.getMessage()).toString());
			}
		}
	}

	private synchronized void stop() throws Exception {
		if (state == 2 || state == 3) {

			// Clearing the position makes the next play start from 0.
			mediaTime = 0L;
			try {

				player.stop();
				if (mediaList.indexOf(this) == videoTrackIndex
						&& videoControl != null) {
					videoControl.setVisible(false);
				}

				state = 1;
			} catch (Exception exception) {
				throw new Exception(new StringBuffer().append("[Track ")
						.append(mediaList.indexOf(this)).append(
								"] Stop error : ").append(
								exception.getMessage()).toString());
			}
		}

	}

	private synchronized void release() throws Exception {
		// An unloaded or failed track has nothing to free. Setting state 0 afterwards lets
		// ensureLoaded load it again.
		if (state != -1 && state != 0) {
			stop();
			try {
				player.deallocate();
				player.removePlayerListener(this);

				player.close();
				player = null;
				if (mediaList.indexOf(this) == videoTrackIndex) {

					videoControl = null;
				}
				state = 0;
			} catch (Exception exception) {
				throw new Exception(new StringBuffer().append("[Track ")
						.append(mediaList.indexOf(this)).append(
								"] Release error : ").append(
								exception.getMessage()).toString());
			}
		}
	}

	private void setLoopCount(int loopCount) throws Exception {
		try {
			// Player.setLoopCount rejects 0, so 0 is treated as play once.
			if (loopCount == 0) {
				loopCount = 1;
			}
			this.loopCount = loopCount;
			// The Player gets the count only while loaded and not started; a playing track keeps
			// the stored count for its next play.
			if (state != 2 && state != 0) {
				player.setLoopCount(this.loopCount);
			}
		} catch (Exception exception) {
			throw new Exception(new StringBuffer().append("[Track ").append(
					mediaList.indexOf(this)).append("] ").append(
					exception.getMessage()).toString());
		}
	}

	private synchronized void seek(long mediaTime) throws Exception {
		// setMediaTime is not allowed on an unrealized Player, so the seek is skipped in that
		// state.
		if (player.getState() != Player.UNREALIZED) {
			player.setMediaTime(mediaTime);
		}
	}

}
