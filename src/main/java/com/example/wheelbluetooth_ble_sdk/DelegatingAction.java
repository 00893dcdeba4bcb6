/*
 * Adapts a ReleaseAction to a Kotlin no-argument function by invoking it and returning Unit.
 */
package com.example.wheelbluetooth_ble_sdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DelegatingAction implements Function0<Unit> {
    public final ReleaseAction action;

    public DelegatingAction(ReleaseAction releaseAction) {
        this.action = releaseAction;
    }

    @Override
    public final Unit invoke() {
        this.action.invoke();
        return Unit.INSTANCE;
    }
}
