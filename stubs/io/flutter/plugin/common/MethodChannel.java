// A stand-in for Flutter's MethodChannel: one named channel between the Dart side and the platform.
package io.flutter.plugin.common;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Registers the handler of this channel's calls with the messenger; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Hands a call to the Dart side. */
    public void invokeMethod(String method, Object arguments) {
        // This stub only records the call in the messenger's list, so no Dart handler runs.
        messenger.invoked.add(new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
