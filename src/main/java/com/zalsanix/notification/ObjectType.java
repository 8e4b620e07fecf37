/*
 * Kinds of object a push can announce; GcmPushReceiver produces only EVENT and OFFER.
 */
package com.zalsanix.notification;

public enum ObjectType {
    EVENT,
    OFFER,
    MEMBER
}
