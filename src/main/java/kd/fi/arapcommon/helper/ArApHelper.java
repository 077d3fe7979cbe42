/*
 * Reads the push row limit from the settings file and collects id values from lists or arrays of
 * dynamic objects.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应收应付通用帮助类
 */
public class ArApHelper {

    /**
     * 单次下推的最大行数，取配置 arap.maxpushrows
     */
    public static String getMaxPushRows() {
        // Comes back as text, or null when the key is not set in the settings file.
        return SettingMapperHelper.getValueFromCache("arap", "maxpushrows");
    }

    public static List<Long> getPks(DynamicObject[] objs) {
        // The array is wrapped as a list rather than copied, and ids are read from the wrapped
        // view.
        return getPks(Arrays.asList(objs));
    }

    public static List<Long> getPks(Collection<DynamicObject> objs) {
        List<Long> pks = new ArrayList<>(objs.size());
        // Ids keep the input order, and duplicates are kept.
        for (DynamicObject obj : objs) {
            pks.add(obj.getLong("id"));
        }
        return pks;
    }
}
