/*
 * Declares an empty abstract class with no fields or methods.
 */
package za.co.lannelor.services;

public abstract class DownloadNotificationManager$$ExternalSyntheticApiModelOutline0 {
}
