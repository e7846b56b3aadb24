package com.evrevex.bettercrackedscreen;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * A short sound from a raw resource, loaded into a MediaPlayer.
 */
public class AudioClip {

	private MediaPlayer mPlayer;

	public AudioClip(Context context, int id) {
		mPlayer = MediaPlayer.create(context, id);
	}

	public void play() {
		mPlayer.start();
	}
}
