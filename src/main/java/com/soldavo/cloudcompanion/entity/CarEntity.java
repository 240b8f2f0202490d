/*
 * Holds one car's connection settings and converts between a car's full host-style id and the
 * short name shown for it. getCarNameFromId strips a known domain suffix and leaves a short marker
 * in its place. getIdFromCarName reads that marker to rebuild the id. For example, an id made of
 * "abc" and the suffix tested fourth becomes "abc-2", and that name maps back to the same id.
 * checkRouteName and checkRoutePassword apply one shared character filter.
 */
package com.soldavo.cloudcompanion.entity;

import android.text.TextUtils;

import com.demo.sdk.Enums;

import java.io.Serializable;

public class CarEntity implements Serializable {
    public final static int TYPE_LOCAL = 0;
    public final static int TYPE_REMOTE = 1;

    public final static int NONE = 0;
    public final static int RIGHT = 1;
    public final static int FRONT_RIGHT = 2;
    public final static int FRONT = 3;
    public final static int LEFT_FRONT = 4;
    public final static int LEFT = 5;
    public final static int BOTTOM_LEFT = 6;
    public final static int BOTTOM = 7;
    public final static int BOTTOM_RIGHT = 8;

    public final static int LIGHT_OFF = 10;
    public final static int LIGHT_ON = 11;

    public String id;
    public String ip;
    public String name;
    public String password;
    /**
     * Stays null unless a constructor that takes remote is used; direct defaults to false.
     */
    public Boolean remote = null;
    public Boolean direct = false;

    public int controlPort;
    public int playPort;
    public int type;

    public Enums.Pipe pipe;
    public Enums.Resolution resolution;
    public CarEntity(String id, String ip) {
        this.id = id;
        this.ip = ip;
    }

    public CarEntity(String id, String ip, String name, Boolean remote) {
        this.id = id;
        this.ip = ip;
        this.name = name;
        this.remote = remote;
    }

    public CarEntity(String id, String ip, String name, Boolean remote,Boolean direct) {
        this.id = id;
        this.ip = ip;
        this.name = name;
        this.remote = remote;
        this.direct = direct;
    }

    public CarEntity(String name) {
        this.name = name;
    }

    public CarEntity(String name, Boolean remote) {
        this.name = name;
        this.remote = remote;
    }

    public static boolean checkRouteName(String val){
        if (TextUtils.isEmpty(val))
            return true;

        // A null or empty value passes; otherwise any &, backslash, backquote or double quote, or
        // the pair =#, rejects it.
        if (val.contains("&") || val.contains("\\") || val.contains("`") || val.contains("\"") || val.contains("=#"))
            return false;

        return true;
    }

    public static boolean checkRoutePassword(String val){
        return checkRouteName(val);
    }

    public static String getCarNameFromId(String id) {
        // Suffixes are tested in order and only the first matching branch applies; an id matching
        // none of them, and without the suffix in the last branch, comes back unchanged.
        if (id.contains(".1.ytong.oregon.nabto.net"))
            return "#" + id.replace(".1.ytong.oregon.nabto.net", "");
        else if (id.contains(".1.us.ytong.rakwireless.com"))
            return id.replace(".1.us.ytong.rakwireless.com", "*1");
        else if (id.contains(".2.us.ytong.rakwireless.com"))
            return id.replace(".2.us.ytong.rakwireless.com", "*2");
        else if (id.contains(".2.ytong.rakwireless.com"))
            return id.replace(".2.ytong.rakwireless.com", "-2");
        else if (id.contains(".china.nabto.net"))
            return id.replace("lx520.", "").replace(".china.nabto.net", "");
        else
            return id.replace(".1.ytong.rakwireless.com", "-1");
    }

    public static String getIdFromCarName(String name) {
        String carId;
        // Markers are found with contains, but the later branches drop the name's last two
        // characters, so each branch expects its marker at the end of the name. A name holding -1
        // anywhere takes the -1 branch before -2 is checked.
        if (name.startsWith("#"))
            carId = name.substring(1) + ".1.ytong.oregon.nabto.net";
        else if (name.contains("*1")) {
            carId = name.substring(0, name.length() - 2) + ".1.us.ytong.rakwireless.com";
        }
        else if (name.contains("*2")) {
            carId = name.substring(0, name.length() - 2) + ".2.us.ytong.rakwireless.com";
        }
        else if (name.contains("-1")) {
            carId = name.substring(0, name.length() - 2) + ".1.ytong.rakwireless.com";
        }
        else if (name.contains("-2")) {
            carId = name.substring(0, name.length() - 2) + ".2.ytong.rakwireless.com";
        }
        else if (name.startsWith("e09b") || name.startsWith("e087")) {
            // Names starting with either of these four-character prefixes get a fixed prefix and
            // suffix, which reverses the .china branch of getCarNameFromId.
            carId = "lx520." + name + ".china.nabto.net";
        }
        else {
            // Text that already contains .com or .net is taken as a full id; any other name gets
            // the suffix that the last branch of getCarNameFromId strips.
            if (name.contains(".com") || name.contains(".net"))
                carId = name;
            else
                carId = name + ".1.ytong.rakwireless.com";
        }


        return carId;
    }
}
