package com.talvario.sdk;

import com.google.gson.Gson;
import com.talvario.sdk.types.AppServerResponse;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** The response strings of a request (PassThruRequester) reach the caller's observer as typed results. */
public class ResponseForwarderTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CountDownLatch ended = new CountDownLatch(1);

    private List<String> forward(String... bodies) throws Exception {
        Observable.fromArray(bodies).subscribe(new ResponseForwarder(null, new Gson(), AppServerResponse.class,
                Schedulers.single(), new Observer<AppServerResponse>() {
            public void onSubscribe(Disposable d) { events.add("subscribe"); }
            public void onNext(AppServerResponse r) { events.add(r.httpCode + " " + r.rawBody); }
            public void onError(Throwable e) { events.add("error " + e); ended.countDown(); }
            public void onComplete() { events.add("complete"); ended.countDown(); }
        }));
        ended.await(10, TimeUnit.SECONDS);
        Thread.sleep(300); // whatever would still follow the end
        return events;
    }

    /** A GET's cached body and then its changed network body: both results in order, then one completion. */
    @Test
    public void aCachedAndAChangedBodyCompleteOnce() throws Exception {
        assertEquals(Arrays.asList("subscribe", "200 {\"a\":1}", "200 {\"a\":2}", "complete"),
                forward("{\"a\":1}", "{\"a\":2}"));
    }

    /** A body without content is a response without fields, not an error. */
    @Test
    public void anEmptyBodyIsAResponse() throws Exception {
        assertEquals(Arrays.asList("subscribe", "200 ", "complete"), forward(""));
    }
}
