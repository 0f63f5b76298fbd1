package top.jle.locker.integration;

import org.noear.solon.core.util.RunnableEx;
import org.redisson.api.RLock;

/**
 * redisson锁接口
 */
public interface Locker {
    /**
     * 使用默认锁前缀来加锁(通常使用服务名作为默认锁前缀)
     *
     * @param lockKey     锁名
     * @param lockTimeout 设置锁定时间，单位：秒
     * @param runnableEx  执行的内容
     */
    void lock(String lockKey, long lockTimeout, RunnableEx runnableEx);

    /**
     * Waits up to the implementation's wait time for the lock and holds it for lockTimeout
     * seconds. Returns false if it was not acquired. The caller must release it.
     */
    boolean tryLock(String prefix, String lockKey, long lockTimeout);

    /**
     * 使用默认锁前缀来加锁(通常使用服务名作为默认锁前缀)
     *
     * @param lockKey    锁名
     * @param runnableEx 执行的内容
     */
    void lock(String lockKey, RunnableEx runnableEx);

    /**
     * 加锁
     *
     * @param prefix      锁前缀
     * @param lockKey     锁名
     * @param lockTimeout 设置锁定时间，单位：秒
     * @param runnableEx  运行内容
     */
    void lock(String prefix, String lockKey, long lockTimeout, RunnableEx runnableEx);

    /**
     * 加锁
     *
     * @param prefix     锁前缀
     * @param lockKey    锁名
     * @param runnableEx 运行内容
     */
    void lock(String prefix, String lockKey, RunnableEx runnableEx);

    /**
     * 获取RLock锁对象,可对返回的锁对象进行自定义加锁过程
     *
     * @param prefix  锁key前缀
     * @param lockKey 锁key
     * @return RLock锁对象
     */
    RLock getLock(String prefix, String lockKey);
}
