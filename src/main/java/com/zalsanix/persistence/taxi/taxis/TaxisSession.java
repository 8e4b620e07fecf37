/*
 * Session for the taxis backend. Each operation builds one task and runs it on a shared pool
 * through two wrapper layers: sendTaskToExecutor resubmits the task once on
 * UnknownServerException, and executeTask, on AuthorizationFailedException, logs in again through
 * refreshCookie and resubmits the same task once more. The cookie field is shared state:
 * refreshCookie overwrites it, and the order, price, discount and dispatcher tasks receive this
 * session, which is a CookieSource. getDiscount and refreshCookie use only the retry layer, so
 * they never trigger a re-login.
 */
package com.zalsanix.persistence.taxi.taxis;

import com.zalsanix.model.taxi.Address;
import com.zalsanix.model.taxi.House;
import com.zalsanix.model.taxi.Order;
import com.zalsanix.model.taxi.OrderState;
import com.zalsanix.model.taxi.PriceObject;
import com.zalsanix.model.taxi.StreetObject;
import com.zalsanix.persistence.AbstractLoadingTask;
import com.zalsanix.persistence.CompletionCallback;
import com.zalsanix.persistence.taxi.ProviderSettings;
import com.zalsanix.persistence.taxi.Session;
import com.zalsanix.persistence.taxi.taxis.exception.AuthorizationFailedException;
import com.zalsanix.persistence.taxi.taxis.exception.UnknownServerException;
import com.zalsanix.persistence.taxi.taxis.ws.GetActiveOrdersTask;
import com.zalsanix.persistence.taxi.taxis.ws.GetAddressFromYandexTask;
import com.zalsanix.persistence.taxi.taxis.ws.GetCookieTask;
import com.zalsanix.persistence.taxi.taxis.ws.GetDiscountTask;
import com.zalsanix.persistence.taxi.taxis.ws.GetHousesTask;
import com.zalsanix.persistence.taxi.taxis.ws.GetOrderStateTask;
import com.zalsanix.persistence.taxi.taxis.ws.GetPriceTask;
import com.zalsanix.persistence.taxi.taxis.ws.GetStreetsTask;
import com.zalsanix.persistence.taxi.taxis.ws.SendOrderTask;
import com.zalsanix.persistence.taxi.taxis.ws.SendRequestForDispatcherCallTask;
import com.google.common.base.Optional;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.yandex.yandexmapkit.map.GeoCode;

public class TaxisSession implements Session, CookieSource {
    /**
     * Up to three requests run at the same time. One pool serves all sessions, so sessions started
     * again and again add no threads.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);

    private final ProviderSettings settings;
    private final String login;
    private final String password;
    /**
     * Empty until refreshCookie succeeds; the restoring constructor may set it, to null as well.
     */
    private String cookie = "";
    /**
     * Null until TaxisProvider.startSession (or restoreSession) sets it.
     */
    private BigDecimal discount;

    /**
     * Used by TaxisProvider.startSession, which calls refreshCookie before any other request.
     */
    protected TaxisSession(ProviderSettings settings, String login, String password) {
        this.settings = settings;
        this.login = login;
        this.password = password;
    }

    /**
     * Used by TaxisProvider.restoreSession with the cookie saved earlier, so requests can run
     * without logging in first.
     */
    protected TaxisSession(ProviderSettings settings, String login, String password, String cookie) {
        this.settings = settings;
        this.login = login;
        this.password = password;
        this.cookie = cookie;
    }

    @Override
    public String getLogin() {
        return login;
    }

    /**
     * Read by TaxisProvider.saveSession; the stored password also lets refreshCookie log in again.
     */
    public String getPassword() {
        return password;
    }

    @Override
    public String getCookie() {
        return cookie;
    }

    protected void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    @Override
    public BigDecimal getDiscount() {
        return this.discount;
    }

    @Override
    public void getAddress(CompletionCallback<Optional<Address>> callback, GeoCode geoCode) {
        // Address, street and house lookups get only the settings, not this session, so no session
        // cookie is handed to them.
        final AbstractLoadingTask<Optional<Address>> task = new GetAddressFromYandexTask(settings, geoCode);
        executeTask(task, callback);
    }

    @Override
    public void getStreetObjects(final CompletionCallback<List<StreetObject>> callback, String objectPart) {
        final AbstractLoadingTask<List<StreetObject>> task = new GetStreetsTask(settings, objectPart);
        executeTask(task, callback);
    }

    @Override
    public void getHouses(final CompletionCallback<List<House>> callback, StreetObject streetObject, String pattern) {
        final AbstractLoadingTask<List<House>> task = new GetHousesTask(settings, streetObject, pattern);
        executeTask(task, callback);
    }

