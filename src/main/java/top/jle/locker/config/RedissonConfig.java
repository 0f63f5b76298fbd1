/*
 * Builds the RedissonClient bean from the redisson configuration section, adjusting that
 * configuration before the client is created.
 */
package top.jle.locker.config;

import lombok.extern.slf4j.Slf4j;

import org.noear.solon.annotation.Bean;
import org.noear.solon.annotation.Condition;
import org.noear.solon.annotation.Configuration;
import org.noear.solon.annotation.Inject;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.config.TransportMode;
import org.redisson.solon.RedissonClientOriginalSupplier;

@Slf4j
@Configuration
public class RedissonConfig {
    /**
     * 自定义redisson 配置
     *
     * @param supplier {@link RedissonClientOriginalSupplier}
     * @return {@link RedissonClient}
     */
    @Bean(typed = true)
    @Condition(onClass = RedissonClient.class, onMissingBean = RedissonClient.class, onProperty = "${locker.enable:true}=true")
    public RedissonClient redissonClient(@Inject("${redisson}") RedissonClientOriginalSupplier supplier) {
        // Built only when no other RedissonClient bean exists and locker.enable is true (missing means true).
        log.info("RedissonConfig.redissonClient init");
        // withConfig edits the bound configuration; get then creates the client from it.
        return supplier.withConfig(config -> {
                    // Pub/sub messages are handled in the order they arrive.
                    config.setKeepPubSubOrder(true);
                    // Zero thread counts leave Redisson to choose its own defaults.
                    config.setThreads(0);
                    config.setNettyThreads(0);
                    // Values are stored as JSON through Jackson, so stored objects must be
                    // Jackson-serializable.
                    config.setCodec(JsonJacksonCodec.INSTANCE);
                    config.setTransportMode(TransportMode.NIO);
                }
        ).get();
    }
}
