/*
 * Verifies that with locker.enable=false and component scanning off, the context holds no Locker
 * bean and CloudClient's lock service is not the Redisson implementation.
 */
package top.jle.example;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.noear.solon.Solon;
import org.noear.solon.cloud.CloudClient;
import org.noear.solon.test.SolonTest;

import top.jle.locker.integration.Locker;
import top.jle.locker.service.CloudLockServiceRedissonImpl;

/**
 * locker.enable=false: 插件不注册任何东西 (surefire 让每个测试类在自己的 JVM 中运行).
 */
@SolonTest(properties = "locker.enable=false", scanning = false)
public class LockerDisabledTest {
    @Test
    void disabledPluginRegistersNothing() {
        assertNull(Solon.context().getBean(Locker.class));
        assertFalse(CloudClient.lock() instanceof CloudLockServiceRedissonImpl);
    }
}
