/*
 * Declares an empty abstract class, with no members, in the reader package.
 */
package za.co.lannelor.ui.reader;

public abstract class ReaderEpubActivityApiModelOutline {
}
