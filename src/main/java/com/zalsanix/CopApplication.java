/*
 * Application object that sets the ORMLite log level to errors, starts YandexMetrica with its
 * crash reporting turned off, and starts Crashlytics through Fabric when it is created. It also
 * holds the data loader and city resolver, which are null until their setters run. It counts
 * started activities, so isInForeground is true while at least one is started.
 */
package com.zalsanix;

import android.app.Application;

import com.zalsanix.location.CityIdResolver;
import com.zalsanix.persistence.IDataLoader;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.j256.ormlite.logger.Log;
import com.yandex.metrica.YandexMetrica;

import io.fabric.sdk.android.Fabric;

public class CopApplication extends Application {
    private IDataLoader dataLoader;
    /**
     * Activities must raise and lower this in pairs; the synchronized methods keep it consistent
     * across threads.
     */
    private int startedActivitiesCount = 0;
    private CityIdResolver cityIdResolver;

    @Override
    public void onCreate() {
        super.onCreate();
        setupOrmliteLogger();
        YandexMetrica.activate(getApplicationContext(), getString(R.string.yandex_api_key));
        YandexMetrica.setReportCrashesEnabled(false);
        Fabric.with(this, new Crashlytics());
    }

    private void setupOrmliteLogger() {
        System.setProperty("com.j256.ormlite.logger.level", Log.Level.ERROR.toString());
    }

    public synchronized void onActivityStarted() {
        ++startedActivitiesCount;
    }

    public synchronized void onActivityStopped() {
        --startedActivitiesCount;
    }

    public synchronized boolean isInForeground() {
        return startedActivitiesCount > 0;
    }

    public void setDataLoader(IDataLoader dataLoader) {
        this.dataLoader = Preconditions.checkNotNull(dataLoader);
    }

    public IDataLoader getDataLoader() {
        return dataLoader;
    }

    public void setCityIdResolver(CityIdResolver cityIdResolver) {
        this.cityIdResolver = Preconditions.checkNotNull(cityIdResolver);
    }

    public CityIdResolver getCityIdResolver() {
        return cityIdResolver;
    }
}
