/*
 * Adapts Locker to the Solon Cloud lock service: group becomes the key prefix, and no method uses
 * the holder argument.
 */
package top.jle.locker.service;

import lombok.AllArgsConstructor;

import org.noear.solon.cloud.service.CloudLockService;

import top.jle.locker.integration.Locker;

@AllArgsConstructor
public class CloudLockServiceRedissonImpl implements CloudLockService {

    private final Locker locker;

    @Override
    public boolean tryLock(String group, String key, int seconds, String holder) {
        // seconds becomes the lease time of the lock.
        return locker.tryLock(group, key, seconds);
    }

    @Override
    public void unLock(String group, String key, String holder) {
        locker.getLock(group, key).unlock();
    }

    @Override
    public boolean isLocked(String group, String key) {
        return locker.getLock(group, key).isLocked();
    }

    @Override
    public String getHolder(String group, String key) {
        // Returns the full Redis key name of the lock.
        return locker.getLock(group, key).getName();
    }
}
