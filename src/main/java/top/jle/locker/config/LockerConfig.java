/*
 * Binds locker.* properties: log toggles lock logging, enable switches the locker plugin on.
 */
package top.jle.locker.config;

import lombok.Data;

import org.noear.solon.annotation.BindProps;
import org.noear.solon.annotation.Configuration;

@Data
@Configuration
@BindProps(prefix = "locker")
public class LockerConfig {
    private boolean log = true;
    //是否启用locker
    private boolean enable = true;
}
