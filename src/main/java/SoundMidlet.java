import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SoundMidlet extends MIDlet implements Runnable {

	/**
	 * Pairs of data offset and length for each clip.
	 */
	private static final int[] clipIndex = { 6746, 711, 7457, 368, 7825, 679, 8504, 830, 9334, 697, 10031, 3174, 13205, 3207, 16412, 2279, 18691, 2471, 21162, 5095, 26257, 551, 26808, 523, 27331, 5173, 32504, 6241 };

	/**
	 * Buffer holding the data of all clips.
	 */
	private static byte[] audioBuffer = new byte[31999];

	/**
	 * Indicator to start a new sound.
	 */
	private static boolean playPending;

	/**
	 * Needed for stopping of a sound.
	 */
	private static boolean stopPending;

	/**
	 * The id of the next sound that needs to be played.
	 */
	private static int requestedClip = -1;
	
	/**
	 * the id of the current playing sound.
	 */
	private static int currentClip = -1;
	
	/**
	 * The audio objects to play sound.
	 */
	private static final Player[] clips = new Player[14];
	
	/**
	 * Type byte of a midi clip.
	 */
	private static final int TRACK_IS_MIDI = 0;
	
	private static final int TRACK_IS_WAV = 3;

	/**
	 * The amount of times a sound may loop. 0 is always.
	 */
	private static int loopCount;
	
	/*
	 * game canvas thread
	 */
	private static Thread thread;

	public static GameCanvas canvas;

	public static Display display;

	public SoundMidlet() {
		Thread soundThread = new Thread(this);
		soundThread.start();
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public final void startApp() {
		// Only the first start launches the canvas thread. A resume after pause does not start a
		// second one.
		if (thread == null) {
			display.setCurrent(canvas);
			(thread = new Thread(canvas)).start();
		}
	}	

	@Override
	public final void pauseApp() {
	} 

	public final void destroyApp(boolean unconditional) {
		thread = null;
	}
	
	/**
	 * Sound loop: handles pending stop and play requests.
	 */
	public final void run() {
		while(true) {
			if (stopPending) {
				stopPending = false;
				stopCurrentClip();
			}
			if (playPending) {
				playPending = false;
				if (clips[requestedClip] != null) {
					try {
						if (currentClip != -1 &&
								clips[currentClip] != null) {
							clips[currentClip].stop();
						}
						
						// A requested count of 0 becomes -1, which makes the player loop without
						// end.
						if (loopCount == 0) {
							clips[requestedClip].setLoopCount(-1);
						} else {
							clips[requestedClip].setLoopCount(loopCount);
						}

						// Rewinds a clip that played before so it starts again near its beginning.
						if (clips[requestedClip].getMediaTime() > 1) {
							clips[requestedClip].setMediaTime(1);
						}
					
						clips[requestedClip].start();
					} catch (Throwable rex) {
						/* 
						 * Wait a moment and try to play the clip again.
						 */
						try {
							 Thread.sleep(100);
							 // Re-arms the request so the next pass of the loop tries the same
							 // clip again.
							 playPending = true;
						} catch (Throwable t) {}
					}
					// Set even when start failed, so a later stop or replay targets this clip.
					currentClip = requestedClip;
				}
			}
			try {
				Thread.sleep(50);
			} catch (Exception rex) { }
		}
	}

	private static final Player createClip(int clipIndexBegin, byte[] data, int startPos) {
		String mimeType = null;
		// The first byte of each clip is a type byte and is not part of the media. 0 means MIDI, 3
		// means WAV and any other value means AMR.
		if(data[startPos] == TRACK_IS_MIDI) {
			mimeType = "audio/midi";
		} else {
			if(data[startPos]==TRACK_IS_WAV){
				mimeType="audio/x-wav";
			} else {
				mimeType = "audio/amr";
			}
		}
		try {
			// The stream starts after the type byte and leaves it out of the clip's length.
			return Manager.createPlayer(new ByteArrayInputStream(data, startPos + 1, clipIndex[clipIndexBegin + 1] - 1), mimeType);
		} catch (Throwable t) {
			return null;
		}
	}

	public static final void loadClips() {
		int offset = 0;
		for(int index = 0; index < 14; index++) {
			final int arrayIndex = index << 1;
			final int len = clipIndex[arrayIndex + 1];
			// Positions are relative to the first clip's offset. Clips are contiguous, so this
			// equals the running offset: 7457 - 6746 = 711, the first clip's length. The last clip
			// ends at 38745 - 6746 = 31999, the buffer size.
			final int startPos = clipIndex[arrayIndex] - 6746;
			System.arraycopy(GameCanvas.readData(clipIndex[arrayIndex], len), 0, audioBuffer, offset, len);
			offset += len;
			try {
				clips[index] = createClip(arrayIndex, audioBuffer, startPos);
				// If createClip returned null, this throws, the catch swallows it and the slot
				// stays null, so that clip is later skipped.
				clips[index].realize();
				final VolumeControl level;
				if ((level = (VolumeControl)clips[index].getControl("VolumeControl")) != null) {
					if (index == 12) {	
						level.setLevel(70);
					} else if (index == 10) {
						level.setLevel(100);
					} else if (index == 6 || index == 7
							|| index == 8 || index == 9) {
						level.setLevel(60);
					} else {
						level.setLevel(80);
					}
				}
			} catch (Throwable t) { }
		}
	}
	
	public static final void playClip(int index, int loops) {
		// When sound is muted or switched off in the options, a request stops the current clip
		// instead of playing.
		if (GameState.muted || GameCanvas.options[2][0] != 1) {
			stopPending = true;
			return;
		}
		// While clip 13 or 12 is still playing, new requests are dropped.
		if (currentClip == 13 && clips[13] != null) {
			if (clips[13].getState() == Player.STARTED) {
				return;
			}
			if (index != 13) {
				// Clip 13 is closed and discarded once another clip replaces it. Later requests for
				// it are then ignored by the sound loop.
				clips[13].close();
				clips[13] = null;
			}
		}
		if (currentClip == 12 && clips[12] != null) {
			if (clips[12].getState() == Player.STARTED) {
				return;
			}
		}

		loopCount = loops;
		requestedClip = index;
		playPending = true;
	}
	
	public static final void requestStop() {
		stopPending = true;
	}

	public static final void stopCurrentClip() {
		try {
			if (currentClip != -1 && clips[currentClip] != null) { 
				clips[currentClip].stop();
			}
		} catch (MediaException ex) {}
	}
	
	// returns true while clip 13 is the current clip and still loaded
	public static final boolean isSpecialClipActive(){
		if (currentClip == 13 && clips[13] != null) {
			return true;
		}
		return false;
	}
	
	public static void clearSpecialClip(){
		clips[13] = null;
	}
}
