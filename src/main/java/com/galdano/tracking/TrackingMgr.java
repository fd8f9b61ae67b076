/*
 * Reports app activation and custom events to a tracking server as JSON POSTs, with device
 * identifiers attached. init stores the app id, channel id and host, reads the IMEI and Android
 * ID, and starts the MSA identifier SDK, whose listener stores the OAID later. init then polls
 * until the OAID arrives or the retries run out. Polling ends in afterTimeCheckInit, which marks
 * the manager initialized, sends the activation request whose reply sets deviceId, and replays the
 * queued requests. Every call goes through request, which adds the common fields and then either
 * queues the payload or posts it with OkHttp.
 */
package com.galdano.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingMgr {

    private static TrackingMgr _inst = null;
    private static String TAG = "XASdk-XT";

    /**
     * A channelId of 0 means no channel_id field is sent.
     */
    private int appId = 0;
    private int channelId = 0;
    private String imei = null;
    private String androidId = null;
    private String oaid = null;
    /**
     * Stays 0 until an activation reply with ret == 0 supplies device_id.
     */
    private long deviceId = 0;
    /**
     * Replaced only when init receives a non-null, non-empty host.
     */
    private String server_host = "https://tracking.example";
    private boolean initialized = false;
    /**
     * Counts polls made by checkAfterCall; this count decides when polling is forced to finish.
     */
    private int delayCheckTimes = 0;
    private Handler delayHandler;

    /**
     * Holds requests made before initialized became true, in call order, for replay by
     * afterTimeCheckInit.
     */
    private List<TrackingReq> cache_requests = new ArrayList<>();

    /**
     * Creates the single instance on first use; the listener and poll loop reach state through it.
     */
    public static TrackingMgr getInst(){
        if(_inst ==null){
            _inst = new TrackingMgr();
        }
        return _inst;
    }

    public void init(Context ctx, int appId, int channelId, String server_host){
        Log.d(TAG, "init:" + appId + ":" + server_host);
        this.appId=appId;
        this.channelId = channelId;
        if(server_host!=null && !server_host.isEmpty()){
            this.server_host = server_host;
        }
        imei = getIMEI(ctx);
        androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The listener stores the OAID only when the SDK reports support, so on unsupported
        // devices oaid stays null until the retry limit ends polling.
        MdidSdkHelper.InitSdk(ctx,true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean b, IdSupplier idSupplier) {
                if(b==true){
                    TrackingMgr.getInst().setOaid(idSupplier.getOAID());
                }
            }
        });

        delayHandler = new Handler();
        // The first check runs synchronously inside init; later checks come from posted delays.
        checkAfterCall();
    }

    // Retries every 200 ms until the OAID is available or the retry limit is reached.
    private void checkAfterCall() {
        boolean over = false;
        // The first call sees count 0, so calls 1 to 15 poll normally and the 16th passes
        // over=true, capping the wait near 15 × 200 ms = 3 s.
        if(delayCheckTimes>=15){
            over = true;
        }
        delayCheckTimes++;
        boolean ret = getInst().afterTimeCheckInit(over);
        if(ret==false && over==false){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAfterCall();
                }
            }, 200l);
        }
    }

    private void setOaid(String s){
        oaid = s;
    }

    /**
     * Returns null when the telephony service is missing or any exception is thrown, such as a
     * denied permission.
     */
    @SuppressLint("MissingPermission")
    private String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm == null){
                return null;
            }
            return tm.getDeviceId();
        }catch (Exception e){
            return null;
        }
    }

    public boolean afterTimeCheckInit(boolean over){
        Log.d(TAG, "afterTimeCheckInit:" + over + ":" + oaid);
        // Keeps polling only while the OAID is missing and the limit is not hit; a forced finish
        // activates without an OAID.
        if(oaid==null && over==false){
            return false;
        }
        // Set before the activation call so request sends it at once instead of queuing it.
        initialized = true;
        JSONObject data = new JSONObject();
        // Starts from an empty payload; request fills in every identifying field.
        request("/app/activate.tracking", data, new TrackingReq.TrackingReqCallback() {
            @Override
            public void response(JSONObject ret) {
                try{
                    int code = ret.getInt("ret");
                    if(code==0){
                        JSONObject data = ret.getJSONObject("data");
                        deviceId = data.getLong("device_id");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // initialized is already true here, so each replayed request is posted; request re-adds
        // the common fields, now including the OAID if it has arrived.
        if(cache_requests.size()>0){
            for (TrackingReq req:cache_requests) {
                request(req.url, req.data, req.callback);
            }
        }
        return true;
    }

    /**
     * 自定义事件上传
     * @param eventType 事件类型
     * @param eventName 事件名称
     * @param params 事件参数
     */
    public void customEvent(int eventType, String eventName, JSONObject params){
        JSONObject data = new JSONObject();
        try {
            data.put("app_id", appId);
            // Sends 0 if the activation reply has not arrived yet.
            data.put("device_id", deviceId);
            data.put("event_type", eventType);
            data.put("event_name", eventName);
            if(params!=null){
                data.put("params", params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        request("/app/custom_event.tracking", data, new TrackingReq.TrackingReqCallback() {
            @Override
            public void response(JSONObject ret) {

            }
        });
    }

    /**
     * Shared send path: adds app, channel, OS and identifier fields to data in place; an
     * identifier is added only when it is non-empty.
     */
    private void request(final String url, JSONObject data, TrackingReq.TrackingReqCallback callback){
        try {
            data.put("app_id", appId);
            if(channelId!=0){
                data.put("channel_id", channelId);
            }
            data.put("device_os", "android");
            if(imei!=null && imei.length()>0) {
                data.put("imei", imei);
            }
            if(androidId!=null && androidId.length()>0) {
                data.put("android_id", androidId);
            }
            if(oaid!=null && oaid.length()>0) {
                data.put("oaid", oaid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Log.d(TAG, "request:"+url+":"+data.toString());

        // Queued payloads already contain the common fields and are stamped again on replay.
        if(initialized==false){
            cache_requests.add(new TrackingReq(url, data, callback));
        }else {
            OkHttpClient client = new OkHttpClient();

            String url_total = server_host + url;

            RequestBody body = RequestBody.create(null, data.toString());
            Request request = new Request.Builder().url(url_total).post(body).build();

            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only HTTP 200 replies are parsed; the callback then runs on an OkHttp worker
                    // thread, not the caller's.
                    if (response.code() == 200) {
                        try {
                            String body = response.body().string();

                            Log.d("t", body);

                            JSONObject ret = new JSONObject(body);

                            Log.d(TAG, "response:" + url + ":" + ret.toString());

                            callback.response(ret);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.close();
                }
            });
        }

    }

}
