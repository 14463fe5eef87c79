/*
 * Callback that receives the guid of a clicked journal highlight.
 */
package za.co.lannelor.ui.journal;

public interface ClickCatcherInterface
{
    void highlightClickedWithID(String guid);
}
