/*
 * Wraps a native object identifier behind a long handle, built from a predefined enum constant,
 * from an int array, or adopted from an existing handle. getRawValue reads the components back
 * through the native side. destroy releases the native object and zeroes the handle, and finalize
 * calls it so garbage collection frees any handle that was not destroyed explicitly.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

public class ObjectIdentifier {
  public ObjectIdentifier(long handle) {
    this.handle = handle;
  }

  /**
   * Each constant carries the int passed to the native CreateFromPredefined, and these numbers
   * match the e_ constants declared below.
   */
  public enum Predefined {
    ObjectIdentifier_common_name(0),
    ObjectIdentifier_surname(1),
    ObjectIdentifier_country_name(2),
    ObjectIdentifier_locality_name(3),
    ObjectIdentifier_state_or_province_name(4),
    ObjectIdentifier_organization_name(6),
    ObjectIdentifier_organizational_unit_name(7);

    private final int value;

    private Predefined(int value) {
      this.value = value;
    }

    public final int getValue() {
      return this.value;
    }
  }

  public static native void Destroy(long handle);

  public static native long CreateFromPredefined(Predefined predefined);

  public static native long CreateFromIntArr(int[] values);

  public static native int[] GetRawValue(long handle);

  private long handle;

  /**
   * The handle is read into a local and zeroed afterwards, so a second call, including the one
   * from finalize, does nothing.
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

  static public final int e_common_name = 0;
  static public final int e_surname = 1;
  static public final int e_country_name = 2;
  static public final int e_locality_name = 3;
  static public final int e_state_or_province_name = 4;
  static public final int e_street_address = 5;
  static public final int e_organization_name = 6;
  static public final int e_organizational_unit_name = 7;

  public long __GetHandle() {
    return this.handle;
  }

  public ObjectIdentifier(Predefined predefined) throws PDFNetException {
    this.handle = CreateFromPredefined(predefined);
  }

  public int[] getRawValue() throws PDFNetException {
    return GetRawValue(this.handle);
  }

  public ObjectIdentifier(int[] values) throws PDFNetException {
    this.handle = CreateFromIntArr(values);
  }
}
