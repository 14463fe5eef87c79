/*
 * Wraps a native distinguished name and looks up attributes in it by ObjectIdentifier, passing
 * both handles to the native side. It can also list every attribute as X501AttributeTypeAndValue
 * wrappers. destroy frees the handle once and finalize calls it.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

public class X501DistinguishedName {
  public X501DistinguishedName(long handle) {
    this.handle = handle;
  }

  public static native void Destroy(long handle);

  public static native boolean HasAttribute(long handle, long identifierHandle);

  public static native String[] GetStringValuesForAttribute(long handle, long identifierHandle);

  public static native long[] GetAllAttributesAndValues(long handle);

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
   * The identifier should still hold its handle, because after its destroy __GetHandle returns
   * zero and that zero is passed on.
   */
  public boolean hasAttribute(ObjectIdentifier objectIdentifier) throws PDFNetException {
    return HasAttribute(this.handle, objectIdentifier.__GetHandle());
  }

  public String[] getStringValuesForAttribute(ObjectIdentifier objectIdentifier) throws PDFNetException {
    return GetStringValuesForAttribute(this.handle, objectIdentifier.__GetHandle());
  }

  /**
   * Each returned handle gets its own wrapper, in the same order, and an empty native array gives
   * an empty result.
   */
  public X501AttributeTypeAndValue[] getAllAttributesAndValues() throws PDFNetException {
    long[] handles = GetAllAttributesAndValues(this.handle);
    X501AttributeTypeAndValue[] values = new X501AttributeTypeAndValue[handles.length];
    for (int i = 0; i < handles.length; i++) {
      values[i] = new X501AttributeTypeAndValue(handles[i]);
    }
    return values;
  }
}
