/*
 * Gson maps the weather JSON onto these nested classes by field name, so temp_min and temp_max
 * must keep the service's key spelling. An absent object leaves weather or main null.
 */
package com.dralanix.fl.app.modules.main.domain;

import java.util.List;

/**
 * 天气服务的回复：天气列表（取其 id）与温度范围（开氏度）
 */
public class WeatherHttp {

    private List<WeatherBean> weather;
    private MainBean main;

    public List<WeatherBean> getWeather() {
        return weather;
    }

    public MainBean getMain() {
        return main;
    }

    public static class WeatherBean {
        private int id;

        public int getId() {
            return id;
        }
    }

    public static class MainBean {
        private double temp_min;
        private double temp_max;

        public double getTemp_min() {
            return temp_min;
        }

        public double getTemp_max() {
            return temp_max;
        }
    }
}
