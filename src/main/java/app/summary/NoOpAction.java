/*
 * Shared singleton Action for callers that need one with no effect; its constructor is private.
 */
package app.summary;

import io.reactivex.functions.Action;

/** Action that does nothing. */
public final class NoOpAction implements Action {
    public static final NoOpAction INSTANCE = new NoOpAction();

    private NoOpAction() {
    }

    @Override
    public void run() {
    }
}
