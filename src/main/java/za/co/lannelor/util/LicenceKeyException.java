/*
 * Checked exception that pairs a message with a LicenceUtil request status, which callers read
 * from the public final field or getStatus.
 */
package za.co.lannelor.util;

public class LicenceKeyException extends Exception {

    public final LicenceUtil.LICENCE_REQUEST_STATUS status;

    public LicenceKeyException(String message, LicenceUtil.LICENCE_REQUEST_STATUS status) {
        super(message);
        this.status = status;
    }

    public LicenceUtil.LICENCE_REQUEST_STATUS getStatus() {
        return status;
    }
}
