/*
 * Holds the connection settings for one car module: its address, credentials, and player and
 * controller ports. It also owns the Controller and Player, which are built with a reference to it
 * and read these settings when they act. The settings start from fixed defaults and can be changed
 * through the setters. log is a static filter shared by every instance.
 */
package com.demo.sdk;

import android.content.Context;
import android.util.Log;

/**
 * The car module: its address, credentials and ports, with its one controller and one player.
 */
public class Module {

    /**
     * Static, so setLogLevel on any Module changes the filter for all of them.
     */
    private static Enums.LogLevel   _logLevel = Enums.LogLevel.INFO;
    private String                  _moduleIp = "192.168.100.1";
    private String                  _username = "admin";
    private String                  _password = "admin";
    private int                     _playerPort = 554;
    private int                     _controllerPort = 80;
    /**
     * Controller only keeps the reference here and reads the settings when a request starts, so
     * setters called later still take effect.
     */
    private final Controller        _controller = new Controller(this);
    private final Player            _player;

    public Module(Context context)
    {
        _player = new Player(this);
    }

    public void setLogLevel(Enums.LogLevel logLevel)
    {
        _logLevel = logLevel;
    }

    static void log(Enums.LogLevel level, String message)
    {
        // Messages below the current level are dropped; at the default INFO, DEBUG is skipped.
        // Adding the ordinal (0-4) to Log.VERBOSE (2) gives Android priorities 2-6, so WARN
        // (ordinal 3) logs at Log.WARN (5).
        if (level.ordinal() >= _logLevel.ordinal())
            Log.println(Log.VERBOSE + level.ordinal(), "sdk", message);
    }

    public Controller getController()
    {
        return _controller;
    }

    public Player getPlayer()
    {
        return _player;
    }

    public String getModuleIp()
    {
        return _moduleIp;
    }

    public void setModuleIp(String moduleIp)
    {
        _moduleIp = moduleIp;
    }

    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String username)
    {
        _username = username;
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        _password = password;
    }

    public int getPlayerPort()
    {
        return _playerPort;
    }

    public void setPlayerPort(int playerPort)
    {
        _playerPort = playerPort;
    }

    public int getControllerPort()
    {
        return _controllerPort;
    }

    public void setControllerPort(int controllerPort)
    {
        _controllerPort = controllerPort;
    }
}
