package app.summary;

import com.talvario.drivewell.api.SummaryNetworkHandler;

import io.reactivex.functions.BiFunction;

/** BiFunction that hands the error and count to SummaryNetworkHandler and passes the count through. */
public final class SummaryErrorCombiner implements BiFunction<Throwable, Integer, Integer> {
    public static final SummaryErrorCombiner INSTANCE = new SummaryErrorCombiner();

    private SummaryErrorCombiner() {
    }

    /**
     * count is always returned unchanged, so downstream sees the original count whatever the handler
     * does.
     */
    @Override
    public Integer apply(Throwable throwable, Integer count) {
        SummaryNetworkHandler.passThroughIntegerOnError(throwable, count);
        return count;
    }
}
