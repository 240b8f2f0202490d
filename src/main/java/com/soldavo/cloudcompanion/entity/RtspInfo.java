/*
 * Plain holder of RTSP stream settings; type takes UDP (0) or TCP (1).
 */
package com.soldavo.cloudcompanion.entity;

public class RtspInfo {
    public final static int UDP = 0;
    public final static int TCP = 1;

    public int type;
    public String ip;
    public int port;
    public String username;
    public String password;
    public boolean audio;
    public String pipe;
}
