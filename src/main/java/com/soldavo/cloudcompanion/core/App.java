/*
 * Creates one Module when the application starts, sets its log level to INFO and hands it out
 * through getModule.
 */
package com.soldavo.cloudcompanion.core;

import android.app.Application;

import com.demo.sdk.Enums;
import com.demo.sdk.Module;

public class App extends Application {
    private Module _module;

    @Override
    public void onCreate() {
        super.onCreate();

        _module = new Module(this);
        _module.setLogLevel(Enums.LogLevel.INFO);
    }

    public Module getModule(){
        return _module;
    }
}
