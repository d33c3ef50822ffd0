package stream;

import java.io.Closeable;
import java.io.Flushable;

import okio.Buffer;
import okio.Timeout;

/**
 * Receives a stream of bytes.
 */
public interface Sink extends Closeable, Flushable {
  /** Writes {@code byteCount} bytes from {@code source} to this sink. */
  @SuppressWarnings("Duplicates")
  void write(Buffer source, long byteCount) ;

  /** Pushes all buffered bytes to their final destination. */
  @Override
  void flush();

  /** Returns the timeout for this sink. */
  Timeout timeout();

  /** Releases the resources held by this sink. */
  @Override
  void close();
}
