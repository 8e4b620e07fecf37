/*
 * Date patterns for the web service and for display, in SimpleDateFormat syntax.
 */
package com.zalsanix.persistence.ws;

public interface Formats {

    public static final String WS_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    public static final String WS_DATE_FORMAT = "yyyy-MM-dd";

    public static final String UI_DATE_TIME_FORMAT = "dd.MM.yy / HH:mm";

    public static final String UI_DATE_FORMAT = "dd.MM.yy";


}
