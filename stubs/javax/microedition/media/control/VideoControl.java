package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for MMAPI's VideoControl, which MicroEmulator 2.0.4 lacks: the members MediaTrack
 * calls. MediaTrack asks a player for one only for its video track, and the game plays no video.
 */
public interface VideoControl extends Control
{

    public static final int USE_DIRECT_VIDEO = 1;

    public Object initDisplayMode(int mode, Object container);

    public void setDisplayLocation(int x, int y);

    public void setDisplaySize(int width, int height) throws MediaException;

    public void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    public void setVisible(boolean visible);

    public int getSourceWidth();

    public int getSourceHeight();
}
