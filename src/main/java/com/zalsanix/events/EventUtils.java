/*
 * Dims rows of past events to half opacity and shows future ones fully opaque.
 */
package com.zalsanix.events;

import android.view.View;

import com.zalsanix.model.Event;
import com.zalsanix.utils.Utils;

public class EventUtils {
  public static void setEventViewAlpha(View itemView, Event event) {
    Utils.setViewAlpha(itemView, event.isInFuture() ? 1f : 0.5f);
  }
}
