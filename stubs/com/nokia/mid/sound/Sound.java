/*
 * Stand-in for the phone maker's sound class (com.nokia.mid.sound.Sound), which no package
 * registry serves. It keeps the members the game calls and plays the tone data through the MIDP
 * media API where the host can, so the game runs on MicroEmulator.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
    private final byte[] data;
    private Player player;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        try {
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            }
            player.setLoopCount(loop <= 0 ? -1 : loop);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public void resume() {
        play(1);
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
