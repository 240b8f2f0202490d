package com.demo.sdk;

public class Enums {
    public enum LogLevel
    {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    /** H264_PRIMARY is the 720p stream, H264_SECONDARY the VGA one. */
    public enum Pipe
    {
        H264_PRIMARY, H264_SECONDARY
    }

    /** Ordinals 0, 1, 2: 320x240, 640x320, 1280x720. */
    public enum Resolution
    {
        QVGA, VGA, HD720P
    }

    public enum Transport
    {
        UDP, TCP
    }

    public enum State
    {
        IDLE, CONNECTING, PLAYING
    }

    public enum Action
    {
        CHECK_PASSWORD, UPDATE_PASSWORD, CHANGE_VIDEO_RESOLUTION
    }
}
