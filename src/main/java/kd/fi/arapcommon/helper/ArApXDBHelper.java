/*
 * Builds the entity condition used to pick verification records for one bill entity, matched on
 * the head or on an entry.
 */
package kd.fi.arapcommon.helper;

import kd.bos.orm.query.QFilter;

/**
 * 核销记录按单据实体分片查询的条件
 */
public class ArApXDBHelper {

    /**
     * 核销记录中该实体单据的条件：isAsst 为辅方（分录）单据，否则为主方单据
     */
    public static QFilter getVerifyRecordXDBFilter(String entityKey, Object[] billIds, boolean isAsst) {
        return isAsst ? new QFilter("entry.e_billentity", "=", entityKey) : new QFilter("billentity", "=", entityKey);
    }
}
