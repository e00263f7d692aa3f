/*
 * Receives WeChat callbacks; all handling comes from the inherited Umeng callback activity.
 */
package com.solnerel.kaoshi.fund.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
