/*
 * Base of the activity WeChat opens. The game makes no WeChat call, so it shows nothing and
 * closes at once, leaving the game in front.
 */
package com.belberio.sdk;

import android.app.Activity;
import android.os.Bundle;

public class WXActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
