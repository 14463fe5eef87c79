/**
 * Stand-in for Freshchat's MethodNotAllowedException (Freshchat is not served here): the checked
 * exception its user calls declare.
 */
package com.freshchat.consumer.sdk.exception;

public class MethodNotAllowedException extends Exception {

    public MethodNotAllowedException(String message) {
        super(message);
    }
}
