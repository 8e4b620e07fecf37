/*
 * Unchecked exception thrown when a response has IsDone false or IsError true.
 */
package com.zalsanix.persistence.taxi.taxis.exception;

public class UnknownServerException extends RuntimeException {
    public UnknownServerException(String message) {
        super(message);
    }
}
