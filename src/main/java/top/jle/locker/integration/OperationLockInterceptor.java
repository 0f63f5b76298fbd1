/*
 * Solon interceptor for methods annotated with OperationLock: it reads the annotation from the
 * call and hands the invocation to the executor bean, which runs the method under the lock.
 */
package top.jle.locker.integration;

import org.noear.solon.Solon;
import org.noear.solon.core.aspect.Interceptor;
import org.noear.solon.core.aspect.Invocation;

import top.jle.locker.annotation.OperationLock;
import top.jle.locker.aspect.OperationLockExecutorImpl;

public class OperationLockInterceptor implements Interceptor {
    public static final OperationLockInterceptor instance = new OperationLockInterceptor();
    private static OperationLockExecutorImpl impl;

    static {
        // The executor bean is resolved asynchronously and stored in the static field once the
        // context provides it.
        Solon.context().getBeanAsync(OperationLockExecutorImpl.class, bean -> impl = bean);
    }

    @Override
    public Object doIntercept(Invocation inv) throws Throwable {
        OperationLock anno = inv.getMethodAnnotation(OperationLock.class);
        return impl.lock(anno, inv, inv::invoke);
    }
}
