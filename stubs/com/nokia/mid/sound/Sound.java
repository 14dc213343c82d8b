/*
 * Plain stand-in for the phone's Nokia tone player (not served by any registry): it keeps the
 * sound's data, and nothing is audible here.
 */
package com.nokia.mid.sound;

public class Sound {
	private final byte[] data;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	/** The phone would play the data here, loops times; the emulator has no tone player. */
	public void play(int loops) {
	}
}
