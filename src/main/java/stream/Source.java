package stream;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okio.Buffer;
import okio.Timeout;

/**
 * Supplies a stream of bytes.
 */
public interface Source extends Closeable {
  /**
   * Reads up to {@code byteCount} bytes from this source into {@code sink} and returns the
   * number of bytes read.
   */
  @SuppressWarnings("Duplicates")
  long read(Buffer sink, long byteCount) throws EOFException, InterruptedIOException, ProtocolException;

  /** Returns the timeout for this source. */
  Timeout timeout();

  /** Releases the resources held by this source. */
  @Override
  void close() throws IOException;
}
