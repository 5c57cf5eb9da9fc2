import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class
 */
public final class MainMidlet extends MIDlet
{
	/** Display */
	public static Display _display;

	/** Canvas */
	public static GameCanvas _canvas;

	/** Game thread */
	private static Thread _thread;

	// Sound data offsets/lengths: pairs of (offset, length)
	private static final int[] SOUND_OFFSETS = {
		5624, 711,
		6335, 679,
		7014, 6241,
		13255, 830,
		14085, 697,
		14782, 3174,
		17956, 3207,
		21163, 2279,
		23442, 2471,
		25913, 5095,
		31008, 1255,
		32263, 523,
		32786, 5173
	};

	/** Combined buffer of sounds 3-5 loaded early */
	private static byte[] _sound345Buffer = new byte[4701];

	/** Current sound index */
	private static int _sound_current = -1;

	/** Currently playing sound index */
	private static int _soundPlaying = -1;

	/** Player array */
	private static final Player[] _playerSounds = new Player[13];

	/** Loop count */
	private static int _loopCount;

	/**
	 * Constructor
	 */
	public MainMidlet()
	{
		_display = Display.getDisplay(this);
		_canvas = new GameCanvas(this);
	}

	/**
	 * Start the MIDlet
	 */
	public final void startApp()
	{
		// startApp runs again after a pause; the game thread is created and started only once.
		if (_thread == null)
		{
			_display.setCurrent(_canvas);
			_thread = new Thread(_canvas);
			_thread.start();
		}
	}

	/**
	 * Pause the MIDlet
	 */
	public final void pauseApp() {}

	/**
	 * Destroy the MIDlet
	 */
	public final void destroyApp(boolean unconditional)
	{
		_thread = null;
	}

	/**
	 * Create a player for sound data
	 * @param soundIndex index of the sound's offset entry in SOUND_OFFSETS
	 * @param data sound data buffer
	 * @param dataOffset offset within the buffer (first byte is the format)
	 * @return the player or null
	 */
	private static final Player createPlayer(int soundIndex, byte[] data, int dataOffset)
	{
		String mimeType = "";
		// Format byte 0 means MIDI, 3 means WAV, and any other value is treated as AMR.
		if (data[dataOffset] == 0)
		{
			mimeType = "audio/midi";
		}
		else if (data[dataOffset] == 3)
		{
			mimeType = "audio/x-wav";
		}
		else
		{
			mimeType = "audio/amr";
		}

		try
		{
			// The stream skips the format byte, which the length counts. Any exception, including an
			// unsupported content type, yields null.
			return Manager.createPlayer(
				new ByteArrayInputStream(data, dataOffset + 1, SOUND_OFFSETS[soundIndex + 1] - 1),
				mimeType);
		}
		catch (Throwable t) {}
		return null;
	}

	/**
	 * Load players for sounds 0-2 and the data of sounds 3-5
	 */
	public static final void loadSounds()
	{
		// Create players for sounds 0-2
		for (int i = 0; i < 3; i++)
		{
			GameCanvas.readResource(SOUND_OFFSETS[i << 1], SOUND_OFFSETS[(i << 1) + 1]);
			_playerSounds[i] = createPlayer(i << 1, GameCanvas.resourceData, 0);
		}

		// Load sounds 3-5 into combined buffer
		int offset = 0;
		// Sounds 3-5 are kept as raw bytes, packed back to back in resource order at 0, 830 and
		// 1527; 830 + 697 + 3174 = 4701 fills the buffer exactly.
		for (int i = 3; i < 6; i++)
		{
			int idx = i << 1;
			byte[] soundData = GameCanvas.readResourceBytes(SOUND_OFFSETS[idx], SOUND_OFFSETS[idx + 1]);
			System.arraycopy(soundData, 0, _sound345Buffer, offset, SOUND_OFFSETS[idx + 1]);
			offset += SOUND_OFFSETS[idx + 1];
		}
	}

	/**
	 * Load players for sounds 6-12
	 */
	public static final void loadLateSounds()
	{
		// Unlike loadSounds, this opens and closes the resource itself.
		GameCanvas.openResource("/i");

		for (int i = 6; i < 13; i++)
		{
			int idx = i << 1;
			GameCanvas.readResource(SOUND_OFFSETS[idx], SOUND_OFFSETS[idx + 1]);
			_playerSounds[i] = createPlayer(idx, GameCanvas.resourceData, 0);
		}

		GameCanvas.closeResource();
	}

