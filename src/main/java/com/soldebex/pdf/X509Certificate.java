/*
 * Wraps a native X.509 certificate and reads its fields through static native calls keyed by the
 * handle. Issuer and subject come back as X501DistinguishedName wrappers and extensions as an
 * array of X509Extension. The serial number and encoded data come back as int arrays, and the
 * validity bounds as epoch time values. destroy frees the handle once and finalize calls it.
 */
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;

public class X509Certificate {
  public X509Certificate(long handle) {
    this.handle = handle;
  }

  public static native void Destroy(long handle);

  public static native long GetIssuerField(long handle);

  public static native long GetSubjectField(long handle);

  public static native long GetNotBeforeEpochTime(long handle);

  public static native long GetNotAfterEpochTime(long handle);

  public static native int GetRawX509VersionNumber(long handle);

  public static native int[] GetSerialNumber(long handle);

  public static native String GetFingerprint(long handle, int algorithm);

  public static native int[] GetData(long handle);

  public static native String ToString(long handle);

  public static native long[] GetExtensions(long handle);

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
   * Each call builds a new wrapper around the handle the native side returns, so callers hold and
   * destroy each one separately.
   */
  public X501DistinguishedName getIssuerField() throws PDFNetException {
    return new X501DistinguishedName(GetIssuerField(this.handle));
  }

  public X501DistinguishedName getSubjectField() throws PDFNetException {
    return new X501DistinguishedName(GetSubjectField(this.handle));
  }

  public int getRawX509VersionNumber() throws PDFNetException {
    return GetRawX509VersionNumber(this.handle);
  }

  public long getNotBeforeEpochTime() throws PDFNetException {
    return GetNotBeforeEpochTime(this.handle);
  }

  public long getNotAfterEpochTime() throws PDFNetException {
    return GetNotAfterEpochTime(this.handle);
  }

  public int[] getSerialNumber() throws PDFNetException {
    return GetSerialNumber(this.handle);
  }

  /**
   * Without an argument the fingerprint is computed with DigestAlgorithm.e_sha256.
   */
  public String getFingerprint() throws PDFNetException {
    return getFingerprint(DigestAlgorithm.e_sha256);
  }

  public String getFingerprint(DigestAlgorithm algorithm) throws PDFNetException {
    return GetFingerprint(this.handle, algorithm.a);
  }

  public int[] getData() throws PDFNetException {
    return GetData(this.handle);
  }

  /**
   * This overrides Object.toString, so printing or concatenating the certificate calls into the
   * native side.
   */
  public String toString() {
    return ToString(this.handle);
  }

  /**
   * Each handle is wrapped in order, and an empty native array yields an empty array.
   */
  public X509Extension[] getExtensions() throws PDFNetException {
    long[] handles = GetExtensions(this.handle);
    X509Extension[] extensions = new X509Extension[handles.length];
    for (int i = 0; i < handles.length; i++) {
      extensions[i] = new X509Extension(handles[i]);
    }
    return extensions;
  }
}
