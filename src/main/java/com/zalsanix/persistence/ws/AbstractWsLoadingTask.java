/*
 * Base for tasks that fetch data from the web service and keep it in the local database. It builds
 * RestTemplates with timeouts from resources. When response logging is on, it adds an interceptor
 * that buffers each body to log its size. isEntityModified compares the saved ChangeLog version
 * with the server change log. Subclasses stop when no update is required and call updateChangeLog
 * after saving. Completion callbacks must be WsCompletionCallback instances.
 */
package com.zalsanix.persistence.ws;

import android.content.Context;
import android.util.Log;

import com.zalsanix.R;
import com.zalsanix.model.ChangeLog;
import com.zalsanix.persistence.AbstractLoadingTask;
import com.zalsanix.persistence.CompletionCallback;
import com.zalsanix.persistence.Entity;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractWsLoadingTask<T> extends AbstractLoadingTask<T> {
    /**
     * Marker old version below every version of zero or more. A missing saved log or forced
     * loading therefore makes isUpdateRequired true; for example, server version 0 > -1.
     */
    private static final int ALWAYS_UPDATE_OLD_VERSION = -1;
    protected static final String ANDROID_DEVICE_TYPE = "Android";

    private final Context context;
    protected final String loggingTag;
    /**
     * Not final because setForceLoading changes it after construction.
     */
    private boolean forceLoading;
    /**
     * Read once from resources; decides whether createTemplate adds the size-logging interceptor.
     */
    private final boolean logResponses;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    public AbstractWsLoadingTask(Context context, DatabaseHelper dbHelper, String loggingTag) {
        super(dbHelper, true);
        this.context = Preconditions.checkNotNull(context);
        this.loggingTag = Preconditions.checkNotNull(loggingTag);
        this.logResponses = context.getResources().getBoolean(R.bool.log_responses_size);
        // Resources hold seconds; for example, 15 becomes 15000 ms for the request factory.
        this.connectTimeoutMs = context.getResources().getInteger(R.integer.connect_timeout_seconds) * 1000;
        this.readTimeoutMs = context.getResources().getInteger(R.integer.read_timeout_seconds) * 1000;
    }

    /**
     * Returns this for chaining. When true, isEntityModified uses the marker old version, so any
     * server version of zero or more needs an update.
     */
    public AbstractWsLoadingTask<T> setForceLoading(boolean forceLoading) {
        this.forceLoading = forceLoading;
        return this;
    }

    public boolean isForceLoading() {
        return forceLoading;
    }

    @Override
    public AbstractWsLoadingTask<T> addCompletionCallback(CompletionCallback<T> callback) {
        // Any other callback type is rejected with IllegalArgumentException before it is
        // registered.
        Preconditions.checkArgument(callback instanceof WsCompletionCallback, "callback must be an instance of WsCompletionCallback");
        super.addCompletionCallback(callback);
        return this;
    }

    @Override
    public AbstractWsLoadingTask<T> removeCompletionCallback(CompletionCallback<T> callback) {
        Preconditions.checkArgument(callback instanceof WsCompletionCallback, "callback must be an instance of WsCompletionCallback");
        super.removeCompletionCallback(callback);
        return this;
    }

    /**
     * Builds a new template on each call, with its own request factory and the configured
     * timeouts.
     */
    protected RestTemplate createTemplate() {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(connectTimeoutMs);
        requestFactory.setReadTimeout(readTimeoutMs);

        RestTemplate restTemplate = new RestTemplate(requestFactory);

        if (logResponses) {
            restTemplate.setInterceptors(ImmutableList.<ClientHttpRequestInterceptor>of(new ClientHttpRequestInterceptor() {
                @Override
                public ClientHttpResponse intercept(HttpRequest httpRequest, byte[] bytes, ClientHttpRequestExecution clientHttpRequestExecution) throws IOException {
                    ClientHttpResponse response = clientHttpRequestExecution.execute(httpRequest, bytes);
                    byte[] content = readBody(response);
                    Log.d(loggingTag, "response size: " + content.length + " bytes");
                    return new BodyContainingClientHttpResponse(response, content);
                }

                private byte[] readBody(ClientHttpResponse response) throws IOException {
                    // Grows the array by copying on each read. For example, a 10000-byte body read
                    // in full 4096-byte chunks gives arrays of 4096, 8192 and 10000 bytes, then -1
                    // ends the loop.
                    byte[] content = new byte[0];
                    byte[] buffer = new byte[4096];
                    InputStream bodyInputStream = response.getBody();
                    try {
                        while (true) {
                            int bytesRead = bodyInputStream.read(buffer);
                            if (bytesRead < 0) {
                                return content;
                            }
                            byte[] tempContent = new byte[content.length + bytesRead];
                            System.arraycopy(content, 0, tempContent, 0, content.length);
                            System.arraycopy(buffer, 0, tempContent, content.length, bytesRead);
                            content = tempContent;
                        }
                    } finally {
                        // The original stream is closed even when a read fails.
                        bodyInputStream.close();
                    }
                }
            }));
        }

        // Jackson is appended after the default converters and handles the JSON bodies bound to
        // list and model classes.
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        return restTemplate;
    }

    protected final String getServiceUrl() {
        return context.getResources().getString(R.string.service_url);
    }

    /**
     * A new SimpleDateFormat on each call, so no instance of that non-thread-safe class is shared.
     */
    protected final String formatDate(Date date) {
        return new SimpleDateFormat(Formats.WS_DATE_FORMAT).format(date);
    }

    protected final Context getContext() {
        return context;
    }

    /**
     * Loads the saved log for the entity and city, then downloads the whole server change log. The
     * server entry is matched by entity name only, so one server version is compared with each
     * city's saved version.
     */
    protected EntityAnalysisResult isEntityModified(Entity entity, Integer cityId) {
        ChangeLog oldLog = loadSavedChangeLog(entity, cityId);

        Log.d(loggingTag, "loading change log from server");
        RestTemplate restTemplate = createTemplate();
        ChangesList changesList = restTemplate.getForObject(getChangeLogUrl(), ChangesList.class);
        Log.d(loggingTag, "change log was loaded from server");

        ChangeLog newLog = changesList.findLogForEntity(entity);
        // Example: saved 3 and server 5 means an update is required; saved 5 and server 5 means
        // none. With force loading, the old version becomes -1.
        int oldVersion = oldLog == null ? ALWAYS_UPDATE_OLD_VERSION : oldLog.getVersion();
        return new EntityAnalysisResult(entity, isForceLoading() ? ALWAYS_UPDATE_OLD_VERSION : oldVersion, newLog.getVersion());
    }

    private String getChangeLogUrl() {
        return String.format("%s/changelog/list", getServiceUrl());
    }

    /**
     * Filters by entity name and uses IS NULL when the city id is null, so entities without a city
     * have their own row. A database error is logged and read as no saved log, which leads to a
     * reload.
     */
    private ChangeLog loadSavedChangeLog(Entity entity, Integer cityId) {
        ChangeLog log;
        try {
            Where<ChangeLog, String> entityWhere = getDbHelper().getChangeLogDao().
                    queryBuilder().
                    where().
                    eq("entity", entity.getName());
            if (cityId == null) {
                log = entityWhere.and().isNull("cityId").queryForFirst();
            } else {
                log = entityWhere.and().eq("cityId", cityId).queryForFirst();
            }
        } catch (SQLException e) {
            Log.e(loggingTag, String.format("Failed to load changeLog from db for Entity %s and cityId=%d,", entity.getName(), cityId), e);
            log = null;
        }
        return log;
    }

    /**
     * Creates or updates the ChangeLog row for the entity and city with the new version inside
     * callInTx. Failures are logged and rethrown through Throwables.propagate, which wraps checked
     * exceptions.
     */
    protected void updateChangeLog(final EntityAnalysisResult analysisResult, final Integer cityId) {
        try {
            callInTx(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    RuntimeExceptionDao<ChangeLog, String> dao = getDbHelper().getChangeLogDao();
                    Entity entity = analysisResult.getEntity();

                    // Reading again inside callInTx means an existing row is updated rather than a
                    // second one being created.
                    ChangeLog changeLog = loadSavedChangeLog(entity, cityId);
                    if (changeLog == null) {
                        changeLog = new ChangeLog();
                        changeLog.setEntity(entity.getName());
                        changeLog.setCityId(cityId);
                    }

                    changeLog.setVersion(analysisResult.getNewVersion());
                    dao.createOrUpdate(changeLog);
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(loggingTag, "error while updating change log", e);
            Throwables.propagate(e);
        }
    }

    /**
     * Holds the saved and server versions of one entity. An update is required only when the
     * server version is strictly greater.
     */
    public static class EntityAnalysisResult {
        private final Entity entity;
        private int oldVersion;
        private int newVersion;

        public EntityAnalysisResult(Entity entity, int oldVersion, int newVersion) {
            this.entity = entity;
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
        }

        public Entity getEntity() {
            return entity;
        }

        public int getOldVersion() {
            return oldVersion;
        }

        public int getNewVersion() {
            return newVersion;
        }

        public boolean isUpdateRequired() {
            return newVersion > oldVersion;
        }
    }

    /**
     * Stands in for a response whose body has already been read. It serves the buffered bytes and
     * passes status and header calls to the wrapped response.
     */
    private static class BodyContainingClientHttpResponse implements ClientHttpResponse {
        private final ClientHttpResponse response;
        private byte[] content;

        public BodyContainingClientHttpResponse(ClientHttpResponse response, byte[] content) {
            this.response = response;
            this.content = content;
        }

        @Override
        public HttpStatus getStatusCode() throws IOException {
            return response.getStatusCode();
        }

        @Override
        public int getRawStatusCode() throws IOException {
            return response.getRawStatusCode();
        }

        @Override
        public String getStatusText() throws IOException {
            return response.getStatusText();
        }

        @Override
        public void close() {
            content = null;
            response.close();
        }

        @Override
        public InputStream getBody() throws IOException {
            // Each call returns a new stream over the same bytes, so the body can be read more
            // than once.
            return new ByteArrayInputStream(content);
        }

        @Override
        public HttpHeaders getHeaders() {
            return response.getHeaders();
        }
    }

    private static class ChangesList extends ArrayList<ChangeLog> {
        /**
         * Returns the first entry whose entity equals the entity's name. Iterables.find throws
         * NoSuchElementException when none matches.
         */
        public ChangeLog findLogForEntity(final Entity entity) {
            return Iterables.find(this, new Predicate<ChangeLog>() {
                @Override
                public boolean apply(ChangeLog changeLog) {
                    return entity.getName().equals(changeLog.getEntity());
                }
            });
        }
    }
}
