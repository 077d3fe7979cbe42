/*
 * Pairs one source bill id, which can never be null since the constructor takes a primitive long,
 * with a list of entry ids that starts empty and is appended through getEntryIds.
 */
package kd.fi.ar.vo.baddebtnew;

import java.util.ArrayList;
import java.util.List;

/**
 * 源单及其参与计算的分录id
 */
public class BadDebtCommonVO {

    private final Long id;
    private final List<Long> entryIds = new ArrayList<>(4);

    public BadDebtCommonVO(long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public List<Long> getEntryIds() {
        return entryIds;
    }
}
