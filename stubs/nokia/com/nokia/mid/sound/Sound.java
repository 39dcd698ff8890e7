// Stand-in for the Nokia UI API's Sound, which only the phone supplies: it plays nothing, prints a
// line per play, and answers getState() 0 from play until stop or release.
package com.nokia.mid.sound;

public class Sound {

	private byte[] data;
	private int gain;
	private boolean playing;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public int getState() {
		return playing ? 0 : 1;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
		playing = true;
		System.out.println("sound " + data.length + " bytes, gain " + gain + ", loop " + loop);
	}

	public void stop() {
		playing = false;
	}

	public void release() {
		stop();
	}
}
