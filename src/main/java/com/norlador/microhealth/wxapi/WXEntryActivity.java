package com.norlador.microhealth.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信客户端回调 activity
 */
public class WXEntryActivity extends WXCallbackActivity{

}
