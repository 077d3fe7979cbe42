/*
 * Collects revenue confirmation bills (entity ar_revcfmbill) for bad-debt accrual, limited to the
 * organisation and end date held in the shared badDebtContext. The getBillIds overloads pick
 * audited bill entries by the accrual scheme's scope and aging cut-off, then group the entry IDs
 * per bill. getBills reloads those entries with full fields and turns each one into a
 * BadDebtCalculateVO keyed by entry ID, with a local balance and an optional offset key.
 * getProcessBills loads verification records created after the end date and sums their amounts per
 * revenue bill entry. It also adds those entry IDs to the inherited inverseBillIdSet, which
 * getBillIds uses for a second query, so calling getProcessBills first lets that query run.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class RevcfmBadDebtBillHandler extends AbstractBadDebtBillHandler {

    /**
     * Hands the context to the parent; its organisation, end date, precision and accrual scheme
     * drive every filter and conversion below.
     */
    public RevcfmBadDebtBillHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }

    /**
     * 首次计提 获取待计提单据ID
     *
     * @param prepareBillIds 前置单据计提单据ID
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds) {
        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        // 计提广度
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        // 排除已提单据ID
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // 账龄日期
        String agingDate = accrualScheme.getAgingDateEntity();
        // 账龄起始日
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));
        // The base query takes audited bills of the context organisation, booked on or before the
        // end date, with an entry whose unrecognised amount is not zero. It adds the scheme
        // condition, the exclusion of already accrued bill IDs and the aging cut-off, and sorts by
        // the aging date field so earlier bills come first.
        QFilter revcfmFilter = getRevcfmFilter();
        // 收入确认单
        DataSet revcfmDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate, new QFilter[] {revcfmFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        // Stays null unless inverseBillIdSet holds entry IDs, which convertVerifyBillToVO adds
        // while getProcessBills runs.
        DataSet unexpectedRevcfmDataSet = null;
        // 可能包含不同组织的单据
        if (!inverseBillIdSet.isEmpty()) {
            // This query keeps the scheme, exclusion and aging filters but drops the non-zero
            // unrecognised amount condition, so entries named by verification records are found
            // even when their current unrecognised amount is zero.
            QFilter unexpectedRevcfmFilter = getUnexpectedRevcfmFilter(inverseBillIdSet);
            // 核销记录关联的收入确认单
            unexpectedRevcfmDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate,
                    new QFilter[] {unexpectedRevcfmFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);

        }
        // If the base query is empty, the second data set is used as it is and may still be null;
        // buildCommonBillVOByRevcfm checks for empty input before iterating.
        DataSet allDataSet;
        if (EmptyUtils.isNotEmpty(revcfmDataSet)) {
            // 两个数据集都非空时合并
            if (EmptyUtils.isNotEmpty(unexpectedRevcfmDataSet)) {
                // The union is sorted again by aging date because each source was sorted
                // separately; without this, bills from the second query would follow all bills
                // from the first.
                allDataSet = revcfmDataSet.union(unexpectedRevcfmDataSet).orderBy(new String[] {agingDate});
            } else {
                allDataSet = revcfmDataSet;
            }
        } else {
            // 此时只有核销记录关联的收入确认单
            allDataSet = unexpectedRevcfmDataSet;
        }
        // A fresh LinkedHashMap is passed so grouping starts empty and bills keep the aging-date
        // order of the data set.
        try {
            resultOfCommonBillVOS.addAll(buildCommonBillVOByRevcfm(allDataSet, new LinkedHashMap<>(32)));
        } finally {
            close(revcfmDataSet, unexpectedRevcfmDataSet, allDataSet);
        }
        return resultOfCommonBillVOS;
    }

    /**
     * 后续计提 获取待计提单据ID
     *
     * @param prepareBillIds       前置单据计提单据ID
     * @param prepareBillEntryIds  前置单据计提分录ID
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds, Set<Long> prepareBillEntryIds) {
        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        // 计提广度
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        // 排除已提单据ID
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // 排除已提的分录
        accruedBillIdFilter.and("entry.id", "not in", prepareBillEntryIds);
        // 账龄日期
        String agingDate = accrualScheme.getAgingDateEntity();
        // 账龄起始日
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));
        // 收入确认单过滤条件
        QFilter revcfmFilter = getRevcfmFilter();
        // 收入确认单
        DataSet revcfmDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate, new QFilter[] {revcfmFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        // The entry-level exclusion added to accruedBillIdFilter also reaches the second query, so
        // an entry already accrued stays out even when a verification record names it; otherwise
        // this mirrors the first-accrual overload.
        DataSet unexpectedRevcfmDataSet = null;
        // 可能包含不同组织的单据
        if (!inverseBillIdSet.isEmpty()) {
            QFilter unexpectedRevcfmFilter = getUnexpectedRevcfmFilter(inverseBillIdSet);
            // 核销记录关联的收入确认单
            unexpectedRevcfmDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate,
                    new QFilter[] {unexpectedRevcfmFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);

        }
        DataSet allDataSet;
        if (EmptyUtils.isNotEmpty(revcfmDataSet)) {
            // 两个数据集都非空时合并
            if (EmptyUtils.isNotEmpty(unexpectedRevcfmDataSet)) {
                allDataSet = revcfmDataSet.union(unexpectedRevcfmDataSet).orderBy(new String[] {agingDate});
            } else {
                allDataSet = revcfmDataSet;
            }
        } else {
            // 此时只有核销记录关联的收入确认单
            allDataSet = unexpectedRevcfmDataSet;
        }
        // Grouping works as in the first-accrual overload, so each returned VO lists only the
        // entries not yet accrued.
        try {
            resultOfCommonBillVOS.addAll(buildCommonBillVOByRevcfm(allDataSet, new LinkedHashMap<>(32)));
        } finally {
            close(revcfmDataSet, unexpectedRevcfmDataSet, allDataSet);
        }
        return resultOfCommonBillVOS;
    }


    @Override
    public LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        // The parent's getSelector supplies the field list; the aging date field is added because
        // convertRevcfmBillToVO reads the bill date from it.
        Set<String> selector = getSelector();
        String agingDate = badDebtContext.getAccrualScheme().getAgingDateEntity();
        selector.add(agingDate);
        QFilter idAndEntryIdFilter = getFilterByCommonVO(subBillIds);
        DataSet revcfmDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), AdjustExchHelper.generateSelector(new ArrayList<>(selector)), new QFilter[] {idAndEntryIdFilter}, agingDate);
        // The result map is keyed by entry ID in aging-date order.
        try {
            return convertRevcfmBillToVO(revcfmDataSet);
        } finally {
            revcfmDataSet.close();
        }
    }

    /**
     * 按分录汇总收入确认核销记录的核销金额
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {
        //1.收入确认核销记录
        List<BadDebtCalculateVO> badDebtCalculateVOs = new ArrayList<>(8);
        String verifySelector = getVerifySelector();
        QFilter verifyFilter = getVerifyMainFilter();
        // Loads verification record objects with the four entry fields; converting them also
        // records each entry ID into inverseBillIdSet as a side effect.
        DynamicObject[] verifyAssistDatas = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", verifySelector, verifyFilter.toArray());
        badDebtCalculateVOs.addAll(convertVerifyBillToVO(verifyAssistDatas, inverseBillIdSet));
        //2.处理过程金额汇总
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);
        // Sums by bill entry ID: the first VO for an entry is stored and later ones are added into
        // it in place. For example, verification entries of 30 and 20 for entry 1001 leave one VO
        // with balance 50, with local amounts summed the same way.
        for (BadDebtCalculateVO calculateVO : badDebtCalculateVOs) {
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("RevcfmBadDebtBillHandler -- getProcessBillVO 过程单据金额累加：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)", vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
            } else {
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }
        return processBillVOMap;
    }

    /**
     * 获取原始单据查询字段
     */
    @Override
    public Set<String> getOriginSelector() {
        // Starts from the parent's base bill fields and adds the entry fields
        // convertRevcfmBillToVO reads: unrecognised amount as balance, amount and local amount,
        // material, expense item, and the profit and cost centers.
        Set<String> selector = getBaseBillSelector();
        selector.add("entry.id");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_unrecamt");//分录未执行金额
        selector.add("entry.e_amount");
        selector.add("entry.e_localamt");
        selector.add("entry.profitcenter");
        selector.add("entry.cprofitcenter");
        selector.add("entry.e_costcenter");
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        // Offset fields are added only when offsetting is on, offset fields exist and the offset
        // bill entity is this one. The same three checks guard the offset-key build in
        // convertRevcfmBillToVO, which reads these fields from each row.
        if (accrualScheme.isOffset()&& accrualScheme.getOffsetedField() != null&& "ar_revcfmbill".equals(accrualScheme.getOffsetBillEntity())) {
            selector.addAll(accrualScheme.getOffsetedField());
        }
        return selector;
    }

    @Override
    public String getEntityKey() {
        // Entity key used for every revenue bill query and by the deprecated verification filter.
        return "ar_revcfmbill";
    }

    @Override
    public Map<Object, BadDebtCalculateVO> getOffsetBill() {
        // Returns null: this handler supplies no offset bills of its own.
        return null;
    }

    @Override
    public Map<Object, BadDebtCalculateVO> getBadDebtLossBill() {
        // Returns null: this handler supplies no bad-debt loss bills of its own.
        return null;
    }

    private QFilter getRevcfmFilter() {
        // Conditions for the base query: audited status, the context organisation, book date up to
        // the end date, and a non-zero unrecognised amount on the entry.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        filter.and(new QFilter("bookdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.e_unrecamt", "<>", 0));
        return filter;
    }


    private QFilter getUnexpectedRevcfmFilter(Set<Object> inverseBillIdSet) {
        // Uses the same organisation, status and book date conditions as getRevcfmFilter, but
        // selects entries by ID from the given set and has no unrecognised amount condition.
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("bookdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.id", "in", inverseBillIdSet));
        return filter;
    }

    /**
     * 组装BadDebtCommonVO
     *
     * @param allDataSet         合并后的收入确认单DataSet
     * @param temporaryVOMap
     */
    private List<BadDebtCommonVO> buildCommonBillVOByRevcfm(DataSet allDataSet, LinkedHashMap<Object, BadDebtCommonVO> temporaryVOMap) {
        // Rows are grouped by bill ID in first-seen order: rows (1,11), (1,12), (2,21) give bill 1
        // with entries 11 and 12, then bill 2 with entry 21. IDs are parsed from their string form
        // into long. A null or empty data set returns the passed map's contents unchanged.
        if (EmptyUtils.isNotEmpty(allDataSet)) {
            for (Row row : allDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                // 按单据id分组，收集分录ID
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    BadDebtCommonVO commonBillVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, commonBillVO);
                } else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        // 把temporaryVOMap中的数据转换成list
        return new ArrayList<>(temporaryVOMap.values());
    }

    /**
     * 按BadDebtCommonVO的单据id和分录id构建过滤条件
     *
     * @param subbillids 公共参数单据Id
     */
    private QFilter getFilterByCommonVO(List<BadDebtCommonVO> subbillids) {
        // Builds one id IN condition and one entry.id IN condition from all VOs together, so the
        // query matches entries whose ID and bill ID are each in the collected sets.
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
     * 转换收入确认单VO
     *
     * @param revcfmDataSet
     */
    private LinkedHashMap<Object, BadDebtCalculateVO> convertRevcfmBillToVO(DataSet revcfmDataSet) {
        LinkedHashMap<Object, BadDebtCalculateVO> billVOMap = new LinkedHashMap<>(64);
        // A null data set gives an empty map.
        if (revcfmDataSet != null) {
            for (Row row : revcfmDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                //设置非空字段
                vo.setBillType("ar_revcfmbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));

                vo.setAsstactType(row.getString("asstacttype"));
                vo.setAsstactId(row.getLong("asstact"));
                vo.setRemark(row.getString("remark"));
                vo.setBizDate(row.getDate(badDebtContext.getAccrualScheme().getAgingDateEntity()));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));

                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                // Balance is the entry's unrecognised amount, not the entry amount, which is kept
                // separately as Recamount.
                vo.setBalance(row.getBigDecimal("entry.e_unrecamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                vo.setProFitCenterId(row.getLong("entry.profitcenter"));
                vo.setCProFitCenterId(row.getLong("entry.cprofitcenter"));
                vo.setCostCenterId(row.getLong("entry.e_costcenter"));


                // Quotation "0" multiplies by the rate and any other value divides; both round
                // half up to the context precision. With balance 100, rate 6.5 and precision 2,
                // multiplying gives 650.00 and dividing gives 15.38.
                if ("0".equals(row.getString("quotation"))){
                    //直接标价,本位币金额=balance*汇率
                    vo.setLocalBalance(vo.getBalance().multiply(vo.getExchangeRate()).setScale(badDebtContext.getPrecision(),BigDecimal.ROUND_HALF_UP));
                }else{
                    vo.setLocalBalance(vo.getBalance().divide(vo.getExchangeRate(),badDebtContext.getPrecision(),BigDecimal.ROUND_HALF_UP));
                }
                vo.setQuotation(row.getString("quotation"));
                vo.setRecamount(row.getBigDecimal("entry.e_amount"));//分录金额
                vo.setRecamountlocal(row.getBigDecimal("entry.e_localamt"));//分录本位币金额
                vo.setExrateDate(row.getDate("exratedate"));
                //对抵维度匹配
                AccrualScheme accrualScheme=badDebtContext.getAccrualScheme();
                // Dates in the key are rendered to the second in the system default time zone, so
                // the key depends on the server's zone.
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();
                // The offset key is built only under the same three conditions that added the
                // offset fields in getOriginSelector.
                if (accrualScheme.isOffset()&&accrualScheme.getOffsetedField()!=null&& "ar_revcfmbill".equals(accrualScheme.getOffsetBillEntity())){
                    //对抵的字段
                    List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                    // Maps each offset bill field to its null-match flag, which decides below
                    // whether an empty value may still take part in the key.
                    Map<String,Boolean> nullMatch=new HashMap<>(8);
                    for(AccrualOffsetVo offsetVo:offsetVoList){
                        nullMatch.put(offsetVo.getOffsetbillfield(),offsetVo.isNullmatch());
                    }
                      //拼接对抵标识offsetKey
                    for(String ruleField:accrualScheme.getOffsetedField()){
                        Object dimensionValue = row.get(ruleField);
                        // Values are appended in the order of getOffsetedField with no separator.
                        // BigDecimal trailing zeros are stripped, so 10.50 and 10.5 both give
                        // 10.5; dates use the formatter above; other values use their string form.
                        // For example, fields holding 123, 10.50 and an empty value with null
                        // matching on give 12310.5NULL.
                        if (EmptyUtils.isNotEmpty(dimensionValue)){
                            if (dimensionValue instanceof BigDecimal){
                                offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                            } else if (dimensionValue instanceof Date){
                                LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
                                offsetKey.append(localDateTime.format(dateToStringFormatter));
                            }else{
                                offsetKey.append(dimensionValue);
                            }
                        }else{
                            // An empty value on a field without null matching clears the key and
                            // stops, so the entry gets no offset key at all; with null matching,
                            // the text NULL takes its place.
                            if(!nullMatch.get(ruleField)){
                                offsetKey=new StringBuilder();
                                break;
                            }else{
                                offsetKey.append("NULL");
                            }
                         }
                    }
                    String key = offsetKey.toString();
                    // An empty key leaves the VO's offset key unset.
                    if (!"".equals(key)){
                        vo.setOffsetKey(offsetKey.toString());
                    }
                }
                // The parent's extendFieldVoluation fills further fields from the same row before
                // the VO is stored.
                extendFieldVoluation(vo, row);
                // Keyed by entry ID; a later row with the same entry ID would replace the earlier
                // VO.
                billVOMap.put(vo.getBillEntryId(), vo);
                // The logged unrounded result is always the product, even when the local balance
                // was computed by division.
                logger.info(String.format("RevcfmBadDebtBillHandler -- convertRevcfmBillToVO 付款: " +
                                "(BillId -- %s),(BillEntryId -- %s),(Balance -- %s),(ExchangeRate -- %s),(CalculateResult(无截取) -- %s),(LoaclBalance -- %s)",
                        vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getExchangeRate(), vo.getBalance().multiply(vo.getExchangeRate()), vo.getLocalBalance()));
            }
        }
        return billVOMap;
    }


    private String getVerifySelector() {
        // Reads the assist-side verified amount, its local amount and the assist bill and entry
        // IDs, joined into a comma-separated field list.
        List<String> selector = new ArrayList<>(16);
        selector.add("entry.assverifyamt");
        selector.add("entry.assverifylocamt");
        selector.add("entry.assbillid");
        selector.add("entry.assbillentryid");
        return StringUtils.join(selector.toArray(), ",");
    }

    /**
     * 核销记录过滤条件：截止日期后创建、分录记账日期不晚于截止日期
     */
    private QFilter getVerifyMainFilter() {
        // Picks verification records of the context organisation created after the end date whose
        // assist entries were booked on or before it.
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("createtime", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.assbookdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * 获取核销记录主表ID
     */
    @Deprecated
    private Set<Object> getVerifyMainDataSetIds(DynamicObject[] settleMainDatas) {
        // Collects primary key values; a null or empty array gives an empty set.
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
     * 核销记录辅助过滤条件
     *
     * @param verifyMainDataSetIds 核销记录主表ID
     */
    @Deprecated
    private QFilter getVerifyAssistFilter(Set<Object> verifyMainDataSetIds) {
        // Excludes the given record IDs and keeps records verified after the end date whose
        // entries are of this entity type and dated on or before the end date.
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("id", "not in", verifyMainDataSetIds));
        filter.and(new QFilter("verifydate", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.e_billtype", "=", getEntityKey()));
        filter.and(new QFilter("entry.e_billdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }


    /**
     * 转换收入确认核销记录VO
     * @param verifyRecordArr
     * @param inverseBillIdSet
     */
    private Set<BadDebtCalculateVO> convertVerifyBillToVO(DynamicObject[] verifyRecordArr, Set<Object> inverseBillIdSet) {
        // A null array gives an empty set.
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);
        if (verifyRecordArr != null) {
            for (DynamicObject bill : verifyRecordArr) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    BadDebtCalculateVO vo = new BadDebtCalculateVO();
                    //设置非空字段
                    vo.setBillType("ar_verifyrecord");
                    // The assist bill and entry IDs point at the revenue confirmation bill entry,
                    // so getProcessBills can sum per entry and the IDs match entry.id in
                    // getUnexpectedRevcfmFilter.
                    vo.setBillId(entry.getLong("assbillid"));
                    vo.setBillEntryId(entry.getLong("assbillentryid"));
                    vo.setBalance(entry.getBigDecimal("assverifyamt"));
                    vo.setLocalBalance(entry.getBigDecimal("assverifylocamt"));
                    // Each entry ID is also added to the passed set, here inverseBillIdSet, which
                    // widens later getBillIds calls.
                    voList.add(vo);
                    logger.info(String.format("RevcfmBadDebtBillHandler -- convertVerifyBillToVO 收入确认单核销辅方：" +
                                    "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)", vo.getBillType(), vo.getBillId(), vo.getBillEntryId(),
                            vo.getBalance(), vo.getLocalBalance()));
                    // 填充不同组织的单据分录id集合
                    inverseBillIdSet.add(vo.getBillEntryId());
                }
            }
        }
        return voList;
    }

}
