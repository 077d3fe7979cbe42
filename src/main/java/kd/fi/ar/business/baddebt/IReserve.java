/*
 * Contract for generating bad-debt reserve bills from the conditions carried in an
 * AccrualFilterParam.
 */
package kd.fi.ar.business.baddebt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ar.business.baddebt.info.AccrualFilterParam;

/**
 * 坏账预提单生成
 */
public interface IReserve {

    List<DynamicObject> genBaddebtReserve(AccrualFilterParam filterParam);
}
