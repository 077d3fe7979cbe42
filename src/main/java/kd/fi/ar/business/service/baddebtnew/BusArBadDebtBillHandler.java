/*
 * Selects ar_busbill entries for bad-debt accrual and turns them into calculation objects.
 * getBillIds finds candidate bill and entry ids in aging-date order, and getBills loads full rows
 * for a batch of them into BadDebtCalculateVO objects keyed by entry id. getProcessBills gathers
 * adjusting bills so that amounts reversed by adjustments can be rolled back onto the entries they
 * adjusted. getProcessBills writes source entry ids into the shared inverseBillIdSet, and
 * getBillIds runs its second query only when that set is non-empty, so its result depends on
 * whether getProcessBills ran first. Offset fields and offset keys are used only when the accrual
 * scheme enables offset for ar_busbill.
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
import kd.bos.orm.query.QFilter;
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

/**
 * 业务应收单计提单据处理器
 */
public class BusArBadDebtBillHandler extends AbstractBadDebtBillHandler{

    /**
     * 计提上下文
     */
    public BusArBadDebtBillHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }

    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds) {
        // 业务应收单暂估
        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);
        // The scheme supplies the extra user condition, the name of the aging date field and the
        // aging start day used to bound that date.
        AccrualScheme accrualScheme = this.badDebtContext.getAccrualScheme();
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        // Bill ids that are already prepared are excluded, so the same bill is not returned again.
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        String agingDate = accrualScheme.getAgingDateEntity();
        // Only entries whose aging date is on or before the day DateUtils.getLastDay derives from
        // the context end date and the scheme's aging start day are eligible.
        QFilter agingDateFilter = new QFilter(agingDate, "<=",
                DateUtils.getLastDay(this.badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));
        QFilter busFilter = getBusFilter();
        // Only id, entry id and aging date are selected, sorted by aging date; getBills loads the
        // full rows later.
        DataSet busDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",this.getEntityKey(),"id,entry.id," + agingDate,
                new QFilter[]{busFilter,accrualSchemeFilter,accruedBillIdFilter,agingDateFilter}, agingDate);
        DataSet unexpectedBusDataSet = null;
        // The second query adds entries listed in inverseBillIdSet. Its filter has no nonzero
        // unwritten-off amount condition and no isperiod condition, so such an entry is picked up
        // even when its current unwritten-off amount is zero. It must still pass the scheme,
        // exclusion and aging filters.
        if (!inverseBillIdSet.isEmpty()){
            QFilter unexpectedBusFilter=getUnexpectedBusFilter(inverseBillIdSet);
            unexpectedBusDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",this.getEntityKey(),"id,entry.id," + agingDate,
                    new QFilter[]{unexpectedBusFilter,accrualSchemeFilter,accruedBillIdFilter,agingDateFilter}, agingDate);
        }
        //合并数据集
        DataSet allDataSet;
        // When both sets have data, the union is re-sorted by aging date because each query was
        // sorted on its own. Otherwise whichever set was chosen is used as is; that is null when
        // the first is empty and the second query was skipped.
        if (EmptyUtils.isNotEmpty(busDataSet)){
            if (EmptyUtils.isNotEmpty(unexpectedBusDataSet)){
                allDataSet = busDataSet.union(unexpectedBusDataSet).orderBy(new String[]{agingDate});
            }else {
                allDataSet = busDataSet;
            }
        }else {
            allDataSet = unexpectedBusDataSet;
        }
        // Rows are grouped per bill id in first-seen order, so the list follows the earliest aging
        // date of each bill.
        try {
            resultOfBadDebtCommonVOs.addAll(this.buildCommonBillVOByBus(allDataSet,new LinkedHashMap<>(32)));
        } finally {
            close(busDataSet, unexpectedBusDataSet, allDataSet);
        }
        return resultOfBadDebtCommonVOs;
    }

    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds, Set<Long> prepareBillEntryIds) {
        // 业务应收单暂估
        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);
        AccrualScheme accrualScheme = this.badDebtContext.getAccrualScheme();
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // Both conditions are joined with and, so a row is dropped when its bill id is in
        // prepareBillIds or its entry id is in prepareBillEntryIds.
        accruedBillIdFilter.and("entry.id", "not in", prepareBillEntryIds);
        String agingDate = accrualScheme.getAgingDateEntity();
        QFilter agingDateFilter = new QFilter(agingDate, "<=",
                DateUtils.getLastDay(this.badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));
        QFilter busFilter = getBusFilter();
        DataSet busDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",this.getEntityKey(),"id,entry.id," + agingDate,
                new QFilter[]{busFilter,accrualSchemeFilter,accruedBillIdFilter,agingDateFilter}, agingDate);
        DataSet unexpectedBusDataSet = null;
        // From here on, the steps match the single-set overload: the optional query for
        // inverseBillIdSet entries, the merge by aging date, and the grouping per bill.
        if (!inverseBillIdSet.isEmpty()){
            QFilter unexpectedBusFilter=getUnexpectedBusFilter(inverseBillIdSet);
            unexpectedBusDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",this.getEntityKey(),"id,entry.id," + agingDate,
                    new QFilter[]{unexpectedBusFilter,accrualSchemeFilter,accruedBillIdFilter,agingDateFilter}, agingDate);
        }
        //合并数据集
        DataSet allDataSet;
        if (EmptyUtils.isNotEmpty(busDataSet)){
            if (EmptyUtils.isNotEmpty(unexpectedBusDataSet)){
                allDataSet = busDataSet.union(unexpectedBusDataSet).orderBy(new String[]{agingDate});
            }else {
                allDataSet = busDataSet;
            }
        }else {
            allDataSet = unexpectedBusDataSet;
        }
        try {
            resultOfBadDebtCommonVOs.addAll(this.buildCommonBillVOByBus(allDataSet,new LinkedHashMap<>(32)));
        } finally {
            close(busDataSet, unexpectedBusDataSet, allDataSet);
        }
        return resultOfBadDebtCommonVOs;
    }

    @Override
    public LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        // 业务应收单暂估
        Set<String> selector = getSelector();
        String agingDate = this.badDebtContext.getAccrualScheme().getAgingDateEntity();
        // The aging date field is added so the query can sort on it and convertBusBillToVO can
        // read it as the business date.
        selector.add(agingDate);
        // The filter asks for bill id in the batch ids and entry id in the batch entry ids, so
        // only the entries grouped under those bills are loaded.
        QFilter idAndEntryIdFilter = getFilterByCommonVO(subBillIds);
        DataSet busDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",this.getEntityKey(), AdjustExchHelper.generateSelector(new ArrayList<>(selector)),
                idAndEntryIdFilter.toArray(), agingDate);
        // The returned map keeps the aging-date order of the query.
        try {
            return convertBusBillToVO(busDataSet);
        } finally {
            busDataSet.close();
        }
    }

    /**
     * 获取过程单据
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {
        List<BadDebtCalculateVO> badDebtCalculateVOs = new ArrayList<>(8);
        // 冲回
        String adjustBusSelector = getAdjustBusSelector();
        // Selects audited adjusting bills of the same org that are booked after the end date;
        // their amounts are added back onto the entries they adjusted.
        QFilter adjustBusFilter = getAdjustBusFilter();
        DataSet adjustBusDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",this.getEntityKey(), adjustBusSelector,
                new QFilter[]{adjustBusFilter}, "");
        // Besides converting rows, this call adds the source entry id of each adjustment to
        // inverseBillIdSet, and both the next filter and getBillIds read that set.
        try {
            badDebtCalculateVOs.addAll(convertAdjustBusBillToVO(adjustBusDataSet,inverseBillIdSet));
        } finally {
            adjustBusDataSet.close();
        }
        //当期冲回
        String currentPeriodAdjustBusSelector = getCurrentPeriodAdjustBusSelector();
        // Selects adjusting bills booked on or before the end date whose own entry is the source
        // of a later adjustment. They are converted with zero amounts and only link that later
        // adjustment back to the entry they adjusted.
        QFilter currentPeriodAdjustBusFilter = getCurrentPeriodAdjustBusFliter(inverseBillIdSet);
        DataSet  currentPeriodAdjustBusDataSet= QueryServiceHelper.queryDataSet("baddebtaccrual",this.getEntityKey(),
                currentPeriodAdjustBusSelector,new QFilter[]{currentPeriodAdjustBusFilter}, "bizdate");
        try {
            badDebtCalculateVOs.addAll(convertCurrentPeriodAdjustBusBillToVO(currentPeriodAdjustBusDataSet));
        } finally {
            currentPeriodAdjustBusDataSet.close();
        }
        // Keyed by the adjusted (source) entry id. For example, two later adjustments of entry 10
        // with amounts -30 and -20 give one VO with balance -50, and the second adjustment's entry
        // id is added to its woff set.
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);
        for (BadDebtCalculateVO calculateVO : badDebtCalculateVOs) {
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                // 累加
                vo.getWoffBillEntryIdSet().add(calculateVO.getWoffBillEntryId());
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("BusArBadDebtBillHandler -- getProcessBillVO 过程单据金额累加：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(),vo.getBalance(),vo.getLocalBalance()));
            } else {
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }
        // This walks adjustment chains. Take entry 1, a current-period adjustment 2 of entry 1,
        // and a later adjustment 3 of entry 2 with amount -50. The map then holds 2 with -50 and
        // woff 3, and 1 with 0 and woff 2. Recursion from key 1 adds -50 to key 1 and zeroes key
        // 2, and the result is the same in either iteration order.
        for (Map.Entry<Object, BadDebtCalculateVO> entry : processBillVOMap.entrySet()) {
            BadDebtCalculateVO calculateVO = entry.getValue();
            recursionWoffBill(processBillVOMap,calculateVO,calculateVO);
        }
        return processBillVOMap;
    }

    /**
     * 补充过程单据
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getOffsetBill() {
        // 业务应收单暂无
        return null;
    }

    /**
     * Returns null rather than an empty map; this handler supplies no bad-debt loss bills.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getBadDebtLossBill() {
        // 业务应收单暂无
        return null;
    }

    @Override
    public Set<String> getOriginSelector() {
        // Extends the inherited base selector with the entry amount, unwritten-off amount and
        // dimension fields that convertBusBillToVO reads.
        Set<String> selector = this.getBaseBillSelector();
        selector.add("isadjust");
        selector.add("entry.id");
        selector.add("entry.e_recamount");
        selector.add("entry.e_reclocalamt");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_unwoffamt");
        selector.add("entry.e_unwofflocamt");
        selector.add("entry.profitcenter");
        selector.add("entry.cprofitcenter");
        selector.add("entry.e_costcenter");
        AccrualScheme accrualScheme = this.badDebtContext.getAccrualScheme();
        // Uses the same three-part condition as the offset-key block in convertBusBillToVO, so the
        // offset fields are selected exactly when that block reads them.
        if (accrualScheme.isOffset() && accrualScheme.getOffsetedField()!=null
                && "ar_busbill".equals(accrualScheme.getOffsetBillEntity())){
            selector.addAll(accrualScheme.getOffsetedField());
        }
        return selector;
    }

    @Override
    public String getEntityKey() {
        return "ar_busbill";
    }

    /**
     * 获取过滤条件
     */
    private QFilter getBusFilter(){
        QFilter filter;
        // Period mode limits bills by the isperiod flag; otherwise bills are limited by a book
        // date on or before the end date.
        if (this.badDebtContext.isPeriod()){
            filter=new QFilter("org", "=", this.badDebtContext.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
            filter.and(new QFilter("isadjust", "=", Boolean.FALSE));
            // Entries that are fully written off are skipped in both modes.
            filter.and(new QFilter("entry.e_unwoffamt", "<>", 0));
        }else{
            filter=new QFilter("org", "=", this.badDebtContext.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("bookdate", "<=", this.badDebtContext.getEndDate()));
            filter.and(new QFilter("isadjust", "=", Boolean.FALSE));
            filter.and(new QFilter("entry.e_unwoffamt", "<>", 0));
        }
        return filter;
    }

    /**
     * 获取冲回数据查询字段
     */
    private String getAdjustBusSelector(){
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("entry.id");
        selector.add("entry.e_srcbillid");
        selector.add("entry.e_srcentryid");
        selector.add("entry.e_recamount");
        selector.add("entry.e_reclocalamt");
        return StringUtils.join(selector.toArray(),",");
    }

    /**
     * 获取冲回数据的过滤条件
     */
    private QFilter getAdjustBusFilter(){
        // These adjustment filters have no scheme or aging conditions, only org, adjust flag, book
        // date and audit status.
        QFilter filter=new QFilter("org", "=", this.badDebtContext.getOrgId());
        filter.and(new QFilter("isadjust", "=", Boolean.TRUE));
        // The strict greater-than keeps this set apart from the current-period adjustments, which
        // use book date on or before the end date.
        filter.and(new QFilter("bookdate", ">", this.badDebtContext.getEndDate()));
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        return filter;
    }

    /**
     * 数据集转换成VO
     */
    private Set<BadDebtCalculateVO> convertAdjustBusBillToVO(DataSet adjustBusDataSet,Set<Object> busbillEntryIdSet) {
        // The VO is keyed by the adjustment's source entry, and the adjustment's own entry is
        // stored as the woff entry id. Its amounts are the adjustment's receivable amounts.
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);
        if (adjustBusDataSet != null) {
            for (Row row : adjustBusDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ar_busbill");
                vo.setWoffBillEntryId(row.getLong("entry.id"));
                vo.setBillId(row.getLong("entry.e_srcbillid"));
                vo.setBillEntryId(row.getLong("entry.e_srcentryid"));
                vo.setBalance(row.getBigDecimal("entry.e_recamount"));
                vo.setLocalBalance(row.getBigDecimal("entry.e_reclocalamt"));
                voList.add(vo);
                logger.info(String.format("BusArBadDebtBillHandler -- convertAdjustBusBillToVO 冲回：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(),vo.getBalance(),vo.getLocalBalance()));
                // The raw row value is added, so inverseBillIdSet holds whatever type the row
                // returns for the source entry id.
                busbillEntryIdSet.add(row.get("entry.e_srcentryid"));
            }
        }
        return voList;
    }

    /**
     * 获取过滤条件
     */
    private QFilter getUnexpectedBusFilter(Set<Object> busbillIdSet){
        QFilter filter;
        filter=new QFilter("org", "=", this.badDebtContext.getOrgId());
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("bookdate", "<=", this.badDebtContext.getEndDate()));
        filter.and(new QFilter("isadjust", "=", Boolean.FALSE));
        filter.and(new QFilter("entry.id", "in", busbillIdSet));
        return filter;
    }

    /**
     * 获取当期冲回数据查询字段
     */
    private String getCurrentPeriodAdjustBusSelector(){
        List<String> selector=new ArrayList<>(16);
        selector.add("id");
        selector.add("entry.id");
        selector.add("entry.e_srcbillid");
        selector.add("entry.e_srcentryid");
        selector.add("entry.e_recamount");
        selector.add("entry.e_reclocalamt");
        return StringUtils.join(selector.toArray(),",");
    }

    /**
     * 获取当期冲回数据过滤条件
     */
    private QFilter getCurrentPeriodAdjustBusFliter(Set<Object> busbillIdSet){
        QFilter filter=new QFilter("org", "=", this.badDebtContext.getOrgId());
        // Matches adjusting bills whose own entry id was recorded as the source of a later
        // adjustment.
        filter.and(new QFilter("entry.id", "in", busbillIdSet));
        filter.and(new QFilter("bookdate", "<=", this.badDebtContext.getEndDate()));
        filter.and(new QFilter("isadjust", "=", Boolean.TRUE));
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        return filter;
    }

    /**
     * 当期冲回VO
     */
    private Set<BadDebtCalculateVO> convertCurrentPeriodAdjustBusBillToVO(DataSet currentPeriodAdjustBusDataSet) {
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);
        if (currentPeriodAdjustBusDataSet != null) {
            for (Row row : currentPeriodAdjustBusDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ar_busbill");
                vo.setWoffBillEntryId(row.getLong("entry.id"));
                vo.setBillId(row.getLong("entry.e_srcbillid"));
                vo.setBillEntryId(row.getLong("entry.e_srcentryid"));
                // Zero amounts make these VOs act only as links; the later adjustments found
                // through them carry the amounts.
                vo.setBalance(BigDecimal.ZERO);
                vo.setLocalBalance(BigDecimal.ZERO);
                voList.add(vo);
                logger.info(String.format("BusArBadDebtBillHandler -- convertCurrentPeriodAdjustBusBillToVO 当期冲回：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(),vo.getBalance(),vo.getLocalBalance()));
            }
        }
        return voList;
    }

    /**
     * 构建单据VO
     */
    private List<BadDebtCommonVO> buildCommonBillVOByBus(DataSet prepareDataSet,LinkedHashMap<Object,BadDebtCommonVO> temporaryVOMap) {
        // An empty input yields whatever the map already holds; getBillIds always passes a new
        // empty map, so the result is then an empty list.
        if(EmptyUtils.isNotEmpty(prepareDataSet)){
            Object billId;
            Object entryId;
            for (Row row : prepareDataSet) {
                billId = row.get("id");
                entryId = row.get("entry.id");
                // The first row of a bill creates its VO; later rows of the same bill only append
                // their entry id.
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    BadDebtCommonVO badDebtCommonVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    badDebtCommonVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, badDebtCommonVO);
                }else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        return new ArrayList<>(temporaryVOMap.values());
    }

    /**
     * 获取通用过滤条件
     */
    private QFilter getFilterByCommonVO(List<BadDebtCommonVO> subBillIds) {
        // Collects every bill id and every entry id of the batch into two flat sets for the in
        // filters.
        Set<Long> idSet = new HashSet<>(subBillIds.size());
        Set<Long> entryIdSet = new HashSet<>(subBillIds.size());
        for (BadDebtCommonVO badDebtCommonVO:subBillIds){
            idSet.add(badDebtCommonVO.getId());
            entryIdSet.addAll(badDebtCommonVO.getEntryIds());
        }
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter("entry.id", "in", entryIdSet));
        return filter;
    }

    /**
     * 获取最终数据集
     */
    private LinkedHashMap<Object, BadDebtCalculateVO> convertBusBillToVO(DataSet busDataSet) {
        // Keyed by entry id, so a repeated entry id in the data set would overwrite the earlier
        // VO.
        LinkedHashMap<Object, BadDebtCalculateVO> billVOMap = new LinkedHashMap<>(64);
        if (busDataSet != null) {
            for (Row row : busDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ar_busbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("asstacttype"));
                vo.setAsstactId(row.getLong("asstact"));
                vo.setRemark(row.getString("remark"));
                // The business date is taken from the scheme's aging date field, not from a fixed
                // bill date.
                vo.setBizDate(row.getDate(this.badDebtContext.getAccrualScheme().getAgingDateEntity()));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                // Balance and local balance come from the unwritten-off amounts, while recamount
                // fields keep the full receivable amounts.
                vo.setLocalBalance(row.getBigDecimal("entry.e_unwofflocamt"));
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                vo.setProFitCenterId(row.getLong("entry.profitcenter"));
                vo.setCProFitCenterId(row.getLong("entry.cprofitcenter"));
                vo.setCostCenterId(row.getLong("entry.e_costcenter"));
                vo.setBalance(row.getBigDecimal("entry.e_unwoffamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                vo.setQuotation(row.getString("quotation"));
                vo.setRecamount(row.getBigDecimal("entry.e_recamount"));
                vo.setRecamountlocal(row.getBigDecimal("entry.e_reclocalamt"));
                vo.setExrateDate(row.getDate("exratedate"));
                // 精细化模式
                AccrualScheme accrualScheme = this.badDebtContext.getAccrualScheme();
                // Dates in the offset key are written in this pattern so equal instants always
                // give the same text.
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();
                // The offset key is built only when offset is enabled, offset fields are
                // configured, and the offset bill entity is ar_busbill.
                if (accrualScheme.isOffset() && accrualScheme.getOffsetedField()!=null
                        && "ar_busbill".equals(accrualScheme.getOffsetBillEntity())){
                    List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                    // Maps each offset bill field to its null-match flag, which decides how an
                    // empty value is handled below.
                    Map<String,Boolean> nullMatch = new HashMap<>(8);
                    for (AccrualOffsetVo offsetVo : offsetVoList){
                        nullMatch.put(offsetVo.getOffsetbillfield(),offsetVo.isNullmatch());
                    }
                    // Field values are appended in the scheme's field order with no separator
                    // between them.
                    for (String ruleField : accrualScheme.getOffsetedField()){
                        Object dimensionValue = row.get(ruleField);
                        if (EmptyUtils.isNotEmpty(dimensionValue)) {
                            // 将数值类型统一格式
                            // 先去掉后边的0
                            // 提升匹配的准确性
                            if (dimensionValue instanceof BigDecimal){
                                // Trailing zeros are removed so equal amounts match; for example,
                                // 100.00 becomes 1E+2 and toPlainString prints 100.
                                offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                            }else if(dimensionValue instanceof Date){
                                // Converted with the system default time zone before formatting.
                                LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
                                offsetKey.append(localDateTime.format(dateToStringFormatter));
                            }else {
                                offsetKey.append(dimensionValue);
                            }
                        }else if(nullMatch.get(ruleField)){
                            offsetKey.append("NULL");
                        }else {
                            // An empty value in a field without null matching discards the whole
                            // key, so the VO gets no offset key.
                            offsetKey = new StringBuilder();
                            break;
                        }
                    }
                    String key = offsetKey.toString();
                    // A blank key is not set, leaving the VO's offset key at its default.
                    if (!"".equals(key)){
                        vo.setOffsetKey(offsetKey.toString());
                    }
                }
                // Lets the inherited extension hook copy extra fields from the row before the VO
                // is stored.
                this.extendFieldVoluation(vo, row);
                billVOMap.put(vo.getBillEntryId(), vo);
                logger.info(String.format("BusArBadDebtBillHandler -- convertBusBillToVO 暂估：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(),vo.getBalance(),vo.getLocalBalance()));
            }
        }
        return billVOMap;
    }

    /**
     * 递归计算
     * @param calculateVOMap key=billEntryId,value=BadDebtCalculateVO
     * @param recursionVO 过程VO 存放所有待冲回单据Id
     * @param calculateVO 最终计提VO
     */
    private void recursionWoffBill(Map<Object, BadDebtCalculateVO> calculateVOMap,BadDebtCalculateVO recursionVO,BadDebtCalculateVO calculateVO) {
        // Walks every adjustment hanging off recursionVO and folds their amounts into calculateVO,
        // the entry at the top of the chain.
        Set<Long> woffBillEntryIdSet = recursionVO.getWoffBillEntryIdSet();
        // Adds the VO's own woff entry id, because the merge step in getProcessBills only put the
        // ids of the second and later adjustments into the set.
        woffBillEntryIdSet.add(recursionVO.getWoffBillEntryId());
        for (Long woffBillEntryId : woffBillEntryIdSet) {
            BadDebtCalculateVO woffVO = calculateVOMap.get(woffBillEntryId);
            if (woffVO != null) {
                // Recursing first folds deeper links into calculateVO before this link's own
                // amounts are added.
                recursionWoffBill(calculateVOMap,woffVO,calculateVO);
                calculateVO.setBalance(calculateVO.getBalance().add(woffVO.getBalance()));
                calculateVO.setLocalBalance(calculateVO.getLocalBalance().add(woffVO.getLocalBalance()));
                // Zeroing the linked VO keeps its amount from being counted again when the outer
                // loop reaches that VO's own key.
                woffVO.setBalance(BigDecimal.ZERO);
                woffVO.setLocalBalance(BigDecimal.ZERO);
                logger.info(String.format("BusArBadDebtBillHandler -- recursionWoffBill 多次冲回金额累加：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                        calculateVO.getBillType(), calculateVO.getBillId(), calculateVO.getBillEntryId(),calculateVO.getBalance(),calculateVO.getLocalBalance()));
            }
        }
    }

}
