package com.welvirel.arabchat;

/**
 * Set when MainActivity's engine comes with its plugins already registered (a pre-warmed engine);
 * MainActivity then skips PluginRegistrant. Nothing in this app pre-warms one yet.
 */
public final class EngineState {
    public static volatile boolean initialized;

    private EngineState() {
    }
}
