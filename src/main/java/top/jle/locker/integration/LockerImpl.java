/*
 * Redisson-backed Locker: every entry point builds a Redis key through getLock, then either
 * returns the RLock or runs a task under it. Locking waits at most LOCK_WAIT_TIME seconds; when
 * the lock is not acquired the task is skipped without an exception, and the lock is released only
 * if this call acquired it. Logging of each step depends on LockerConfig.log.
 */
package top.jle.locker.integration;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.noear.solon.Solon;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.core.util.RunnableEx;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;

import top.jle.locker.config.LockerConfig;

/**
 * Redisson 加锁实现
 */
@Slf4j
@Component
public class LockerImpl implements Locker {
    /**
     * Seconds each tryLock waits for a busy lock before giving up.
     */
    public static final Integer LOCK_WAIT_TIME = 5;
    /**
     * 默认锁key的前缀
     */
    private static final String DEFAULT_LOCK_PREFIX = "lock";

    @Inject
    private RedissonClient redissonClient;

    @Inject
    private LockerConfig lockerConfig;

    @Override
    public void lock(String lockKey, long lockTimeout, RunnableEx runnableEx) {
        RLock lock = getLock(null, lockKey);
        lock(lock, lockTimeout, runnableEx);
    }

    private void printLog(String format, Object... args) {
        if (lockerConfig.isLog()) {
            log.info(format, args);
        }
    }

    @Override
    public boolean tryLock(String prefix, String lockKey, long lockTimeout) {
        RLock lock = getLock(prefix, lockKey);
        try {
            return lock.tryLock(LOCK_WAIT_TIME, lockTimeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void lock(RLock lock, long lockTimeout, RunnableEx runnableEx) {
        boolean lockSuccess = false;
        try {
            lockSuccess = lock.tryLock(LOCK_WAIT_TIME, lockTimeout, TimeUnit.SECONDS);
            // On failure nothing runs and the method returns normally, so callers must detect
            // skipped work themselves, as the OperationLock executor does with its flag.
            if (lockSuccess) {
                printLog("加锁成功，开始执行任务 lockKey={}", lock.getName());
                runnableEx.run();
            }
        } catch (Throwable e) {
            // Exceptions from the task, and InterruptedException, come back wrapped in
            // RuntimeException; the finally block unlocks first.
            throw new RuntimeException(e);
        } finally {
            releaseLock(lock, lockSuccess);
        }
    }

    @Override
    public void lock(String lockKey, RunnableEx runnableEx) {
        RLock lock = getLock(null, lockKey);
        // A lease time of -1 lets Redisson keep the lock until unlock instead of expiring it after
        // a fixed time.
        lock(lock, -1, runnableEx);
    }

    @Override
    public void lock(String prefix, String lockKey, long lockTimeout, RunnableEx runnableEx) {
        RLock lock = getLock(prefix, lockKey);
        lock(lock, lockTimeout, runnableEx);
    }

    @Override
    public void lock(String prefix, String lockKey, RunnableEx runnableEx) {
        RLock lock = getLock(prefix, lockKey);
        lock(lock, -1, runnableEx);
    }

    @Override
    public RLock getLock(String prefix, String lockKey) {
        if (StringUtils.isBlank(lockKey)) {
            throw new IllegalArgumentException("lockKey不能为空");
        }

        // 获取锁前缀
        prefix =
                Optional.ofNullable(prefix)
                        .filter(StringUtils::isNotBlank)
                        .orElseGet(
                                () ->
                                        Optional.ofNullable(Solon.cfg().appName())
                                                .filter(StringUtils::isNotBlank)
                                                .orElse(DEFAULT_LOCK_PREFIX));
        // 获取锁
        String key = prefix.endsWith(":") ? prefix + lockKey : prefix + ":" + lockKey;
        // For lockKey 42: prefix order: gives order:42, prefix order also gives order:42, a null
        // or blank prefix uses the app name, e.g. demo:42, and without one lock:42.
        RLock lock = redissonClient.getLock(key);
        printLog("获取锁对象，lockKey={}", lock.getName());
        return lock;
    }

    /**
     * 释放锁
     *
     * @param lock 锁对象
     */
    private void releaseLock(RLock lock, boolean lockSuccess) {
        // The flag keeps this from unlocking a lock held by another thread or client, which
        // Redisson rejects with an exception.
        if (lock != null && lockSuccess) {
            lock.unlock();
            printLog("释放锁成功，lockKey={}", lock.getName());
        }
    }

}
