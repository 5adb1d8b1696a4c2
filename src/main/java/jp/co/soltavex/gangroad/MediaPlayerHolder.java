/*
 * Mutable holder pairing a MediaPlayer with a source string; both getters return null until the
 * matching setter is called.
 */
package jp.co.soltavex.gangroad;

import android.media.MediaPlayer;

public class MediaPlayerHolder
{
  private MediaPlayer player;
  private String source;

  public void setPlayer(MediaPlayer p)
  {
    this.player = p;
  }

  public MediaPlayer getPlayer() {
    return this.player;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getSource() {
    return this.source;
  }
}
