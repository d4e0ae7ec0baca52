/*
 * Stand-in for androidx.room.RxRoom from androidx.room:room-rxjava2, which is not available to this
 * build. Only createFlowable, the one member the generated DAO code calls, is provided. Written
 * from the DAO caller, not taken from the library.
 */
package androidx.room;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public class RxRoom {

    private RxRoom() {
    }

    /**
     * Emits the result of {@code callable} once on subscription and again every time the
     * database's InvalidationTracker reports a change to one of {@code tableNames}. The query runs
     * on the database's query executor (its transaction executor when {@code inTransaction} is
     * set). A null result is skipped, since a Flowable cannot carry null. Cancelling the
     * subscription removes the table observer.
     */
    public static <T> Flowable<T> createFlowable(final RoomDatabase database, final boolean inTransaction,
                                                 final String[] tableNames, final Callable<T> callable) {
        final Executor executor = inTransaction ? database.getTransactionExecutor() : database.getQueryExecutor();
        final Scheduler scheduler = Schedulers.from(executor);
        final Flowable<Boolean> changes = Flowable.create(emitter -> {
            final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                @Override
                public void onInvalidated(@NonNull Set<String> tables) {
                    if (!emitter.isCancelled()) {
                        emitter.onNext(Boolean.TRUE);
                    }
                }
            };
            final InvalidationTracker tracker = database.getInvalidationTracker();
            tracker.addObserver(observer);
            emitter.setCancellable(() -> tracker.removeObserver(observer));
            // the first run happens right away, without waiting for a change
            if (!emitter.isCancelled()) {
                emitter.onNext(Boolean.TRUE);
            }
        }, BackpressureStrategy.LATEST);
        return changes
                .subscribeOn(scheduler)
                .unsubscribeOn(scheduler)
                .observeOn(scheduler)
                .concatMapMaybe(change -> Maybe.fromCallable(callable));
    }
}
