package app.summary;

import f.b.c.a_2;

/** Action that does nothing. */
public final class NoOpAction implements a_2 {
    public static final NoOpAction INSTANCE = new NoOpAction();

    private NoOpAction() {
    }

    /**
     * The body is empty and there is no state, so the single INSTANCE can be shared.
     */
    @Override
    public void run() {
    }
}
