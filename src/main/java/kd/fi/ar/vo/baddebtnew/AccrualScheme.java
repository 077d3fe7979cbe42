/*
 * Holds the fixed settings of one bad-debt accrual scheme, all given in a single constructor call.
 * Besides plain getters, three methods turn the list of offset rules into parallel lists of field
 * names. One list is for the offset bill, one for receipt bills and one for advance receipt bills.
 * Index i of each list names the dimension of rule i.
 */
package kd.fi.ar.vo.baddebtnew;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.fi.ar.vo.AccrualOffsetVo;

/**
 * 坏账计提方案：源单条件、账龄日期字段与起算天数、冲销单据及冲销规则
 */
public class AccrualScheme {

    private final QFilter condition;
    private final String agingDateEntity;
    private final int agingStartDay;
    private final boolean offset;
    private final String offsetBillEntity;
    /**
     * The list is stored as given rather than copied, so later changes to the caller's list show
     * through here and in every derived field list.
     */
    private final List<AccrualOffsetVo> offsetVoList;

    public AccrualScheme(QFilter condition, String agingDateEntity, int agingStartDay, boolean offset,
            String offsetBillEntity, List<AccrualOffsetVo> offsetVoList) {
        this.condition = condition;
        this.agingDateEntity = agingDateEntity;
        this.agingStartDay = agingStartDay;
        this.offset = offset;
        this.offsetBillEntity = offsetBillEntity;
        this.offsetVoList = offsetVoList;
    }

    public QFilter getCondition() {
        return condition;
    }

    public String getAgingDateEntity() {
        return agingDateEntity;
    }

    public int getAgingStartDay() {
        return agingStartDay;
    }

    public boolean isOffset() {
        return offset;
    }

    public String getOffsetBillEntity() {
        return offsetBillEntity;
    }

    public List<AccrualOffsetVo> getOffsetVoList() {
        return offsetVoList;
    }

    /** 冲销单据上的维度字段，按规则顺序 */
    public List<String> getOffsetedField() {
        return fields(AccrualOffsetVo::getOffsetbillfield);
    }

    /** 收款单上的维度字段，按规则顺序 */
    public List<String> getOffsetFieldForRecBill() {
        return fields(AccrualOffsetVo::getRecbillfield);
    }

    /** 预收款单上的维度字段，按规则顺序 */
    public List<String> getOffsetFieldForReceivedBill() {
        return fields(AccrualOffsetVo::getReceivedfield);
    }

    /**
     * Applies the getter to each rule in list order: two rules give a two-element list and an
     * empty rule list gives an empty list. A null offsetVoList throws NullPointerException at
     * size().
     */
    private List<String> fields(Function<AccrualOffsetVo, String> field) {
        List<String> fields = new ArrayList<>(offsetVoList.size());
        offsetVoList.forEach(vo -> fields.add(field.apply(vo)));
        return fields;
    }
}
