/*
 * Boots Solon, fetches the Greeter bean and greets each command-line argument in turn, each call
 * running under a lock keyed from that argument, then stops the app and exits the JVM.
 */
package top.jle.example;

import org.noear.solon.Solon;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;

import top.jle.locker.annotation.OperationLock;
import top.jle.locker.integration.Locker;

/**
 * 示例应用: 启动 Solon (插件由其注册文件加载), 对每个命令行参数调用一次加锁方法并打印结果.
 * 它不在 top.jle.locker 包下, 因为插件会扫描那个包, 先于其拦截器注册.
 */
public class ExampleApp {
    public static void main(String[] args) {
        Solon.start(ExampleApp.class, args);
        Greeter greeter = Solon.context().getBean(Greeter.class);
        for (String name : args) {
            System.out.println(greeter.greet(name));
        }
        Solon.stopBlock(false, 0);
        System.exit(0);
    }

    @Component
    public static class Greeter {
        @Inject
        private Locker locker;

        @OperationLock(expression = "${name}", lockKeyPrefix = "greet")
        public String greet(String name) {
            // Reads the same greet-prefixed key the annotation takes, so it reports true while the
            // method runs under that lock.
            return "hello " + name + ", lock greet:" + name + " held: " + locker.getLock("greet", name).isLocked();
        }
    }
}
