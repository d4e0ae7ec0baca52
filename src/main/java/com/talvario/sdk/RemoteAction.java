package com.talvario.sdk;

import java.util.Map;

/**
 * A named command with string arguments. The arguments may be null, which toString prints as
 * "null".
 */
public class RemoteAction {
    public String name;
    public Map<String, String> arguments;

    public RemoteAction(String name, Map<String, String> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public static RemoteAction make(String name, Map<String, String> arguments) {
        return new RemoteAction(name, arguments);
    }

    public Map<String, String> getArguments() {
        return arguments;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return String.format("<RemoteAction: %1$s with arguments: %2$s>", name, arguments != null ? arguments.toString() : arguments);
    }
}
