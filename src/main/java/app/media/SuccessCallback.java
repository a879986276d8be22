/*
 * Function1 that forwards the value it is invoked with to a Flutter method-channel result and
 * returns kotlin.Unit. Kind 0 expects a Map, kind 2 a Boolean, and kind 1, kind 3 and every other
 * kind a String. A value of another type fails at the cast with ClassCastException, and no reply
 * is sent. The messaging service's getPushToken handler uses kind 3.
 */
package app.media;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

// Forwards a callback value to a method channel result.
public final class SuccessCallback implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final MethodChannel.Result result;

    public SuccessCallback(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final Object invoke(Object o) {
        switch (kind) {
            case 0:
                {
                    Map map = (Map) o;
                    result.success(map);
                    return kotlin.Unit.INSTANCE;
                }
            case 1:
                {
                    String value = (String) o;
                    result.success(value);
                    return kotlin.Unit.INSTANCE;
                }
            case 2:
                {
                    Boolean flag = (Boolean) o;
                    result.success(flag);
                    return kotlin.Unit.INSTANCE;
                }
            case 3:
                {
                    String token = (String) o;
                    result.success(token);
                    return kotlin.Unit.INSTANCE;
                }
            default:
                {
                    String value = (String) o;
                    result.success(value);
                    return kotlin.Unit.INSTANCE;
                }
        }
    }
}
