/*
 * Holds one deferred tracking call (endpoint path, JSON payload, reply callback) that TrackingMgr
 * queues before initialization and replays later.
 */
package com.galdano.tracking;

import org.json.JSONObject;

public class TrackingReq {
    public interface TrackingReqCallback{
        void response(JSONObject ret);
    }
    public String url;
    public JSONObject data;
    public TrackingReqCallback callback;

    public TrackingReq(String url, JSONObject data, TrackingReqCallback callback) {
        this.url = url;
        this.data = data;
        this.callback = callback;
    }
}
