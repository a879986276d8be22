// Stand-in for the Flutter embedding's DartExecutor: holds the engine's messenger and records the entrypoint
// it was asked to run (there is no Dart VM here).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.List;

public class DartExecutor {
    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointLibrary;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointLibrary, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointLibrary = dartEntrypointLibrary;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private DartEntrypoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint, List<String> dartEntrypointArgs) {
        if (entrypoint != null) throw new IllegalStateException("Dart is already running");
        entrypoint = dartEntrypoint;
    }

    /** The entrypoint Dart runs, or null before executeDartEntrypoint. */
    public DartEntrypoint getEntrypoint() {
        return entrypoint;
    }
}
