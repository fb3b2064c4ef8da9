/*
 * Plays sound effects and music through one shared MIDP Player, loading each clip as the resource
 * soundNames[sound] plus the extension the constructor picks from the MIME type. play starts a
 * clip only when its channel's flag is on, and stop releases the player. The static flags sfxOn
 * and musicOn are never left both true by the toggles.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements GameConstants
{

	private static SoundPlayer instance = null;
	public static boolean sfxOn = false;
	public static boolean musicOn = false;
	private static int currentSound = -1;
	private String mimeType = "";
	private String fileExtension = "";
	private Player player = null;

	public SoundPlayer(String type)
	{
		instance = this;
		mimeType = type;
		// Any other MIME type leaves the extension empty.
		if(mimeType.equals("audio/x-wav"))
		{
			fileExtension = ".wav";
		} else
		if(mimeType.equals("audio/midi"))
		{
			fileExtension = ".mid";
		} else
		if(mimeType.equals("audio/amr"))
		{
			fileExtension = ".amr";
		}
	}

	public final void play(int channel, int sound, int loopCount)
	{
		// channel: 0 for sound effects, 1 for music
		if(channel==0 && SoundPlayer.sfxOn || channel==1 && SoundPlayer.musicOn){
	
			// currentSound is static and holds the last sound requested, so asking again for the
			// same sound keeps the existing player.
			if(sound != currentSound)
			{
				stop();
			}

			if(player == null)
			{
				currentSound = sound;
				if(sound != currentSound)
				{
					currentSound = sound;
				}

				try
				{	

					player = Manager.createPlayer(instance.getClass().getResourceAsStream(soundNames[sound] + fileExtension), mimeType);
				}
				catch(Exception exception)
				{
					exception.printStackTrace();
				}
				if(player != null)
				{
					// The recursive call finds player set and sound equal to currentSound, so it
					// goes straight to the start path below and recurses no further.
					play(channel,sound,loopCount);
				}
				return;
			}

			try
			{
				// A sound already playing is not restarted.
				if(player.getState() != Player.STARTED)
				{
					player.realize();
					player.prefetch();
					if(loopCount != 0)
					{
						player.setLoopCount(loopCount);
					}
					player.setMediaTime(0L);
					player.start();
				}
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		}
	}

	public final void stop()
	{
		
		try
		{
			if(player != null)
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
				Painter.collectGarbage();
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public final void toggleSfx()
	{
		if(sfxOn)
		{
			stop();
			sfxOn = false;
			
			
		} else
		{
			// Switching a channel on stops whatever is playing and turns the other channel off.
			sfxOn = true;
			stop();
			musicOn = false;
		}
	}

	public final void toggleMusic()
	{
		if(musicOn)
		{
			stop();
			musicOn = false;
		} else
		{
			musicOn = true;
			stop();
			sfxOn = false;
		}
	}
}
