/*
 * All four values are fixed at construction. AccrualScheme keeps a list of these rules and reads
 * one field name from each rule to build its field lists.
 */
package kd.fi.ar.vo;

/**
 * 计提方案的冲销规则：冲销单据、收款单与预收款单上对应的维度字段，及该维度为空时是否仍可匹配
 */
public class AccrualOffsetVo {

    private final String offsetbillfield;
    private final String recbillfield;
    private final String receivedfield;
    private final boolean nullmatch;

    public AccrualOffsetVo(String offsetbillfield, String recbillfield, String receivedfield, boolean nullmatch) {
        this.offsetbillfield = offsetbillfield;
        this.recbillfield = recbillfield;
        this.receivedfield = receivedfield;
        this.nullmatch = nullmatch;
    }

    public String getOffsetbillfield() {
        return offsetbillfield;
    }

    public String getRecbillfield() {
        return recbillfield;
    }

    public String getReceivedfield() {
        return receivedfield;
    }

    public boolean isNullmatch() {
        return nullmatch;
    }
}
