/*
 * Loads each sound file in soundFiles from the /bin/ resource folder into a realized and
 * prefetched MMAPI Player when a SoundManager is constructed. The players are held in static
 * fields, so play and playLooped work through static calls once an instance exists. Before a new
 * sound starts, replayTrack stops whichever sound is playing. Track 2 is closed and rebuilt after
 * each stop, so that it can be started again. Nothing plays while GameScreen.soundOn is false.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * sound playback 
 */
public final class SoundManager {
  // sound files
  public static final String[] soundFiles = {"se_hit2.amr",
                                             "se_swing1.amr",
                                             "LEGEND11.MID"};

  /**
   * Valid sound ids run from 0 to soundCount - 1, and playLooped checks each id against that
   * range.
   */
  public static final int soundCount = soundFiles.length;

  // loaded sound players
  public static Player[] players;
  /**
   * Set by playLooped to the last player it started, so that replayTrack knows what to stop.
   */
  public static Player currentPlayer;


  public SoundManager() {
    loadPlayers();
  }

  /**
   * Maps a file extension, in any case, to the content type that Manager.createPlayer needs; an
   * unknown extension gives an empty string.
   */
  private static String mimeType(String ext) {
    ext = ext.toLowerCase();
    if (ext.equals("amr")) return "audio/amr";
    if (ext.equals("mid")) return "audio/midi";
    if (ext.equals("wav")) return "audio/x-wav";
    return "";
  }

  /**
   * 加载所有播放器
   */
  public final void loadPlayers() {
    try {
      // The first exception ends the loop, so every slot after the failing file stays null;
      // playLooped skips null slots.
      players = new Player[soundCount];
      Object object = null;
      for (int i = 0; i < soundCount; i++) {
        InputStream is = getClass().getResourceAsStream("/bin/" + soundFiles[i]);
        players[i] = Manager.createPlayer(is,
                                     mimeType(soundFiles[i].substring(soundFiles[i].lastIndexOf('.') + 1)));
        players[i].realize();
        players[i].prefetch();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Play sound
   */
  public static final void play(int soundId) {
    playLooped(soundId, 1);
  }

  /**
   * Play sound looped
   */
  public static final void playLooped(int soundId, int loops) {
    if (!GameScreen.soundOn) {
      return;
    }
    // Does nothing for an id outside the range, or before loadPlayers has filled the array.
    if (0 <= soundId && soundId <= soundCount - 1 && players != null &&
        players[soundId] != null) {
      replayTrack();
      try {
        currentPlayer = players[soundId];
        currentPlayer.setLoopCount(loops);
        currentPlayer.start();
      } catch (Exception ex) {}
    }
  }

  /**
   * Stops the current player if it is playing; the music track is
   * rebuilt so it can be started again
   */
  public static final void replayTrack() {
    try {
      // 400 is Player.STARTED, so only a player that is running right now is stopped.
      if (currentPlayer != null && currentPlayer.getState() == 400) {
        currentPlayer.stop();
        if (currentPlayer.equals(players[2])) {
          currentPlayer.deallocate();
          currentPlayer.close();
          currentPlayer = null;
          // Runs inside a static method, where no instance is available, so a String's class loads
          // the resource by its absolute path.
          InputStream is = "".getClass().
                           getResourceAsStream("/bin/" + soundFiles[2]);
          players[2] = Manager.createPlayer(is,
                                       mimeType(soundFiles[2].substring(soundFiles[2].lastIndexOf('.') + 1)));
          players[2].realize();
          players[2].prefetch();
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
