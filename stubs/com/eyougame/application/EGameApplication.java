/*
 * Stand-in for the Eyou login/payment SDK's Application class; the SDK's own startup is not
 * rebuilt here, so it is a plain Application.
 */
package com.eyougame.application;

import android.app.Application;

public class EGameApplication extends Application {
}
