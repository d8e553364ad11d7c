/*
 * Application class whose onCreate only runs EGameApplication's own startup.
 */
package com.belberio.sdk;

import com.eyougame.application.EGameApplication;

public class MainApplication extends EGameApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
