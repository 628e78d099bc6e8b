/*
 * Loads the AREngine native library and exposes one shared instance whose initConfig starts an
 * asynchronous LoginTask with the app key and secret. The login outcome is handed back to native
 * code through onAuthenSuccess or onAuthenFailed with the error code.
 */
package com.netease.ai.authentictool;

import android.content.Context;

import com.netease.insightar.utils.Logger;

public class AuthenticTool {
    static {
        System.loadLibrary("AREngine");
    }

    private AuthenticTool(){

    }
    private static final AuthenticTool instance = new AuthenticTool();

    public static AuthenticTool getInstance() {
        return instance;
    }

    public void initConfig(Context context, String appkey, String secret) {
        // Only the app key is logged; the secret is masked.
        Logger.info("Authentic", "--101 onAuthen:" + appkey + ", ***");
        new LoginTask(context, new LoginTask.LoginCallback() {
            @Override
            public void onSuccess() {
                onAuthenSuccess();
            }

            @Override
            public void onFailure(int errorCode) {
                onAuthenFailed(errorCode);
            }
        }).execute(new String[]{appkey, secret});
    }
    private native void onAuthenSuccess();

    private native void onAuthenFailed(int errorCode);
}
