/*
 * Stand-in for the host platform's service dispatcher: calls a handler registered for the cloud,
 * app, service and method; an unregistered call answers null.
 */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new HashMap<>();

    public static void register(String cloudId, String appId, String serviceName, String methodName,
            Function<Object[], Object> handler) {
        HANDLERS.put(String.join("/", cloudId, appId, serviceName, methodName), handler);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        Function<Object[], Object> handler = HANDLERS.get(String.join("/", cloudId, appId, serviceName, methodName));
        return handler == null ? null : handler.apply(paras);
    }
}
