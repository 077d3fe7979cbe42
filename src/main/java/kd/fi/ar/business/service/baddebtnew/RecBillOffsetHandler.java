/*
 * Finds receipt bill entries that are open at the bad-debt end date and turns them into
 * calculation VOs for offset matching. getBillIds queries audited receipt entries of the
 * organisation, filtered by receiving type and date, plus entries whose ids are in the shared
 * inverseBillIdSet, and groups them by bill id. getBills reloads those entries with the offset
 * fields and builds one VO per entry with an offset key. getProcessBills loads settlement records
 * dated after the end date and sums their settled amounts per receipt entry, adding each entry id
 * to inverseBillIdSet. getBillIds sees those ids only if getProcessBills has already run on the
 * same instance.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.CasMSServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 收款单核销处理器
 */
public class RecBillOffsetHandler extends AbstractBadDebtOffsetHandler {

    public RecBillOffsetHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }

    /**
     * Returns one BadDebtCommonVO per receipt bill, holding the entry ids to fetch later; both
     * queries feed one map keyed by bill id, so a bill found by either query yields a single VO.
     */
    @Override
    public List<BadDebtCommonVO> getBillIds() {
        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);
        Map<Object, BadDebtCommonVO> temporaryVOMap = new HashMap<>(32);
        QFilter recFilter = getRecFilter();
        // Main candidate set, read through the bad-debt accrual route and ordered by bizdate; only
        // id and entry.id are read here, the amounts are loaded later in getBills.
        DataSet recDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
                "id,entry.id", recFilter.toArray(), "bizdate");

        // 过程单据(结算记录)中涉及的收款单分录
        DataSet unexpectedRecDataSet = null;
        // Entries settled after the end date may now have a zero unsettled amount, so getRecFilter
        // would drop them; this second query adds them back by entry id without that condition. It
        // runs only when the set is non-empty, which leaves unexpectedRecDataSet null otherwise.
        if (!inverseBillIdSet.isEmpty()) {
            QFilter unexpectedRecFilter = getUnexpectedRecFilter(inverseBillIdSet);
            unexpectedRecDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
                    "id,entry.id", unexpectedRecFilter.toArray(), "");

        }

        try {
            buildCommonBillVOByRec(recDataSet, temporaryVOMap);
            buildCommonBillVOByRec(unexpectedRecDataSet, temporaryVOMap);
        } finally {
            AbstractBadDebtBillHandler.close(recDataSet, unexpectedRecDataSet);
        }
        resultOfBadDebtCommonVOs.addAll(temporaryVOMap.values());
        return resultOfBadDebtCommonVOs;
    }

    /**
     * Loads the full rows for one batch of VOs from getBillIds and converts them into calculation
     * VOs keyed by entry id.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        Set<String> selector = getSelector();
        QFilter idAndEntryIdFilter = getFilterByCommonBillVO(subBillIds);
        DataSet recDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(),
                AdjustExchHelper.generateSelector(new ArrayList<>(selector)), idAndEntryIdFilter.toArray(), "bizdate");
        try {
            return convertRecBillToVO(recDataSet);
        } finally {
            recDataSet.close();
        }
    }

    /**
     * Collects the amounts settled after the end date against receipt entries, so they can be
     * counted as still open at that date. The result is keyed by entry id, and each entry id is
     * also added to inverseBillIdSet.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {
        String settleSelector = getSettleSelector();
        // 结算主方
        QFilter settleMainFilter = getSettleMainFilter();
        // Main side: records whose main bill is a receipt bill, whose main business date is on or
        // before the end date and whose settle date is after it.
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ar_settlerecord", settleSelector, settleMainFilter.toArray());
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);
        // 结算辅方
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ar_settlerecord", settleSelector, settleAssistFilter.toArray());
        DynamicObject[] settleRecordArr = ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);
        List<BadDebtCalculateVO> calculateVOS = convertSettleBillToVO(settleRecordArr, inverseBillIdSet);
        // Sums the VOs that share an entry id. For example, two records settling 300 and 200
        // against entry 9001 give one VO with balance 500. The first VO's bill id and type are
        // kept.
        for(BadDebtCalculateVO calculateVO: calculateVOS){
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if(vo != null){
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("RecBillOffsetHandler -- getProcessBills 过程单据金额累加：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)", vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
            }else{
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }
        return processBillVOMap;

    }

    /**
     * Base fields for the receipt query, plus the offset fields set in the context for receipts.
     */
    @Override
    public Set<String> getOriginSelector() {
        Set<String> selector = new HashSet<>(8);
        selector.add("id");
        selector.add("billno");
        selector.add("entry.id");
        selector.add("entry.e_unsettledamt");
        selector.addAll(badDebtContext.getOffsetFieldSelectorForRec());
        return selector;
    }

    @Override
    public String getEntityKey() {
        return "cas_recbill";
    }

    /**
     * Candidate receipt entries: status D, receiving type with business type 101 and
     * part-receivable set, settlement organisation equal to the offset organisation, non-zero
     * unsettled amount, and a date on or before the end date.
     */
    private QFilter getRecFilter() {
        QFilter filter = new QFilter("billstatus", "=", "D");
        //收款单分录收款类型的业务类型=101
        filter.and(new QFilter("entry.e_receivingtype.biztype", "=", "101"));
        filter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", "1"));
        //分录结算组织=核销组织
        filter.and(new QFilter("entry.e_settleorg", "=", badDebtContext.getOrgId()));
        //分录行应收待结算金额<>0
        filter.and(new QFilter("entry.e_unsettledamt", "<>", 0));
        //过账日期(无则业务日期)<=截止日期
        String dateFieldKey = "bizdate";
        // bookdate replaces bizdate only when the entity has a date property under that name; in
        // that case the filter is first passed to CasMSServiceHelper.refreshBookDate, before the
        // date bound is added.
        if (EntityMetadataUtils.getProperty(getEntityKey(), "bookdate") instanceof DateProp) {
            dateFieldKey = "bookdate";
            CasMSServiceHelper.refreshBookDate(dateFieldKey, getEntityKey(), filter);
        }
        filter.and(new QFilter(dateFieldKey, "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * Header fields describe the main side of a settlement record and the entry fields describe
     * the assist side; convertSettleBillToVO reads both sets.
     */
    private String getSettleSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("billentity");
        selector.add("settledate");
        selector.add("totalsettleamt");
        selector.add("localtotalsettleamt");
        selector.add("mainbillid");
        selector.add("mainbillentryid");
        selector.add("settlerelation");
        selector.add("paypropertyfield");
        selector.add("paypropertytype");
        selector.add("entry.e_billentity");
        selector.add("entry.settleamt");
        selector.add("entry.localsettleamt");
        selector.add("entry.billid");
        selector.add("entry.billentryid");
        selector.add("entry.e_paypropertyfield");
        selector.add("entry.e_paypropertytype");
        return StringUtils.join(selector.toArray(), ",");
    }

    private QFilter getSettleMainFilter() {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * Collects the primary keys of the main-side records; an empty input gives an empty set.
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
     * The assist side filters on the entry's bill entity and bill date, not on the header's main
     * bill fields as getSettleMainFilter does.
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey()));
        filter.and(new QFilter("entry.billdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * Builds one VO for each side of a settlement record that is a receipt bill with an
     * advance-receipt pay property: first from the header (main side), then from each matching
     * entry (assist side). Each VO uses the settled amount as its balance and the settled local
     * amount as its local balance. Each entry id found is also added to the passed set, which
     * getBillIds later queries. A null array gives an empty list.
     */
    private List<BadDebtCalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr, Set<Object> inverseBillIdSet) {
        List<BadDebtCalculateVO> voList = new ArrayList<>(8);
        if (settleRecordArr != null) {
            for (DynamicObject bill : settleRecordArr) {
                // 根据结算记录的主方，判断提前收付单的类型是否为预收款项类型
                if ("cas_recbill".equals(bill.get("billentity"))) {
                    DynamicObject paypropertyField = bill.getDynamicObject("paypropertyfield");
                    String paypropertyType = bill.getString("paypropertytype");
                    if (isReceivedBillType(paypropertyField, paypropertyType)) {
                        BadDebtCalculateVO vo = new BadDebtCalculateVO();
                        vo.setBillType("ap_settlerecord");
                        vo.setBillId(bill.getLong("mainbillid"));
                        vo.setBillEntryId(bill.getLong("mainbillentryid"));
                        vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                        vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                        voList.add(vo);
                        logger.info(String.format("RecBillOffsetHandler -- convertSettleBillToVO 预收结算主方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)"
                                , vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                        inverseBillIdSet.add(vo.getBillEntryId());
                    }
                }
                // Every record's entries are checked as well, so a record can yield both a
                // main-side VO and assist-side VOs.
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    // 根据结算记录的辅方，判断提前收付单的类型是否为预收款项类型
                    if ("cas_recbill".equals(entry.get("e_billentity"))) {
                        DynamicObject paypropertyField = entry.getDynamicObject("e_paypropertyfield");
                        String paypropertyType = entry.getString("e_paypropertytype");
                        if (isReceivedBillType(paypropertyField, paypropertyType)) {
                            BadDebtCalculateVO vo = new BadDebtCalculateVO();
                            vo.setBillType("ap_settlerecord");
                            vo.setBillId(entry.getLong("billid"));
                            vo.setBillEntryId(entry.getLong("billentryid"));
                            vo.setBalance(entry.getBigDecimal("settleamt"));
                            vo.setLocalBalance(entry.getBigDecimal("localsettleamt"));
                            voList.add(vo);
                            logger.info(String.format("RecBillOffsetHandler -- convertSettleBillToVO 预收结算辅方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)"
                                    , vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                            inverseBillIdSet.add(vo.getBillEntryId());
                        }
                    }
                }
            }
        }

        return voList;
    }

    /**
     * Re-fetches entries by id, requiring only the organisation and the date bound; status,
     * receiving type and the unsettled amount are not checked, unlike getRecFilter.
     */
    private QFilter getUnexpectedRecFilter(Set<Object> recBillIdSet) {
        QFilter filter = new QFilter("entry.id", "in", recBillIdSet);
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        String dateFieldKey = "bizdate";
        if (EntityMetadataUtils.getProperty(getEntityKey(), "bookdate") instanceof DateProp) {
            dateFieldKey = "bookdate";
            CasMSServiceHelper.refreshBookDate(dateFieldKey, getEntityKey(), filter);
        }
        filter.and(new QFilter(dateFieldKey, "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * Groups rows by bill id into the shared map. For example, rows (1,11), (1,12) and (2,21) give
     * VO 1 with entries [11,12] and VO 2 with [21]. Calling it twice with the same map extends VOs
     * already in it.
     */
    private List<BadDebtCommonVO> buildCommonBillVOByRec(DataSet recDataSet, Map<Object, BadDebtCommonVO> temporaryVOMap) {
        if (EmptyUtils.isNotEmpty(recDataSet)) {
            for (Row row : recDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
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
     * Bill ids and entry ids become two separate IN conditions, so a row matches when its bill is
     * in the batch and its entry is in the batch.
     */
    private QFilter getFilterByCommonBillVO(List<BadDebtCommonVO> subbillids) {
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
     * Turns each receipt entry row into a VO keyed by entry id. The balance and recamount are the
     * unsettled amount, the local balance is zero and the rate is one. A later row with the same
     * entry id replaces an earlier one.
     */
    private Map<Object, BadDebtCalculateVO> convertRecBillToVO(DataSet recDataSet) {
        Map<Object, BadDebtCalculateVO> billVOMap = new HashMap<>(64);
        if (recDataSet != null) {
            for (Row row : recDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("cas_recbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillNo(row.getString("billno"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));
                vo.setLocalBalance(BigDecimal.ZERO);
                vo.setExchangeRate(BigDecimal.ONE);
                vo.setRecamount(row.getBigDecimal("entry.e_unsettledamt"));

                // F7维度组合成key
                AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
                // Fixed pattern, so date dimension values give the same text in every key built
                // here.
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();

                // 核销规则匹配允许为空
                List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                Map<String, Boolean> nullMatch = new HashMap<>(8);
                for (AccrualOffsetVo offsetVo : offsetVoList) {
                    nullMatch.put(offsetVo.getRecbillfield(),offsetVo.isNullmatch());
                }

                // Joins the dimension values in rule-field order to form the offset key.
                // BigDecimal values lose trailing zeros, so 100.500 and 100.5 both add "100.5".
                // Dates are formatted in the system default zone, and other values use their
                // string form.
                for (String ruleField : accrualScheme.getOffsetFieldForRecBill()) {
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
                        // If nulls are allowed for this field, the literal NULL is added in its
                        // place. Otherwise the builder is cleared and the loop stops, so the entry
                        // gets no key and cannot match on these rules.
                        if (nullMatch.get(ruleField)) {
                            offsetKey.append("NULL");
                        } else {
                            offsetKey = new StringBuilder();
                            break;
                        }
                    }
                }
                String key = offsetKey.toString();
                // An empty key means a dimension failed the null rule or there were no rule
                // fields; in that case setOffsetKey is not called.
                if(!"".equals(key)){
                    vo.setOffsetKey(offsetKey.toString());
                }
                // Copies the raw offset field values into the VO as well, whatever happened to the
                // key.
                for(String field : badDebtContext.getOffsetFieldSelectorForRec()){
                    vo.getAllOffsetFieldMap().put(field, row.get(field));
                }
                logger.info(String.format("RecBillHandler -- convertRecBillToVO 收款：" +
                        " (BillId -- %s),(BillEntryId -- %s),(Balance -- %s),(offset -- %s)", vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getOffsetKey()));
                billVOMap.put(vo.getBillEntryId(),vo);
            }
        }
        return billVOMap;
    }

    /**
     * True only when both values are present, the type is cas_receivingbilltype and the referenced
     * object's number is 101; any other combination returns false.
     */
    private boolean isReceivedBillType(DynamicObject paypropertyField, String paypropertyType) {
        if (paypropertyField == null || paypropertyType == null) {
            return false;
        }

        if ("cas_receivingbilltype".equals(paypropertyType)) {
            return "101".equals(paypropertyField.getString("number"));
        } else {
            return false;
        }
    }
}
