package com.alletec.doris.ext.imadai;

/** Hooks the {@link ExoDorisImaDaiPlayer} calls on its {@link ExoDorisImaDaiWrapper}. */
interface ExoDorisImaDaiPlayerCallback {

  /**
   * Called with the timed user text (ID3 TXXX frames, emsg messages) the player met in the stream.
   *
   * @param userText the user text
   */
  void onUserTextReceived(String userText);

  /**
   * Called in place of the player's own seek.
   *
   * @param windowIndex the window to seek in
   * @param targetPositionMs the target position in the timeline, in milliseconds
   */
  void onSeek(int windowIndex, long targetPositionMs);
}
