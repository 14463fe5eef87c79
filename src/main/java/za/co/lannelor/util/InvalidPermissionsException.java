package za.co.lannelor.util;

/**
 * Raised when a document cannot be opened with the keys the user holds.
 */
public class InvalidPermissionsException extends Exception {

    public InvalidPermissionsException(String message) {
        super(message);
    }
}
