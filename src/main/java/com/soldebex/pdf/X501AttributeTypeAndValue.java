/*
 * Wraps one native attribute of a distinguished name, giving its type identifier as a raw long and
 * its value as a string. destroy frees the handle at most once and finalize calls it.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

public class X501AttributeTypeAndValue {
  public X501AttributeTypeAndValue(long handle) {
    this.handle = handle;
  }

  public static native void Destroy(long handle);

  public static native long GetAttributeTypeOID(long handle);

  public static native String GetStringValue(long handle);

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

  /**
   * Returns the native result as a bare long, not as an ObjectIdentifier wrapper.
   */
  public long getAttributeTypeOID() throws PDFNetException {
    return GetAttributeTypeOID(this.handle);
  }

  public String getStringValue() throws PDFNetException {
    return GetStringValue(this.handle);
  }
}
