/*
 * Shows a rotating loading icon while it fetches the user's card, then hands off to
 * TabsFragmentActivity. A card task runs on a single background thread. When it succeeds, two
 * image tasks follow on the same thread, one for the barcode and one for the QR code. Once both
 * images have finished, whether they loaded or failed, the tabs open. With no network, or when the
 * web load fails, the first card stored in the database is used instead. If there is no stored
 * card, a retry-or-exit dialog appears. Extras from a push-notification intent are carried into
 * the tabs intent so the pushed offer, event or member can be shown.
 */
package com.zalsanix;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zalsanix.model.Card;
import com.zalsanix.model.Image;
import com.zalsanix.notification.ObjectType;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.persistence.ws.CardLoadingTask;
import com.zalsanix.persistence.ws.ImageLoadingTask;
import com.zalsanix.persistence.ws.UiWsCompletionCallback;
import com.zalsanix.utils.BaseActionBarActivity;
import com.zalsanix.utils.LuxuryUtils;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * presents loading animation while the card is loaded
 */
public class MainActivity extends BaseActionBarActivity {

    private static final String TAG = "MainActivity";

    /**
     * Extras written by createPushNewObjectPendingIntent and read back in
     * createTabsFragmentActivityIntent when the activity was launched from a notification.
     */
    private static final String PUSH_OBJECT_ID_EXTRA = "pushObjectIdExtra";
    private static final String PUSH_OBJECT_TYPE_NAME_EXTRA = "pushObjectTypeNameExtra";

    /**
     * One private preference file holds both the first-launch flag and DB_DROPPED_PROPERTY.
     */
    private static final String STARTUP_SHARED_PREFERENCE = "startupSettings";
    private static final String IS_FIRST_LAUNCH_PROPERTY = "isFirstLaunch";

    //set once the old database files have been deleted
    private static final String DB_DROPPED_PROPERTY = "dbDropped";

    /**
     * Opened lazily by getHelper and released in onDestroy; the card task, both image tasks and
     * the DAO queries all share it.
     */
    private DatabaseHelper databaseHelper;
    /**
     * A single thread runs submitted tasks one at a time in submit order, so the card load and the
     * two image loads never overlap.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private ImageView loadingAnimationImageView;
    private Animation loadingAnimation;

    /**
     * Prefix only: the object id is appended to it, so createTabsFragmentActivityIntent matches it
     * with startsWith.
     */
    private static final String NEW_PUSH_OBJECT_ACTION = "newPushObjectAction";

    /**
     * True between onStart and onStop; the task callbacks check it before touching views or
     * navigating, so a result that arrives while the screen is stopped is dropped.
     */
    private boolean isActive;
    /**
     * Captured in onCreate before the preference is set to false, so it is true only during the
     * very first run and keeps that value for this activity instance.
     */
    private boolean isFirstLaunch;
    /**
     * Set by the barcode callback on success or failure; reset to false by startLoadingCodeImages.
     */
    private boolean barCodeLoadingIsDone;
    /**
     * Set by the QR code callback on success or failure; reset to false by startLoadingCodeImages.
     */
    private boolean qrCodeLoadingIsDone;

    /**
     * PendingIntents are matched by action, not by extras, so appending the id gives each object
     * its own PendingIntent. For example, id 7 yields action "newPushObjectAction7", and
     * FLAG_UPDATE_CURRENT only refreshes the extras of that same id. NEW_TASK with CLEAR_TASK
     * makes this activity the root of a fresh task, so onStart takes the isTaskRoot branch and
     * loads from the network.
     */
    public static PendingIntent createPushNewObjectPendingIntent(
            Context ctx, int objectId, ObjectType pushObjectType) {
        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        notificationIntent.setAction(NEW_PUSH_OBJECT_ACTION + objectId);
        notificationIntent.putExtra(PUSH_OBJECT_ID_EXTRA, objectId);
        notificationIntent.putExtra(PUSH_OBJECT_TYPE_NAME_EXTRA, pushObjectType.name());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TaskStackBuilder taskBuilder = TaskStackBuilder.create(ctx);
        taskBuilder.addNextIntent(notificationIntent);
        return taskBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG,"screen density: " + getResources().getDisplayMetrics().density);

