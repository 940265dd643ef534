/*
 * Builds a 16-bit mono square wave at 44100 Hz in the constructor and plays it through a
 * static-mode AudioTrack on each play() call. The constructor resets frameCount to the number of
 * bytes it filled, and play() uses that number to size, fill and loop the track.
 */
package com.elremex.android.android_army_knife.utils;

import android.media.AudioFormat;
import android.media.AudioTrack;

public class PlayWaveForm {
    
    /* Possible Waveforms we can generate */
    public static enum Waveform {
        SINE,
        SQUARE
    }

    public final int loopCount;
    public AudioTrack audioTrack = null;
    public int frameCount;
    public final byte[] sampleData;
    public final int streamType;
    
    public PlayWaveForm(int loopCount, int streamType) {
        this.loopCount = loopCount;
        this.streamType = streamType;
        
        // Generates a Square Wave

        // create buffer for 200 ms
        final float sampleRate = 44100;
        frameCount = (int) (0.2F * sampleRate);
        this.sampleData = new byte[frameCount * 2];

        // fill 100 ms, rounded down to whole cycles of 44 samples
        final int numSamples = (int) (sampleRate * 0.1F) / 44 * 44;
        // 4410 rounds down to 4400 samples, which is 100 whole 44-sample cycles (about 1002 Hz),
        // and frameCount becomes 8800.
        frameCount = numSamples * 2;
        final float halfCycle = 22;

        boolean populatePositiveSide = false;
        int offset = 0;
        float nextCycle = halfCycle; // the next time we think we're in the next half cycle
        for (int i = 0; i < numSamples; ++i) {
            // The first half cycle runs 23 samples and later ones run 22, and the wave starts on
            // the negative side.
            if (i > nextCycle) {
                populatePositiveSide = !populatePositiveSide;
                nextCycle += halfCycle;
            }
            if (populatePositiveSide) {
                this.sampleData[offset++] = (byte)0x7F;
                this.sampleData[offset++] = (byte)0x7F;
            } else {
                this.sampleData[offset++] = (byte)0x80; // -128
                this.sampleData[offset++] = (byte)0x80; // -128
            }
        }
    }

    /**
     * Each call builds a new track and stores it in audioTrack. The 17600-byte buffer is 8800
     * frames: 4400 frames of tone, then the zero bytes left in sampleData, so each loop is 100 ms
     * of tone and 100 ms of silence.
     */
    public final void play() {
        audioTrack = new
            AudioTrack(streamType, 
                       44100,
                       AudioFormat.CHANNEL_CONFIGURATION_MONO,
                       AudioFormat.ENCODING_PCM_16BIT,
                       2 * frameCount, 
                       AudioTrack.MODE_STATIC);
        audioTrack.write(sampleData, 0, 2 * frameCount);
        audioTrack.setLoopPoints(0, frameCount - 1, loopCount);

        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            public void onPeriodicNotification(AudioTrack track) {
            }

            @Override
            public void onMarkerReached(AudioTrack track) {
            }
        });
        // The marker is at frame 4398, just before the tone part ends.
        audioTrack.setNotificationMarkerPosition(frameCount / 2 - 2);
       
        audioTrack.play();
    }
}
