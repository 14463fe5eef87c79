package za.co.lannelor.ui.reader.dialogs;

import za.co.lannelor.domain.Location;

/**
 * Receives the location of the table of contents entry the user chose.
 */
public interface TOCActions {
    void onTocSelected(Location location);
}
