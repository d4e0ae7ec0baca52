package app.summary;

import com.talvario.drivewell.api.SummaryNetworkHandler;

import io.reactivex.functions.BiFunction;

/** BiFunction that hands the value and count to SummaryNetworkHandler and passes the count through. */
public final class SummaryCountCombiner implements BiFunction<Object, Integer, Integer> {
    public static final SummaryCountCombiner INSTANCE = new SummaryCountCombiner();

    private SummaryCountCombiner() {
    }

    /**
     * The count is returned exactly as received. The first argument only reaches the handler.
     */
    @Override
    public Integer apply(Object o, Integer count) {
        SummaryNetworkHandler.passThroughInteger(o, count);
        return count;
    }
}
