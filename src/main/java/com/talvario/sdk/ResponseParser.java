/*
 * Parses one response string into the forwarder's response type, fills in the status and raw body,
 * and emits that single object, or nothing if the subscriber has gone.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.util.GsonHelper;
import com.google.gson.Gson;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class ResponseParser implements ObservableOnSubscribe {
    public final String body;
    public final ResponseForwarder forwarder;
    public ResponseParser(ResponseForwarder forwarder, String body) {
        this.forwarder = forwarder;
        this.body = body;
    }

    @Override
    public void subscribe(ObservableEmitter aEm) {
        // Falls back to the shared Gson when the forwarder was given none.
        Gson g = forwarder.gson;
        if (g == null) {
            g = GsonHelper.getGson();
        }
        AppServerResponse resp = (AppServerResponse) g.fromJson(body, forwarder.responseType);
        if (resp == null) {
            // An empty body parses to null. It stands for a response without fields.
            resp = (AppServerResponse) g.fromJson("{}", forwarder.responseType);
        }
        // Every parsed result reports 200, whatever status the server actually sent.
        resp.httpCode = 200;
        resp.rawBody = body;
        if (aEm.isDisposed() == false) {
            aEm.onNext(resp);
            aEm.onComplete();
        }
    }
}
