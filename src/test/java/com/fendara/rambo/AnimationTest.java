package com.fendara.rambo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Animation.advance: frames, ticks a frame, the pause at the end of a loop, playing backwards. */
public class AnimationTest {

    /** One sequence of three frames (frame records without parts), as Animation reads it. */
    private static Animation threeFrames(int ticksPerFrame, int pause) {
        // The header's 6 and 36 are the table offsets named below. `pause << 8 | ticksPerFrame`
        // packs both values into one int, so pause 2 with ticks 1 gives 513. ticksPerFrame must
        // stay below 256 or it spills into the pause.
        int[] d = {
            0, 0, 0, 6, 1, 36,
            9, 18, 27,                  // frame table at 6, records at 9, 18, 27
            0, 0, 8, 8, 0, 0, 0, 7, 7,
            0, 0, 8, 8, 0, 0, 0, 7, 7,
            0, 0, 8, 8, 0, 0, 0, 7, 7,
            37,                         // sequence table at 36, record at 37
            0, 0, 8, 8, 3, pause << 8 | ticksPerFrame,
            -4, -8, 0, 0, 0, -4, -8, 0, 0, 1, -4, -8, 0, 0, 2,
        };
        Animation animation = new Animation(null, d);
        animation.setSequence(0);
        return animation;
    }

    /** The frame after each advance, and "!" where advance reported a finished loop. */
    private static List<String> play(Animation animation, int advances) {
        List<String> frames = new ArrayList<>();
        for (int n = 0; n < advances; n++) {
            boolean done = animation.advance();
            frames.add(animation.sequenceFrame + (done ? "!" : ""));
        }
        return frames;
    }

    @Test
    public void loopsWithTicksPerFrameAndAPauseAtTheEnd() {
        // With ticksPerFrame 1, every frame but the first is shown for two advances. A pause of 2
        // holds the last frame two advances longer before the loop reports done.
        assertEquals(List.of("1", "2", "0!", "1", "2", "0!"), play(threeFrames(0, 0), 6));
        assertEquals(List.of("0", "1", "1", "2", "2", "0!"), play(threeFrames(1, 0), 6));
        assertEquals(List.of("1", "2", "2", "2", "0!"), play(threeFrames(0, 2), 5));
    }

    @Test
    public void pingPongPlaysBackwards() {
        Animation animation = threeFrames(0, 0);
        animation.pingPong = true;
        // In ping-pong the step onto frame 2 reports the finished loop. The frames then run down
        // to 0 and wrap to 2 again.
        assertEquals(List.of("2!", "1", "0", "2!"), play(animation, 4));
    }
}
