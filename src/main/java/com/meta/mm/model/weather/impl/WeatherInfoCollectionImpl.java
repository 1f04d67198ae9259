/*
 * Turns a parsed JSON weather response into WeatherInfo objects. Jackson builds the nested Query
 * classes from the JSON tree: query, then results, then a channel list, where each channel holds
 * wind, atmosphere, location, and an item with a condition and a forecast list. The constructor
 * walks every channel in list order and turns its string fields into numbers wherever
 * TextUtils.isNumeric accepts them. It builds one WeatherInfoImpl per channel, with one
 * WeatherForecastInfoImpl per forecast entry. The finished list is built once and returned by
 * getWeatherInfoDataCollection.
 */
package com.meta.mm.model.weather.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.meta.mm.model.weather.WeatherForecastInfo;
import com.meta.mm.model.weather.WeatherInfo;
import com.meta.mm.model.weather.WeatherInfoCollection;
import com.meta.mm.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON properties are skipped instead of failing the parse, and null fields are left out
 * when this object is serialized.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class WeatherInfoCollectionImpl implements WeatherInfoCollection {

    private Query query;

    private List<WeatherInfoImpl> mWeatherInfoList;

    /**
     * query, query.results and its channel list must all be non-null, or the loop throws
     * NullPointerException. An empty channel list gives an empty result. A null channel is
     * tolerated: it yields a WeatherInfoImpl whose values are all null, with an empty forecast
     * list.
     */
    public WeatherInfoCollectionImpl(@JsonProperty("query") Query query) {
        this.query = query;

        mWeatherInfoList = new ArrayList<>();
        for (Query.Results.Channel channel : query.results.channel) {
            // A new list is made for each channel, so forecasts never carry over from one channel
            // to the next. It stays empty when the item or its forecast list is absent.
            List<WeatherForecastInfo> weatherForecastInfoList = new ArrayList<>();

            if (channel != null && channel.item != null && channel.item.forecast != null) {
                for (Query.Results.Channel.Item.Forecast forecast : channel.item.forecast) {
                    // Each number becomes null, rather than raising an error, when its text is not
                    // numeric. Example: code "32", high "75", low "60" and text "Sunny" give a
                    // forecast holding 32, 75, 60 and "Sunny", provided isNumeric accepts those
                    // strings.
                    weatherForecastInfoList.add(new WeatherForecastInfoImpl(TextUtils.isNumeric(forecast.code) ? Integer.valueOf(forecast.code) : null,
                            TextUtils.isNumeric(forecast.high) ? Integer.valueOf(forecast.high) : null,
                            TextUtils.isNumeric(forecast.low) ? Integer.valueOf(forecast.low) : null,
                            forecast.text));
                }
            }

            // Arguments follow the order of WeatherInfoImpl's constructor: city, temperature,
            // condition code, visibility, humidity, wind speed, condition text, wind direction,
            // wind chill, forecasts. Swapping two arguments of the same type still compiles but
            // mixes up the values. Each path is null-checked step by step, so an absent JSON
            // object gives null instead of an exception. Visibility and wind speed are parsed as
            // Double so their fractions survive until WeatherInfoImpl rounds them; the other
            // numbers are parsed as Integer.
            mWeatherInfoList.add(new WeatherInfoImpl(channel != null && channel.location != null && channel.location.city != null ? channel.location.city : null,
                    channel != null && channel.item != null && channel.item.condition != null && TextUtils.isNumeric(channel.item.condition.temp) ? Integer.valueOf(channel.item.condition.temp) : null,
                    channel != null && channel.item != null && channel.item.condition != null && TextUtils.isNumeric(channel.item.condition.code) ? Integer.valueOf(channel.item.condition.code) : null,
                    channel != null && channel.atmosphere != null && channel.atmosphere.visibility != null && TextUtils.isNumeric(channel.atmosphere.visibility) ? Double.valueOf(channel.atmosphere.visibility) : null,
                    channel != null && channel.atmosphere != null && TextUtils.isNumeric(channel.atmosphere.humidity) ? Integer.valueOf(channel.atmosphere.humidity) : null,
                    channel != null && channel.wind != null && TextUtils.isNumeric(channel.wind.speed) ? Double.valueOf(channel.wind.speed) : null,
                    channel != null && channel.item != null && channel.item.condition != null ? channel.item.condition.text : null,
                    channel != null && channel.wind != null && TextUtils.isNumeric(channel.wind.direction) ? Integer.valueOf(channel.wind.direction) : null,
                    channel != null && channel.wind != null && TextUtils.isNumeric(channel.wind.chill) ? Integer.valueOf(channel.wind.chill) : null,
                    weatherForecastInfoList));
        }
    }

    /**
     * Returns the same list built in the constructor, not a copy.
     */
    @Override
    public List<? extends WeatherInfo> getWeatherInfoDataCollection() {
        return mWeatherInfoList;
    }

    /**
     * Mirrors the top-level "query" JSON object, whose results hold the channel list.
     */
    static class Query {

        private Results results;

        public Query(@JsonProperty("results") Results results) {
            this.results = results;
        }

        static class Results {

            private List<Channel> channel;

            @JsonCreator
            public Results(@JsonProperty("channel") List<Channel> channel) {
                this.channel = channel;
            }

            /**
             * One element of the channel array. Any of its four parts may be absent and arrive as
             * null, which the outer constructor checks for.
             */
            static class Channel {

                private Wind wind;
                private Atmosphere atmosphere;
                private Location location;
                private Item item;

                @JsonCreator
                public Channel(@JsonProperty("wind") Wind wind,
                               @JsonProperty("atmosphere") Atmosphere atmosphere,
                               @JsonProperty("location") Location location,
                               @JsonProperty("item") Item item) {
                    this.wind = wind;
                    this.atmosphere = atmosphere;
                    this.location = location;
                    this.item = item;
                }

                /**
                 * Holds the current conditions and the list of forecast entries.
                 */
                static class Item {

                    private Condition condition;
                    private List<Forecast> forecast;

                    @JsonCreator
                    public Item(@JsonProperty("condition") Condition condition,
                                @JsonProperty("forecast") List<Forecast> forecast) {
                        this.condition = condition;
                        this.forecast = forecast;
                    }

                    /**
                     * One forecast entry. All its values stay as strings here and are parsed by
                     * the outer constructor.
                     */
                    static class Forecast {

                        private String code;
                        private String date;
                        private String high;
                        private String low;
                        private String text;

                        @JsonCreator
                        public Forecast(@JsonProperty("code") String code,
                                        @JsonProperty("date") String date,
                                        @JsonProperty("high") String high,
                                        @JsonProperty("low") String low,
                                        @JsonProperty("text") String text) {
                            this.code = code;
                            this.date = date;
                            this.high = high;
                            this.low = low;
                            this.text = text;
                        }
                    }

                    /**
                     * Current conditions. temp and code are parsed as Integer, and text is passed
                     * through as the weather explanation.
                     */
                    static class Condition {

                        private String code;
                        private String date;
                        private String temp;
                        private String text;

                        @JsonCreator
                        public Condition(@JsonProperty("code") String code,
                                         @JsonProperty("date") String date,
                                         @JsonProperty("temp") String temp,
                                         @JsonProperty("text") String text) {
                            this.code = code;
                            this.date = date;
                            this.temp = temp;
                            this.text = text;
                        }
                    }
                }

                /**
                 * The outer constructor parses humidity as Integer and visibility as Double.
                 */
                static class Atmosphere {

                    private String humidity;
                    private String visibility;

                    @JsonCreator
                    public Atmosphere(@JsonProperty("humidity") String humidity,
                                      @JsonProperty("visibility") String visibility,
                                      @JsonProperty("speed") String speed) {
                        this.humidity = humidity;
                        this.visibility = visibility;
                    }
                }

                /**
                 * All three values arrive as strings. speed becomes a Double, while chill and
                 * direction become Integers.
                 */
                static class Wind {

                    private String chill;
                    private String direction;
                    private String speed;

                    @JsonCreator
                    public Wind(@JsonProperty("chill") String chill,
                                @JsonProperty("direction") String direction,
                                @JsonProperty("speed") String speed) {
                        this.chill = chill;
                        this.direction = direction;
                        this.speed = speed;
                    }
                }

                /**
                 * city becomes the location name of the resulting weather info.
                 */
                static class Location {

                    private String city;
                    private String country;
                    private String region;

                    @JsonCreator
                    public Location(@JsonProperty("city") String city,
                                    @JsonProperty("country") String country,
                                    @JsonProperty("region") String region) {
                        this.city = city;
                        this.country = country;
                        this.region = region;
                    }
                }
            }
        }
    }
}
