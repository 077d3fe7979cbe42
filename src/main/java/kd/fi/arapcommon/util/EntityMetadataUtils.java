/*
 * Looks up a property by key on an entity's runtime type, as read from the metadata service.
 */
package kd.fi.arapcommon.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 实体元数据工具
 */
public class EntityMetadataUtils {

    /**
     * 实体上的属性，实体没有该属性时为null
     */
    public static DynamicProperty getProperty(String entityKey, String propertyKey) {
        return MetadataServiceHelper.getDataEntityType(entityKey).findProperty(propertyKey);
    }
}
