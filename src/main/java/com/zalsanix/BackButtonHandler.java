/*
 * Lets a handler take a back press, returning true when it used it.
 */
package com.zalsanix;

public interface BackButtonHandler
{
    boolean onBackButtonPressed();
}
