/*
 * Gathers prepayment bills of the entity ap_paidbill for a bad-debt accrual run and turns them
 * into calculation records. getProcessBills loads settlement records dated after the context end
 * date whose bills fall on or before it. It sums their amounts per bill entry and adds each such
 * entry id to the inherited inverseBillIdSet. getBillIds then selects open entries plus those
 * settled entries and groups them by bill. getBills reloads the chosen entries with full fields,
 * deriving local balances and optional offset keys. Because getBillIds reads inverseBillIdSet, the
 * settled entries appear only if getProcessBills has filled that set first.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 预付坏账处理
 */
public class PaidBadDebtBillHandler extends AbstractBadDebtBillHandler {

    public PaidBadDebtBillHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }

    /**
     * Returns one BadDebtCommonVO per bill, each carrying the ids of its matching entries, in
     * aging-date order. Both queries share the scheme condition, the exclusion of prepareBillIds
     * and the aging cutoff. The two sources differ only in how an entry qualifies.
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds) {
        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);

        // 计提方案
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        // 根据准备计提历史筛选
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // 根据账龄字段和账龄日期筛选
        String agingDate = accrualScheme.getAgingDateEntity();
        // Keeps only bills whose aging-date field, named by the scheme, is on or before the date
        // DateUtils.getLastDay derives from the context end date and the scheme's aging start day.
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));

        // Declared outside the try so the finally block can close whichever data sets were opened,
        // including when a query throws.
        DataSet paidDataSet = null;
        DataSet unexpectedPaidDataSet = null;
        DataSet allDataSet = null;
        try {
            QFilter paidFilter = getPaidFilter();
            // Open entries are audited bills of the context org with a nonzero unsettled amount,
            // sorted by the aging-date field. Only id, entry id and that date are read, because
            // getBills reloads the full fields later.
            paidDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", this.getEntityKey(), "id,entry.id," + agingDate, new QFilter[]{accrualSchemeFilter, paidFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
            // 找到的额外核销单据ID
            if (!inverseBillIdSet.isEmpty()) {
                // inverseBillIdSet holds bill entry ids that convertSettleBillToVO collects during
                // getProcessBills. When it is empty this query is skipped and
                // unexpectedPaidDataSet stays null.
                QFilter unexpectedPaidFilter = getUnexpectedPaidFilter(inverseBillIdSet);
                // Entries settled after the end date may now show a zero unsettled amount, so this
                // query selects them by entry id instead of by open balance.
                unexpectedPaidDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", this.getEntityKey(), "id,entry.id," + agingDate, new QFilter[]{accrualSchemeFilter, unexpectedPaidFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
            }

            // If only one source has rows it is used as is. With both, the union is re-sorted by
            // aging date, because each query was sorted on its own.
            if (EmptyUtils.isNotEmpty(paidDataSet)) {
                if (EmptyUtils.isNotEmpty(unexpectedPaidDataSet)) {
                    allDataSet = paidDataSet.union(unexpectedPaidDataSet).orderBy(new String[]{agingDate});
                } else {
                    allDataSet = paidDataSet;
                }
            } else {
                allDataSet = unexpectedPaidDataSet;
            }
            // A fresh ordered map is passed on each call, so grouping never carries over between
            // calls.
            resultOfCommonBillVOS.addAll(this.buildCommonBillVOByPaid(allDataSet, new LinkedHashMap<>(32)));
        } finally {
            if (paidDataSet != null) {
                paidDataSet.close();
            }
            if (unexpectedPaidDataSet != null) {
                unexpectedPaidDataSet.close();
            }
            if (allDataSet != null) {
                allDataSet.close();
            }
        }
        return resultOfCommonBillVOS;
    }

    /**
     * Works like the other overload, except entries listed in prepareBillEntryIds are also
     * excluded. A bill not in prepareBillIds can therefore lose single entries while its other
     * entries stay selectable.
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds, Set<Long> prepareBillEntryIds) {
        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);

        // 计提方案
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        // 根据准备计提历史筛选
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // and() joins both exclusions, so a row passes only if its bill id is outside
        // prepareBillIds and its entry id is outside prepareBillEntryIds.
        accruedBillIdFilter.and("entry.id", "not in", prepareBillEntryIds);
        // 根据账龄字段和账龄日期筛选
        String agingDate = accrualScheme.getAgingDateEntity();
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));

        DataSet paidDataSet = null;
        DataSet unexpectedPaidDataSet = null;
        DataSet allDataSet = null;
        try {
            QFilter paidFilter = getPaidFilter();
            paidDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", this.getEntityKey(), "id,entry.id," + agingDate, new QFilter[]{accrualSchemeFilter, paidFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
            // 找到的额外核销单据ID
            if (!inverseBillIdSet.isEmpty()) {
                QFilter unexpectedPaidFilter = getUnexpectedPaidFilter(inverseBillIdSet);
                unexpectedPaidDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", this.getEntityKey(), "id,entry.id," + agingDate, new QFilter[]{accrualSchemeFilter, unexpectedPaidFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
            }

            if (EmptyUtils.isNotEmpty(paidDataSet)) {
                if (EmptyUtils.isNotEmpty(unexpectedPaidDataSet)) {
                    allDataSet = paidDataSet.union(unexpectedPaidDataSet).orderBy(new String[]{agingDate});
                } else {
                    allDataSet = paidDataSet;
                }
            } else {
                allDataSet = unexpectedPaidDataSet;
            }
            resultOfCommonBillVOS.addAll(this.buildCommonBillVOByPaid(allDataSet, new LinkedHashMap<>(32)));
        } finally {
            if (paidDataSet != null) {
                paidDataSet.close();
            }
            if (unexpectedPaidDataSet != null) {
                unexpectedPaidDataSet.close();
            }
            if (allDataSet != null) {
                allDataSet.close();
            }
        }
        return resultOfCommonBillVOS;
    }

    /**
     * Reloads the chosen entries with the base selector plus the aging-date field, ordered by
     * aging date. Returns them keyed by bill entry id in that order. The data set is closed even
     * if conversion throws.
     */
    @Override
    public LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        Set<String> selector = getSelector();
        String agingDate = badDebtContext.getAccrualScheme().getAgingDateEntity();
        // Needed because convertPaidBillToVO reads the business date from this field on every row.
        selector.add(agingDate);
        // Filters on all bill ids and all entry ids of the batch; an empty batch gives empty
        // in-lists.
        QFilter idAndEntryIdFilter = getFilterByCommonVO(subBillIds);
        DataSet paidDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", this.getEntityKey(), AdjustExchHelper.generateSelector(new ArrayList<>(selector)), idAndEntryIdFilter.toArray(), agingDate);
        try {
            return convertPaidBillToVO(paidDataSet);
        } finally {
            if (paidDataSet != null) {
                paidDataSet.close();
            }
        }
    }

    /**
     * Collects amounts settled after the context end date for prepayment entries dated on or
     * before it, keyed by bill entry id. As a side effect, every entry id found is added to
     * inverseBillIdSet, which getBillIds later reads.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {
        List<BadDebtCalculateVO> badDebtCalculateVOs = new ArrayList<>(8);
        // 过程单据
        String settleSelector = getSettleSelector();
        QFilter settleMainFilter = getSettleMainFilter();
        // Main side: records of the context org whose main bill entity is ap_paidbill, settled
        // after the end date, with a main business date on or before it.
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleMainFilter.toArray());
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);
        // The assist query excludes the main record ids, so a record matching both conditions is
        // loaded only once. Its entries are still scanned when the main records are converted.
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);

        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleAssistFilter.toArray());
        // Main and assist records are merged so one conversion pass handles both sides.
        DynamicObject[] settleRecordArr = ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        badDebtCalculateVOs.addAll(convertSettleBillToVO(settleRecordArr, inverseBillIdSet));
        // 处理过的单据
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);
        // 同一分录有多条结算记录时金额累加
        for (BadDebtCalculateVO calculateVO : badDebtCalculateVOs) {
            // Example: entry 1001 with settlement records of 30 and 20 yields one VO with balance
            // 50. The first VO seen for an entry is kept and mutated; the later ones are dropped
            // after their amounts are added.
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("PaidBadDebtBillHandler -- getProcessBillVO 过程单据金额累加：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
            } else {
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }
        return processBillVOMap;
    }

    /**
     * Lists the prepayment header and entry fields that convertPaidBillToVO reads from each row.
     * These include the unsettled amount used as balance, the settlement amounts and the
     * exchange-rate fields used for local conversion.
     */
    @Override
    public Set<String> getOriginSelector() {
        Set<String> selector = new HashSet<>(16);
        // 得到交易单据字段
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("exratetable");
        selector.add("exchangerate");
        selector.add("exratedate");
        selector.add("currency");
        selector.add("payeetype");
        selector.add("payee");
        // 摘要
        selector.add("usage");
        // 折算方式
        selector.add("quotation");

        selector.add("entry.id");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_unsettledamt");
        // 结算本位币金额
        selector.add("entry.e_localamt");
        // 结算金额
        selector.add("entry.e_actamt");
        // 成本中心、利润中心
        selector.add("entry.e_costcenter");
        selector.add("entry.e_profitcenter");
        selector.add("entry.e_cprofitcenter");

        AccrualScheme accrualScheme = this.badDebtContext.getAccrualScheme();
        // Offset fields are added under the same three conditions that convertPaidBillToVO checks
        // before reading them from each row.
        if (accrualScheme.isOffset() && accrualScheme.getOffsetedField() != null && "ap_paidbill".equals(accrualScheme.getOffsetBillEntity())) {
            selector.addAll(accrualScheme.getOffsetedField());
        }
        return selector;
    }

    /**
     * This key sets the queried entity in getBillIds and getBills and the bill-entity match in the
     * settlement filters.
     */
    @Override
    public String getEntityKey() {
        return "ap_paidbill";
    }

    /**
     * Returns null, not an empty map, so callers must check for null.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getOffsetBill() {
        return null;
    }

    /**
     * Returns null just as getOffsetBill does.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getBadDebtLossBill() {
        return null;
    }


    /**
     * @description 获取已审核-未结清元素
     */
    private QFilter getPaidFilter() {
        // Requires status C and the context org. The <> 0 test also keeps entries with a negative
        // unsettled amount.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        filter.and(new QFilter("entry.e_unsettledamt", "<>", 0));
        return filter;
    }

    /**
     * @description 获取额外预付过滤条件
     */
    private QFilter getUnexpectedPaidFilter(Set<Object> paidBillIdSet) {
        // The set holds bill entry ids, so it is matched against entry.id. No status or
        // open-balance condition applies here.
        QFilter filter = new QFilter("entry.id", "in", paidBillIdSet);
        // The bill business date must be on or before the context end date.
        filter.and(new QFilter("bizdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        return filter;
    }

    /**
     * @description 构建通用单据包装类
     */
    private List<BadDebtCommonVO> buildCommonBillVOByPaid(DataSet paidDataSet, LinkedHashMap<Object, BadDebtCommonVO> temporaryVOMap) {
        // Rows arrive in aging-date order. The map keeps each bill at its first row's position and
        // appends later entries of the same bill to that bill's VO. Example: rows (bill 10, entry
        // 101), (11, 102), (10, 103) give bill 10 with 101 and 103, then bill 11 with 102.
        if (EmptyUtils.isNotEmpty(paidDataSet)) {
            for (Row row : paidDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                // Ids arrive as Object and are parsed through toString into Long.
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    BadDebtCommonVO commonBillVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, commonBillVO);
                } else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        return new ArrayList<>(temporaryVOMap.values());
    }

    /**
     * @description 根据包装类获取过滤元素
     */
    private QFilter getFilterByCommonVO(List<BadDebtCommonVO> subbillids) {
        Set<Long> idSet = new HashSet<>(subbillids.size());
        Set<Long> entryIdSet = new HashSet<>(subbillids.size());
        for (BadDebtCommonVO commonBillVO : subbillids) {
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter("entry.id", "in", entryIdSet));
        return filter;
    }

    /**
     * @description 预付转化
     */
    private LinkedHashMap<Object, BadDebtCalculateVO> convertPaidBillToVO(DataSet paidDataSet) {
        // Keys are bill entry ids. A repeated entry id would replace the earlier VO while keeping
        // its original position.
        LinkedHashMap<Object, BadDebtCalculateVO> billVOMap = new LinkedHashMap<>(64);
        if (paidDataSet != null) {
            for (Row row : paidDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ap_paidbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("payeetype"));
                vo.setAsstactId(row.getLong("payee"));
                vo.setRemark(row.getString("usage"));
                // The business date comes from the scheme's aging-date field, not from bizdate.
                vo.setBizDate(row.getDate(badDebtContext.getAccrualScheme().getAgingDateEntity()));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                vo.setCostCenterId(row.getLong("entry.e_costcenter"));
                vo.setProFitCenterId(row.getLong("entry.e_profitcenter"));
                vo.setCProFitCenterId(row.getLong("entry.e_cprofitcenter"));
                // Quotation "0" multiplies by the rate and any other value divides; both round
                // HALF_UP to the context precision. Example at precision 2: balance 100 at rate
                // 6.5 gives 650.00; balance 100 at rate 0.1538 in the dividing branch gives
                // 650.195…, which rounds to 650.20. A zero rate in the dividing branch throws
                // ArithmeticException.
                if ("0".equals(row.getString("quotation"))) {
                    vo.setLocalBalance(vo.getBalance().multiply(vo.getExchangeRate()).setScale(badDebtContext.getPrecision(), RoundingMode.HALF_UP));
                } else {
                    vo.setLocalBalance(vo.getBalance().divide(vo.getExchangeRate(), badDebtContext.getPrecision(), RoundingMode.HALF_UP));
                }
                vo.setQuotation(row.getString("quotation"));
                vo.setRecamount(row.getBigDecimal("entry.e_actamt"));
                vo.setRecamountlocal(row.getBigDecimal("entry.e_localamt"));
                vo.setExrateDate(row.getDate("exratedate"));
                AccrualScheme accrualScheme = this.badDebtContext.getAccrualScheme();
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();
                // The offset key is built only when offsetting is enabled, offset fields exist and
                // the offset bill entity is ap_paidbill.
                if (accrualScheme.isOffset() && accrualScheme.getOffsetedField() != null && "ap_paidbill".equals(accrualScheme.getOffsetBillEntity())) {
                    List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                    // Maps each offset bill field to its null-match flag. Every offsetted field
                    // must have an entry here, or unboxing null at the lookup below throws
                    // NullPointerException.
                    Map<String, Boolean> nullMatch = new HashMap<>(8);
                    for (AccrualOffsetVo offsetVo : offsetVoList) {
                        nullMatch.put(offsetVo.getOffsetbillfield(), offsetVo.isNullmatch());
                    }
                    // Field values are joined in the scheme's field order with no separator.
                    // Example: a field holding 12.500 followed by an empty field whose null-match
                    // flag is true gives "12.5NULL".
                    for (String ruleField : accrualScheme.getOffsetedField()) {
                        Object dimensionValue = row.get(ruleField);
                        if (EmptyUtils.isNotEmpty(dimensionValue)) {
                            // stripTrailingZeros makes 12.50 and 12.5 produce the same key text.
                            // Dates are written to the second in the system time zone.
                            if (dimensionValue instanceof BigDecimal) {
                                offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                            } else if (dimensionValue instanceof Date) {
                                LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
                                offsetKey.append(localDateTime.format(dateToStringFormatter));
                            } else {
                                offsetKey.append(dimensionValue);
                            }
                        } else {
                            if (nullMatch.get(ruleField)) {
                                offsetKey.append("NULL");
                            } else {
                                // An empty field without null match clears the key and stops the
                                // loop, so the entry gets no offset key.
                                offsetKey = new StringBuilder();
                                break;
                            }
                        }
                    }
                    String key = offsetKey.toString();
                    // The key is set only if non-empty; otherwise the VO's offset key is left as
                    // created.
                    if (!"".equals(key)) {
                        vo.setOffsetKey(offsetKey.toString());
                    }
                }
                // Called after all standard fields are set, so the hook sees the computed local
                // balance and offset key.
                extendFieldVoluation(vo, row);
                billVOMap.put(vo.getBillEntryId(), vo);
                logger.info(String.format("PaidBadDebtBillHandler -- convertPaidBillToVO 预付：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
            }
        }
        return billVOMap;
    }

    /**
     * @description 获取结算表取值字段
     */
    private String getSettleSelector() {
        // Lists the fields convertSettleBillToVO reads for the main and assist sides. They are
        // joined into one comma-separated string for BusinessDataServiceHelper.load.
        List<String> selector = new ArrayList<>(16);
        selector.add("billentity");
        selector.add("settledate");
        selector.add("totalsettleamt");
        selector.add("localtotalsettleamt");
        selector.add("mainbillid");
        selector.add("mainbillentryid");
        selector.add("settlerelation");
        selector.add("entry.e_billentity");
        selector.add("entry.settleamt");
        selector.add("entry.localsettleamt");
        selector.add("entry.billid");
        selector.add("entry.billentryid");
        return StringUtils.join(selector.toArray(), ",");
    }

    /**
     * @description 获取结算表过滤元素(主方)
     */
    private QFilter getSettleMainFilter() {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("billentity", "=", this.getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * @description 获取主方数据Ids
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        // Collects the primary keys of the main records for the assist filter's not-in exclusion.
        // Null or empty input yields an empty set.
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
     * @description 获取结算表过滤元素(辅方)
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        // Excludes records already loaded as main side.
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        // A record qualifies through its entries. convertSettleBillToVO re-checks e_billentity per
        // entry, because other entries of the same record may belong to other entities.
        filter.and(new QFilter("entry.e_billentity", "=", this.getEntityKey()));
        filter.and(new QFilter("entry.billdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * @description 转化结算单
     */
    private Set<BadDebtCalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr, Set<Object> inverseBillIdSet) {
        // For each record, emits one VO for the main side if it is a prepayment, plus one VO per
        // prepayment entry. Each VO is typed ap_settlerecord and carries the settled amounts as
        // balance. Each emitted entry id is also added to the passed set.
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);
        if (settleRecordArr != null) {
            for (DynamicObject bill : settleRecordArr) {
                // 主方为付款单时计算主方金额
                if ("ap_paidbill".equals(bill.get("billentity"))) {
                    BadDebtCalculateVO vo = new BadDebtCalculateVO();
                    vo.setBillType("ap_settlerecord");
                    vo.setBillId(bill.getLong("mainbillid"));
                    vo.setBillEntryId(bill.getLong("mainbillentryid"));
                    vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                    vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                    voList.add(vo);
                    logger.info(String.format("PaidBadDebtBillHandler -- convertSettleBillToVO 预付结算主方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                            vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                    // Records the main entry id so getBillIds can re-select that entry even if its
                    // unsettled amount is now zero.
                    inverseBillIdSet.add(vo.getBillEntryId());
                }
                // Entries are scanned for every record, main or assist, so one record can
                // contribute both sides.
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                // 辅方为付款单时计算辅方金额
                for (DynamicObject entry : entries) {
                    if ("ap_paidbill".equals(entry.get("e_billentity"))) {
                        BadDebtCalculateVO vo = new BadDebtCalculateVO();
                        vo.setBillType("ap_settlerecord");
                        vo.setBillId(entry.getLong("billid"));
                        vo.setBillEntryId(entry.getLong("billentryid"));
                        vo.setBalance(entry.getBigDecimal("settleamt"));
                        vo.setLocalBalance(entry.getBigDecimal("localsettleamt"));
                        voList.add(vo);
                        logger.info(String.format("PaidBadDebtBillHandler -- convertSettleBillToVO 预付结算辅方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                                vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                        inverseBillIdSet.add(vo.getBillEntryId());
                    }
                }
            }
        }
        // Returned as a HashSet; getProcessBills sums the VOs by entry id afterwards.
        return voList;
    }

}
