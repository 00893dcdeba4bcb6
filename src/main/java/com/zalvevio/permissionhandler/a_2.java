/*
 * Adapts a Flutter MethodChannel.Result to the permission callbacks. Method a replies with a
 * status as an Integer, and b replies with the permission map, both as success.
 */
package com.zalvevio.permissionhandler;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class a_2 implements ServiceManager.SuccessCallback, ErrorCallback, PermissionManager.RequestPermissionsSuccessCallback {
    public final MethodChannel.Result a;

    public a_2(MethodChannel.Result result) {
        this.a = result;
    }

    public void a(int status) {
        this.a.success(Integer.valueOf(status));
    }

    public void b(HashMap permissionResults) {
        this.a.success(permissionResults);
    }
}
