/*
 * Callback for the text dialog; it receives whatever was typed, possibly an empty string.
 */
package za.co.lannelor.util.input;

public interface TextOnClickListener {

    void onClick(String text);

}
