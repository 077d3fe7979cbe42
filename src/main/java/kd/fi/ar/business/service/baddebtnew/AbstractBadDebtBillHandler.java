/*
 * Base class for the source-bill readers of bad debt accrual. Subclasses name the source entity
 * and supply its bills. This class supplies the shared query field lists, the field mapping from
 * that entity onto ar_baddebtpreparebill, and the lookup of the previous period's accrual bills.
 * The constructor loads the mapping once into billFieldMappingVOMap under getEntityKey().
 * getSelector, getBadDebtProviosionBillSelector, extendFieldVoluation and
 * getLastBadDebtPrepareBill then read it. getLastBadDebtPrepareBillIds produces the
 * source-to-accrual map that getLastBadDebtPrepareBill takes as input and removes matched entries
 * from.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;
import kd.fi.ar.vo.baddebtnew.BadDebtPrepareBillEntryVO;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.BillFieldMappingVO;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 坏账计提源单处理抽象类
 */
public abstract class AbstractBadDebtBillHandler {
    protected static final Log logger = LogFactory.getLog(AbstractBadDebtBillHandler.class);

    /**
     * Entity key of the accrual bill. A mapping whose target site equals it targets a header
     * field; any other target site names an entry of that bill.
     */
    protected static final String AR_BADDEBTACCRUAL = "ar_baddebtpreparebill";

    /**
     * 基于上下文计算
     */
    protected BadDebtContext badDebtContext = null;
    /**
     * 反向单据单据id
     */
    protected Set<Object> inverseBillIdSet = new HashSet<>(8);

    /**
     * Field initializers, including billFieldMappingVOMap, run before this body, so the map
     * already exists here. badDebtContext must be assigned first because the mapping load reads
     * isMaterialSettle. The subclass's getEntityKey runs before the subclass's own fields are
     * initialised, so it must not rely on them.
     */
    public AbstractBadDebtBillHandler(BadDebtContext badDebtContext) {
        this.badDebtContext = badDebtContext;
        initBillFieldMappingVOMap();
    }

    /**
     * 获取单据Id（按会计主体和核算组织等维度）
     * @param accountingOrg 结算主体
     * @return 所有src单据Id
     */
    public abstract List<BadDebtCommonVO> getBillIds(Set<Long> accountingOrg);

    /**
     * 获取单据Id（按单据和分录级）
     * @param billIds 单据Id
     * @param entryIds 分录Id
     * @return List<BadDebtCommonVO>
     */
    public abstract List<BadDebtCommonVO> getBillIds(Set<Long> billIds, Set<Long> entryIds);

