// Stand-in for the Flutter engine's MethodChannel (no registry here serves the engine): only the
// members that this plugin uses, carried by the stand-in BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    /**
     * The engine's MethodChannel also takes a codec, by default StandardMethodCodec; this one has
     * none.
     */
    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setPluginHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.sendToHost(name, new MethodCall(method, arguments));
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
