/*
 * Callback for stream frame events, each keyed by stream id: headers, end of headers, data and
 * stream reset.
 */
package com.talnolio.jrebel.android.studio;

import java.io.IOException;
import java.util.List;

public interface FrameListener {

  /**
   * Accepts every event by returning true and ignores resets; for data it skips the byteCount
   * payload bytes instead of reading them.
   */
  FrameListener NO_OP = new FrameListener() {

    @Override
    public boolean onHeaders(int streamId, List<Header2> requestHeaders) {
      return true;
    }

    @Override
    public boolean onHeadersEnd(int streamId, List<Header2> responseHeaders, boolean reset) {
      return true;
    }

    @Override
    public boolean onData(int streamId, DataSource data, int byteCount, boolean inFinished) throws IOException {
      data.skip(byteCount);
      return true;
    }

    @Override
    public void onRstStream(int streamId, ErrorCode errorCode) {
    }
  };

  boolean onHeaders(int streamId, List<Header2> requestHeaders);

  boolean onHeadersEnd(int streamId, List<Header2> responseHeaders, boolean reset);

  boolean onData(int streamId, DataSource data, int byteCount, boolean inFinished) throws IOException;

  void onRstStream(int streamId, ErrorCode errorCode);
}
