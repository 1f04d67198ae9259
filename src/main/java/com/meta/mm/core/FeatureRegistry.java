/*
 * Integer ids for the watch features, numbered 0 to 15 in sequence, with NONE as -1 meaning no
 * feature.
 */
package com.meta.mm.core;

public interface FeatureRegistry {
    int NONE = -1;
    int CLOCK = 0;
    int CALENDAR = 1;
    int WEATHER = 2;
    int MUSIC = 3;
    int NOTIFICATIONS = 4;
    int TIMER = 5;
    int STOCK = 6;
    int SPORT = 7;
    int WORLDTIME = 8;
    int LOCATION = 9;
    int METACLOUD = 10;
    int NETWORKSTATE = 11;
    int PHONEBATTERY = 12;
    int WATCHLAYOUT = 13;
    int EMAIL = 14;
    int WATCHFACEPAGES = 15;
}