	/**
	 * Play a sound
	 * @param soundIndex sound index (0-12)
	 * @param loops loop count (0 = infinite)
	 */
	public static final void playSound(int soundIndex, int loops)
	{
		// Sound plays only when not muted and that option entry is 1; otherwise the current sound
		// is stopped.
		if (!Settings.muted && GameCanvas.options[2][0] == 1)
		{
			// While sound 2 is still playing, every request is ignored. Once it has stopped, its
			// player is dropped unless sound 2 itself is requested, so it is built again when next
			// needed.
			if (_soundPlaying == 2 && _playerSounds[2] != null)
			{
				if (_playerSounds[2].getState() == Player.STARTED)
				{
					return;
				}
				if (soundIndex != 2)
				{
					// Close and drop the player of sound 2
					_playerSounds[2].close();
					_playerSounds[2] = null;
				}
			}
			// Sound 12 likewise cannot be interrupted while it is playing.
			if (_soundPlaying == 12 && _playerSounds[12] != null && _playerSounds[12].getState() == Player.STARTED)
			{
				return;
			}

			_loopCount = loops;
			_sound_current = soundIndex;

			try
			{
				if (_soundPlaying != -1 && _playerSounds[_soundPlaying] != null)
				{
					_playerSounds[_soundPlaying].stop();
				}

				// A player is built on demand for a sound that has no player yet, also for the sound
				// played last once its player was dropped.
				if (_playerSounds[_sound_current] == null)
				{
					// Sounds 3-5 are built from the combined buffer, which starts at 13255, the offset
					// of sound 3; the others are read from the resource.
					if (_sound_current >= 3 && _sound_current < 6)
					{
						int totalOffset = SOUND_OFFSETS[_sound_current << 1] - 13255;
						_playerSounds[_sound_current] = createPlayer(_sound_current << 1, _sound345Buffer, totalOffset);
					}
					else
					{
						GameCanvas.openResource("/i");

						int idx = _sound_current << 1;
						GameCanvas.readResource(SOUND_OFFSETS[idx], SOUND_OFFSETS[idx + 1]);
						_playerSounds[_sound_current] = createPlayer(idx, GameCanvas.resourceData, 0);

						GameCanvas.closeResource();
					}

					if (_playerSounds != null)
					{
						if (_playerSounds[_sound_current] != null)
						{
							_playerSounds[_sound_current].realize();
						}
					}
				}

				if (_playerSounds[_sound_current].getState() == Player.UNREALIZED)
				{
					_playerSounds[_sound_current].realize();
				}
				if (_playerSounds[_sound_current].getState() == Player.REALIZED)
				{
					_playerSounds[_sound_current].prefetch();
				}
				if (_playerSounds[_sound_current].getState() == Player.STARTED)
				{
					_playerSounds[_sound_current].stop();
				}
				else
				{
					// A player that is not started is rewound so start plays from the beginning.
					_playerSounds[_sound_current].setMediaTime(0L);
				}
				// A loop count of 0 from callers maps to -1, which Player treats as looping
				// without end.
				if (_loopCount == 0)
				{
					_playerSounds[_sound_current].setLoopCount(-1);
				}
				else
				{
					_playerSounds[_sound_current].setLoopCount(_loopCount);
				}
				_playerSounds[_sound_current].start();
			}
			catch (Throwable t) {}
			// Recorded even when playback threw, so the next call stops this index.
			_soundPlaying = _sound_current;
		}
		else
		{
			stopCurrent();
		}
	}

	/**
	 * Stop the current sound
	 */
	public static final void halt()
	{
		stopCurrent();
	}

	/**
	 * Mute - stop the current sound
	 */
	public static final void mute()
	{
		stopCurrent();
	}

	/**
	 * Stop the currently playing sound
	 */
	public static final void stopCurrent()
	{
		try
		{
			if (_soundPlaying != -1 && _playerSounds[_soundPlaying] != null)
			{
				_playerSounds[_soundPlaying].stop();
			}
		}
		catch (MediaException e) {}
	}

	/**
	 * Recreate sound 12 player
	 */
	public static final void recreateSound(int soundIndex)
	{
		try
		{
			if (_playerSounds[12] != null)
			{
				// Close the old player before dropping it so its resources are released.
				if (_playerSounds[12].getState() != Player.CLOSED)
				{
					_playerSounds[12].close();
				}
				_playerSounds[12] = null;
			}
			GameCanvas.openResource("/i");
			int idx = 24;
			// Entry 24 (12 << 1) holds the offset of sound 12.
			GameCanvas.readResource(SOUND_OFFSETS[idx], SOUND_OFFSETS[idx + 1]);
			_playerSounds[12] = createPlayer(idx, GameCanvas.resourceData, 0);
			GameCanvas.closeResource();
		}
		catch (Exception e)
		{
			System.err.println("Error while recreateSound: " + e.toString() + " - sound index: " + 12);
		}
	}

	/**
	 * Close and clear all players except the first 6
	 */
	public static void clearPlayers()
	{
		int i = 13;
		// Post-decrement clears indices 12 down to 6; players 0-5 are kept.
		while (i-- > 6)
		{
			if (_playerSounds[i] != null)
			{
				_playerSounds[i].close();
			}
			_playerSounds[i] = null;
		}
	}

	/**
	 * Clear player at index 2
	 */
	public static void clearPlayerTwo()
	{
		_playerSounds[2] = null;
	}
}
