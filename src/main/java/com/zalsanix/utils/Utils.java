/*
 * Static helpers used around the app: a connectivity check and a TCP reachability probe of the
 * configured service, storage of the card number and last e-mail in the private preferences file
 * LuxuryUtils also uses, branches by API level for alpha, backgrounds, layout listeners and the
 * clipboard, choice of a Russian-style plural template, a brief screen wake-up and release of the
 * database helper.
 */
package com.zalsanix.utils;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;

import com.zalsanix.R;
import com.zalsanix.TabsFragmentActivity;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Utils {

    private static final String CARD_NUMBER_KEY = "cardNumber";

    private static final String LAST_ENTERED_EMAIL_KEY = "lastEnteredEmail";

    private static final Pattern URL_PATTERN = Pattern.compile("(http|https)://([\\d\\.\\w]+)(:(\\d+))?.*");

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    private static boolean isNetworkConnected(Context context) {
        // check connection to Internet
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as not connected.
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Blocks the calling thread for up to the configured connect timeout. Returns false at once
     * without a network, and throws RuntimeException if the service_url resource does not match
     * URL_PATTERN.
     */
    public static boolean isServerAvailable(Context context) {
        if (!isNetworkConnected(context)) {
            return false;
        } else {
            String serviceUrl = context.getResources().getString(R.string.service_url);
            Matcher matcher = URL_PATTERN.matcher(serviceUrl);
            if (!matcher.matches()) {
                throw new RuntimeException("service url is incorrect");
            }
            String ip = matcher.group(2);
            String portString = matcher.group(4);
            // Without a port, the scheme's default is used: 80 for http, 443 for https.
            int port = "https".equals(matcher.group(1)) ? 443 : 80;
            if (portString != null) {
                port = Integer.parseInt(portString);
            }
            int timeOutSeconds = context.getResources().getInteger(R.integer.connect_timeout_seconds);
            // The resource is in seconds, e.g. 15 gives 15000 ms.
            int timeoutMillis = timeOutSeconds * 1000;
            return isHostReachable(ip, port, timeoutMillis);
        }
    }

    /**
     * Any failure, such as an unresolvable host, a refusal or a timeout, yields false; the socket
     * is closed whether or not the connect succeeded.
     */
    private static boolean isHostReachable(String ip, int port, int timeoutMillis) {
        try {
            SocketAddress socketAddress = new InetSocketAddress(ip, port);
            Socket sock = new Socket();
            try {
                sock.connect(socketAddress, timeoutMillis);
            } finally {
                try {
                    sock.close();
                } catch (IOException ignored) {
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Carriage returns go first, so "a\r\nb" becomes "a / b" with one separator, not two.
     */
    public static String slashSeparateNewLines(String string) {
        String result = string.replace("\r", "");
        result = result.replace("\n", " / ");

        return result;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, as
        // startActivity requires.
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return !infos.isEmpty();
    }

    public static int getNumCores() {
        class CpuFilter implements FileFilter {

            @Override
            public boolean accept(File pathname) {
                // The whole name must match, so cpu0 and cpu7 count but cpufreq and cpuidle do
                // not.
                if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }

        }

        // If the directory cannot be listed, listFiles returns null and the resulting
        // NullPointerException is caught, giving 1.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            // Default to return 1 core
            return 1;
        }
    }

    /**
     * The file name is the TabsFragmentActivity class name, so all preferences in this class and
     * in LuxuryUtils share one file.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(TabsFragmentActivity.class.getName(), Context.MODE_PRIVATE);
    }

    public static void setCardNumber(Context context, int cardNumber) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(CARD_NUMBER_KEY, cardNumber);
        editor.commit();
    }

    public static int getCardNumber(Context context) {
        // -1 means no card number has been stored.
        return getDefaultSharedPreferences(context).getInt(CARD_NUMBER_KEY, -1);
    }

    /**
     * Before Honeycomb View has no setAlpha, so a zero-length animation with fillAfter holds the
     * alpha on screen.
     */
    public static void setViewAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } else {
            view.setAlpha(alpha);
        }
    }

    /**
     * Below Jelly Bean only the older method name exists.
     */
    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeGlobalOnLayoutListener(listener);
        } else {
            observer.removeOnGlobalLayoutListener(listener);
        }
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static boolean isValidEmailAddress(String string) {
        // Null or blank input returns false before the pattern is tried.
        return StringUtils.isNotBlank(string) && Patterns.EMAIL_ADDRESS.matcher(string).matches();
    }

    public static void setLastEnteredEmail(Context context, String email) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_ENTERED_EMAIL_KEY, email);
        editor.commit();
    }

    public static String getLastEnteredEmail(Context context) {
        // Empty string when no e-mail has been stored.
        return getDefaultSharedPreferences(context).getString(LAST_ENTERED_EMAIL_KEY, "");
    }

    /**
     * Picks a template by Russian-style plural rules: 1, 21 and 101 use count1Template; 2 to 4 and
     * 22 to 24 use count2Template; 0, 5 to 20, 25 and 111 to 114 use count5Template. The teens 11
     * to 14 are tested first because they end in 1 to 4 yet take the count5 form. Negative numbers
     * give negative remainders and fall to count5Template.
     */
    public static String formatNumberStringByTemplate(int number, String count1Template, String count2Template,
            String count5Template) {
        String template;
        int mod100 = number % 100;
        if (mod100 > 10 && mod100 < 15) {
            template = count5Template;
        } else {
            int mod10 = number % 10;
            switch (mod10) {
            case 1:
                template = count1Template;
                break;

            case 2:
            case 3:
            case 4:
                template = count2Template;
                break;

            default:
                template = count5Template;
            }
        }

        // The template receives the number as its only argument, e.g. "%d days" with 5 gives "5
        // days".
        return String.format(template, number);
    }

    // fix for letter Р (for russian rouble character) not appearing in Android 2.x version
    public static boolean isRoubleSignCanBeDisplayed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return true;
        }
        return false;
    }

    public static String getRoubleSignAlternativeText(Context applicationContext) {
        return applicationContext.getResources().getString(R.string.rouble_text_for_android_2);
    }

    public static String getRealUrl(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "http://" + url;
        } else {
            return url;
        }
    }

    /**
     * Releases through OpenHelperManager only if the helper is non-null and open, and then returns
     * null; otherwise it returns the helper unchanged, so callers should store the result.
     */
    public static DatabaseHelper closeDatabaseHelper(DatabaseHelper helper) {
        if (helper != null && helper.isOpen()) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
        return helper;
    }

    public static BitmapDrawable createBitmapDrawable(Resources resources, int id) {
        return new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, id));
    }

    public static void screenLightUp(Context context) { 
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE); 
        if (!pm.isScreenOn()) { 
            int timeout = 10000; //milisenconds
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE keeps it lit a little after release.
            PowerManager.WakeLock screenLock = pm.newWakeLock( 
                 PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                 "ScreenLock");            
            // The timed acquire releases each lock on its own after 10 seconds, so neither needs
            // an explicit release.
            screenLock.acquire(timeout); 

            PowerManager.WakeLock cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CpuLock"); 
            cpuLock.acquire(timeout);             
        } 
    }
    public static final String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
    public static final String PACKAGE_NAME_VIBER = "com.viber.voip"; 
    public static final String PACKAGE_NAME_TELEGRAM = "org.telegram.messenger";
    public static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_NAME_INSTAGRAM = "com.instagram.android";  
    
 
    
    @SuppressWarnings("deprecation")
	public static void copyToClipboard(Context context, String itemToCopy){ 
    	// Below Honeycomb only the android.text clipboard exists and takes plain text; later
    	// versions set a ClipData labelled "Copied Text" as the primary clip.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    		clipboard.setText(itemToCopy);	        		
    	} else {
    		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
    		ClipData clip = ClipData.newPlainText("Copied Text", itemToCopy); 
    		clipboard.setPrimaryClip(clip); 
    	}
    }

}
