/*
 * Groups verification records by their verifyrelation string so each relation can be handled as
 * one batch.
 */
package kd.fi.ar.mservice.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销服务帮助类
 */
public class VerifyServiceHelper {

    /**
     * 按核销关系（verifyrelation）分组核销记录，组内保持原顺序
     */
    public static Map<String, List<DynamicObject>> classfyByRelation(DynamicObject[] verifyRecords) {
        Map<String, List<DynamicObject>> result = new HashMap<>(4);
        for (DynamicObject record : verifyRecords) {
            // Records that share a relation keep their array order; a null relation string becomes
            // its own key, since HashMap accepts a null key.
            result.computeIfAbsent(record.getString("verifyrelation"), k -> new ArrayList<>()).add(record);
        }
        return result;
    }
}
