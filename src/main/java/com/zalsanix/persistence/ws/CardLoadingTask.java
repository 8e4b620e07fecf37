/*
 * Registers this device with the service and stores the card it gets back. doCall requests the
 * card for the device id and, inside callInTx, replaces any stored card. It then passes the card
 * number and luxury flag to Utils and LuxuryUtils. No change-log check is made, so every run loads
 * the card.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zalsanix.model.Card;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.LuxuryUtils;
import com.zalsanix.utils.Utils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.springframework.web.client.RestTemplate;

public class CardLoadingTask extends AbstractWsLoadingTask<Card> {
    private final static String TAG = "CardLoadingTask";
    
    private final RuntimeExceptionDao<Card, Integer> cardDao;

    public CardLoadingTask(Context context, DatabaseHelper dbHelper) {
        super(context, dbHelper, TAG);
        this.cardDao = dbHelper.getCardDao();
    }

    @Override
    public Card doCall() throws Exception {
        Log.d(TAG, "loading card from server");
        RestTemplate restTemplate = createTemplate();
        final Card card = restTemplate.getForObject(getServiceUrl() + "/card/register?deviceId={deviceId}&deviceType={deviceType}",
                Card.class, getDeviceId(), ANDROID_DEVICE_TYPE);
        // A null result throws a RuntimeException, and nothing is saved.
        if (card == null) {
            throw new RuntimeException("failed to load card from server");
        } else {
            Log.d(TAG, "card was loaded from server");
            callInTx(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    saveCard(card);
                    return null;
                }
            });
        }
        return card;
    }

    private String getDeviceId() {
        // Every emulator, detected by a fingerprint starting with "generic", sends the same fixed
        // id. Real devices send their Android id.
        if (Build.FINGERPRINT.startsWith("generic")) {
            return "EMULATOR";
        } else {
            return Utils.getAndroidId(getContext());
        }
    }

    private void saveCard(Card card) throws SQLException {
        // All stored cards are deleted first, so afterwards the table holds only the returned
        // card.
        cardDao.deleteBuilder().delete();
        cardDao.createOrUpdate(card);
        Utils.setCardNumber(getContext(), card.getNumber());
        LuxuryUtils.setCardIsLuxury(getContext(), card.isLuxury());
    }
}
