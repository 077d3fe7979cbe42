/*
 * Base for handlers of offsetting receipt and advance-receipt bills in bad-debt accrual.
 * Subclasses supply the entity key, the fields to select and three loading steps, while the shared
 * context and inverseBillIdSet carry state between those steps. getProcessBills has to run before
 * getBillIds so the ids it records can be added back, which is the order the example uses.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;

/**
 * @Description 坏账计提冲销单据（收款、预收）处理抽象类
 */
public abstract class AbstractBadDebtOffsetHandler {
    protected static final Log logger = LogFactory.getLog(AbstractBadDebtOffsetHandler.class);

    protected BadDebtContext badDebtContext;

    /**
     * 截止日后结算的冲销单据分录id，由 getProcessBills 填入，getBillIds 据此补回
     */
    protected Set<Object> inverseBillIdSet = new HashSet<>(8);

    public AbstractBadDebtOffsetHandler(BadDebtContext badDebtContext) {
        this.badDebtContext = badDebtContext;
    }

    public abstract List<BadDebtCommonVO> getBillIds();

    public abstract Map<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds);

    public abstract Map<Object, BadDebtCalculateVO> getProcessBills();

    public abstract Set<String> getOriginSelector();

    public abstract String getEntityKey();

    /**
     * Defaults to the subclass's original field set, so a subclass can extend the selection here
     * without changing getOriginSelector.
     */
    public Set<String> getSelector() {
        return getOriginSelector();
    }
}
