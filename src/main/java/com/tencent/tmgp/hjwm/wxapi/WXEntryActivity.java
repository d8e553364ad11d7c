/*
 * Subclasses WXActivity unchanged, adding no members or behaviour of its own.
 */
package com.tencent.tmgp.hjwm.wxapi;

import com.belberio.sdk.WXActivity;

public class WXEntryActivity extends WXActivity {
}
