/*
 * Callback for the numeric dialog; it receives a non-empty entry of at most eight characters.
 */
package za.co.lannelor.util.input;

public interface NumberOnClickListener {

    void onClick(String number);

}
