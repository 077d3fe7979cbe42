/*
 * Contract for bad-debt accrual: resolve an accrual scheme for an organization, then generate the
 * target bills for a period under a policy.
 */
package kd.fi.ar.business.baddebt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ar.business.baddebt.info.AccrualSchemeInfo;

/**
 * 坏账计提
 */
public interface IAccrual {

    AccrualSchemeInfo getSchemeInfo(Object accrualSchemePk, Object orgPk);

    List<DynamicObject> genTargetBills(AccrualSchemeInfo schemeInfo, Object periodPk, DynamicObject policy, boolean isFirst);
}