    @Override
    public void getActiveOrders(CompletionCallback<List<Order>> callback) {
        // This session, a CookieSource, is passed to the task.
        final AbstractLoadingTask<List<Order>> task = new GetActiveOrdersTask(settings, this);
        executeTask(task, callback);
    }

    @Override
    public void sendOrder(final CompletionCallback<Order> callback, final Order order) {
        final AbstractLoadingTask<Order> task = new SendOrderTask(settings, this, order);
        executeTask(task, callback);
    }

    @Override
    public void getOrderState(final CompletionCallback<OrderState> callback, final String orderId) {
        final AbstractLoadingTask<OrderState> task = new GetOrderStateTask(settings, this, orderId);
        executeTask(task, callback);
    }

    @Override
    public void getPrice(final CompletionCallback<PriceObject> callback, final Address addressFrom, final Address addressTo) {
        final AbstractLoadingTask<PriceObject> task = new GetPriceTask(settings, this, addressFrom, addressTo);
        executeTask(task, callback);
    }

    @Override
    public void sendRequestForDispatcherCall(CompletionCallback<Void> callback, String orderId) {
        final AbstractLoadingTask<Void> task = new SendRequestForDispatcherCallTask(settings, this, orderId);
        executeTask(task, callback);
    }

    /**
     * Skips the re-login layer: startSession calls it right after refreshCookie, so an
     * authorization failure here goes straight to the caller.
     */
    protected void getDiscount(CompletionCallback<BigDecimal> callback) {
        final AbstractLoadingTask<BigDecimal> task = new GetDiscountTask(settings, this);
        sendTaskToExecutor(task, callback);
    }

    /**
     * Logs in with the stored login and password; on failure the cookie keeps its old value.
     */
    protected void refreshCookie(final CompletionCallback<String> callback) {
        final AbstractLoadingTask<String> task = new GetCookieTask(settings, login, password);
        sendTaskToExecutor(task, new CompletionCallback<String>() {
            @Override
            public void loadingCompleted(String result, boolean fromServer) {
                // Written before the caller is notified, so any task resubmitted from that
                // callback sees the new cookie.
                cookie = result;
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingFailed(Exception exception) {
                callback.loadingFailed(exception);
            }
        });
    }

    /**
     * Outer layer. Trace for an expired cookie: the task fails with AuthorizationFailedException,
     * the inner wrapper removes itself and passes the exception here, this wrapper removes itself
     * too, a new cookie is fetched, and the same task is submitted again with the caller's
     * callback wrapped only by the retry layer.
     */
    private <R> void executeTask(final AbstractLoadingTask<R> task, final CompletionCallback<R> callback) {
        sendTaskToExecutor(task, new CompletionCallback<R>() {
            @Override
            public void loadingCompleted(R result, boolean fromServer) {
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingFailed(Exception exception) {
                if (exception instanceof AuthorizationFailedException) {
                    // Without this removal the resubmitted task would call this wrapper again.
                    // Because the retry goes through sendTaskToExecutor without this layer, a
                    // second authorization failure reaches the caller, so there is at most one
                    // re-login per call.
                    task.removeCompletionCallback(this);
                    refreshCookieAndExecuteTask(task, callback);
                } else {
                    callback.loadingFailed(exception);
                }
            }
        });
    }

    private <R> void refreshCookieAndExecuteTask(final AbstractLoadingTask<R> task, final CompletionCallback<R> callback) {
        this.refreshCookie(new CompletionCallback<String>() {
            @Override
            public void loadingCompleted(String cookie, boolean fromServer) {
                sendTaskToExecutor(task, callback);
            }

            @Override
            public void loadingFailed(Exception exception) {
                // A failed login is reported to the caller, and the task is not run again.
                callback.loadingFailed(exception);
            }
        });
    }

    private <R> void sendTaskToExecutor(final AbstractLoadingTask<R> task, final CompletionCallback<R> callback) {
        // Done first because the same task object comes back here for each retry after a re-login.
        task.resetResult();
        task.addCompletionCallback(new CompletionCallback<R>() {
            @Override
            public void loadingCompleted(R result, boolean fromServer) {
                callback.loadingCompleted(result, fromServer);
            }

            @Override
            public void loadingFailed(Exception exception) {
                // One retry: the wrapper swaps itself for callback and resubmits, so a second
                // failure of any kind reaches callback directly.
                if (exception instanceof UnknownServerException) {
                    task.resetResult();
                    task.removeCompletionCallback(this);
                    task.addCompletionCallback(callback);
                    executorService.submit(task);
                } else {
                    // Off the task, so a resubmission after a new login reports to its own wrapper only.
                    task.removeCompletionCallback(this);
                    callback.loadingFailed(exception);
                }
            }
        });
        executorService.submit(task);
    }
}
