import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet started in MicroEmulator, and its sound jobs
 */
public final class MainMidletTest
{
	/** MainMidlet's players */
	private static Player[] players;

	/** The players as loading left them */
	private static Player[] loaded;

	/**
	 * Start MainMidlet in the headless emulator once, and wait until its sounds are loaded
	 */
	@BeforeClass
	public static void startMidlet() throws Exception
	{
		if (players != null)
		{
			return;
		}
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "MainMidlet"});
		Field field = MainMidlet.class.getDeclaredField("_playerSounds");
		field.setAccessible(true);
		players = (Player[])field.get(null);
		for (int i = 0; i < 300 && players[12] == null; i++)
		{
			Thread.sleep(100);
		}
		loaded = players.clone();
	}

	/**
	 * The canvas is shown and loading left players for sounds 0-2 and 6-12 only
	 */
	@Test
	public void startShowsCanvasAndLoadsSounds()
	{
		assertSame(MainMidlet._canvas, MainMidlet._display.getCurrent());
		for (int i = 0; i < 13; i++)
		{
			assertEquals("player " + i, i < 3 || i > 5, loaded[i] != null);
		}
	}

	/**
	 * Sound 3, built from the combined buffer, starts; the next sound stops it and plays without end
	 */
	@Test
	public void playStartsAndReplaces()
	{
		MainMidlet.playSound(3, 1);
		assertEquals(Player.STARTED, players[3].getState());
		MainMidlet.playSound(4, 0);
		assertEquals(Player.PREFETCHED, players[3].getState());
		assertEquals(Player.STARTED, players[4].getState());
		MainMidlet.halt();
	}

	/**
	 * Sound 2 is not interrupted; once ended it is dropped and a new player starts on request
	 */
	@Test
	public void soundTwoHoldsThenRebuilds() throws Exception
	{
		MainMidlet.playSound(2, 1);
		Player two = players[2];
		MainMidlet.playSound(0, 1);
		assertEquals(Player.STARTED, two.getState());
		assertNotEquals(Player.STARTED, players[0].getState());
		for (int i = 0; i < 100 && two.getState() == Player.STARTED; i++)
		{
			Thread.sleep(50);
		}
		MainMidlet.playSound(3, 1);
		assertNull(players[2]);
		assertEquals(Player.STARTED, players[3].getState());
		MainMidlet.playSound(2, 1);
		assertEquals(Player.STARTED, players[2].getState());
		MainMidlet.halt();
	}

	/**
	 * Muted, or with the sound option off, a request stops the current sound and starts none
	 */
	@Test
	public void mutedOrOptionOffStops()
	{
		try
		{
			MainMidlet.playSound(5, 0);
			Settings.muted = true;
			MainMidlet.playSound(1, 0);
			assertEquals(Player.PREFETCHED, players[5].getState());
			Settings.muted = false;
			MainMidlet.playSound(5, 0);
			assertEquals(Player.STARTED, players[5].getState());
			GameCanvas.options[2][0] = 0;
			MainMidlet.playSound(1, 0);
			assertEquals(Player.PREFETCHED, players[5].getState());
			assertNotEquals(Player.STARTED, players[1].getState());
		}
		finally
		{
			Settings.muted = false;
			GameCanvas.options[2][0] = 1;
		}
	}

	/**
	 * halt and mute stop the current sound
	 */
	@Test
	public void haltAndMuteStop()
	{
		MainMidlet.playSound(4, 0);
		MainMidlet.halt();
		assertEquals(Player.PREFETCHED, players[4].getState());
		MainMidlet.playSound(4, 0);
		assertEquals(Player.STARTED, players[4].getState());
		MainMidlet.mute();
		assertEquals(Player.PREFETCHED, players[4].getState());
	}

	/**
	 * recreateSound builds a new player 12 and closes the old one
	 */
	@Test
	public void recreateSoundReplacesTwelve()
	{
		MainMidlet.recreateSound(12);
		Player old = players[12];
		MainMidlet.recreateSound(12);
		assertNotNull(players[12]);
		assertNotSame(old, players[12]);
		assertEquals(Player.CLOSED, old.getState());
	}

	/**
	 * clearPlayers drops players 6-12 and keeps 0-5, and a dropped sound starts on its next
	 * request, also the one played last; clearPlayerTwo drops player 2
	 */
	@Test
	public void clearPlayersDropsLateSounds()
	{
		MainMidlet.playSound(7, 1);
		Player[] kept = new Player[6];
		System.arraycopy(players, 0, kept, 0, 6);
		MainMidlet.clearPlayers();
		for (int i = 0; i < 13; i++)
		{
			assertEquals("player " + i, i < 6 ? kept[i] : null, players[i]);
		}
		MainMidlet.playSound(7, 1);
		assertEquals(Player.STARTED, players[7].getState());
		MainMidlet.halt();
		MainMidlet.clearPlayerTwo();
		assertNull(players[2]);
	}
}
