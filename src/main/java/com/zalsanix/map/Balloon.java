/*
 * Balloon item that keeps its own listener installed on the library superclass and forwards each
 * event to one optional external listener, so subclasses receive click, will-show and will-hide
 * callbacks whatever listener callers set. For those three events the subclass hook runs first and
 * the external listener second; animation events are only forwarded.
 */
package com.zalsanix.map;

import android.content.Context;
import android.view.View;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public abstract class Balloon extends BalloonItem {

    /**
     * Set through setOnBalloonListener, and each call replaces the previous value. While it is
     * null, events reach only the subclass hooks.
     */
    private OnBalloonListener externalBalloonListener;

    public Balloon(Context context, GeoPoint geoPoint) {
        super(context, geoPoint);

        // Installed from the constructor, before subclass fields are assigned; the abstract hooks
        // are only called later, when the map reports an event.
        configureBalloonListener();
    }

    @Override
    public void setOnBalloonListener(OnBalloonListener onBalloonListener) {
        // Does not call super, so the forwarding listener stays registered with the library.
        // getOnBalloonListener is not overridden and returns that forwarding listener, so calling
        // its onBalloonHide runs onBalloonWillHide and then the external listener.
        externalBalloonListener = onBalloonListener;
    }

    private void configureBalloonListener() {
        super.setOnBalloonListener(new OnBalloonListener() {
            @Override
            public void onBalloonViewClick(BalloonItem balloonItem, View view) {
                Balloon.this.onBalloonClicked();

                if (externalBalloonListener != null) {
                    externalBalloonListener.onBalloonViewClick(balloonItem, view);
                }
            }

            @Override
            public void onBalloonShow(BalloonItem balloonItem) {
                Balloon.this.onBalloonWillShow();

                if (externalBalloonListener != null) {
                    externalBalloonListener.onBalloonShow(balloonItem);
                }
            }

            @Override
            public void onBalloonHide(BalloonItem balloonItem) {
                Balloon.this.onBalloonWillHide();

                if (externalBalloonListener != null) {
                    externalBalloonListener.onBalloonHide(balloonItem);
                }
            }

            @Override
            public void onBalloonAnimationStart(BalloonItem balloonItem) {
                if (externalBalloonListener != null) {
                    externalBalloonListener.onBalloonAnimationStart(balloonItem);
                }
            }

            @Override
            public void onBalloonAnimationEnd(BalloonItem balloonItem) {
                if (externalBalloonListener != null) {
                    externalBalloonListener.onBalloonAnimationEnd(balloonItem);
                }
            }
        });
    }

    protected abstract void onBalloonClicked();

    protected abstract void onBalloonWillShow();

    protected abstract void onBalloonWillHide();
}
