/*
 * Reads the bill field mappings between a source and a target entity, and builds comma-separated
 * field lists for queries.
 */
package kd.fi.arapcommon.service.adjustexch;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.vo.adjexch.BillFieldMappingVO;

/**
 * 调汇与计提共用：单据字段映射与查询字段
 */
public class AdjustExchHelper {

    /**
     * 源单到目标单的字段映射，取自单据字段映射表 ar_billfieldmapping；返回可修改的新集合
     */
    public static Set<BillFieldMappingVO> getBillFieldMapping(String srcEntity, String targetEntity) {
        // One query row per mapping entry; the HashSet drops rows whose four fields all match,
        // since BillFieldMappingVO compares all four.
        Set<BillFieldMappingVO> mappings = new HashSet<>(16);
        QFilter filter = new QFilter("srcentity", "=", srcEntity).and(new QFilter("targetentity", "=", targetEntity));
        for (DynamicObject row : QueryServiceHelper.query("ar_billfieldmapping",
                "entry.srcfieldsite,entry.srcfield,entry.targetfieldsite,entry.targetfield", new QFilter[]{filter})) {
            mappings.add(new BillFieldMappingVO(row.getString("entry.srcfieldsite"), row.getString("entry.srcfield"),
                    row.getString("entry.targetfieldsite"), row.getString("entry.targetfield")));
        }
        return mappings;
    }

    /**
     * 查询字段串：去重后以逗号连接
     */
    public static String generateSelector(List<String> fields) {
        // LinkedHashSet keeps first-seen order while dropping repeats, so ["id", "bizdate", "id"]
        // gives "id,bizdate"; an empty list gives an empty string.
        return String.join(",", new LinkedHashSet<>(fields));
    }
}
