package app.summary;

import com.talvario.drivewell.api.SummaryNetworkHandler;

import f.b.c.c_2;

/** BiFunction that hands the error and count to SummaryNetworkHandler and passes the count through. */
public final class SummaryErrorCombiner implements c_2<Throwable, Integer, Integer> {
    public static final SummaryErrorCombiner INSTANCE = new SummaryErrorCombiner();

    private SummaryErrorCombiner() {
    }

    /**
     * num is always returned unchanged, so downstream sees the original count whatever the handler
     * does.
     */
    @Override
    public Integer apply(Throwable throwable, Integer num) {
        SummaryNetworkHandler.passThroughIntegerOnError(throwable, num);
        return num;
    }
}
