/*
 * Serves as a dynamic proxy's handler that runs each call inside a block synchronized on the
 * target, so calls through the proxy run one at a time.
 */
package emds.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls every method of the target while holding the target's lock.
 */
public class SynchronizedProxy implements InvocationHandler {

    private final Object target;

    public SynchronizedProxy(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        synchronized (target) {
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Rethrows the method's own exception instead of the reflection wrapper.
                throw e.getCause();
            }
        }
    }
}
