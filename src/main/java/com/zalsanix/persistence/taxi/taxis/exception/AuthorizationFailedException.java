/*
 * Unchecked exception that GetCookieTask throws when the login response carries no Set-Cookie
 * header.
 */
package com.zalsanix.persistence.taxi.taxis.exception;

public class AuthorizationFailedException extends RuntimeException {
    public AuthorizationFailedException(String message) {
        super(message);
    }
}
