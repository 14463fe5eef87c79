/*
 * Wraps one native certificate extension and exposes its critical flag, its identifier as a raw
 * long, its data as an int array and a text form. destroy frees the handle once and finalize calls
 * it.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

public class X509Extension {
  public X509Extension(long handle) {
    this.handle = handle;
  }

  public static native void Destroy(long handle);

  public static native boolean IsCritical(long handle);

  public static native long GetObjectIdentifier(long handle);

  public static native int[] GetData(long handle);

  public static native String ToString(long handle);

  private long handle;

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

  public boolean isCritical() throws PDFNetException {
    return IsCritical(this.handle);
  }

  public long getObjectIdentifier() throws PDFNetException {
    return GetObjectIdentifier(this.handle);
  }

  public int[] getData() throws PDFNetException {
    return GetData(this.handle);
  }

  /**
   * This overrides Object.toString, so concatenating an extension into a string also goes through
   * the native call.
   */
  public String toString() {
    return ToString(this.handle);
  }
}
