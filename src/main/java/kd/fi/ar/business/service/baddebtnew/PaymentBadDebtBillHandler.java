/*
 * Collects the payment bills (cas_paybill) that a bad-debt accrual run must consider for one org
 * and period end, and turns them into calculation VOs. getProcessBills reads settlement records
 * that were settled after the period end for payment bills dated on or before it. It sums their
 * settled amounts per entry and adds those entry ids to the shared inverseBillIdSet. getBillIds
 * queries the qualifying payment entries plus, when that set is non-empty, the entries it names,
 * and groups entry ids by bill in aging-date order. getBills then reloads exactly those bills and
 * entries and builds one BadDebtCalculateVO per entry, including an optional offset key.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *  坏账计提执行 -- 付款单处理类
 * </p>
 */
public class PaymentBadDebtBillHandler extends AbstractBadDebtBillHandler{


    /**
     * The scheme, org id and period end date that every query below uses come from the context
     * passed in here.
     */
    public PaymentBadDebtBillHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }

    /**
     * Returns one BadDebtCommonVO per payment bill, listing its entry ids, excluding bills in
     * prepareBillIds. The unexpected-entry query runs only when inverseBillIdSet has entries, and
     * within this class that set is filled only through getProcessBills, so that call must come
     * first for those entries to be picked up.
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds) {

        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);

        // 过滤条件 -- 计提方案
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        QFilter accrualSchemeFilter = accrualScheme.getCondition();

        //过滤条件 -- 排斥当前方案 -- accruedBillIdFilter
        QFilter accruedBillIdFilter = new QFilter("id","not in",prepareBillIds);

        //过滤条件 -- 单据日期
        String agingDate = accrualScheme.getAgingDateEntity();
        // Upper bound on the scheme's aging-date field, derived by DateUtils.getLastDay from the
        // period end and the scheme's aging start day; the same field is also the sort key of both
        // queries.
        QFilter agingDateFilter = new QFilter(agingDate, "<=",
                DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));

        // Declared outside the try so the finally block can close whichever data sets were opened,
        // even if a later query throws.
        DataSet paymentDataSet  = null;
        DataSet unexpectedPaymentDataSet = null;
        DataSet allDataSet = null;
        try {
            // 过滤制单 & 单据状态 & ... -- 付款单
            QFilter paymentFilter = getPaymentFilter();

            //构建付款单数据集
            paymentDataSet =  QueryServiceHelper.queryDataSet("baddebtaccrual",getEntityKey(),"id,entry.id,"+agingDate,
                    new QFilter[]{accrualSchemeFilter,paymentFilter,accruedBillIdFilter,agingDateFilter},agingDate);

            // 非预期的过滤条件
            if(!inverseBillIdSet.isEmpty()){

                // Unexpected entries are selected only by entry id, header org and date, with no
                // status, payment-type or non-zero unsettled-amount check, so entries settled
                // after the period end are included even when they are now fully settled.
                QFilter unexpectedPaymentFilter = getUnexpectedPaymentFilter(inverseBillIdSet);

                //非预期付款单数据集
                unexpectedPaymentDataSet =  QueryServiceHelper.queryDataSet("baddebtaccrual",getEntityKey(),"id,entry.id,"+agingDate,
                        new QFilter[]{accrualSchemeFilter,unexpectedPaymentFilter,accruedBillIdFilter,agingDateFilter},agingDate);
            }

            // When both sets exist they are unioned and re-sorted by the aging-date field, so rows
            // from the two queries interleave by date. Otherwise the normal set is used alone, or
            // else the unexpected set, which stays null when its query was skipped. The sort order
            // becomes the order of returned bills through the LinkedHashMap in
            // buildCommonBillVOByPayment.
            if(EmptyUtils.isNotEmpty(paymentDataSet)){
                if(EmptyUtils.isNotEmpty(unexpectedPaymentDataSet) ){
                    // union and sortbyDate
                    allDataSet = paymentDataSet.union(unexpectedPaymentDataSet).orderBy(new String[]{agingDate});
                }else{
                    allDataSet = paymentDataSet;
                }
            }else{
                allDataSet = unexpectedPaymentDataSet;
            }


            // 构建 -> BadDebtCommonVO
            resultOfCommonBillVOS.addAll(buildCommonBillVOByPayment(allDataSet,new LinkedHashMap<>(32)));

        }finally {
            if(paymentDataSet != null){
                paymentDataSet.close();
            }
            if(unexpectedPaymentDataSet != null){
                unexpectedPaymentDataSet.close();
            }
            if(allDataSet != null){
                allDataSet.close();
            }
        }

        return resultOfCommonBillVOS;
    }


    /**
     * Same flow as the one-argument getBillIds, but the exclusion also drops individual entries,
     * so a bill can come back with only its remaining entries.
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds, Set<Long> prepareBillEntryIds) {

        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);

        // 过滤条件 -- 计提方案
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        QFilter accrualSchemeFilter = accrualScheme.getCondition();

        //过滤条件 -- 排斥当前方案 -- accruedBillIdFilter
        QFilter accruedBillIdFilter = new QFilter("id","not in",prepareBillIds);
        // Both conditions must hold: a bill in prepareBillIds is excluded entirely, and from other
        // bills only entries not in prepareBillEntryIds remain.
        accruedBillIdFilter.and("entry.id","not in",prepareBillEntryIds);

        //过滤条件 -- 单据日期
        String agingDate = accrualScheme.getAgingDateEntity();
        QFilter agingDateFilter = new QFilter(agingDate, "<=",
                DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));

        DataSet paymentDataSet  = null;
        DataSet unexpectedPaymentDataSet = null;
        DataSet allDataSet = null;
        try {
            // 过滤制单 & 单据状态 & ... -- 付款单
            QFilter paymentFilter = getPaymentFilter();

            //构建付款单数据集
            paymentDataSet =  QueryServiceHelper.queryDataSet("baddebtaccrual",getEntityKey(),"id,entry.id,"+agingDate,
                    new QFilter[]{accrualSchemeFilter,paymentFilter,accruedBillIdFilter,agingDateFilter},agingDate);

            // 非预期的过滤条件
            if(!inverseBillIdSet.isEmpty()){

                // Same unexpected-entry filter as in the other overload, built only when
                // inverseBillIdSet is non-empty.
                QFilter unexpectedPaymentFilter = getUnexpectedPaymentFilter(inverseBillIdSet);

                //非预期付款单数据集
                unexpectedPaymentDataSet =  QueryServiceHelper.queryDataSet("baddebtaccrual",getEntityKey(),"id,entry.id,"+agingDate,
                        new QFilter[]{accrualSchemeFilter,unexpectedPaymentFilter,accruedBillIdFilter,agingDateFilter},agingDate);
            }

            if(EmptyUtils.isNotEmpty(paymentDataSet)){
                if(EmptyUtils.isNotEmpty(unexpectedPaymentDataSet) ){
                    // union and sortbyDate
                    allDataSet = paymentDataSet.union(unexpectedPaymentDataSet).orderBy(new String[]{agingDate});
                }else{
                    allDataSet = paymentDataSet;
                }
            }else{
                allDataSet = unexpectedPaymentDataSet;
            }

            // 构建 -> BadDebtCommonVO
            resultOfCommonBillVOS.addAll(buildCommonBillVOByPayment(allDataSet,new LinkedHashMap<>(32)));

        }finally {
            if(paymentDataSet != null){
                paymentDataSet.close();
            }
            if(unexpectedPaymentDataSet != null){
                unexpectedPaymentDataSet.close();
            }
            if(allDataSet != null){
                allDataSet.close();
            }
        }

        return resultOfCommonBillVOS;
    }

    /**
     * Reloads the bills chosen by getBillIds with the full selector, sorted by the aging-date
     * field, and converts each row to a BadDebtCalculateVO keyed by entry id.
     */
    @Override
    public LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {

        Set<String> selector = getSelector();
        String agingDate = badDebtContext.getAccrualScheme().getAgingDateEntity();
        // The aging-date field is added because convertPaymentBillToVO reads the VO's biz date
        // from it; adding it to the set is harmless if it is already present.
        selector.add(agingDate);
        // 设置过滤条件 -- 精准查询
        QFilter idAndEntryIdFilter = getFilterByCommonVO(subBillIds);


        // The data set is closed in the finally block below, even if conversion throws.
        DataSet paymentDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",getEntityKey(), AdjustExchHelper.generateSelector(new ArrayList<>(selector)),idAndEntryIdFilter.toArray(),agingDate);

        try{
            return convertPaymentBillToVO(paymentDataSet);

        }finally {
            if(paymentDataSet != null){
                paymentDataSet.close();
            }
        }
    }

    /**
     * Builds VOs for amounts that were settled after the period end on payment bills dated no
     * later than it. Main-side records are loaded first, then assist-side records not already
     * loaded. Both go through convertSettleBillToVO, which also adds each matching entry id to
     * inverseBillIdSet, and the amounts are then summed per entry id.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {
        List<BadDebtCalculateVO> badDebtCalculateVOs = new ArrayList<>(8);
        String settleSelector = getSettleSelector();
        QFilter settleMainFilter = getSettleMainFilter();
        // 先从 ap_settlerecord 结果表中查询出主方数据，再去查询辅方
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleMainFilter.toArray());
        // 将查询到的主方 id 去掉，防止重复查询
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);
        // The assist filter only excludes records already loaded as main. The entries of main
        // records are still scanned in convertSettleBillToVO, so a record loaded once contributes
        // both its main side and any payment-bill entries.
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleAssistFilter.toArray());

        DynamicObject[] settleRecordArr = ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        badDebtCalculateVOs.addAll(convertSettleBillToVO(settleRecordArr,inverseBillIdSet));
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);
        // Example: entry 7 settled for 300 as the main side of one record and for 200 as an assist
        // side of another gives two VOs. The first is stored, the second is added into it, leaving
        // a balance of 500, with the local balance summed the same way. The stored VO object
        // itself is mutated.
        for (BadDebtCalculateVO calculateVO : badDebtCalculateVOs) {
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if(vo != null){
                // 金额累加
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("PaymentBadDebtBillHandler -- getProcessBillVO 过程单据金额累加：" +
                                "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(),vo.getLocalBalance()));
            }else{
                processBillVOMap.put(calculateVO.getBillEntryId(),calculateVO);
            }
        }

        return processBillVOMap;
    }

    @Override
    public Map<Object, BadDebtCalculateVO> getOffsetBill() {
        return null;
    }

    @Override
    public Map<Object, BadDebtCalculateVO> getBadDebtLossBill() {
        return null;
    }

    /**
     * Field list for the payment-bill query: header fields, entry amounts and entry dimensions.
     * Offset fields are added under exactly the same condition that convertPaymentBillToVO uses to
     * build the offset key, so the two checks must stay in step or the key would be built from
     * fields that were not queried.
     */
    @Override
    public Set<String> getOriginSelector() {

        Set<String> selector = new HashSet<>(16);

        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("bookdate");
        selector.add("exratetable");
        selector.add("exratedate");
        selector.add("exchangerate");
        selector.add("currency");
        selector.add("payeetype");
        selector.add("payee");
        selector.add("description");
        selector.add("payquotation");

        selector.add("entry.id");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_unsettledamt");
        selector.add("entry.e_unsettledlocalamt");
        selector.add("entry.e_payableamt");
        selector.add("entry.e_payablelocamt");

        selector.add("entry.e_profitcenter");
        selector.add("entry.e_cprofitcenter");
        selector.add("entry.costcenter");

        // 抵销字段配置存在且抵销的单据是付款单，需要把配置的抵销字段查询出来
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        if (accrualScheme.isOffset() && accrualScheme.getOffsetedField() != null && "cas_paybill".equals(accrualScheme.getOffsetBillEntity())) {
            selector.addAll(accrualScheme.getOffsetedField());
        }
        return selector;
    }

    @Override
    public String getEntityKey() {
        return "cas_paybill";
    }

    /**
     * All conditions are ANDed onto one filter, and the entry-level conditions apply per entry
     * row, so a bill can match with only some of its entries.
     */
    private QFilter getPaymentFilter(){

        //单据状态 -- D:审核
        QFilter filter = new QFilter("billstatus", "=", "D");
        //付款类型【预付款】
        filter.and(new QFilter("entry.e_paymenttype.biztype", "=", "202"));
        // 是否部分付款
        filter.and(new QFilter("entry.e_paymenttype.ispartpayment","=","1"));

        // 过滤结算组织
        filter.and(new QFilter("entry.settleorg","=",badDebtContext.getOrgId()));
        // 单据金额不为0
        filter.and(new QFilter("entry.e_unsettledamt","<>",0));
        // 单据日期 -- 业务日期/记账日期
        String dateFieldKey = "bizdate";
        // If the cas_paybill metadata has bookdate as a DateProp, bookdate becomes the date field.
        // In that case refreshBookDate is also given the filter before the period-end bound is
        // added.
        DynamicProperty dynamicProperty = EntityMetadataUtils.getProperty(getEntityKey(), "bookdate");
        if (dynamicProperty instanceof DateProp) { // 若付款单实体配置了记账日期，则按记账日期进行过滤，否则按业务日期过滤
            dateFieldKey = "bookdate";
            CasMSServiceHelper.refreshBookDate(dateFieldKey, getEntityKey(), filter);
        }
        filter.and(new QFilter(dateFieldKey, "<=", badDebtContext.getEndDate()));

        return filter;
    }

    /**
     * Filter for the entries named in inverseBillIdSet, which convertSettleBillToVO fills with
     * entry ids, hence the match on entry.id. Org is matched on the header field here, not on
     * entry.settleorg as in getPaymentFilter.
     */
    private QFilter getUnexpectedPaymentFilter(Set<Object> paymentBillIdSet){
        //非预期付款单
        QFilter filter = new QFilter("entry.id","in",paymentBillIdSet);
        // 过滤结算组织
        filter.and(new QFilter("org","=",badDebtContext.getOrgId()));
        // 单据日期 -- 业务日期/记账日期
        String dateFieldKey = "bizdate";
        DynamicProperty dynamicProperty = EntityMetadataUtils.getProperty(getEntityKey(), "bookdate");
        if (dynamicProperty instanceof DateProp) { // 若付款单实体配置了记账日期，则按记账日期进行过滤，否则按业务日期过滤
            dateFieldKey = "bookdate";
            CasMSServiceHelper.refreshBookDate(dateFieldKey, getEntityKey(), filter);
        }
        filter.and(new QFilter(dateFieldKey, "<=", badDebtContext.getEndDate()));

        return filter;
    }

    /**
     * 查询出的结果 -> List<BadDebtCommonVO>
     * @param paymentDataSet  - 数据集
     * @param temporaryVOMap  - 临时map
     * @return List<BadDebtCommonVO>
     */
    private List<BadDebtCommonVO> buildCommonBillVOByPayment(DataSet paymentDataSet, LinkedHashMap<Object, BadDebtCommonVO> temporaryVOMap) {

        // Groups rows by bill id. The first row of a bill creates its VO with that entry, and
        // later rows append entry ids. Rows (bill 1, entry 10), (bill 2, entry 20), (bill 1, entry
        // 11) give [bill 1: 10, 11] then [bill 2: 20], in first-seen order.
        if(EmptyUtils.isNotEmpty(paymentDataSet)){

            for (Row row : paymentDataSet) {
                // 按单据id合并分录，防止单据重复
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                // A bill id with no VO in the map yet starts a new one; otherwise the entry is
                // appended to the existing VO.
                if(EmptyUtils.isEmpty(temporaryVOMap.get(billId))){
                    BadDebtCommonVO commonBillVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId,commonBillVO);
                }else{
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }

        // A new list over the map's values keeps insertion order; with a null or empty data set
        // the result is an empty list.
        return new ArrayList<>(temporaryVOMap.values());
    }


    /**
     * 根据List<BadDebtCommonVO> -> QFilter(精准查询)
     * @param subbillids -- BadDebtCommonVO
     * @return QFilter(精准查询)
     */
    private QFilter getFilterByCommonVO(List<BadDebtCommonVO> subbillids) {

        // All bill ids and all entry ids are flattened into two sets, so the resulting filter
        // matches each set independently rather than exact bill and entry pairs.
        Set<Long> idSet = new HashSet<>(subbillids.size());

        Set<Long> entryIdSet = new HashSet<>(subbillids.size());

        for (BadDebtCommonVO commonBillVO : subbillids) {
            idSet.add(commonBillVO.getId());

            entryIdSet.addAll(commonBillVO.getEntryIds());
        }

        QFilter filter = new QFilter("id","in", idSet);
        filter.and(new QFilter("entry.id","in", entryIdSet));

        return filter;

    }

    /**
     * 数据集 -> 坏账计提结算单 * 分录
     * @param paymentDataSet paymentDataSet
     * @return billVOMap
     */
    private LinkedHashMap<Object, BadDebtCalculateVO> convertPaymentBillToVO(DataSet paymentDataSet) {

        // The LinkedHashMap keeps the data set's aging-date order. Keys are entry ids, so a
        // repeated entry row replaces the earlier VO.
        LinkedHashMap<Object, BadDebtCalculateVO> billVOMap = new LinkedHashMap<>(64);
        if(paymentDataSet != null){
            for (Row row : paymentDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();

                vo.setBillType("cas_paybill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("payeetype"));
                vo.setAsstactId(row.getLong("payee"));
                vo.setRemark(row.getString("description"));
                // The biz date comes from whichever field the scheme names as its aging date, not
                // necessarily from bizdate.
                vo.setBizDate(row.getDate(badDebtContext.getAccrualScheme().getAgingDateEntity()));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                // Balance is the entry's unsettled amount at query time. Settlements made after
                // the period end are reported separately by getProcessBills under the same entry
                // id.
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));
                vo.setLocalBalance(row.getBigDecimal("entry.e_unsettledlocalamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                vo.setQuotation(row.getString("payquotation"));
                vo.setRecamount(row.getBigDecimal("entry.e_payableamt"));
                vo.setRecamountlocal(row.getBigDecimal("entry.e_payablelocamt"));
                vo.setExrateDate(row.getDate("exratedate"));
                vo.setProFitCenterId(row.getLong("entry.e_profitcenter"));
                vo.setCProFitCenterId(row.getLong("entry.e_cprofitcenter"));
                vo.setCostCenterId(row.getLong("entry.costcenter"));


                // 设置抵销key
                AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
                // Formatter for Date values in the offset key. Dates are converted in the JVM's
                // default time zone, so the key text depends on it.
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

                StringBuilder offsetKey = new StringBuilder();
                // The offset key concatenates the configured field values in getOffsetedField
                // order, with no separator. BigDecimals drop trailing zeros (100.00 becomes
                // "100"), dates use the pattern above, and other values use their string form. An
                // empty value appends "NULL" when its field's nullmatch flag is set; otherwise the
                // key is cleared and the loop stops. Example: values 100.00 and empty with
                // nullmatch true give "100NULL".
                if (accrualScheme.isOffset() && accrualScheme.getOffsetedField() != null && "cas_paybill".equals(accrualScheme.getOffsetBillEntity())) {
                    List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                    // Nullmatch flags are indexed by offset bill field name, so the loop below can
                    // look up each offset field's rule.
                    Map<String, Boolean> nullMatch = new HashMap<>(8);
                    for (AccrualOffsetVo offsetVo : offsetVoList) {
                        nullMatch.put(offsetVo.getOffsetbillfield(), offsetVo.isNullmatch());
                    }
                    for (String ruleField : accrualScheme.getOffsetedField()) {
                        Object dimensionValue = row.get(ruleField);
                        if (EmptyUtils.isNotEmpty(dimensionValue)) {
                            if (dimensionValue instanceof BigDecimal) {
                                offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                            } else if(dimensionValue instanceof Date){
                                LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
                                offsetKey.append(localDateTime.format(dateToStringFormatter));
                            } else{
                                offsetKey.append(dimensionValue);
                            }
                        } else if (!nullMatch.get(ruleField)) {
                            offsetKey = new StringBuilder();
                            break;
                        } else {
                            offsetKey.append("NULL");
                        }
                    }
                    String key = offsetKey.toString();
                    // An empty key, whether from the break above or from having no fields, leaves
                    // the VO's offset key unset.
                    if (!"".equals(key)) {
                        vo.setOffsetKey(offsetKey.toString());
                    }
                }

                //扩展字段赋值
                extendFieldVoluation(vo, row);

                billVOMap.put(vo.getBillEntryId(),vo);

                // The logged product is balance times exchange rate without rounding, shown next
                // to the stored local balance for comparison.
                logger.info(String.format("PaymentBadDebtBillHandler -- convertPaymentBillToVO 付款: " +
                                "(BillId -- %s),(BillEntryId -- %s),(Balance -- %s),(ExchangeRate -- %s),(CalculateResult(无截取) -- %s),(LoaclBalance -- %s)" ,
                        vo.getBillId(),vo.getBillEntryId(),vo.getBalance(),vo.getExchangeRate(),vo.getBalance().multiply(vo.getExchangeRate()),vo.getLocalBalance()));

            }
        }
        return billVOMap;
    }


    /**
     * 查询结算单select
     * @return String
     */
    private String getSettleSelector() {

        // Header fields describe the main bill and its total settled amount, and entry fields
        // describe each assist bill and its settled amount; convertSettleBillToVO reads exactly
        // these.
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

        return StringUtils.join(selector.toArray(),",");
    }

    /**
     * 查询结算单主方过滤条件
     * @return QFilter -- 过滤条件
     */
    private QFilter getSettleMainFilter() {
        // Main side: records of the org whose main bill entity is cas_paybill, with the main bill
        // date on or before the period end and the settle date after it.
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("settledate",">", badDebtContext.getEndDate()));
        filter.and(new QFilter("billentity","=",getEntityKey()));
        filter.and(new QFilter("mainbizdate","<=",badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * 结算单主方id集合
     * @return Set<Object> -- id
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        // Primary keys of the main records, used only to keep those records out of the assist
        // query.
        Set<Object> set = new HashSet<>(16);
        if(EmptyUtils.isNotEmpty(settleMainDatas)){
            for (DynamicObject data : settleMainDatas) {
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    /**
     * 查询结算单辅方过滤条件
     * @return QFilter -- 过滤条件
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        // Assist side: same org and settle-date condition, but matched on the entry bill entity
        // and entry bill date, minus the records already loaded as main.
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        filter.and(new QFilter("settledate",">", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.e_billentity","=",getEntityKey()));
        filter.and(new QFilter("entry.billdate","<=",badDebtContext.getEndDate()));
        return filter;
    }

    /**
     *
     * @param settleRecordArr settleRecordArr
     * @param inverseBillIdSet inverseBillIdSet
     * @return 坏账计提结算单
     */
    private Set<BadDebtCalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr,Set<Object> inverseBillIdSet) {
        // For every record the main side and each entry are checked independently, so one record
        // can produce several VOs. Each accepted VO's entry id is also added to the passed set,
        // which getProcessBills supplies as the shared inverseBillIdSet.
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);



        //整张结算单过滤（主辅方）
        if(settleRecordArr != null){
            for (DynamicObject bill : settleRecordArr) {
                //主方 -- 过滤付款单
                if("cas_paybill".equals(bill.get("billentity"))){

                    DynamicObject paypropertyField = bill.getDynamicObject("paypropertyfield");
                    String paypropertyType = bill.getString("paypropertytype");
                    //预期付款单
                    if(isPaidBillType(paypropertyField,paypropertyType)){
                        BadDebtCalculateVO vo = new BadDebtCalculateVO();
                        // The bill type marks the VO as coming from a settlement record, while the
                        // id and entry id are the payment bill's, which lets getProcessBills merge
                        // amounts by entry id.
                        vo.setBillType("ap_settlerecord");
                        vo.setBillId(bill.getLong("mainbillid"));
                        vo.setBillEntryId(bill.getLong("mainbillentryid"));
                        vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                        vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                        voList.add(vo);
                        logger.info(String.format("PaymentBadDebtBillHandler -- convertSettleBillToVO 付款结算主方：" +
                                        "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                                vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(),vo.getLocalBalance()));
                        //非预期金额归属事项集合[非预期单据id,非预期分录id] -- 分录id
                        inverseBillIdSet.add(vo.getBillEntryId());
                    }
                }

                // Entries are scanned whether or not the main side matched, since a record may
                // carry a payment bill only on its assist side.
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");

                // 辅方 -- 过滤付款单
                for (DynamicObject entry : entries) {

                    if("cas_paybill".equals(entry.get("e_billentity"))){
                        String paypropertyType = entry.getString("e_paypropertytype");
                        DynamicObject paypropertyField = entry.getDynamicObject("e_paypropertyfield");
                        //预期付款单
                        if(isPaidBillType(paypropertyField,paypropertyType)){
                            BadDebtCalculateVO vo = new BadDebtCalculateVO();
                            vo.setBillType("ap_settlerecord");
                            vo.setBillId(entry.getLong("billid"));
                            vo.setBillEntryId(entry.getLong("billentryid"));
                            vo.setBalance(entry.getBigDecimal("settleamt"));
                            vo.setLocalBalance(entry.getBigDecimal("localsettleamt"));
                            voList.add(vo);
                            logger.info(String.format("PaymentBadDebtBillHandler -- convertSettleBillToVO 付款结算辅方：" +
                                            "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                                    vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(),vo.getLocalBalance()));
                            //非预期金额归属事项集合 -- 分录id
                            inverseBillIdSet.add(vo.getBillEntryId());
                        }
                    }
                }
            }
        }

        return voList;
    }

    /**
     * 是预期付款结算
     * @param paypropertyField
     * @param paypropertyType
     * @return true is isPaidBillType
     */
    private boolean isPaidBillType(DynamicObject paypropertyField, String paypropertyType) {

        // True only when both values are present, the type is cas_paymentbilltype and the
        // referenced record's number is "202", the same literal getPaymentFilter requires of
        // entry.e_paymenttype.biztype. Null inputs or any other type give false.
        if(paypropertyField != null && paypropertyType != null){
            // 付款性质 -- 业务字段选择预付单单据类型 -- 付款类型为202
            if("cas_paymentbilltype".equals(paypropertyType)){
                return "202".equals(paypropertyField.getString("number"));
            }
        }

        return false;

    }
}
