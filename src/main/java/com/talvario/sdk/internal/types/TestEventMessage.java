package com.talvario.sdk.internal.types;

import com.talvario.sdk.util.GsonHelper;

import com.google.gson.reflect.TypeToken;

/**
 * Test implementation of EventMessage that carries only an id, a counter and a last-message flag.
 */
public class TestEventMessage implements EventMessage {
    public final String id;
    public final int counter;
    public final boolean isLast;

    public TestEventMessage(String id, int counter, boolean isLast) {
        this.id = id;
        this.counter = counter;
        this.isLast = isLast;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getCounter() {
        return counter;
    }

    @Override
    public boolean isLast() {
        return isLast;
    }

    @Override
    public String toJson() {
        // The explicit TypeToken makes Gson serialize against the declared TestEventMessage type.
        return GsonHelper.getGson().toJson(this, new TypeToken<TestEventMessage>() {
        }.getType());
    }

    @Override
    public EventMessageAdapter getAdapter() {
        return new TestEventMessageAdapter();
    }

    public static class TestEventMessageAdapter implements EventMessageAdapter {

        @Override
        public String getPath() {
            // Fixed path; every instance returns the same value.
            return "/mobile/v3/foobar";
        }
    }
}
