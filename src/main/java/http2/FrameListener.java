/*
 * Defines the callbacks for HTTP/2 stream events: request headers, response headers, data and
 * reset, each keyed by stream id. A shared no-op listener returns true from every boolean
 * callback, ignores resets, and still reads past each data payload so the source stays aligned.
 * The companion holder has no members; its public constructor only delegates to the private one.
 */
package http2;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;

public interface FrameListener {

   boolean onRequestHeaders(int streamId, List<Header> requestHeaders);

   boolean onResponseHeaders(int streamId, List<Header> responseHeaders, boolean inFinished);

   /**
    * An implementation is handed byteCount payload bytes on source; the no-op listener consumes
    * exactly that many.
    */
   boolean onData(int streamId, okio.BufferedSource source, int byteCount, boolean inFinished) throws IOException;

   void onReset(int streamId, ErrorCode errorCode);

   public static final ListenerCompanion companion = new ListenerCompanion(null);

   /**
    * One stateless instance, reused by every caller.
    */
   public static final FrameListener noOpListener = new ListenerCompanion.NoOpListener();

   public static final class ListenerCompanion {

      private ListenerCompanion() {}

      /**
       * The marker is ignored; companion is built by passing null here.
       */
      public ListenerCompanion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
         this();
      }

      // Accepts everything and skips over incoming data.
      private static final class NoOpListener implements FrameListener {

         @Override
         public boolean onRequestHeaders(int streamId, List<Header> requestHeaders) {
            return true;
         }

         @Override
         public boolean onResponseHeaders(int streamId, List<Header> responseHeaders, boolean inFinished) {
            return true;
         }

         @Override
         public boolean onData(int streamId, okio.BufferedSource source, int byteCount, boolean inFinished) throws IOException {
            // okio's skip throws EOFException if the source ends before byteCount bytes are read.
            source.skip(byteCount);
            return true;
         }

         @Override
         public void onReset(int streamId, ErrorCode errorCode) {
         }
      }

   }

}
