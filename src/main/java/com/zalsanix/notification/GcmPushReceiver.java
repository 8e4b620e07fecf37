/*
 * Receives push broadcasts, checks their "type", "message" and "object_id" extras, and hands a
 * valid push to ObjectsAvailabilityNotificationService under NEW_OBJECT_PUSH_BROADCAST_ACTION;
 * invalid pushes are logged and dropped. Only the types "action" and "offer" are accepted, mapping
 * to EVENT and OFFER, so MEMBER never comes from here.
 */
package com.zalsanix.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.commons.lang.StringUtils;

public class GcmPushReceiver extends BroadcastReceiver {

    private static final String TAG = "GcmPushReceiver";

    /**
     * Значение параметра типа объекта, который является событием
     */
    public static final String PUSH_EVENT_TYPE = "action";

    /**
     * Значение параметра типа объекта, который является предложением
     */
    public static final String PUSH_OFFER_TYPE = "offer";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String type = intent.getStringExtra("type");
        final String message = intent.getStringExtra("message");
        final String idStr = intent.getStringExtra("object_id");

        final ObjectType objectType = toObjectType(type);
        // isBlank rejects null, empty and whitespace-only values; an unknown type is logged once
        // by toObjectType and again here.
        if (null == objectType || StringUtils.isBlank(message) || StringUtils.isBlank(idStr)) {
            Log.w(TAG, "ignoring incorrect push intent: " + intent);
            return;
        }

        //после получения пуша запуск сервиса
        final Intent serviceIntent = new Intent(context, ObjectsAvailabilityNotificationService.class);
        serviceIntent.setAction(ObjectsAvailabilityNotificationService.NEW_OBJECT_PUSH_BROADCAST_ACTION);
        // ObjectType is an enum and therefore Serializable, so it travels as a serializable extra.
        serviceIntent.putExtra(ObjectsAvailabilityNotificationService.OBJECT_PUSH_TYPE_EXTRA, objectType);
        serviceIntent.putExtra(ObjectsAvailabilityNotificationService.OBJECT_PUSH_MESSAGE_EXTRA, message);
        // The id must be a decimal integer: "42" becomes 42, while text such as "abc" makes
        // parseInt throw NumberFormatException before the service is started.
        serviceIntent.putExtra(ObjectsAvailabilityNotificationService.OBJECT_PUSH_OBJECT_ID_EXTRA, Integer.parseInt(idStr));
        context.startService(serviceIntent);
        // Sets the result code passed back along an ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * The match is exact and case-sensitive, so "Offer" or null gives null.
     */
    private ObjectType toObjectType(String typeName) {
        final ObjectType objectType;
        if (PUSH_EVENT_TYPE.equals(typeName)) {
            objectType = ObjectType.EVENT;
        } else if (PUSH_OFFER_TYPE.equals(typeName)) {
            objectType = ObjectType.OFFER;
        } else {
            Log.w(TAG, "unsupported push object type: " + typeName);
            objectType = null;
        }
        return objectType;
    }
}
