package top.jle.locker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作锁
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OperationLock {
    /**
     * 锁key表达式
     */
    String expression();

    /**
     * 锁前缀
     *
     */
    String lockKeyPrefix();

    /**
     * 锁释放时间(秒)
     *
     */
    long releaseTime() default 30;
}
