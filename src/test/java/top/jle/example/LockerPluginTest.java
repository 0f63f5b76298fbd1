/*
 * Exercises the plugin end to end: the beans and codec it registers, how Locker joins prefix and
 * key, that tasks run while the key is held and free it afterwards, and what happens when another
 * thread already holds the key. holdElsewhere supplies that foreign holder, and each test using it
 * frees the key in a finally block.
 */
package top.jle.example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.noear.solon.annotation.Inject;
import org.noear.solon.cloud.CloudClient;
import org.noear.solon.cloud.service.CloudLockService;
import org.noear.solon.core.util.RunnableEx;
import org.noear.solon.test.SolonTest;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;

import top.jle.locker.integration.Locker;
import top.jle.locker.service.CloudLockServiceRedissonImpl;

/**
 * 插件由其注册文件加载, 连接 127.0.0.1:6379 上的真实 Redis.
 */
@SolonTest
public class LockerPluginTest {
    @Inject
    Locker locker;
    @Inject
    RedissonClient redisson;
    @Inject
    ExampleApp.Greeter greeter;

    /** Holds the key from another thread for 30 s; the caller frees it with forceUnlock. */
    private RLock holdElsewhere(String key) {
        RLock lock = redisson.getLock(key);
        // Locking on a pool thread makes that thread the owner, so the test thread sees the key as
        // held by someone else; since Redisson locks are owned per thread, only forceUnlock can
        // free it from here.
        CompletableFuture.runAsync(() -> lock.lock(30, TimeUnit.SECONDS)).join();
        return lock;
    }

    /** Asserts, from inside the task, that this thread holds the key in Redis. */
    private void assertLockedRun(String key, Consumer<RunnableEx> call) {
        AtomicBoolean ran = new AtomicBoolean();
        // The check runs inside the task, while Locker still holds the key; ran stays false if the
        // task never runs.
        call.accept(() -> ran.set(redisson.getLock(key).isHeldByCurrentThread()));
        assertTrue(ran.get(), key + " held while the task ran");
        assertFalse(redisson.getLock(key).isLocked(), key + " free afterwards");
    }

    @Test
    void pluginStartRegistersLockerCloudLockAndJsonCodec() {
        assertNotNull(locker);
        assertInstanceOf(CloudLockServiceRedissonImpl.class, CloudClient.lock());
        assertInstanceOf(JsonJacksonCodec.class, redisson.getConfig().getCodec());
    }

    @Test
    void lockRunsTheTaskUnderThePrefixedKey() {
        // Traced keys: prefix order with key 1 gives order:1; a prefix already ending in a colon
        // gives order:2, not order::2; a missing or blank prefix falls back to locker-example.
        assertLockedRun("order:1", task -> locker.lock("order", "1", 10, task));
        assertLockedRun("order:2", task -> locker.lock("order:", "2", task));
        assertLockedRun("locker-example:3", task -> locker.lock("3", 10, task));
        assertLockedRun("locker-example:4", task -> locker.lock(" ", "4", task));
    }

    @Test
    void lockRethrowsTaskErrorWrappedAndReleases() {
        IOException cause = new IOException("boom");
        // The checked IOException comes back wrapped in a RuntimeException whose cause is that
        // same instance, and the key is still released.
        RuntimeException e = assertThrows(RuntimeException.class, () -> locker.lock("order", "err", 10, () -> {
            throw cause;
        }));
        assertSame(cause, e.getCause());
        assertFalse(redisson.getLock("order:err").isLocked());
    }

    @Test
    void lockSkipsTheTaskWhenHeldElsewhere() {
        RLock held = holdElsewhere("order:busy");
        try {
            AtomicBoolean ran = new AtomicBoolean();
            locker.lock("order", "busy", 10, () -> ran.set(true));
            assertFalse(ran.get());
            assertTrue(held.isLocked());
        } finally {
            held.forceUnlock();
        }
    }

    @Test
    void tryLockHoldsForTheLeaseAndFailsFromAnotherThread() {
        RLock lock = locker.getLock("try", "1");
        try {
            assertTrue(locker.tryLock("try", "1", 10));
            assertTrue(lock.isHeldByCurrentThread());
            long ttl = lock.remainTimeToLive();
            // remainTimeToLive is in milliseconds, so a 10 second lease must leave a value above
            // zero and at most 10000.
            assertTrue(ttl > 0 && ttl <= 10_000, "lease " + ttl);
            // Locks are reentrant for the owning thread, so only a second thread can show that
            // tryLock returns false.
            assertFalse(CompletableFuture.supplyAsync(() -> locker.tryLock("try", "1", 10)).join());
        } finally {
            lock.forceUnlock();
        }
    }

    @Test
    void getLockRefusesBlankKey() {
        assertThrows(IllegalArgumentException.class, () -> locker.getLock("order", " "));
    }

    @Test
    void operationLockRunsTheMethodUnderTheRenderedKey() {
        // The annotation renders ${name} as ann, giving key greet:ann, and releases it after the
        // call.
        assertEquals("hello ann, lock greet:ann held: true", greeter.greet("ann"));
        assertFalse(redisson.getLock("greet:ann").isLocked());

        RLock held = holdElsewhere("greet:bob");
        try {
            // Unlike Locker.lock, which skips quietly, the annotated path throws when the key is
            // taken.
            assertThrows(IllegalStateException.class, () -> greeter.greet("bob"));
        } finally {
            held.forceUnlock();
        }
    }

    @Test
    void cloudLockServiceTakesReportsAndFreesTheKey() {
        CloudLockService service = CloudClient.lock();
        assertTrue(service.tryLock("grp", "k", 10, "holder"));
        assertTrue(service.isLocked("grp", "k"));
        // getHolder reports the prefixed key grp:k, not the holder string passed to tryLock.
        assertEquals("grp:k", service.getHolder("grp", "k"));
        service.unLock("grp", "k", "holder");
        assertFalse(service.isLocked("grp", "k"));
    }
}
