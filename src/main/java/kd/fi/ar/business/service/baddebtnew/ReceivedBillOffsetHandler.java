/*
 * Gathers received-bill entries of the context org for bad-debt accrual and tags each with an
 * offset key built from the accrual scheme's offset fields. It also loads settlement records
 * settled after the context end date that involve received-bill entries, and sums their settled
 * amounts per entry. getProcessBills fills the shared inverseBillIdSet with the entry ids found in
 * those settlement records. getBillIds reads that set to query those entries again, so their rows
 * are included only when getProcessBills has run first. getBillIds groups entry ids by bill
 * header, and getBills then loads exactly those entries as calculate VOs keyed by entry id.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 按对冲信息将预收款划分
 */
public class ReceivedBillOffsetHandler extends AbstractBadDebtOffsetHandler {

    /**
     * Only hands the context to the superclass; every filter below reads the org id, end date and
     * offset settings through badDebtContext.
     */
    public ReceivedBillOffsetHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }

    /**
     * 根据对冲键获取需要按该预收对冲规则计算的预收单头ID
     *
     * @return List<BadDebtCommonVO>
     */
    @Override
    public List<BadDebtCommonVO> getBillIds() {
        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);
        // Groups are keyed by the raw header id taken from each row, so entries of one bill found
        // by either query end up in the same BadDebtCommonVO.
        Map<Object, BadDebtCommonVO> temporaryVOMap = new HashMap<>(32);
        QFilter receivedFilter = getReceivedFilter();
        // First query: entries of status C in the org with a nonzero unsettled amount, with no
        // date bound.
        DataSet receivedDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
            "id,entry.id", receivedFilter.toArray(), "");
        DataSet unexpectedReceivedDataSet = null;
        // inverseBillIdSet holds entry ids taken from settlement records; in this class it is
        // assigned only in getProcessBills, so this branch reflects those entries only when
        // getProcessBills ran before this method.
        if (!inverseBillIdSet.isEmpty()) {
            // The first query drops entries whose unsettled amount is now zero; an entry fully
            // settled after the end date comes back here by its entry id.
            QFilter unexpectedReceivedFilter = getUnexpectedReceivedFilter(inverseBillIdSet);
            unexpectedReceivedDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
                "id,entry.id", unexpectedReceivedFilter.toArray(), "");
        }
        // Both data sets feed the same map, so each header yields one VO whose entry list spans
        // both queries; an entry matched by both queries is added to that list once from each.
        try {
            buildCommonBillVOByReceived(receivedDataSet, temporaryVOMap);
            buildCommonBillVOByReceived(unexpectedReceivedDataSet, temporaryVOMap);
        } finally {
            AbstractBadDebtBillHandler.close(receivedDataSet, unexpectedReceivedDataSet);
        }
        resultOfBadDebtCommonVOs.addAll(temporaryVOMap.values());
        return resultOfBadDebtCommonVOs;
    }

    /**
     * 获取预收单列表
     *
     * @param subBillIds
     * @return Map<Object, BadDebtCalculateVO>
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        Set<String> selector = getSelector();
        // Builds id-in and entry.id-in conditions from the batch, so only the grouped entries are
        // loaded, not every entry of those bills.
        QFilter idAndEntryIdFilter = getFilterByCommonBillVO(subBillIds);
        // The selector set goes through AdjustExchHelper.generateSelector before querying, and
        // rows come back ordered by bizdate.
        DataSet receivedDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(),
            AdjustExchHelper.generateSelector(new ArrayList<>(selector)),
            idAndEntryIdFilter.toArray(), "bizdate");
        try {
            return convertReceivedBillToVO(receivedDataSet);
        } finally {
            receivedDataSet.close();
        }
    }

    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {
        // Both settlement loads share one field list, so their records can be merged into one
        // array and read the same way.
        String settleSelector = getSettleSelector();
        // First pass: records whose main bill is a received bill with a biz date on or before the
        // end date, settled after the end date.
        QFilter settleMainFilter = getSettleMainFilter();
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ar_settlerecord", settleSelector, settleMainFilter.toArray());
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);
        // Second pass: records holding a received bill in their entries; excluding first-pass ids
        // keeps a record that matches both passes from being loaded, and its amounts summed,
        // twice.
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ar_settlerecord", settleSelector, settleAssistFilter.toArray());
        DynamicObject[] settleRecordArr = ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        // 获取结算记录中预收单分录Id
        inverseBillIdSet = getIdOrEntryIdBySettle(settleRecordArr);
        // Keyed by received-bill entry id, so several settlements of one entry collapse into one
        // VO.
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);
        List<BadDebtCalculateVO> calculateVOS = convertSettleBillToVO(settleRecordArr);
        for (BadDebtCalculateVO calculateVO : calculateVOS) {
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            // Example: entry 1001 settled for 30 in one record and 20 in another yields one VO
            // with balance 50; the local balance is summed the same way. The first VO seen for the
            // entry is kept and changed in place.
            if (vo != null) {
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("ReceivedBillOffsetHandler -- getProcessBills 过程单据金额累加：" +
                        "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                    vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
            } else {
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }
        return processBillVOMap;
    }

    /**
     * 获取单据查询字段
     * 根据对冲维度字段获取
     *
     * @return Set<String>
     */
    @Override
    public Set<String> getOriginSelector() {
        Set<String> selector = new HashSet<>(8);
        selector.add("id");
        selector.add("billno");
        selector.add("entry.id");
        selector.add("entry.e_unsettledamt");
        // The offset dimension fields come from the context, so convertReceivedBillToVO can read
        // each one from the row when it builds the offset key and the field map.
        selector.addAll(badDebtContext.getOffsetFieldSelectorForReceived());
        return selector;
    }

    /**
     * 获取预收业务对象
     *
     * @return String
     */
    @Override
    public String getEntityKey() {
        return "ar_receivedbill";
    }

    /**
     * 获取预收单据过滤条件
     *
     * @return QFilter
     */
    private QFilter getReceivedFilter() {
        // Entries with a zero unsettled amount are left out here, which is why getBillIds runs a
        // second query by entry id.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        filter.and(new QFilter("entry.e_unsettledamt", "<>", 0));
        return filter;
    }

    /**
     * 获取结算记录查询字段
     *
     * @return String
     */
    private String getSettleSelector() {
        // Main-side fields and entry-side fields are both loaded, because a received bill can sit
        // on either side of a settlement record.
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
        // Returned as one comma-separated string, the form passed to
        // BusinessDataServiceHelper.load.
        return StringUtils.join(selector.toArray(), ",");
    }

    /**
     * 根据单据过滤条件筛选出结算主方
     *
     * @return QFilter
     */
    private QFilter getSettleMainFilter() {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        // Settle date must be strictly after the end date, while the main bill's biz date must be
        // on or before it.
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * 获取结算记录集合ID
     *
     * @param settleMainDatas
     * @return
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        // Primary keys of the first-pass records, used only to exclude those records from the
        // second pass.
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
     * 根据单据过滤条件筛选出结算辅方记录
     * 根据结算记录 ID not in
     *
     * @return QFilter
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        // Matches on the entry's bill type and bill date rather than the header's, since on this
        // side the received bill appears as a settled entry, not as the main bill.
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey()));
        filter.and(new QFilter("entry.billdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * 获取预收结算单据集合
     *
     * @param settleRecordArr
     * @return Set
     */
    private Set<Object> getIdOrEntryIdBySettle(DynamicObject[] settleRecordArr) {
        // Collects entry ids: mainbillentryid when the record's main bill is a received bill, plus
        // billentryid of each entry whose bill type is a received bill.
        Set<Object> billIdSet = new HashSet<>();
        for (DynamicObject settleRecord : settleRecordArr) {
            if ("ar_receivedbill".equals(settleRecord.get("billentity"))) {
                billIdSet.add(settleRecord.get("mainbillentryid"));
            }
            // Entries are checked on every record, first-pass ones included, because any record's
            // entries can point to received bills; entries of other bill types are skipped.
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                if ("ar_receivedbill".equals(entry.get("e_billentity"))) {
                    billIdSet.add(entry.get("billentryid"));
                }
            }
        }
        return billIdSet;
    }

    /**
     * 将结算记录转换为VO，为后续过滤预收做准备
     *
     * @param settleRecordArr
     * @return
     */
    private List<BadDebtCalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr) {
        List<BadDebtCalculateVO> voList = new ArrayList<>(8);
        if (settleRecordArr != null) {
            for (DynamicObject bill : settleRecordArr) {
                // Uses the same two checks as getIdOrEntryIdBySettle, so the VO list covers the
                // same entries as the id set; the main side takes the header totals, while each
                // entry takes its own settle amounts.
                if ("ar_receivedbill".equals(bill.get("billentity"))) {
                    BadDebtCalculateVO vo = new BadDebtCalculateVO();
                    // Tagged "ap_settlerecord" so these VOs are told apart from the bill VOs,
                    // which carry "ar_receivedbill".
                    vo.setBillType("ap_settlerecord");
                    vo.setBillId(bill.getLong("mainbillid"));
                    vo.setBillEntryId(bill.getLong("mainbillentryid"));
                    vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                    vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                    voList.add(vo);
                    logger.info(String.format("ReceivedBillOffsetHandler -- convertSettleBillToVO 预收结算主方：" +
                            "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                }
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    if ("ar_receivedbill".equals(entry.get("e_billentity"))) {
                        BadDebtCalculateVO vo = new BadDebtCalculateVO();
                        vo.setBillType("ap_settlerecord");
                        vo.setBillId(entry.getLong("billid"));
                        vo.setBillEntryId(entry.getLong("billentryid"));
                        vo.setBalance(entry.getBigDecimal("settleamt"));
                        vo.setLocalBalance(entry.getBigDecimal("localsettleamt"));
                        voList.add(vo);
                        logger.info(String.format("ReceivedBillOffsetHandler -- convertSettleBillToVO 预收结算辅方：" +
                                "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                            vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                    }
                }
            }
        }
        return voList;
    }

    /**
     * 查询异常预收单
     * 结算时间大于期末时间的预收单
     *
     * @param receivedBillIdSet
     * @return
     */
    private QFilter getUnexpectedReceivedFilter(Set<Object> receivedBillIdSet) {
        // Only entry id, biz date and org are checked; there is no status or unsettled-amount
        // condition.
        QFilter filter = new QFilter("entry.id", "in", receivedBillIdSet);
        filter.and(new QFilter("bizdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        return filter;
    }

    /**
     * 通过单据id，单据分录id得到BadDebtCommonVO的集合
     *
     * @param receivedDataSet 预收数据集
     * @param temporaryVOMap  暂存BadDebtCommonVO的map
     */
    private void buildCommonBillVOByReceived(DataSet receivedDataSet,
                                             Map<Object, BadDebtCommonVO> temporaryVOMap) {
        if (EmptyUtils.isNotEmpty(receivedDataSet)) {
            for (Row row : receivedDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                // The first row of a bill creates its VO with the parsed header id, and later rows
                // for that id only append their entry id. Ids are parsed from their text with
                // Long.parseLong.
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    BadDebtCommonVO badDebtCommonVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    badDebtCommonVO.getEntryIds()
                        .add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, badDebtCommonVO);
                } else {
                    temporaryVOMap.get(billId)
                        .getEntryIds()
                        .add(Long.parseLong(entryId.toString()));
                }
            }
        }
    }

    /**
     * 通过预收单信息获取过滤条件
     *
     * @param subBillIds 预收单头信息
     * @return QFilter
     */
    private QFilter getFilterByCommonBillVO(List<BadDebtCommonVO> subBillIds) {
        Set<Long> idSet = new HashSet<>(subBillIds.size());
        Set<Long> entryIdSet = new HashSet<>(subBillIds.size());
        for (BadDebtCommonVO badDebtCommonVO : subBillIds) {
            idSet.add(badDebtCommonVO.getId());
            entryIdSet.addAll(badDebtCommonVO.getEntryIds());
        }
        // Entry ids of the whole batch share one set; because the two conditions are ANDed, a row
        // passes only when both its header id and its entry id are in the batch.
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter("entry.id", "in", entryIdSet));
        return filter;
    }

    /**
     * 数据集转换为计算使用的VO
     *
     * @param receivedDataSet
     * @return
     */
    private Map<Object, BadDebtCalculateVO> convertReceivedBillToVO(DataSet receivedDataSet) {
        Map<Object, BadDebtCalculateVO> billVOMap = new HashMap<>(64);
        if (receivedDataSet != null) {
            for (Row row : receivedDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ar_receivedbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillNo(row.getString("billno"));
                vo.setBillEntryId(row.getLong("entry.id"));
                // Balance and recamount both take the current unsettled amount, while the local
                // balance starts at zero and the exchange rate at one.
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));
                vo.setLocalBalance(BigDecimal.ZERO);
                vo.setExchangeRate(BigDecimal.ONE);
                vo.setRecamount(row.getBigDecimal("entry.e_unsettledamt"));
                AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
                // 增加精度控制，避免精度差异下key不一致的问题
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();
                List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                Map<String, Boolean> nullMatch = new HashMap<>(8);
                // Maps each received-bill offset field to whether an empty value may still take
                // part in matching.
                for (AccrualOffsetVo offsetVo : offsetVoList) {
                    nullMatch.put(offsetVo.getReceivedfield(), offsetVo.isNullmatch());
                }
                // The key is the plain concatenation of the offset values in the scheme's field
                // order, with no separator.
                for (String ruleField : accrualScheme.getOffsetFieldForReceivedBill()) {
                    Object dimensionValue = row.get(ruleField);
                    if (EmptyUtils.isNotEmpty(dimensionValue)) {
                        if (dimensionValue instanceof BigDecimal) {
                            // Example: 2.500 and 2.5 both become "2.5", and 1E+2 becomes "100".
                            offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                        } else if (dimensionValue instanceof Date) {
                            // Dates are converted in the JVM default zone and formatted to whole
                            // seconds, so values differing only in milliseconds give the same key.
                            LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
                            offsetKey.append(localDateTime.format(dateToStringFormatter));
                        } else {
                            offsetKey.append(dimensionValue);
                        }
                    } else {
                        // An empty field that does not allow null matching discards the key built
                        // so far and stops the loop; the resulting empty key leaves the VO's
                        // offset key unset.
                        if (!nullMatch.get(ruleField)) {
                            // 如果存在一个匹配字段为空，且该字段不允许为空匹配，则该预收无法被对冲匹配
                            offsetKey = new StringBuilder();
                            break;
                        }
                        // An empty field that allows null matching adds the literal "NULL", so two
                        // entries both empty in that field still produce equal keys.
                        offsetKey.append("NULL");
                    }
                }
                String key = offsetKey.toString();
                // An empty key also results when the scheme lists no offset fields, and in that
                // case no offset key is set either.
                if (!"".equals(key)) {
                    vo.setOffsetKey(offsetKey.toString());
                }
                // The raw, unnormalized value of every offset selector field is also kept on the
                // VO.
                for (String field : badDebtContext.getOffsetFieldSelectorForReceived()) {
                    vo.getAllOffsetFieldMap().put(field, row.get(field));
                }
                logger.info(String.format("ReceivedBillOffsetHandler -- convertReceivedBillToVO 预收："
                        + " (BillId -- %s),(BillEntryId -- %s),(Balance -- %s),(offset -- %s)",
                    vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getOffsetKey()));
                // Keyed by entry id, the same key getProcessBills uses for its map.
                billVOMap.put(vo.getBillEntryId(), vo);
            }
        }
        return billVOMap;
    }

}
