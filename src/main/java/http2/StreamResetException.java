/*
 * Reports a stream reset as an IOException; the ErrorCode appears in the message and is kept in a
 * public field.
 */
package http2;

import java.io.IOException;

import okhttp3.internal.http2.ErrorCode;

public final class StreamResetException extends IOException {
   public final ErrorCode errorCode;

   public StreamResetException(ErrorCode errorCode) {
      super("stream was reset: " + errorCode);
      this.errorCode = errorCode;
   }

}