        setContentView(R.layout.activity_main);
        loadingAnimationImageView = (ImageView)findViewById(R.id.load_icon);
        loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);

        // Runs before anything calls getHelper (the first call comes from onStart), so the old
        // files are removed before the database is opened.
        dropDbIfNeeded();

        SharedPreferences sp = getStartupSharedPreferences();
        // Defaults to true when the key has never been written; it is flipped to false at once, so
        // every later launch reads false.
        isFirstLaunch = sp.getBoolean(IS_FIRST_LAUNCH_PROPERTY, true);
        if (isFirstLaunch) {
            sp.edit().putBoolean(IS_FIRST_LAUNCH_PROPERTY, false).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        YandexMetrica.onResumeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YandexMetrica.onPauseActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Blocks for up to 30 seconds so queued tasks can finish with the helper before it is
        // closed on the next line.
        cancelLoadingTask();
        databaseHelper = Utils.closeDatabaseHelper(databaseHelper);
    }

    /**
     * The first call obtains the helper from OpenHelperManager; later calls return the cached
     * instance until onDestroy closes it.
     */
    protected DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * shutdown stops new submissions but lets queued tasks run; awaitTermination then blocks the
     * calling thread for up to 30 seconds. An interrupt is swallowed so that onDestroy still goes
     * on to close the helper.
     */
    private void cancelLoadingTask() {
        executorService.shutdown();
        try {
            if (executorService.awaitTermination(30L,
                    TimeUnit.SECONDS)) {
                Log.d(TAG, "card loading task was completed before termination");
            } else {
                Log.d(TAG, "failed to complete card loading task before termination");
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Chosen only by the network check: with a network it goes to the web service, otherwise
     * straight to the stored card.
     */
    private void tryToLoadCard() {
        if (Utils.isNetworkAvailable(this)) {
            startLoadingCardFromWebService();
        } else {
            onLoadingFromWebServiceIsNotPossible();
        }
    }

    /**
     * Shared by the offline path and the web-failure path. The stored card's number and luxury
     * flag are saved through Utils and LuxuryUtils before the tabs open; with no stored card the
     * user gets the retry-or-exit dialog.
     */
    private void onLoadingFromWebServiceIsNotPossible() {
        Optional<Card> cardOrNone = loadSavedCard();
        if (cardOrNone.isPresent()) {
            Card card = cardOrNone.get();
            Utils.setCardNumber(this, card.getNumber());
            LuxuryUtils.setCardIsLuxury(this, card.isLuxury());
            openTabsFragmentActivityIfAvailable(card);
        } else {
            showNeedsInternetConnectionAlert();
        }
    }

    /**
     * The animation starts before the task is queued. On success the image loads follow only while
     * the activity is active; on failure the animation is hidden and the stored card is tried.
     */
    private void startLoadingCardFromWebService() {
        showAnimation();
        executorService.submit(new CardLoadingTask(this, getHelper()).addCompletionCallback(
                new UiWsCompletionCallback<Card>(this) {
                    @Override
                    protected void uiLoadingCompleted(Card card) {
                        //start loading bar code and qr code images
                        if (isActive) {
                            startLoadingCodeImages(card);
                        }
                    }

                    @Override
                    protected void uiLoadingIsNotRequired() {
                    }

                    @Override
                    protected void uiLoadingFailed(Exception e) {
                        Log.e(TAG, "failed to load card from webservice", e);
                        if (isActive) {
                            hideAnimation();
                            onLoadingFromWebServiceIsNotPossible();
                        }
                    }
                }));
    }

    /**
     * Each image counts as done whether it loaded or failed. The tabs open when the second of the
     * two finishes, so one missing image does not block the card. The flags of an earlier load are
     * cleared first.
     */
    private void startLoadingCodeImages(final Card card) {
        barCodeLoadingIsDone = qrCodeLoadingIsDone = false;
        executorService.submit(new ImageLoadingTask(this, getHelper(), card.getBarcodeId()).
                addCompletionCallback(new UiWsCompletionCallback<Image>(this) {
                    @Override
                    protected void uiLoadingCompleted(Image result) {
                        barCodeLoadingIsDone = true;
                        imageLoadingCompleted(card);
                    }

                    @Override
                    protected void uiLoadingFailed(Exception e) {
                        Log.e(TAG, "Failed to load bar code image", e);
                        barCodeLoadingIsDone = true;
                        imageLoadingCompleted(card);
                    }

                    @Override
                    protected void uiLoadingIsNotRequired() {
                    }
                })
        );
        // Queued behind the barcode task on the single thread, so the QR load begins only after
        // the barcode task has finished.
        executorService.submit(new ImageLoadingTask(this, getHelper(), card.getQrcodeId()).
                addCompletionCallback(new UiWsCompletionCallback<Image>(this) {
                    @Override
                    protected void uiLoadingCompleted(Image result) {
                        qrCodeLoadingIsDone = true;
                        imageLoadingCompleted(card);
                    }

                    @Override
                    protected void uiLoadingFailed(Exception e) {
                        Log.e(TAG, "Failed to load qr code image", e);
                        qrCodeLoadingIsDone = true;
                        imageLoadingCompleted(card);
                    }

                    @Override
                    protected void uiLoadingIsNotRequired() {
                    }
                })
        );
    }

    /**
     * Reached from all four image callbacks. Only the second completion passes the check: for
     * example, barcode finishing first gives true && false and does nothing, then QR finishing
     * makes both true, so the animation is hidden and the tabs open.
     */
    private void imageLoadingCompleted(Card card) {
        if (imagesLoadingIsDone() && isActive) {
            hideAnimation();
            openTabsFragmentActivityIfAvailable(card);
        }
    }

    private boolean imagesLoadingIsDone() {
        return barCodeLoadingIsDone && qrCodeLoadingIsDone;
    }

    /**
     * Not cancelable, so the user must choose: exit finishes the activity, and try again runs
     * tryToLoadCard, which checks the network again.
     */
    private void showNeedsInternetConnectionAlert() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(getResources().getString(R.string.unavailable_internet_connection_text));
        alertBuilder.setNegativeButton(
                getResources().getString(R.string.exit_alert_button_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertBuilder.setPositiveButton(getResources().getString(R.string.try_again_alert_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tryToLoadCard();
            }
        });
        alertBuilder.create().show();
    }

    /**
     * A blocked card ends in a dialog whose button finishes the activity. Otherwise the tabs start
     * with a fade transition and this activity finishes, so Back does not return to the loading
     * screen.
     */
    private void openTabsFragmentActivityIfAvailable(Card card) {
        if (card.isBlocked()) {
            finishWithMessage(getResources().getString(R.string.blocked_card_error_text));
        } else {
            Intent intent = createTabsFragmentActivityIntent(card);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    /**
     * Not cancelable, so only its single button, which calls finish, closes the dialog.
     */
    private void finishWithMessage(String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(
                getResources().getString(R.string.exit_alert_button_title), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertBuilder.create().show();
    }

    /**
     * Reads the whole card table and keeps its first row; an empty table gives null from getFirst,
     * which becomes an absent Optional.
     */
    protected Optional<Card> loadSavedCard() {
        return Optional.fromNullable(Iterables.getFirst(getCardDao().queryForAll(), null));
    }

    private RuntimeExceptionDao<Card, Integer> getCardDao() {
        return getHelper().getCardDao();
    }

    private void showAnimation() {
        loadingAnimationImageView.setVisibility(View.VISIBLE);
        // reset restarts the rotation from its first frame each time the icon is shown again.
        loadingAnimation.reset();
        loadingAnimationImageView.startAnimation(loadingAnimation);
    }

    private void hideAnimation () {
        loadingAnimation.cancel();
        loadingAnimationImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before any loading begins so the callbacks of this load are allowed to update the
        // UI.
        isActive = true;

        // As task root (a fresh launch or a notification with CLEAR_TASK) the card always comes
        // from the network. Otherwise a stored card opens the tabs right away, without a network
        // check and without finishing this activity.
        if(isTaskRoot()) {
            tryToLoadCard();
        } else {
            Optional<Card> cardOrNone = loadSavedCard();
            if (cardOrNone.isPresent()) {
                Card card = cardOrNone.get();
                Intent intent = createTabsFragmentActivityIntent(card);
                startActivity(intent);
            } else {
                //no saved card yet
                tryToLoadCard();
            }
        }
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop so callbacks that finish after this point skip their UI
        // work.
        isActive = false;
        super.onStop();
    }

    protected Intent createTabsFragmentActivityIntent(Card card) {
        Intent intent = new Intent(this, TabsFragmentActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing TabsFragmentActivity in the task, removing
        // activities above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(TabsFragmentActivity.CARD_KEY, card);
        intent.putExtra(TabsFragmentActivity.IS_FIRST_LAUNCH_EXTRA_KEY, isFirstLaunch);

        String action = getIntent().getAction();
        // The action begins with the prefix followed by the id, so startsWith is used. For
        // example, "newPushObjectAction7" with type EVENT becomes SHOW_EVENT_ACTION with
        // EVENT_ID_EXTRA 7. A missing id extra is passed on as -1, and a constant not listed in
        // the switch leaves the tabs intent without an action.
        if (action != null && action.startsWith(NEW_PUSH_OBJECT_ACTION)) {
            String pushObjectTypeName = getIntent().getStringExtra(PUSH_OBJECT_TYPE_NAME_EXTRA);
            if (pushObjectTypeName != null) {
                // valueOf throws IllegalArgumentException if the name matches no ObjectType
                // constant.
                ObjectType objectType = ObjectType.valueOf(pushObjectTypeName);
                int pushObjectId = getIntent().getIntExtra(PUSH_OBJECT_ID_EXTRA, -1);
                switch (objectType) {
                    case OFFER:
                        intent.setAction(TabsFragmentActivity.SHOW_OFFER_ACTION);
                        intent.putExtra(TabsFragmentActivity.OFFER_ID_EXTRA, pushObjectId);
                        break;
                    case EVENT:
                        intent.setAction(TabsFragmentActivity.SHOW_EVENT_ACTION);
                        intent.putExtra(TabsFragmentActivity.EVENT_ID_EXTRA, pushObjectId);
                        break;
                    case MEMBER:
                        intent.setAction(TabsFragmentActivity.SHOW_MEMBER_ACTION);
                        intent.putExtra(TabsFragmentActivity.MEMBER_ID_EXTRA, pushObjectId);
                        break;
                }
            } else {
                Log.w(TAG, "'" + action + "'" +
                        " was present in intent, but " +
                        "'" + PUSH_OBJECT_TYPE_NAME_EXTRA + "'" +
                        " was not");
            }
        }

        return intent;
    }

    //deletes the database files once, then remembers that it was done
    private void dropDbIfNeeded() {
        SharedPreferences sp = getStartupSharedPreferences();
        if (!sp.getBoolean(DB_DROPPED_PROPERTY, false)) {
            // The files to delete are found in the folder that contains the database path; without
            // a parent folder nothing is listed.
            File dbFile = new File(DatabaseHelper.getDatabaseName(this));
            File dbFolder = dbFile.getParentFile();
            if (dbFolder != null) {
                File[] dbFiles = dbFolder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Every file in that folder whose name begins with "privileges" is
                        // deleted, the database file and any other file sharing that prefix alike.
                        return filename.startsWith("privileges");
                    }
                });
                if (dbFiles != null) {
                    for (File file : dbFiles) {
                        // The result of delete is ignored, so a file that cannot be removed stays
                        // and is not retried.
                        file.delete();
                    }
                }
            }
            // Written even when no folder or no file was found, so the deletion runs at most once
            // per install.
            sp.edit().putBoolean(DB_DROPPED_PROPERTY, true).apply();
        }
    }

    private SharedPreferences getStartupSharedPreferences() {
        return getSharedPreferences(STARTUP_SHARED_PREFERENCE, Context.MODE_PRIVATE);
    }
}
