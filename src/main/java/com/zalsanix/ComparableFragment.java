/*
 * Lets navigation treat two fragment instances as showing the same content.
 */
package com.zalsanix;

public interface ComparableFragment
{
    boolean isSameContent(ComparableFragment otherFragment);
}
