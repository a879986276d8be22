package app.media;

import java.util.Map;

// Forwards a callback value to a method channel result.
public final class SuccessCallback implements e6.l_2 {
    public final int kind;
    public final C5.l_2 result;

    public SuccessCallback(C5.l_2 result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final Object b(Object o) {
        // Every kind passes the value straight to result.success; kind only fixes the cast, so a
        // value of the wrong type throws ClassCastException before any reply.
        switch (kind) {
            case 0:
                {
                    Map map = (Map) o;
                    result.success(map);
                    return T5.i_2.a;
                }
            case 1:
                {
                    String value = (String) o;
                    result.success(value);
                    return T5.i_2.a;
                }
            case 2:
                {
                    Boolean flag = (Boolean) o;
                    result.success(flag);
                    return T5.i_2.a;
                }
            case 3:
                {
                    String token = (String) o;
                    result.success(token);
                    return T5.i_2.a;
                }
            default:
                {
                    String value = (String) o;
                    result.success(value);
                    return T5.i_2.a;
                }
        }
    }
}
