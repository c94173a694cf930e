/*
 * Builds two Retrofit clients from string resources, one for the version server and one for the
 * weather service, each parsing JSON with Gson and returning RxJava Observables. BaseApplication
 * calls init at startup, and getInstance returns null before that. Both public requests apply
 * rxSchedulerHelper, so the network call runs on the io scheduler and results are delivered on the
 * main thread.
 */
package com.dralanix.fl.app.common.util;

import android.content.Context;

import com.dralanix.fl.app.R;
import com.dralanix.fl.app.modules.ble.domain.VersionHttp;
import com.dralanix.fl.app.modules.main.domain.WeatherHttp;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * 版本服务器与天气服务的请求；两者的地址是资源里的设置
 */
public class RetrofitSingleton {

    private static RetrofitSingleton sInstance;
    private final ApiInterface mVersionApi;
    private final ApiInterface mWeatherApi;

    /**
     * Both clients share this interface and paths resolve against each client's base URL, so check
     * is only called through mVersionApi and weather only through mWeatherApi.
     */
    interface ApiInterface {
        @GET("firmware/version")
        Observable<VersionHttp> check();

        @GET("data/2.5/weather")
        Observable<WeatherHttp> weather(@Query("appid") String appid, @Query("lat") String lat, @Query("lon") String lon);
    }

    private RetrofitSingleton(Context context) {
        mVersionApi = create(context.getString(R.string.version_server_url));
        mWeatherApi = create(context.getString(R.string.weather_server_url));
    }

    /**
     * Retrofit requires the base URL to end with a slash for these relative paths to be appended
     * rather than replace its last segment.
     */
    private static ApiInterface create(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(ApiInterface.class);
    }

    public static void init(Context context) {
        // Each call replaces the instance with newly built clients.
        sInstance = new RetrofitSingleton(context);
    }

    public static RetrofitSingleton getInstance() {
        return sInstance;
    }

    public Observable<VersionHttp> HttpCheck() {
        return mVersionApi.check().compose(RxUtils.<VersionHttp>rxSchedulerHelper());
    }

    public Observable<WeatherHttp> HttpGetWeather(String appid, String lat, String lon) {
        return mWeatherApi.weather(appid, lat, lon).compose(RxUtils.<WeatherHttp>rxSchedulerHelper());
    }
}
