/*
 * Provider for the taxis backend. Starting a session logs in to get a cookie, then fetches the
 * discount, and only then hands the session to the caller. Password requests run on this
 * provider's own single-thread executor and are retried once when the server reports a failure.
 * Sessions are saved to and restored from a Bundle under fixed keys, so restoring needs no network
 * call.
 */
package com.zalsanix.persistence.taxi.taxis;

import android.os.Bundle;

import com.zalsanix.persistence.AbstractLoadingTask;
import com.zalsanix.persistence.CompletionCallback;
import com.zalsanix.persistence.taxi.Provider;
import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.Session;
import com.zalsanix.persistence.taxi.taxis.exception.UnknownServerException;
import com.zalsanix.persistence.taxi.taxis.ws.SendRequestForPasswordTask;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaxisProvider extends Provider {
    private static final String SESSION_LOGIN = "taxisLogin";
    private static final String SESSION_PASSWORD = "taxisPassword";
    private static final String SESSION_COOKIE = "taxisCookie";
    private static final String SESSION_DISCOUNT = "taxisDiscount";

    /**
     * One thread per provider instance, so password requests from it run one after another.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public TaxisProvider(ProviderSettings settings) {
        super(settings);
    }

    @Override
    public void startSession(final CompletionCallback<Session> callback, String login, String password) {
        // Both steps chain through callbacks: the discount request is sent only after the cookie
        // arrives, and either failure goes straight to the caller's loadingFailed.
        final TaxisSession session = new TaxisSession(getSettings(), login, password);
        session.refreshCookie(new CompletionCallback<String>() {
            @Override
            public void loadingCompleted(String result, boolean fromServer) {
                session.getDiscount(new CompletionCallback<BigDecimal>() {
                    @Override
                    public void loadingCompleted(BigDecimal discount, boolean fromServer) {
                        // Stored before the caller is notified, so getDiscount on the handed-over
                        // session already returns it; the fromServer flag passed on is the
                        // discount request's.
                        session.setDiscount(discount);
                        callback.loadingCompleted(session, fromServer);
                    }

                    @Override
                    public void loadingFailed(Exception e) {
                        callback.loadingFailed(e);
                    }
                });
            }

            @Override
            public void loadingFailed(Exception e) {
                callback.loadingFailed(e);
            }
        });
    }

    @Override
    public void sendRequestForPassword(final CompletionCallback<Boolean> callback, String login) {
        final AbstractLoadingTask<Boolean> task = new SendRequestForPasswordTask(getSettings(), login);
        task.addCompletionCallback(new CompletionCallback<Boolean>() {
            @Override
            public void loadingCompleted(Boolean result, boolean fromServer) {
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingFailed(Exception e) {
                // One retry: this wrapper swaps itself for the caller's callback and resubmits the
                // same task, so a second outcome of any kind goes directly to the caller.
                if (e instanceof UnknownServerException) {
                    task.resetResult();
                    task.removeCompletionCallback(this);
                    task.addCompletionCallback(callback);
                    executorService.submit(task);
                } else {
                    callback.loadingFailed(e);
                }
            }
        });
        executorService.submit(task);
    }

    @Override
    public void saveSession(Bundle bundle, Session session) {
        // Any other Session type throws ClassCastException.
        TaxisSession taxisSession = (TaxisSession) session;
        bundle.putString(SESSION_LOGIN, taxisSession.getLogin());
        bundle.putString(SESSION_PASSWORD, taxisSession.getPassword());
        bundle.putString(SESSION_COOKIE, taxisSession.getCookie());
        bundle.putSerializable(SESSION_DISCOUNT, taxisSession.getDiscount());
    }

    @Override
    public Session restoreSession(Bundle bundle) {
        Session session = null;
        // The login and password keys are both required; otherwise null comes back. A missing
        // cookie or discount key leaves that value null.
        if (bundle != null && bundle.containsKey(SESSION_LOGIN) && bundle.containsKey(SESSION_PASSWORD)) {
            String login = bundle.getString(SESSION_LOGIN);
            String password = bundle.getString(SESSION_PASSWORD);
            String cookie = bundle.getString(SESSION_COOKIE);
            TaxisSession taxisSession = new TaxisSession(getSettings(), login, password, cookie);
            taxisSession.setDiscount((BigDecimal) bundle.getSerializable(SESSION_DISCOUNT));
            session = taxisSession;
        }
        return session;
    }
}
