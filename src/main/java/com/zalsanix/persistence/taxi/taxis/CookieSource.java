/*
 * Supplies a cookie string; TaxisSession implements it and returns its stored cookie.
 */
package com.zalsanix.persistence.taxi.taxis;

public interface CookieSource {
    String getCookie();
}
