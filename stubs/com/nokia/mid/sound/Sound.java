package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API. The speaker is the phone's device: nothing is heard, but
 * the state follows the calls, 0 while playing after play, 1 before play and after stop.
 */
public class Sound {
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;
    private int state = STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }
}
