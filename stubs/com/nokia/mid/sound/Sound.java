/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves.
 * Only what the game calls: the tone is handed on to MIDP 2.0's
 * Manager.playTone; a tone that cannot play is dropped quietly.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Sound {

	int note;
	int duration;
	int volume = 100;

	public Sound(int frequency, long duration) {
		// MIDI note 69 is 440 Hz, 12 notes an octave
		note = 69 + (int) Math.floor(12 * Math.log(frequency / 440.0) / Math.log(2) + 0.5);
		this.duration = (int) duration;
	}

	/** gain 0..255 becomes volume 0..100 */
	public void setGain(int gain) {
		volume = gain * 100 / 255;
	}

	public void play(int loops) {
		try {
			for (int i = 0; i < loops; i++) Manager.playTone(note, duration, volume);
		}
		catch (MediaException e) {
		}
		catch (IllegalArgumentException e) {
		}
	}

}
