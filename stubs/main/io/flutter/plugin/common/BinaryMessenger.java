// Stand-in for the Flutter engine's BinaryMessenger (no registry here serves the engine). It
// carries method calls in process, without encoding them: the host sends a call to the handler
// that the plugin registered on a channel, and receives what the plugin sends with invokeMethod.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the engine, where BinaryMessenger is an interface that sends ByteBuffer messages, this is
 * a class that passes decoded calls.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> pluginHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> hostHandlers = new HashMap<>();

    /** Host to plugin: a channel without a handler answers notImplemented, as the engine does. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = pluginHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** The host's receiver of the plugin's invokeMethod calls; they come with no Result. */
    public void setHostHandler(String channel, MethodChannel.MethodCallHandler handler) {
        hostHandlers.put(channel, handler);
    }

    void setPluginHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            pluginHandlers.remove(channel);
        } else {
            pluginHandlers.put(channel, handler);
        }
    }

    void sendToHost(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = hostHandlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, null);
        }
    }
}
