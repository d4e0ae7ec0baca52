package com.talvario.sdk;

import com.google.gson.Gson;

import f.b.o;
import f.b.p;
import f.b.q;
import f.b.s;
import f.b.t;

import java.lang.reflect.Type;

public class ResponseForwarder implements s<String> {
    public final Gson gson;
    public final Type responseType;
    public final s observer;
    public final t scheduler;
    public ResponseForwarder(final PassThruRequester r,
                      final Gson gson,
                      final Type responseType,
                      final t scheduler,
                      final s observer) {
        this.gson = gson;
        this.responseType = responseType;
        this.scheduler = scheduler;
        this.observer = observer;
    }

    @Override
    public void onSubscribe(f.b.b.b_2 d) {
        // empty
    }

    @Override
    public void onNext(final String resp) {
        // Each string starts its own parse and subscribes the observer again. For GET it can
        // therefore see onNext and onComplete twice.
        o oObs = o.a(new ResponseParser(this, resp));

        // parse on a worker thread, deliver on the chosen scheduler
        oObs.b(f.b.f.b_2.b()).a(scheduler).a(observer);
    }

    @Override
    public void onError(final Throwable e) {
        // Errors pass through the same worker and scheduler, so they arrive where results do.
        o oObs = o.a(new q() {
            @Override
            public void subscribe(p aEm) {
                if (!aEm.isDisposed()) {
                    aEm.onError(e);
                }
            }
        });
        oObs.b(f.b.f.b_2.b()).a(scheduler).a(observer);
    }

    @Override
    public void onComplete() {
    }
}
