/*
 * An AppException with a fixed message, logged under the tag unless NO_TAG.
 */
package net.cyronor.android.g3watchdogpro.exception;

public final class NotImplementedException extends AppException {
  
  public NotImplementedException(String tag) {
    super(tag, "Method should be implemented by derived classes");
  }
  
}
