/*
 * Reuses the whole reserve-generation flow of FinReserveImpl and changes only which entry field is
 * summed as the unprocessed amount, reading the uninvoiced amount instead.
 */
package kd.fi.ar.business.baddebt.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按业务应收单（及其他暂估来源）生成坏账预提单：未处理金额取分录未开票金额之和
 */
public class BusReserveImpl extends FinReserveImpl {

    public BusReserveImpl(String entityKey, DynamicObject policy, DynamicObject currPeriod, Long orgPk, String method,
            String frequency, Set<Long> idSet, boolean isFirst) {
        super(entityKey, policy, currPeriod, orgPk, method, frequency, idSet, isFirst);
    }

    @Override
    protected String getUnsettleAmtField() {
        return "e_uninvoicedamt";
    }
}
