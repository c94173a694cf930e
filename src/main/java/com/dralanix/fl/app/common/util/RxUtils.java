/*
 * Shared transformer that subscribes on the io scheduler and delivers on the Android main thread,
 * used by the requests in RetrofitSingleton.
 */
package com.dralanix.fl.app.common.util;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RxUtils {

    /**
     * 在 io 线程工作，在主线程接收结果
     */
    public static <T> Observable.Transformer<T, T> rxSchedulerHelper() {
        // A new transformer per call lets the type parameter differ per stream.
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