    /**
     * 获取单据
     * @param ids 单据id
     * @return 单据
     */
    public abstract LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> ids);

    /**
     * 获取单据
     * @return 返回收款 | 单据
     */
    public abstract Map<Object, BadDebtCalculateVO> getProcessBills();

    /**
     * 获取selector
     * @return selector
     */
    public abstract Set<String> getOriginSelector();

    /**
     * 获取单据编码
     * @return 单据编码
     */
    public abstract String getEntityKey();

    /**
     * 基于已计提单据收款的冲销单（红冲单据）
     * @return map
     */
    public abstract Map<Object, BadDebtCalculateVO> getOffsetBill();

    /**
     * 基于已坏账核销单据收款的冲销单（红冲单据）
     * @return map
     */
    public abstract Map<Object, BadDebtCalculateVO> getBadDebtLossBill();

    /**
     * 单据字段映射表数据
     */
    protected Map<String, Set<BillFieldMappingVO>> billFieldMappingVOMap = new HashMap<>(16);


    /**
     * 获取应收查询selector
     * @return selector
     */
    public Set<String> getSelector() {
        // Adds every mapped source field to the set that getOriginSelector returns. A field whose
        // site is the entity itself is selected by its plain name. A field on any other site is
        // selected as site.field, so a mapping with site entry and field f adds entry.f.
        Set<String> selector = getOriginSelector();
        String entityKey = getEntityKey();
        for(BillFieldMappingVO vo : billFieldMappingVOMap.get(entityKey)) {
            if(entityKey.equals(vo.getSrcFieldSite())) {
                selector.add(vo.getSrcField());
            } else {
                selector.add(vo.getSrcFieldSite() + "." + vo.getSrcField());
            }
        }

        return selector;
    }

    /**
     * 基础selector
     * @return selector
     */
    protected static Set<String> getBaseBillSelector(){
        // Header fields common to every source entity; each call builds a new set, so adding to
        // one result affects no other caller.
        Set<String> selector = new HashSet<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("exratetable");
        selector.add("exratedate");
        selector.add("exchangerate");
        selector.add("currency");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("remark");
        selector.add("quotation");
        return selector;
    }


    /**
     * 获取计提单查询字段
     */
    protected List<String> getBadDebtProviosionBillSelector(){
        // Starts with the fixed header and entry fields that lastPrePareBillFieldAssignment reads
        // back.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("asstact");
        selector.add("asstacttype");
        selector.add("billno");
        selector.add("isoffset");
        selector.add("remark");
        selector.add("currency");
        selector.add("exratetable");
        selector.add("exratedate");
        selector.add("quotation");
        selector.add("exchangerate");

        selector.add("accrualscheme");
        selector.add("accrualmethod");
        selector.add("individualreason");
        selector.add("accrualobj");
        selector.add("accrualfrequency");
        selector.add("agingrange");
        selector.add("accrualpercent");
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        selector.add("sourcebilldate");
        selector.add("billsrctype");

        selector.add("entry.id");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_agingrange");
        selector.add("entry.e_accrualpercent");
        selector.add("entry.e_srcbillid");
        selector.add("entry.e_srcentryid");
        selector.add("entry.e_curaccruedamt");
        selector.add("entry.e_curaccruedlocalamt");
        selector.add("entry.e_recamount");
        selector.add("entry.e_reclocalamt");
        selector.add("entry.e_profitcenter");
        selector.add("entry.e_cprofitcenter");
        selector.add("entry.e_costcenter");

        // Target fields on the accrual header are added by name and others as site.field, the same
        // paths getLastBadDebtPrepareBill later reads from the row.
        String entityKey = getEntityKey();
        for(BillFieldMappingVO billFieldMappingVO : billFieldMappingVOMap.get(entityKey)) {
            if(AR_BADDEBTACCRUAL.equals(billFieldMappingVO.getTargetFieldSite())) {
                selector.add(billFieldMappingVO.getTargetField());
            } else {
                selector.add(billFieldMappingVO.getTargetFieldSite() + "." + billFieldMappingVO.getTargetField());
            }
        }
        // A mapped target that repeats a fixed field would otherwise appear twice; distinct keeps
        // the first occurrence and the existing order.
        return selector.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 初始化坏账计提单字段映射表
     */
    public final void initBillFieldMappingVOMap(){
        String entityKey = getEntityKey();

        // Replaces any earlier mapping stored for the key, so calling this method again reloads
        // the mapping and filters it again.
        billFieldMappingVOMap.put(entityKey, AdjustExchHelper.getBillFieldMapping(entityKey, AR_BADDEBTACCRUAL));

        boolean materialSettle = badDebtContext.isMaterialSettle();

        // 财务应收单：按物料结算时去掉计划行字段的映射，整单结算时去掉明细分录字段的映射
        if("ar_finarbill".equals(entityKey)) {
            Set<BillFieldMappingVO> billFieldMappingVOS = billFieldMappingVOMap.get(entityKey);
            if(billFieldMappingVOS !=null && !billFieldMappingVOS.isEmpty()) {
                // Removal goes through the iterator, because removing from the set while a
                // for-each loop walks it throws ConcurrentModificationException. Example: with
                // material settlement on, a mapping whose source site is planentity is dropped and
                // one from entry is kept. With it off, the reverse happens. The set stored in the
                // map is changed in place.
                Iterator<BillFieldMappingVO> iterator = billFieldMappingVOS.iterator();
                while (iterator.hasNext()){
                    BillFieldMappingVO next = iterator.next();
                    String srcFieldSite = next.getSrcFieldSite();
                    if((materialSettle && "planentity".equals(srcFieldSite))
                            || (!materialSettle && "entry".equals(srcFieldSite))) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * 组装扩展字段数据
     * @param vo BadDebtCalculateVO
     * @param row 查询组装源数据
     */
    public void extendFieldVoluation(BadDebtCalculateVO vo, Row row){
        // Copies each mapped source value from the row, keyed by the target field name. Header
        // targets go to billMap and entry targets to entryMap. The value is read by the path
        // getSelector queried: the bare source field on the entity itself, else
        // srcFieldSite.srcField.
        for(BillFieldMappingVO billFieldMappingVO : billFieldMappingVOMap.get(getEntityKey())) {
            String srcField = getEntityKey().equals(billFieldMappingVO.getSrcFieldSite()) ? billFieldMappingVO.getSrcField() : billFieldMappingVO.getSrcFieldSite() + "." + billFieldMappingVO.getSrcField();
            if(AR_BADDEBTACCRUAL.equals(billFieldMappingVO.getTargetFieldSite())) {
                vo.getBillMap().put(billFieldMappingVO.getTargetField(), row.get(srcField));
            } else {
                vo.getEntryMap().put(billFieldMappingVO.getTargetField(), row.get(srcField));
            }
        }
    }

    /**
     * Closes the given query data sets; a null one was never queried.
     */
    protected static void close(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * 获取源单上一期的坏账计提单(不含EAS来源)
     * @return 源单id与计提单id的映射
     */
    public  Map<Long, Long> getLastBadDebtPrepareBillIds(){
        // The query returns one row per accrual entry, so a bill with several entries writes its
        // id once per source bill it cites. When several bills cite the same source, the row that
        // comes last in accrualdate order sets the value.
        Map<Long, Long> lastBillsSrcAndIdMap = new HashMap<>(64);
        // No previous period, or isPeriod set on the context, yields an empty map, and
        // getLastBadDebtPrepareBill then also returns empty.
        if(badDebtContext.getLastPeriodId() == null || badDebtContext.isPeriod()) {
            return lastBillsSrcAndIdMap;
        }

        QFilter filter = new QFilter("org.id","=", badDebtContext.getOrgId());
        filter.and(new QFilter("period.id","=", badDebtContext.getLastPeriodId()));
        filter.and(new QFilter("sourcebilltype","=", getEntityKey()));
        // Bills whose billsrctype is fromeas never enter this map.
        filter.and(new QFilter("billsrctype","!=", "fromeas"));
        DataSet dataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                AR_BADDEBTACCRUAL,
                "id,entry.e_srcbillid",
                filter.toArray(),
                "accrualdate");
        try {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                Long srcBillId = row.getLong("entry.e_srcbillid");
                lastBillsSrcAndIdMap.put(srcBillId, id);
            }
        } finally {
            dataSet.close();
        }
        return lastBillsSrcAndIdMap;
    }


    /**
     * Loads the earlier accrual bills and returns them keyed by source entry id. It also records
     * in mappingMap, under the source bill id as a string, every source entry id it finds. Both
     * lastBillsSrcAndIdMap and mappingMap are changed in place.
     */
    public  Map<Object, BadDebtPrepareBillEntryVO> getLastBadDebtPrepareBill(Map<Long, Long> lastBillsSrcAndIdMap, List<BadDebtCommonVO> subBillIds, boolean onlyLastPrepareBill, Map<String, List<Long>> mappingMap){
        Map<Object, BadDebtPrepareBillEntryVO> lastBadDebtPrepareMap = new HashMap<>(32);
        // Returns empty when no earlier bills exist, or when there are no current source bills and
        // the caller did not ask for all earlier bills.
        if(lastBillsSrcAndIdMap.isEmpty() || (subBillIds.size()<=0 && !onlyLastPrepareBill)) {
            return lastBadDebtPrepareMap;
        }

        Set<Long> lastBadDebtPrepareBillIds = new HashSet<>(32);
        if(onlyLastPrepareBill){
            // 仅处理上一期的全部计提单
            lastBadDebtPrepareBillIds.addAll(lastBillsSrcAndIdMap.values());
        } else {
            // Each matched source id is removed from lastBillsSrcAndIdMap, so afterwards the map
            // holds only earlier sources absent from subBillIds. Example: the map {101→9001,
            // 102→9002} with sources 101 and 103 loads bill 9001 and leaves {102→9002}.
            Set<Long> srcIds = subBillIds.stream().map(BadDebtCommonVO::getId).collect(Collectors.toSet());
            for(Long srcId : srcIds) {
                Long badDebtBillId = lastBillsSrcAndIdMap.get(srcId);
                if(badDebtBillId != null) {
                    lastBadDebtPrepareBillIds.add(badDebtBillId);
                    lastBillsSrcAndIdMap.remove(srcId);
                }
            }
        }

        QFilter filter = new QFilter("id", "in", lastBadDebtPrepareBillIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                AR_BADDEBTACCRUAL,
                StringUtils.join(getBadDebtProviosionBillSelector().toArray(), ","),
                filter.toArray(),
                "accrualdate");
        try {
            for (Row row : dataSet) {
                BadDebtPrepareBillEntryVO lastBadDebtPrepareBillVO = lastPrePareBillFieldAssignment(row);
                Long srcBillId = row.getLong("entry.e_srcbillid");
                Long srcEntryId = row.getLong("entry.e_srcentryid");

                String srcbillidStr = srcBillId.toString();
                // Entry ids are appended per source bill; a list that exists but is empty counts as
                // missing and is replaced by a new one.
                List<Long> entryIdList = mappingMap.get(srcbillidStr);
                if (EmptyUtils.isNotEmpty(entryIdList)) {
                    entryIdList.add(srcEntryId);
                } else {
                    entryIdList = new ArrayList<>(1);
                    entryIdList.add(srcEntryId);
                    mappingMap.put(srcbillidStr, entryIdList);
                }

                // Unlike extendFieldVoluation, the values come from the accrual bill itself, so they
                // are read by the target field paths that getBadDebtProviosionBillSelector added to
                // the query.
                for(BillFieldMappingVO billFieldMappingVO : billFieldMappingVOMap.get(getEntityKey())) {
                    if(AR_BADDEBTACCRUAL.equals(billFieldMappingVO.getTargetFieldSite())) {
                        lastBadDebtPrepareBillVO.getBillMap().put(billFieldMappingVO.getTargetField(), row.get(billFieldMappingVO.getTargetField()));
                    } else {
                        lastBadDebtPrepareBillVO.getEntryMap().put(billFieldMappingVO.getTargetField(), row.get(billFieldMappingVO.getTargetFieldSite() + "." + billFieldMappingVO.getTargetField()));
                    }
                }
                // Keyed by source entry id; a later row with the same entry id replaces the earlier
                // one.
                lastBadDebtPrepareMap.put(srcEntryId, lastBadDebtPrepareBillVO);
            }
        } finally {
            dataSet.close();
        }

        return lastBadDebtPrepareMap;
    }

    /**
     * Loads accrual bills by their own ids, with no period, organisation or source filter, and
     * returns one VO per entry row in accrualdate order. Mapped extension fields are not filled.
     */
    public List<BadDebtPrepareBillEntryVO> getLastBadDebtPrepareBillForEas(List<Long> billIds) {
        List<BadDebtPrepareBillEntryVO> result = new ArrayList<>(32);
        QFilter filter = new QFilter("id", "in", billIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                AR_BADDEBTACCRUAL,
                StringUtils.join(getBadDebtProviosionBillSelector().toArray(), ","),
                filter.toArray(),
                "accrualdate");
        try {
            for (Row row : dataSet) {
                BadDebtPrepareBillEntryVO lastBadDebtPrepareBillVO = lastPrePareBillFieldAssignment(row);
                // Overwrites the sourcebillid that lastPrePareBillFieldAssignment set with the accrual
                // bill's own id, and adds billsrctype, which the shared assignment does not copy.
                lastBadDebtPrepareBillVO.setSourceBillId(row.getString("id"));
                lastBadDebtPrepareBillVO.setBillSrcType(row.getString("billsrctype"));
                result.add(lastBadDebtPrepareBillVO);
            }
        } finally {
            dataSet.close();
        }
        return result;
    }

    /**
     * 坏账计提单字段赋值
     */
    protected BadDebtPrepareBillEntryVO lastPrePareBillFieldAssignment(Row row){
        // Builds one VO per DataSet row, that is per accrual entry, so header values such as
        // billno repeat on every entry of the same bill. Mapped extension fields are left to the
        // caller.
        BadDebtPrepareBillEntryVO lastBadDebtPrepareBillVO = new BadDebtPrepareBillEntryVO();
        lastBadDebtPrepareBillVO.setAsstactId(row.getLong("asstact"));
        lastBadDebtPrepareBillVO.setAsstactType(row.getString("asstacttype"));
        lastBadDebtPrepareBillVO.setBillNo(row.getString("billno"));
        lastBadDebtPrepareBillVO.setOffset(row.getBoolean("isoffset"));
        lastBadDebtPrepareBillVO.setRemark(row.getString("remark"));

        lastBadDebtPrepareBillVO.setCurrencyId(row.getLong("currency"));
        lastBadDebtPrepareBillVO.setExrateTableId(row.getLong("exratetable"));
        lastBadDebtPrepareBillVO.setExrateDate(row.getDate("exratedate"));
        lastBadDebtPrepareBillVO.setQuotation(row.getString("quotation"));
        lastBadDebtPrepareBillVO.setExchangeRate(row.getBigDecimal("exchangerate"));
        lastBadDebtPrepareBillVO.setAccrualScheme(row.getLong("accrualscheme"));
        lastBadDebtPrepareBillVO.setAccrualObj(row.getLong("accrualobj"));
        lastBadDebtPrepareBillVO.setIndividualReason(row.getString("individualreason"));
        lastBadDebtPrepareBillVO.setAccrualMethod(row.getString("accrualmethod"));
        lastBadDebtPrepareBillVO.setAccrualFrequency(row.getString("accrualfrequency"));
        lastBadDebtPrepareBillVO.setSourceBillType(row.getString("sourcebilltype"));
        lastBadDebtPrepareBillVO.setSourceBillId(row.getString("sourcebillid"));
        lastBadDebtPrepareBillVO.setSourceBillDate(row.getDate("sourcebilldate"));
        lastBadDebtPrepareBillVO.setMaterialId(row.getLong("entry.e_material"));
        lastBadDebtPrepareBillVO.setExpenseItemId(row.getLong("entry.e_expenseitem"));
        lastBadDebtPrepareBillVO.setCurAccruedAmt(row.getBigDecimal("entry.e_curaccruedamt"));
        lastBadDebtPrepareBillVO.setCurAccruedAmtLocal(row.getBigDecimal("entry.e_curaccruedlocalamt"));
        lastBadDebtPrepareBillVO.setRecAmount(row.getBigDecimal("entry.e_recamount"));
        lastBadDebtPrepareBillVO.setRecLocalAmt(row.getBigDecimal("entry.e_reclocalamt"));
        lastBadDebtPrepareBillVO.setAgingRange(row.getString("entry.e_agingrange"));
        lastBadDebtPrepareBillVO.setAccrualPercent(row.getBigDecimal("entry.e_accrualpercent"));
        lastBadDebtPrepareBillVO.setSrcBillId(row.getLong("entry.e_srcbillid"));
        lastBadDebtPrepareBillVO.setSrcEntryId(row.getLong("entry.e_srcentryid"));
        lastBadDebtPrepareBillVO.setProFitCenterId(row.getLong("entry.e_profitcenter"));
        lastBadDebtPrepareBillVO.setCProFitCenterId(row.getLong("entry.e_cprofitcenter"));
        lastBadDebtPrepareBillVO.setCostCenterId(row.getLong("entry.e_costcenter"));
        return lastBadDebtPrepareBillVO;
    }

    /**
     * Returns the field itself rather than a copy, so a caller's changes reach this handler.
     */
    public Set<Object> getInverseBillIdSet() {
        return inverseBillIdSet;
    }

    public void setInverseBillIdSet(Set<Object> inverseBillIdSet) {
        // Replaces the reference, so the handler then shares the caller's set.
        this.inverseBillIdSet = inverseBillIdSet;
    }
}
