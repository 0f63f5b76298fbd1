package top.jle.locker.aspect;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.core.aspect.Invocation;
import org.noear.solon.core.util.SupplierEx;
import org.noear.solon.core.util.TmplUtil;

import top.jle.locker.annotation.OperationLock;
import top.jle.locker.config.LockerConfig;
import top.jle.locker.integration.Locker;

@Component
public class OperationLockExecutorImpl {
    @Inject
    private Locker locker;

    @Inject
    private LockerConfig lockerConfig;

    /**
     * Runs the call under a distributed lock named by lockKeyPrefix plus the expression rendered
     * against the invocation. Without the annotation it runs unlocked. If the lock is not acquired,
     * the call does not run and IllegalStateException is thrown.
     */
    public <T> Object lock(OperationLock anno, Invocation inv, SupplierEx<T> executor) throws Throwable {
        if (anno == null) {
            return executor.get();
        }
        String lockKeyPrefix = anno.lockKeyPrefix();
        String lockKey = TmplUtil.parse(anno.expression(), inv);
        // The lambda cannot assign a local, so the result and whether the call ran pass through
        // these holders.
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicBoolean executed = new AtomicBoolean();
        locker.lock(lockKeyPrefix, lockKey, anno.releaseTime(), () -> {
            result.set(executor.get());
            executed.set(true);
        });
        if (!executed.get()) {
            throw new IllegalStateException("获取锁失败，lockKeyPrefix=" + lockKeyPrefix + ", lockKey=" + lockKey);
        }
        return result.get();
    }
}
