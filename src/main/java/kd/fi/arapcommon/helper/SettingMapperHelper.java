/*
 * Looks up setting values by group and key from a properties resource. The resource is read once
 * on first use, and every later call reads from memory. Lookups are serialized by a synchronized
 * static method.
 */
package kd.fi.arapcommon.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 配置映射：分组与键对应的配置值，读取随模块发布的 settingmapper.properties（键为 分组.键），读一次后缓存
 */
public class SettingMapperHelper {

    /**
     * Null until the first lookup, and guarded by the class lock of the synchronized getter.
     */
    private static Properties settings;

    /**
     * 未配置的键返回null
     */
    public static synchronized String getValueFromCache(String group, String key) {
        if (settings == null) {
            Properties loaded = new Properties();
            try (InputStream in = SettingMapperHelper.class.getResourceAsStream("/settingmapper.properties")) {
                // A missing resource leaves the properties empty, so every lookup then returns
                // null instead of failing.
                if (in != null) {
                    loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("settingmapper.properties unreadable", e);
            }
            // Assigned only after a read that did not fail, so an IOException leaves it null and
            // the next call tries again.
            settings = loaded;
        }
        // Example: group arap and key maxpushrows read the property arap.maxpushrows.
        return settings.getProperty(group + "." + key);
    }
}
