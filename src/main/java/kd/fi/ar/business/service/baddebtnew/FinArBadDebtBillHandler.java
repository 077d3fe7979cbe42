/*
 * Gathers, loads and reconciles financial receivable bills ("ar_finarbill") for a bad-debt accrual
 * run, using the org, dates, scheme and settle mode held in the shared badDebtContext.
 * getProcessBills reads settlement records dated after the end date and sums their amounts per
 * receivable entry id. It also adds every touched entry id to the inherited inverseBillIdSet.
 * getBillIds uses that set to fetch those entries whatever their current unsettled amount, next to
 * audited entries that still show an open amount. getBills reloads the chosen entries into
 * calculation VOs keyed by entry id, each with an optional offset key, and getBadDebtLossBill
 * separately sums bad-debt-loss settlements per entry.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 财务应收单处理
 */
public class FinArBadDebtBillHandler extends AbstractBadDebtBillHandler {

    public FinArBadDebtBillHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }

    /**
     * Returns candidate bills as groups of one bill id plus its entry ids, skipping bills in
     * prepareBillIds. Two queries share the scheme, exclusion and aging filters. One reads this
     * org's audited bills that still have an unsettled amount. The other runs only when
     * inverseBillIdSet is non-empty and reads entries that settlement records touched after the
     * end date. Rows are grouped by bill in aging-date order.
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds) {
        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        // 计提方案过滤条件
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        // 排除单据
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // 账龄日期
        String agingDate = accrualScheme.getAgingDateEntity();
        // Only rows whose aging-date field is on or before the date DateUtils.getLastDay derives
        // from the end date and the scheme's aging start day are candidates. The aging field name
        // comes from the scheme, so it is also selected and used as the sort key.
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));

        // 本方财务应收单
        QFilter finFilter = getFinFilter();
        // The selector holds only the bill id, the entry or planentity id and the aging field; the
        // aging field is needed so a union of both result sets can be re-sorted.
        DataSet finDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), getFinIdSelector() + "," + agingDate, new QFilter[] {finFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);

        // 非本方核销的财务应收单
        DataSet unexpectedFinDataSet = null;
        // Within this class, inverseBillIdSet is filled only by getProcessBills. This second query
        // therefore happens only if that method has already run and found settlements on
        // receivable entries.
        if (!this.inverseBillIdSet.isEmpty()) {
            QFilter unexpectedFinFilter = getUnexpectedFinFilter(this.inverseBillIdSet);
            unexpectedFinDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), getFinIdSelector() + "," + agingDate, new QFilter[] {unexpectedFinFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        }

        // 合并单据，排序，查询结果集
        DataSet allDataSet;
        // When both sets exist they are unioned and re-sorted by aging date, because each was
        // sorted on its own. Otherwise the single set keeps its query order. If the first set is
        // empty, the second is used as is, even when it is null, and buildCommonBillVOByFin checks
        // it for emptiness before iterating.
        if (EmptyUtils.isNotEmpty(finDataSet)) {
            if (EmptyUtils.isNotEmpty(unexpectedFinDataSet)) {
                allDataSet = finDataSet.union(unexpectedFinDataSet).orderBy(new String[] {agingDate});
            } else {
                allDataSet = finDataSet;
            }
        } else {
            allDataSet = unexpectedFinDataSet;
        }
        // A fresh insertion-ordered map is passed in, so bills come out in the order their first
        // row appeared, which keeps the aging-date order of the query.
        try {
            resultOfBadDebtCommonVOs.addAll(buildCommonBillVOByFin(allDataSet, new LinkedHashMap<>(32)));
        } finally {
            close(finDataSet, unexpectedFinDataSet, allDataSet);
        }

        return resultOfBadDebtCommonVOs;

    }

    /**
     * Same flow as the one-argument overload, except that the exclusion filter also drops rows
     * whose entry or planentity id is in prepareBillEntryIds. Both exclusions must pass, so a bill
     * id in prepareBillIds still drops the whole bill.
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds, Set<Long> prepareBillEntryIds) {
        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        // 计提方案过滤条件
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        // 排除单据
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        accruedBillIdFilter.and(getEntryIdKey(), "not in", prepareBillEntryIds);
        // 账龄日期
        String agingDate = accrualScheme.getAgingDateEntity();
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));

        // 本方财务应收单
        QFilter finFilter = getFinFilter();
        DataSet finDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), getFinIdSelector() + "," + agingDate, new QFilter[] {finFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);

        // 非本方核销的财务应收单
        DataSet unexpectedFinDataSet = null;
        if (!this.inverseBillIdSet.isEmpty()) {
            QFilter unexpectedFinFilter = getUnexpectedFinFilter(this.inverseBillIdSet);
            unexpectedFinDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), getFinIdSelector() + "," + agingDate, new QFilter[] {unexpectedFinFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        }

        // 合并单据，排序，查询结果集
        DataSet allDataSet;
        if (EmptyUtils.isNotEmpty(finDataSet)) {
            if (EmptyUtils.isNotEmpty(unexpectedFinDataSet)) {
                allDataSet = finDataSet.union(unexpectedFinDataSet).orderBy(new String[] {agingDate});
            } else {
                allDataSet = finDataSet;
            }
        } else {
            allDataSet = unexpectedFinDataSet;
        }
        try {
            resultOfBadDebtCommonVOs.addAll(buildCommonBillVOByFin(allDataSet, new LinkedHashMap<>(32)));
        } finally {
            close(finDataSet, unexpectedFinDataSet, allDataSet);
        }

        return resultOfBadDebtCommonVOs;
    }

    /**
     * Loads full rows for the given groups through the adjustexchange query route and converts
     * them with convertFinBillToVO. The aging-date field is added to the inherited selector and is
     * also the sort order, so the returned map follows aging date.
     */
    @Override
    public LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        Set<String> selector = getSelector();
        String agingDate = badDebtContext.getAccrualScheme().getAgingDateEntity();
        selector.add(agingDate);
        // 查询条件
        QFilter idAndEntryIdFilter = getFilterByCommonVO(subBillIds);
        // 查询数据
        DataSet finDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), AdjustExchHelper.generateSelector(new ArrayList<>(selector)), idAndEntryIdFilter.toArray(), agingDate);
        // 转换成VO
        try {
            return convertFinBillToVO(finDataSet);
        } finally {
            finDataSet.close();
        }
    }

    /**
     * Gathers settlement records dated after the end date that involve financial receivables,
     * either as the main bill or on an entry, and sums their amounts per receivable entry id.
     * Main-side records are read first. Assist-side records are read with the main record ids
     * excluded, so a record matching both filters is loaded once. As a side effect,
     * convertSettleBillToVO adds each touched entry id to inverseBillIdSet, which getBillIds reads
     * later.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {
        // 业务单据
        List<BadDebtCalculateVO> badDebtCalculateVOs = new ArrayList<>(8);

        // 结算查询字段
        String settleSelector = getSettleSelector();
        // 注意大单结算和分录结算，分别查询并合并使用
        // 结算记录主表过滤条件
        QFilter settleMainFilter = getSettleMainFilter();
        // 查询主表数据
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleMainFilter.toArray());

        // 查找结算记录主方id 用于辅方过滤去重主方已处理数据
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);

        // 结算记录子表过滤条件
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);
        // 查询子表数据
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleAssistFilter.toArray());
        // 合并主子表数据
        DynamicObject[] settleRecordArr = ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        badDebtCalculateVOs.addAll(convertSettleBillToVO(settleRecordArr, this.inverseBillIdSet));

        //处理单据vo转到map，合并过程重复金额
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);
        // Amounts for a repeated entry id are added onto the first VO seen for it. For example,
        // two settlements on entry 100 of 30 and 20 give one VO with balance 50, and local
        // balances are summed the same way. The log prints the running totals.
        for (BadDebtCalculateVO calculateVO : badDebtCalculateVOs) {
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("FinArBadDebtBillHandler -- getProcessBillVO 过程单据金额累加：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)", vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                continue;
            }
            processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
        }

        return processBillVOMap;
    }

    /**
     * Adds the entry or planentity fields to the inherited base selector. In material-settle mode
     * these are the per-entry receivable and unsettled amounts, material, expense item and
     * centres. Otherwise they are the planentity unsettled and planned amounts and centres. These
     * mirror the field names convertFinBillToVO reads in its matching branch.
     */
    @Override
    public Set<String> getOriginSelector() {
        Set<String> selector = getBaseBillSelector();

        if (badDebtContext.isMaterialSettle()) {
            selector.add("entry.id");
            selector.add("entry.e_recamount");
            selector.add("entry.e_reclocalamt");
            selector.add("entry.e_material");
            selector.add("entry.e_expenseitem");
            selector.add("entry.e_unsettleamt");
            selector.add("entry.e_unsettlelocalamt");
            selector.add("entry.profitcenter");
            selector.add("entry.cprofitcenter");
            selector.add("entry.e_costcenter");
        } else {
            selector.add("planentity.id");
            selector.add("planentity.unplansettleamt");
            selector.add("planentity.unplansettlelocamt");
            selector.add("planentity.planpricetax");
            selector.add("planentity.planpricetaxloc");
            selector.add("planentity.planprofitcenter");
            selector.add("planentity.plancprofitcenter");
            selector.add("planentity.plancostcenter");
        }
        return selector;
    }

    /**
     * Sums bad-debt-loss settlements on financial receivables per main entry id, with period
     * bounds from getSettleFilter. Only the record's main side is read here; entries on the assist
     * side are not examined.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getBadDebtLossBill() {
        Map<Object, BadDebtCalculateVO> lossBillVOMap = new HashMap<>(64);
        // loss结算查询字段
        String settleSelector = getSettleSelector();
        // loss结算记录过滤条件
        QFilter settleFilter = getSettleFilter();
        // 查询loss单据
        DynamicObject[] settleDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, new QFilter[] {settleFilter});
        // 转换为loss单据voMap
        if(settleDatas != null){
            for (DynamicObject bill : settleDatas) {
                if ("ar_finarbill".equals(bill.get("billentity"))) {
                    BadDebtCalculateVO vo = new BadDebtCalculateVO();
                    // 单据类型
                    vo.setBillType("ap_settlerecord");
                    // 关联单据Id
                    vo.setBillId(bill.getLong("mainbillid"));
                    // 关联单据分录Id
                    vo.setBillEntryId(bill.getLong("mainbillentryid"));
                    //金额
                    vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                    // 本位币金额
                    vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                    // A second loss record for the same entry adds its amounts onto the stored VO,
                    // so the map holds one total per entry. The log line prints the incoming
                    // record's own amounts.
                    BadDebtCalculateVO tempVO = lossBillVOMap.get(vo.getBillEntryId());
                    if(tempVO != null){
                        tempVO.setBalance(tempVO.getBalance().add(vo.getBalance()));
                        tempVO.setLocalBalance(tempVO.getLocalBalance().add(vo.getLocalBalance()));
                        logger.info(String.format("FinArBadDebtBillHandler -- getBadDebtLossBill loss单据金额累加：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)", vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                    } else {
                        lossBillVOMap.put(vo.getBillEntryId(), vo);
                    }
                }
            }
        }
        return lossBillVOMap;
    }

    /**
     * Limits loss records to this org and the receivable entity: settled on or before the end
     * date, with a main business date strictly before the end date. Period mode sets no lower
     * bound, so every earlier loss counts. Non-period mode keeps only losses settled on or after
     * the start date.
     */
    private QFilter getSettleFilter() {
        // 组织
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("settledate", "<=", badDebtContext.getEndDate()));

        filter.and(new QFilter("billentity", "=", getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<", badDebtContext.getEndDate()));
        // loss核销认定
        filter.and(new QFilter("settlerelation", "=", SettleRelationEnum.BADDEBTLOSS.getValue()));
        // 非期间模式下过滤掉开始日期之前的loss核销
        if(!badDebtContext.isPeriod()){
            filter.and(new QFilter("settledate", ">=", badDebtContext.getStartDate()));
        }
        return filter;
    }


    private QFilter getFilterByCommonVOForSettle(List<BadDebtCommonVO> badDebtCommonVOs) {
        Set<Long> idSet = new HashSet<>(badDebtCommonVOs.size());
        Set<Long> entryIdSet = new HashSet<>(badDebtCommonVOs.size());
        for (BadDebtCommonVO badDebtCommonVO : badDebtCommonVOs) {
            idSet.add(badDebtCommonVO.getId());
            entryIdSet.addAll(badDebtCommonVO.getEntryIds());
        }
        QFilter filter = new QFilter("mainbillid", "in", idSet);
        if (badDebtContext.isMaterialSettle()) {
            filter.and(new QFilter("mainbillentryid", "in", entryIdSet));
        }
        return filter;
    }

    /**
     * 结算单据转换，转换同时收集非本方核销的财务应收单分录
     * <p>
     * 分别转换主方和辅方的结算数据
     *
     * @param settleRecordArr      结算查询数据集
     * @param inverseBillIdSet 非本方核销的单据分录Id
     * @return 结算VO集合
     */
    private Set<BadDebtCalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr, Set<Object> inverseBillIdSet) {
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);
        if (settleRecordArr != null) {
            // A record can yield one main-side VO plus one VO per matching entry. A record with
            // receivables on both sides therefore produces several VOs: the main side reads the
            // record totals, and the entry side reads each entry's settle amounts.
            for (DynamicObject bill : settleRecordArr) {
                if ("ar_finarbill".equals(bill.get("billentity"))) {
                    BadDebtCalculateVO vo = new BadDebtCalculateVO();
                    // 单据类型
                    vo.setBillType("ap_settlerecord");
                    // 关联单据Id
                    vo.setBillId(bill.getLong("mainbillid"));
                    // 关联单据分录Id
                    vo.setBillEntryId(bill.getLong("mainbillentryid"));
                    // 金额
                    vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                    // 本位币金额
                    vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                    // 储存
                    voList.add(vo);
                    logger.info(String.format("FinArBadDebtBillHandler -- convertSettleBillToVO 财务结算主方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)", vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                    // Every entry id turned into a VO also goes into the caller's set, which is
                    // how getBillIds learns which entries to re-query.
                    inverseBillIdSet.add(vo.getBillEntryId());
                }

                // 排除不参与计算的结算关系
                List<String> notParticipateSettleRelation = new ArrayList<>(3);
                notParticipateSettleRelation.add(SettleRelationEnum.PAYTRANS.getValue());
                notParticipateSettleRelation.add(SettleRelationEnum.ARTRANSFER.getValue());
                notParticipateSettleRelation.add(SettleRelationEnum.PREMSETTLE.getValue());
                // Entries are skipped for the three excluded relations. The main-side VO above is
                // built before and without this check, so it is kept for those records too.
                if (!notParticipateSettleRelation.contains(bill.getString("settlerelation"))) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        if ("ar_finarbill".equals(entry.get("e_billentity"))) {
                            BadDebtCalculateVO vo = new BadDebtCalculateVO();
                            // 单据类型
                            vo.setBillType("ap_settlerecord");
                            // 关联单据Id
                            vo.setBillId(entry.getLong("billid"));
                            // 关联单据分录Id
                            vo.setBillEntryId(entry.getLong("billentryid"));
                            // 金额
                            vo.setBalance(entry.getBigDecimal("settleamt"));
                            // 本位币金额
                            vo.setLocalBalance(entry.getBigDecimal("localsettleamt"));
                            // 储存
                            voList.add(vo);
                            logger.info(String.format("FinArBadDebtBillHandler -- convertSettleBillToVO 财务结算辅方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)", vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                            inverseBillIdSet.add(vo.getBillEntryId());
                        }
                    }
                }

            }
        }
        return voList;
    }

    /**
     * Entity key used to filter settlement records and as the query entity for the bill queries
     * here.
     */
    @Override
    public String getEntityKey() {
        return "ar_finarbill";
    }

    @Override
    public Map<Object, BadDebtCalculateVO> getOffsetBill() {
        return null;

    }

    /**
     * 获取本方财务应收单过滤条件
     */
    private QFilter getFinFilter() {
        QFilter filter;
        // Both modes keep this org's audited bills whose entry or planentity unsettled amount is
        // not zero. Period mode adds isperiod = true and sets no booking-date bound. Non-period
        // mode instead requires a booking date on or before the end date.
        if (badDebtContext.isPeriod()) {// 期间模式
            // 组织
            filter = new QFilter("org", "=", badDebtContext.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
            if (badDebtContext.isMaterialSettle()) {
                filter.and(new QFilter("entry.e_unsettleamt", "<>", 0));//未结算金额不为0
            } else {
                filter.and(new QFilter("planentity.unplansettleamt", "<>", 0));//未结算金额不为0
            }
        } else {// 非期间模式
            // 组织
            filter = new QFilter("org", "=", badDebtContext.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("bookdate", "<=", badDebtContext.getEndDate()));
            if (badDebtContext.isMaterialSettle()) {
                filter.and(new QFilter("entry.e_unsettleamt", "<>", 0));//未结算金额不为0
            } else {
                filter.and(new QFilter("planentity.unplansettleamt", "<>", 0));//未结算金额不为0
            }
        }
        return filter;
    }

    /**
     * 获取非本方核销的财务应收单
     *
     * @param finBillIdSet 非本方核销的财务应收单分录Id
     * @return 非本方核销的财务应收单过滤条件
     */
    private QFilter getUnexpectedFinFilter(Set<Object> finBillIdSet) {
        // Unlike getFinFilter, there is no audit-status or non-zero unsettled condition. Listed
        // entries are returned whatever their current unsettled amount, as long as they belong to
        // this org and were booked by the end date.
        QFilter filter = new QFilter(getEntryIdKey(), "in", finBillIdSet);
        filter.and(new QFilter("bookdate", "<=", badDebtContext.getEndDate()));
        // 组织
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        return filter;
    }

    /**
     * Groups query rows by bill id: a bill's first row creates a VO with that entry id, and later
     * rows add their entry ids to it. Rows (1,10), (2,20), (1,11) give bill 1 with 10 and 11, then
     * bill 2 with 20, in first-seen order. Ids are parsed from their string form into longs.
     */
    private List<BadDebtCommonVO> buildCommonBillVOByFin(DataSet finDataSet, LinkedHashMap<Object, BadDebtCommonVO> temporaryVOMap) {
        if (EmptyUtils.isNotEmpty(finDataSet)) {
            for (Row row : finDataSet) {
                String idKey = getEntryIdKey();
                // bill: 单据Id; entry: 单据分录Id
                Object billId = row.get("id");
                Object entryId = row.get(idKey);
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    BadDebtCommonVO badDebtCommonVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    badDebtCommonVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, badDebtCommonVO);
                } else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        return new ArrayList<>(temporaryVOMap.values());
    }

    /**
     * Builds two separate in-conditions from all groups together, so each entry id is matched
     * against the full id set rather than only its own bill.
     */
    private QFilter getFilterByCommonVO(List<BadDebtCommonVO> subBillIds) {
        Set<Long> idSet = new HashSet<>(subBillIds.size());
        Set<Long> entryIdSet = new HashSet<>(subBillIds.size());
        for (BadDebtCommonVO badDebtCommonVO : subBillIds) {
            idSet.add(badDebtCommonVO.getId());
            entryIdSet.addAll(badDebtCommonVO.getEntryIds());
        }
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter(getEntryIdKey(), "in", entryIdSet));
        return filter;
    }

    /**
     * Turns each row into a calculation VO keyed by entry or planentity id. A repeated id replaces
     * the earlier value but keeps its first position in the map. Balances are the row's unsettled
     * amounts. Header fields such as asstact, currency, rate table, exchange rate and aging date
     * are copied the same way in both settle modes.
     */
    private LinkedHashMap<Object, BadDebtCalculateVO> convertFinBillToVO(DataSet finDataSet) {
        LinkedHashMap<Object, BadDebtCalculateVO> billVOMap = new LinkedHashMap<>(64);
        if(finDataSet != null){
            for (Row row : finDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                // 单据类型
                vo.setBillType("ar_finarbill");
                // 单据Id
                vo.setBillId(row.getLong("id"));
                // 单据分录Id
                vo.setBillEntryId(row.getLong(getEntryIdKey()));
                // 单据编号
                vo.setBillNo(row.getString("billno"));
                // 核算维度类型
                vo.setAsstactType(row.getString("asstacttype"));
                // 核算维度Id
                vo.setAsstactId(row.getLong("asstact"));
                // 摘要
                vo.setRemark(row.getString("remark"));
                // 账龄日期
                vo.setBizDate(row.getDate(badDebtContext.getAccrualScheme().getAgingDateEntity()));
                // 币别
                vo.setCurrencyId(row.getLong("currency"));
                // 汇率表
                vo.setExrateTableId(row.getLong("exratetable"));
                // 汇率
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                // 间接标价法
                vo.setQuotation(row.getString("quotation"));
                // 汇率日期
                vo.setExrateDate(row.getDate("exratedate"));


                // Material-settle rows carry entry fields, including material and expense item.
                // Planentity mode sets neither of these and uses the planned tax-inclusive amounts
                // as the receivable amounts.
                if (badDebtContext.isMaterialSettle()) {
                    // 金额
                    vo.setBalance(row.getBigDecimal("entry.e_unsettleamt"));
                    // 本位币金额
                    vo.setLocalBalance(row.getBigDecimal("entry.e_unsettlelocalamt"));

                    // 物料
                    vo.setMaterialId(row.getLong("entry.e_material"));
                    // 费用项目
                    vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                    // 应收金额
                    vo.setRecamount(row.getBigDecimal("entry.e_recamount"));
                    // 应收本位币金额
                    vo.setRecamountlocal(row.getBigDecimal("entry.e_reclocalamt"));

                    // 利润中心
                    vo.setProFitCenterId(row.getLong("entry.profitcenter"));
                    // 核算利润中心
                    vo.setCProFitCenterId(row.getLong("entry.cprofitcenter"));
                    // 成本中心
                    vo.setCostCenterId(row.getLong("entry.e_costcenter"));
                } else {
                    // 本位币金额
                    vo.setLocalBalance(row.getBigDecimal("planentity.unplansettlelocamt"));
                    // 金额
                    vo.setBalance(row.getBigDecimal("planentity.unplansettleamt"));

                    // 计划价税合计
                    vo.setRecamount(row.getBigDecimal("planentity.planpricetax"));
                    // 计划价税合计本位币
                    vo.setRecamountlocal(row.getBigDecimal("planentity.planpricetaxloc"));

                    // 利润中心
                    vo.setProFitCenterId(row.getLong("planentity.planprofitcenter"));
                    // 核算利润中心
                    vo.setCProFitCenterId(row.getLong("planentity.plancprofitcenter"));
                    // 成本中心
                    vo.setCostCenterId(row.getLong("planentity.plancostcenter"));
                }

                // 维度值拼接
                AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
                // Dates in offset keys are rendered in the JVM default zone to the second, so two
                // rows give equal date parts only if their values agree to the second in that
                // zone.
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();
                // An offset key is built only when the scheme has offsetting on, lists offset
                // fields, and names this receivable entity as its offset bill entity.
                if (accrualScheme.isOffset() && accrualScheme.getOffsetedField() != null) {
                    if ("ar_finarbill".equals(accrualScheme.getOffsetBillEntity())) {
                        List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                        // Maps each offset bill field to whether an empty value may still take
                        // part in matching.
                        Map<String, Boolean> nullMatch = new HashMap<>(8);
                        for (AccrualOffsetVo offsetVo : offsetVoList) {
                            nullMatch.put(offsetVo.getOffsetbillfield(), offsetVo.isNullmatch());
                        }
                        // Values are joined in the scheme's field order with no separator. A
                        // BigDecimal drops trailing zeros, a Date uses the format above, and any
                        // other value uses its string form. For two fields holding 1001 and
                        // 12.500, the key is 100112.5.
                        for (String ruleField : accrualScheme.getOffsetedField()) {
                            Object dimensionValue = row.get(ruleField);
                            if (EmptyUtils.isNotEmpty(dimensionValue)) {
                                if (dimensionValue instanceof BigDecimal) {
                                    offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                                } else if (dimensionValue instanceof Date) {
                                    LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
                                    offsetKey.append(localDateTime.format(dateToStringFormatter));
                                } else {
                                    offsetKey.append(dimensionValue);
                                }
                            } else {
                                // An empty value adds the literal NULL when its field allows null
                                // matching. Otherwise it clears the whole key and stops the loop,
                                // leaving this row without an offset key.
                                if (nullMatch.get(ruleField)) {
                                    offsetKey.append("NULL");
                                }else {
                                    offsetKey = new StringBuilder();
                                    break;
                                }
                            }
                        }
                        // Only a non-empty key is set on the VO.
                        String key = offsetKey.toString();
                        if (!"".equals(key)) {
                            vo.setOffsetKey(offsetKey.toString());
                        }
                    }
                }
                extendFieldVoluation(vo,row);
                billVOMap.put(vo.getBillEntryId(), vo);
            }
        }
        return billVOMap;
    }

    /**
     * Field list shared by both settlement loads and the loss load. It covers the record's
     * main-side ids, totals and relation, plus each entry's entity, bill ids and settle amounts,
     * which convertSettleBillToVO and getBadDebtLossBill read.
     */
    private String getSettleSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("billentity");
        selector.add("settledate");

        // 金额
        selector.add("totalsettleamt");
        // 本位币金额
        selector.add("localtotalsettleamt");
        // 主方单据Id
        selector.add("mainbillid");
        // 主方单据分录Id
        selector.add("mainbillentryid");

        // 结算关系
        selector.add("settlerelation");

        // 分录
        selector.add("entry.e_billentity");
        // 本次核销金额
        selector.add("entry.settleamt");
        // 本次核销本位币金额
        selector.add("entry.localsettleamt");

        selector.add("entry.billid");
        selector.add("entry.billentryid");

        return StringUtils.join(selector.toArray(), ",");
    }


    /**
     * Main-side records of this org on a receivable, settled after the end date, whose main bill's
     * business date is on or before the end date.
     */
    private QFilter getSettleMainFilter() {
        // 组织
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        // 核销日期晚于结束日期的记录
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        // 过滤本方
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        // 排除关联单据日期比查询结束日期大
        filter.and(new QFilter("mainbizdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * Collects the primary keys of the loaded main-side records; an empty array yields an empty
     * set.
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        Set<Object> set = new HashSet<>(16);
        if (EmptyUtils.isNotEmpty(settleMainDatas)) {
            for (DynamicObject data : settleMainDatas) {
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    /**
     * Assist-side records of this org, settled after the end date, with an entry on a receivable
     * whose bill date is on or before the end date.
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        // 组织
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        // Excluding the main-side record ids keeps a record with receivables on both sides from
        // being loaded and converted a second time.
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        // 核销日期晚于结束日期的记录
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        // 过滤单据分录辅方等于本方
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey()));
        // 排除分录关联单据日期比查询结束日期大
        filter.and(new QFilter("entry.billdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * Selects only the bill id and the entry or planentity id, which is all buildCommonBillVOByFin
     * reads; callers append the aging field.
     */
    private String getFinIdSelector() {
        Set<String> selectors = new HashSet<>(8);
        selectors.add("id");
        selectors.add(getEntryIdKey());
        return StringUtils.join(selectors, ",");
    }

    /**
     * Material-settle mode works per receivable entry, and otherwise per planentity row. The bill
     * queries, selectors and bill VO keys here all take their entry id field from this choice.
     */
    private String getEntryIdKey() {
        return badDebtContext.isMaterialSettle() ? "entry.id" : "planentity.id";
    }
}
