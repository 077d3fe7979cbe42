/*
 * Immutable pairing of a MergeKey with an amount object; the amount is untyped, so readers cast
 * it, as the merge test does to InitAmtPair.
 */
package kd.fi.arapcommon.init.info;

/**
 * 期初分录：合并维度及其金额
 */
public class InitEntryInfo {

    private final MergeKey mergeKey;
    private final Object amtPair;

    public InitEntryInfo(MergeKey mergeKey, Object amtPair) {
        this.mergeKey = mergeKey;
        this.amtPair = amtPair;
    }

    public MergeKey getMergeKey() {
        return mergeKey;
    }

    public Object getAmtPair() {
        return amtPair;
    }
}
