/*
 * Holds the native result of a timestamping test behind a long handle and exposes a status flag, a
 * text string and, when present, a response verification result. destroy frees the handle once and
 * finalize calls it.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

public class TimestampingTestResult {
  public TimestampingTestResult(long handle) {
    this.handle = handle;
  }

  public static native void Destroy(long handle);

  public static native boolean GetStatus(long handle);

  public static native String GetString(long handle);

  public static native boolean HasResponseVerificationResult(long handle);

  public static native long GetResponseVerificationResult(long handle);

  private long handle;

  /**
   * Zeroing the handle after Destroy keeps a later call or finalize from freeing it twice.
   */
  public void destroy() throws PDFNetException {
    long current = this.handle;
    if (current != 0) {
      Destroy(current);
      this.handle = 0;
    }
  }

  public void finalize() throws Throwable {
    destroy();
  }

  public long __GetHandle() {
    return this.handle;
  }

  public boolean getStatus() throws PDFNetException {
    return GetStatus(this.handle);
  }

  public String getString() throws PDFNetException {
    return GetString(this.handle);
  }

  public boolean hasResponseVerificationResult() throws PDFNetException {
    return HasResponseVerificationResult(this.handle);
  }

  /**
   * This wraps whatever handle comes back without checking hasResponseVerificationResult, and each
   * call builds a new wrapper with its own lifetime.
   */
  public EmbeddedTimestampVerificationResult getResponseVerificationResult() throws PDFNetException {
    return new EmbeddedTimestampVerificationResult(GetResponseVerificationResult(this.handle));
  }
}
