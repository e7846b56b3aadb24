package com.evrevex.bettercrackedscreen;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * A short sound loaded from a raw resource, played from the start on each play().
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
