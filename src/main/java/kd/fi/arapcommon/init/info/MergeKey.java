/*
 * Groups opening amounts by counterparty id; equals and hashCode use only that id, so entries with
 * the same id meet under one key in maps and sets.
 */
package kd.fi.arapcommon.init.info;

/**
 * 期初金额合并维度：往来户
 */
public class MergeKey {

    private final long asst;

    public MergeKey(long asst) {
        this.asst = asst;
    }

    public long getAsst() {
        return asst;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MergeKey && ((MergeKey) o).asst == asst;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(asst);
    }
}
