/*
 * Plays bundled audio through static players. The constructor that takes resource paths stores
 * them, builds a MIDI player from the first path and a WAV player from the second, and registers
 * this instance as their listener. playTrack starts one of these players. The listener callbacks
 * maintain the shared playing flag, which blocks new starts while a player is reported as started.
 * The stop methods stop any started player and rewind it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer implements PlayerListener
{
	/**
	 * playTrack dereferences this array, so the constructor that takes paths must run before any
	 * track is played.
	 */
	private static String resourcePaths[] = null;
	private static Player midiPlayer;
	private static Player wavPlayer;
	private static Player extraPlayer;
	/**
	 * There is one flag for all players: a STARTED event from any player sets it, and an end,
	 * stop, error or close event from any player clears it.
	 */
	private static boolean playing = false;

	MusicPlayer()
	{
	}

	MusicPlayer(String resourcePaths[])
	{
		this.resourcePaths = resourcePaths;
		loadPlayers();
	}

	public final void loadPlayers()
	{
		try
		{
			// Failures are swallowed, so a missing resource leaves this player or the later one
			// unassigned, and playTrack then silently does nothing for it.
			midiPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(resourcePaths[0]), "audio/midi");
			midiPlayer.addPlayerListener(this);
			wavPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(resourcePaths[1]), "audio/wav");
			wavPlayer.addPlayerListener(this);
		}
		catch (Throwable t)
		{ }
	}

	public static final void playTrack(int id)
	{
		// Ids 1 to 5 all start the same WAV player; playing is only updated by playerUpdate.
		if ((playing == true) || (id < 0) || (id >= resourcePaths.length))
		{
			return;
		}

		try
		{
			// Example: with four paths, id 3 passes the bounds check and starts the WAV player,
			// while id 4 is rejected before reaching the switch.
			switch(id)
			{
			case 0:
				midiPlayer.start();
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				wavPlayer.start();
				break;
			default:
				break;
			}
		}
		catch (Throwable t)
		{ }
	}

	/**
	 * Synchronized on the class together with stopAll, so the two stop routines never interleave.
	 */
	public final static synchronized void stopMidi()
	{
		if ((midiPlayer != null) && (midiPlayer.getState() == Player.STARTED))
		{
			try
			{
				midiPlayer.stop();
				// Rewinds to media time 1 so the next start begins near the start of the track
				// rather than where it stopped.
				midiPlayer.setMediaTime(1L);
			}
			catch (Exception error)
			{}
		}
	}

	public final static synchronized void stopAll()
	{
		if ((midiPlayer != null) && (midiPlayer.getState() == Player.STARTED))
		{
			try
			{
				midiPlayer.stop();
				midiPlayer.setMediaTime(1L);
			}
			catch (Exception error)
			{}
		}

		if ((wavPlayer != null) && (wavPlayer.getState() == Player.STARTED))
		{
			try
			{
				wavPlayer.stop();
				wavPlayer.setMediaTime(1L);
			}
			catch (Exception error)
			{}
		}

		if ((extraPlayer != null) && (extraPlayer.getState() == Player.STARTED))
		{
			try
			{
				extraPlayer.stop();
				extraPlayer.setMediaTime(1L);
			}
			catch (Exception error)
			{ }
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if (event.equals(PlayerListener.END_OF_MEDIA) ||
				event.equals(PlayerListener.STOPPED) ||
				event.equals(PlayerListener.ERROR) ||
				event.equals(PlayerListener.CLOSED))
		{
			playing = false;
		}
		else if (event.equals(PlayerListener.STARTED))
		{
			playing = true;
		}
	}
}
