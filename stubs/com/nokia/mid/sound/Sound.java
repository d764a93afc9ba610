// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's
// speaker is a device and is not rebuilt: this keeps the player's state only,
// playing (0) from play() until stop() and stopped (1) after it.
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
    }

    // Nothing is played, so there is no volume to keep
    public void setGain(int gain)
    {
    }

    /**
     * The loop count is ignored here, while the Nokia Sound repeats the tune.
     */
    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }
}
