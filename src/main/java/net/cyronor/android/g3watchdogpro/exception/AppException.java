package net.cyronor.android.g3watchdogpro.exception;

import android.util.Log;

public class AppException extends RuntimeException {

  /**
   * Null, so passing it as the tag skips logging.
   */
  public static final String NO_TAG = null;

  public AppException() {
    super();
  }
  
  /**
   * Creates an application exception, wrapping it around some other exception, 
   * and logs its message as an error under the given tag (unless tag is {@link #NO_TAG}).
   */
  public AppException(Throwable cause, String tag, String msgFmt, Object... msgModel) {
    // For example, "Load failed" with an IOException("disk") gives "Load failed: IOException:
    // disk". A null cause throws NullPointerException here.
    super(String.format(msgFmt, msgModel) + ": " + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
    if (tag != NO_TAG) {
      // Logging happens in the constructor, so each exception is logged when it is created, even
      // if it is never thrown.
      Log.e(tag, this.getMessage());
    }
  }

  public AppException(String tag, String msgFmt, Object... msgModel) {
    super(String.format(msgFmt, msgModel));
    if (tag != NO_TAG) {
      Log.e(tag, this.getMessage());
    }
  }
  
}
