/*
 * Sends an app key and secret as JSON to a login endpoint on a background thread and reports the
 * outcome through LoginCallback. The String array given to execute reaches login through
 * doInBackground. login skips the request when the key is empty, and postLogin otherwise builds
 * the body and posts it with HttpClient. onPostExecute passes the response string to
 * handleResponse on the main thread, which calls onSuccess only when the respbase code is
 * "000000".
 */
package com.netease.ai.authentictool;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask: the casts in doInBackground and onPostExecute hold because execute receives a
 * String[] (which is itself the Object[] varargs) and login returns a String or null.
 */
class LoginTask extends AsyncTask {
    private Context context;
    private LoginCallback listener;

    LoginTask(Context context,LoginCallback listener){
        this.context = context;
        this.listener = listener;
    }

    /**
     * @return请求参数:Json串
     */
    private String buildRequestJson(String appKey, String appSecret){
        JSONObject requestJson = new JSONObject();
        JSONObject reqBase = new JSONObject();
        JSONObject reqparam = new JSONObject();
        try {
            String imei = "";
            reqBase.put("imei",imei);
            reqBase.put("model", Build.MODEL);
            reqBase.put("bizid","1001");
            reqBase.put("protocolno","1.0");
            reqBase.put("apn","default");
            reqBase.put("osid","android");
            reqBase.put("versionno","1.0.0");

            reqparam.put("appKey",appKey);
            reqparam.put("appSecret",appSecret);

            requestJson.put("reqbase",reqBase);
            requestJson.put("reqparam",reqparam);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestJson.toString();
    }

    /**
     * Runs on the worker thread, so the onFailure(100001) sent on an exception is delivered off
     * the main thread; the null result then also reaches handleResponse.
     */
    private String postLogin(String appKey, String appSecret, long timeStamp){
        String result = null;
        try {
            String requestJson = buildRequestJson(appKey, appSecret);
            result = HttpClient.request(context, "https://ar.sdk.example/ar/user/sdkLogin.do?t=" + timeStamp + "&v=1.3.1", requestJson, listener);
        } catch (Exception e) {
            if (listener != null) {
                listener.onFailure(100001);
            }
            e.printStackTrace();
        }
        return result;

    }

    /**
     * params[0] is the app key and params[1] the secret; a null or empty key returns null without
     * a request, which handleResponse reports as failure 100002.
     */
    protected String login(String... params) {
        String result = null;
        if(!TextUtils.isEmpty(params[0])) {
            result = postLogin(params[0],params[1],System.currentTimeMillis());
        }else{
            Log.e("Authentic Result", "请输入app key验证");
        }
        return result;
    }

    /**
     * get returns the JSON value as is, so the code matches only when it is the string "000000",
     * not a number. A missing secret, token or groupId, or any malformed JSON, throws
     * JSONException, which is only printed, so no callback fires.
     */
    protected void handleResponse(String response) {
        super.onPostExecute(response);
        if(TextUtils.isEmpty(response)){
            if (listener != null) {
                listener.onFailure(100002);
            }
        }else{
            try {
                JSONObject responseJson = new JSONObject(response);
                JSONObject respbase = responseJson.getJSONObject("respbase");
                if (respbase.get("code").equals("000000")) {
                    JSONObject respparam = responseJson.getJSONObject("respparam");
                    String secret = respparam.getString("secret");
                    String token = respparam.getString("token");
                    int groupId = respparam.getInt("groupId");

                    if (listener != null) {
                        listener.onSuccess();
                    }

                }else{
                    if (listener != null) {
                        listener.onFailure(100002);
                    }
                    Log.e("Authentic Result", "app key验证错误:" + respbase.get("code"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return login((String[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResponse((String) o);
    }

    /**
     * errorCode is 100001 when the request throws, and 100002 for an empty response or a
     * non-success code.
     */
    public interface LoginCallback{
        void onSuccess();
        void onFailure(int errorCode);
    }
}
