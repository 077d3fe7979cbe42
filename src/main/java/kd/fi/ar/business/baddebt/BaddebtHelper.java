/*
 * Supports receivable bad-debt processing. It finds accounting periods from an organisation's
 * policies and from a month, quarter or year frequency, fills a bad-debt bill header from a source
 * bill, merges per-customer amount lists, spreads a disposal amount over entry or plan rows, turns
 * range keys into localised labels, and recalculates reserve bills and saves them. Every period
 * lookup runs against bd_period, keeps to one period type and leaves out adjustment periods. The
 * allocation methods spend one running remaining amount row by row in collection order, so row
 * order decides which rows are filled. The only shared state is the range-label cache, which is
 * filled on first use.
 */
package kd.fi.ar.business.baddebt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.baddebt.info.InitAmtPair;
import kd.fi.ar.enums.FrequencyEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
* 坏账助手类
*
* @scene 坏帐业务
*
*/
@SdkDeprecated
public class BaddebtHelper {

    /**
     * 日志
     */
    private static Log logger = LogFactory.getLog(BaddebtHelper.class);

    /**
     * Entity key of the period base data. Every period query in this class runs against it.
     */
    public static final String BD_PERIOD = "bd_period";

    /**
     * 范围KEY与显示名称的缓存，首次使用时加载
     */
    private static Map<String, String> rangeValueMap = null;

    // region 账期获取

    /**
     * 周期获取
     *
     * @return 周期集合
     */
    public static DynamicObject[] getPeriods(Object orgId) {

        // Stays null, not an empty array, when the organisation has no qualifying policy, so
        // callers must check for null.
        DynamicObject[] periods = null;
        // Returns null when there is no audited, enabled policy or when the earliest policy has no
        // begin date.
        Map<String, Object> rowMap = getMinPeriod(orgId);// 组织下最小的坏账政策起始期间，其账期类型及开始日期
        if (rowMap != null) {
            // 最早的账期和政策期间类型一致
            QFilter qFilter = new QFilter("periodtype", "=", rowMap.get("periodtype"));
            qFilter.and("isadjustperiod", "=", Boolean.FALSE);// 过滤掉调整期间
            // 政策最小起始日期小于等于期间开始时间
            QFilter dateFilter = new QFilter("begindate", ">=", rowMap.get("begindate"));
            // Loads only id and name, sorted by begindate ascending, so the array runs from the
            // policy start period onward.
            periods = BusinessDataServiceHelper.load(BD_PERIOD, "id, name", new QFilter[] {qFilter, dateFilter},
                "begindate");
        }

        return periods;
    }

    /**
     * 获取坏账政策最早起始期间<br>
     * 已审核且启用
     *
     * @return Map(periodtype: 期间类型; startperiod: 起始期间; begindate: 开始日期; )
     */
    private static Map<String, Object> getMinPeriod(Object orgId) {
        // Every early return below hands back this null.
        Map<String, Object> rowMap = null;

        // 先过滤符合的政策
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        qFilter.and(new QFilter("enable", "=", "1"));
        DataSet ds = null;
        DataSet policyDS = null;
        DataSet periodDS = null;
        // The three DataSets are closed in finally, so they are released on the early returns too.
        try {
            // 结果：periodtype,startperiod
            policyDS = QueryServiceHelper.queryDataSet("ar.BaddebtHelper.getMinPeriod", "ar_policy",
                "periodtype, startperiod", new QFilter[] {qFilter}, null);
            // An organisation with no audited, enabled policy gets null.
            if (policyDS == null || policyDS.isEmpty()) {
                return rowMap;
            }

            // 创建SQL in的值对象
            Set<Object> periodTypes = new HashSet<>();
            Set<Object> startPeriods = new HashSet<>();

            // The copy is taken before the loop below walks policyDS, so the join still has its
            // own set of policy rows.
            DataSet policyDSForJoin = policyDS.copy();
            // Collects the distinct period types and start-period ids for the IN filters. Policies
            // that share a value collapse to one entry.
            Iterator<Row> it = policyDS.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                periodTypes.add(row.get("periodtype"));
                startPeriods.add(row.get("startperiod"));
            }

            // 过滤期间匹配的值
            QFilter periodFilter = new QFilter("periodtype", "in", periodTypes.toArray());
            // Filtering type and id separately can return period rows from mixed pairs, so the
            // join below matches on both columns together.
            periodFilter.and(new QFilter("id", "in", startPeriods.toArray()));
            // 过滤期间匹配的结果：id,periodtype1,begindate
            periodDS = QueryServiceHelper.queryDataSet("ar.BaddebtHelper.getMinPeriod", BD_PERIOD,
                "id, periodtype as periodtype1, begindate", new QFilter[] {periodFilter}, null);

            // 匹配结果给政策增加期间属性
            ds = policyDSForJoin.join(periodDS, JoinType.LEFT).on("periodtype", "periodtype1").on("startperiod", "id")
                .select(new String[] {"periodtype", "startperiod", "begindate"}).finish();
            // A left join keeps a policy whose start period was not found, with a null begindate.
            if (ds == null || ds.isEmpty()) {
                return rowMap;
            }

            // 分组求最小起始日期
            ds = ds.groupBy(new String[] {"periodtype", "startperiod"}).min("begindate", "begindate").finish()
                .orderBy(new String[] {"begindate"});
            // After grouping and sorting by the minimum begindate, only the first row is read.
            Iterator<Row> iterator = ds.iterator();
            if (!iterator.hasNext()) {
                return rowMap;
            }
            Row row = iterator.next();
            // When that first row carries no begindate, no map is built and the method returns
            // null.
            if (row.get("begindate") != null) {
                rowMap = new HashMap<>();
                rowMap.put("periodtype", row.get("periodtype"));
                rowMap.put("startperiod", row.get("startperiod"));
                rowMap.put("begindate", row.get("begindate"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
            if (policyDS != null) {
                policyDS.close();
            }
            if (periodDS != null) {
                periodDS.close();
            }
        }
        return rowMap;
    }

    // endregion

    // region 政策获取

    /**
     * 主政策期初已完成初始化时，获取未完成初始化的从政策期初单
     *
     * @return 从政策期初单集合，主政策期初未完成时为null
     */
    public static DynamicObjectCollection existsSlavePolicy(Object orgId) {
        // The organisation filter is shared by the master check and the slave query.
        QFilter qFilter = new QFilter("org", "=", orgId);
        QFilter mFilter = new QFilter("isfinishinit", "=", Boolean.TRUE);
        mFilter.and(new QFilter("policytype.type", "=", "master"));
        // Slave init bills are looked up only when this organisation has a master-type init bill
        // whose isfinishinit is true.
        boolean exists = QueryServiceHelper.exists("ar_init", new QFilter[] {qFilter, mFilter});
        DynamicObjectCollection coll = null;
        if (exists) {
            // 获取从期初单
            QFilter sFilter = new QFilter("isfinishinit", "=", Boolean.FALSE);
            sFilter.and(new QFilter("policytype.type", "=", "slave"));
            // Returns only slave-type init bills not yet finished. The collection can be empty
            // even when the master check passed.
            coll = QueryServiceHelper.query("ar_init", "id, policytype, startperiod.id, startperiod.begindate, policyid",
                new QFilter[] {qFilter, sFilter});
        }
        return coll;
    }

    public static DynamicObject[] getPolicyType(Object orgId) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        // Loads every policy of the organisation without a status filter, one object per policy,
        // so the same policy type can appear more than once.
        DynamicObject[] policyTypes =
            BusinessDataServiceHelper.load("ar_policy", "policytype.id, policytype.name", new QFilter[] {qFilter});
        return policyTypes;
    }

    // endregion

    /**
     * 构建通用的坏账单结果
     *
     * @param srcBill 构建源
     * @param destBill 结果容器
     */
    @SdkDeprecated
    public static void buildBaseBaddebt(DynamicObject srcBill, DynamicObject destBill) {

        // The source bill's org, asstact and currency are dereferenced directly, so a missing one
        // throws NullPointerException.
        destBill.set("org", srcBill.getDynamicObject("org").getPkValue());

        // A new bad-debt bill always starts in the saved status.
        destBill.set("billstatus", BillStatusEnum.SAVE.getValue());// 保存状态
        destBill.set("sourcebillno", srcBill.getString("billno"));
        destBill.set("sourcebillid", srcBill.getPkValue());
        destBill.set("bizdate", srcBill.getDate("bizdate"));
        destBill.set("asstacttype", srcBill.getString("asstacttype"));
        destBill.set("asstact", srcBill.getDynamicObject("asstact").getPkValue());
        destBill.set("currency", srcBill.getDynamicObject("currency").getPkValue());
        destBill.set("receivableamt", srcBill.getBigDecimal("recamount"));
        // 获取业务分类
        String entityKey = srcBill.getDataEntityType().getName();
        // The source entity name is stored as sourcebilltype and also picks the matching
        // ar_sourcetype records.
        destBill.set("sourcebilltype", entityKey);

        QFilter qFilter = new QFilter("entityobject", "=", entityKey);

        // The bill-type condition is added only when the source bill has a bill type, and it
        // compares against the primary key converted to a string.
        if (!EmptyUtils.isEmpty(srcBill.getDynamicObject("billtype"))) {
            Object billTypeId = srcBill.getDynamicObject("billtype").getPkValue();
            qFilter.and(new QFilter("billtype", "=", billTypeId.toString())); // 字符串
        }

        Map<Object, DynamicObject> sourceTypeMap =
            BusinessDataServiceHelper.loadFromCache("ar_sourcetype", "id, number", new QFilter[] {qFilter});

        // When several source types match, the first value of the returned map is used. When none
        // match, sourcetype is left unset.
        if (sourceTypeMap != null && sourceTypeMap.size() > 0)
            destBill.set("sourcetype", sourceTypeMap.values().toArray(new DynamicObject[0])[0]);

        // Financial receivable bills (ar_finarbill) take the receivable date from their plan rows.
        // Every other entity reads duedate from the header.
        Date recDate = null;
        // 应收单和财务应收单存的应收日期名字不一样
        if ("ar_finarbill".equals(entityKey)) {
            // 获取应收日期的最迟日期
            DynamicObjectCollection planColl = srcBill.getDynamicObjectCollection("planentity");
            // An empty planentity makes Collections.max throw NoSuchElementException.
            DynamicObject max = Collections.max(planColl, new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    int compareResult = -1;
                    if (!EmptyUtils.isEmpty(o1.getDate("planduedate"))
                        && !EmptyUtils.isEmpty(o2.getDate("planduedate"))) {
                        // Collections.max replaces its candidate only when this returns a positive
                        // value. That happens only when both rows have a planduedate and the newer
                        // row's date is strictly later, so on equal dates the earlier row stays.
                        compareResult = o1.getDate("planduedate").after(o2.getDate("planduedate")) ? 1 : 0;
                    }
                    return compareResult;
                }
            });
            recDate = max.getDate("planduedate");
        } else {
            recDate = srcBill.getDate("duedate");
        }
        // For ar_finarbill this can be null when the chosen plan row has no planduedate.
        destBill.set("receivabledate", recDate);
    }

    /**
     * 客户金额合并
     *
     * @param recAmtDetail 客户应收项
     * @param advancesAmtDetail 客户预收项
     * @param baddebtAmtDetail 客户已占用坏账单项
     * @param bizAmtDetail 客户业务项
     * @return 合并结果
     */
    public static List<InitEntryInfo> merge(List<InitEntryInfo> recAmtDetail, List<InitEntryInfo> advancesAmtDetail,
        List<InitEntryInfo> baddebtAmtDetail, List<InitEntryInfo> bizAmtDetail) {
        // Holds one amount pair per MergeKey, and each pair collects all four kinds of amount.
        Map<MergeKey, InitAmtPair> mergeResult = new HashMap<>();

        // 收集应收
        for (InitEntryInfo info : recAmtDetail) {

            MergeKey key = info.getMergeKey();
            // The first info seen for a key supplies the stored pair itself. Later infos with the
            // same key add only their receivable amount.
            InitAmtPair pair = mergeResult.get(key);
            if (pair == null)
                mergeResult.put(key, (InitAmtPair) info.getAmtPair());
            else
                pair.addAndGetRecAmt(((InitAmtPair) info.getAmtPair()).getRecAmt());
        }
        // 收集预收
        for (InitEntryInfo info : advancesAmtDetail) {

            MergeKey key = info.getMergeKey();
            // Only the advances amount of a later info is added. Example: receivables list has key
            // K with 100, advances list has K with 30, so K keeps the receivable pair and its
            // advances amount grows by 30.
            InitAmtPair pair = mergeResult.get(key);
            if (pair == null)
                mergeResult.put(key, (InitAmtPair) info.getAmtPair());
            else
                pair.addAndGetAdvancesAmt(((InitAmtPair) info.getAmtPair()).getAdvancesAmt());
        }
        // 收集已占用
        for (InitEntryInfo info : baddebtAmtDetail) {

            MergeKey key = info.getMergeKey();
            // Because the lists are read in this order, a key's pair object comes from the
            // earliest list that contains it. Here only the bad-debt amount is added.
            InitAmtPair pair = mergeResult.get(key);
            if (pair == null)
                mergeResult.put(key, (InitAmtPair) info.getAmtPair());
            else
                pair.addAndGetBaddebtAmt(((InitAmtPair) info.getAmtPair()).getBaddebtAmt());
        }
        // 收集业务金额
        for (InitEntryInfo info : bizAmtDetail) {
            MergeKey key = info.getMergeKey();
            InitAmtPair pair = mergeResult.get(key);
            // Only the business amount of a later duplicate is added. Its other amounts are not
            // read.
            if (pair == null)
                mergeResult.put(key, (InitAmtPair) info.getAmtPair());
            else
                pair.addAndGetBizAmt(((InitAmtPair) info.getAmtPair()).getBizAmt());
        }

        List<InitEntryInfo> result = new ArrayList<>(mergeResult.size());

        for (Map.Entry<MergeKey, InitAmtPair> entry : mergeResult.entrySet()) {
            MergeKey key = entry.getKey();
            InitAmtPair pair = entry.getValue();
            // Each result row wraps a distinct key and its merged pair.
            InitEntryInfo info = new InitEntryInfo(key, pair);

            result.add(info);
        }

        // 根据客户ID从小到大排序
        Collections.sort(result, (InitEntryInfo o1, InitEntryInfo o2) -> {
            // Sorts ascending by the key's asst value. Rows with equal asst keep the unspecified
            // order they had in the HashMap.
            if (o1.getMergeKey().getAsst() > o2.getMergeKey().getAsst())
                return 1;
            else if (o1.getMergeKey().getAsst() == o2.getMergeKey().getAsst())
                return 0;
            else
                return -1;
        });

        return result;
    }

    /**
     * 获取下一期间
     *
     * @param frequency 频率类型
     * @param periodPk 当前期间
     * @return 期间
     */
    public static DynamicObject getNextPeriod(String frequency, Object periodPk) {
        // Stays null for an unrecognised frequency or when no matching period exists.
        DynamicObject nextPeriod = null;

        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodPk, BD_PERIOD);
        int periodYear = currPeriod.getInt("periodyear"); // 期间年度
        int periodNumber = currPeriod.getInt("periodnumber"); // 期间编号
        // The next period must have the same period type as the current one.
        Object typePk = currPeriod.getDynamicObject("periodtype").getPkValue(); // 期间类型

        QFilter cFilter = new QFilter("periodtype", "=", typePk);
        // Adjustment periods are never returned as the next period.
        cFilter.and("isadjustperiod", "=", Boolean.FALSE); // 不包含调整期间

        // Month stepping assumes period numbers 1 to 12. Example: year Y number 5 gives Y/6, and
        // year Y number 12 gives Y+1/1.
        if (FrequencyEnum.MONTH.getValue().equals(frequency)) {
            // 月度

            if (periodNumber < 12) {
                // 如果当期为一月到十一月
                periodNumber += 1;// 按月计算下期是多少号
            } else {
                // 如果当期为十二月
                periodYear += 1; // 则按次年一月计算下期
                periodNumber = 1;
            }

            // 获取下期
            QFilter mFilter = new QFilter("periodyear", "=", periodYear); // 期间年度
            mFilter.and(new QFilter("periodnumber", "=", periodNumber)); // 期间编号

            // Loads only the id of the matching period.
            nextPeriod = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, "id", new QFilter[] {cFilter, mFilter});

        } else if (FrequencyEnum.SEASON.getValue().equals(frequency)) {
            // 季度

            int periodQuarter = currPeriod.getInt("periodquarter");
            // Quarter 4 rolls over to quarter 1 of the next year. Example: Y Q2 gives Y Q3, and Y
            // Q4 gives Y+1 Q1.
            if (periodQuarter < 4) {
                // 本季度为1-3季度，则下季度同年度
                periodQuarter += 1;
            } else {
                // 本季度为四季度则下季度为次年一季度
                periodYear += 1;
                periodQuarter = 1;
            }
            // 获取下期
            QFilter qFilter = new QFilter("periodyear", "=", periodYear);
            qFilter.and(new QFilter("periodquarter", "=", periodQuarter));
            // Loads the periods of the target quarter sorted by periodnumber descending and takes
            // the first value of the map.
            Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(BD_PERIOD, "id",
                new QFilter[] {cFilter, qFilter}, "periodnumber desc");
            if (periodMap != null && periodMap.size() > 0)
                nextPeriod = periodMap.values().toArray(new DynamicObject[0])[0];
        } else if (FrequencyEnum.YEAR.getValue().equals(frequency)) {
            // 年度

            if (periodNumber < 12) {
                // 如果当期为一月到十一月
                periodNumber = 12;// 按年度计算下期是多少号
            } else {
                // 如果当期为十二月
                periodYear += 1; // 则按次年计算下期
                // Both branches target period 12. Example: year Y number 7 gives Y/12, and year Y
                // number 12 gives Y+1/12.
                periodNumber = 12;
            }

            // 获取下期
            QFilter yFilter = new QFilter("periodyear", "=", periodYear); // 期间年度
            yFilter.and(new QFilter("periodnumber", "=", periodNumber)); // 期间编号

            nextPeriod = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, "id", new QFilter[] {cFilter, yFilter});
        }

        return nextPeriod;
    }

    /**
     * 获取当前期间
     *
     * @param frequency 频率类型
     * @param periodPk 选中期间的id
     * @return 期间
     */
    public static DynamicObject getCurrentPeriod(String frequency, Object periodPk) {
        // Null for an unrecognised frequency or when no period matches.
        DynamicObject thisPeriod = null;

        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodPk, BD_PERIOD);
        int periodYear = currPeriod.getInt("periodyear"); // 期间年度
        int periodNumber = currPeriod.getInt("periodnumber"); // 期间编号
        Object typePk = currPeriod.getDynamicObject("periodtype").getPkValue(); // 期间类型

        QFilter cFilter = new QFilter("periodtype", "=", typePk);
        cFilter.and("isadjustperiod", "=", Boolean.FALSE); // 不包含调整期间

        // For month frequency the fully loaded selected period is returned as is. The other
        // frequencies return objects loaded with only an id.
        if (FrequencyEnum.MONTH.getValue().equals(frequency)) {
            // 月度
            thisPeriod = currPeriod; // 本期就等于所选期间

        } else if (FrequencyEnum.SEASON.getValue().equals(frequency)) {
            // 季度

            int periodQuarter = currPeriod.getInt("periodquarter");// 本期的季度号

            // Stays in the same year and quarter as the selected period and takes the first value
            // of the result sorted by periodnumber descending.
            QFilter qFilter = new QFilter("periodyear", "=", periodYear);
            qFilter.and(new QFilter("periodquarter", "=", periodQuarter));
            Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(BD_PERIOD, "id",
                new QFilter[] {cFilter, qFilter}, "periodnumber desc");
            if (periodMap != null && periodMap.size() > 0)
                thisPeriod = periodMap.values().toArray(new DynamicObject[0])[0];
        } else if (FrequencyEnum.YEAR.getValue().equals(frequency)) {
            // 年度

            if (periodNumber < 12) {
                // 如果当期为一月到十一月
                periodNumber = 12;// 按年年度计算本期是多少号
            } else {
                // 如果当期为十二月，本期即为当年十二月
                // Example: year Y number 4 gives Y/12, and year Y number 12 gives Y/12 too.
                periodNumber = 12;
            }
            // 获取本期
            QFilter yFilter = new QFilter("periodyear", "=", periodYear);
            yFilter.and(new QFilter("periodnumber", "=", periodNumber));

            // Adjustment periods are excluded here too, through cFilter.
            thisPeriod = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, "id", new QFilter[] {cFilter, yFilter});
        }

        return thisPeriod;
    }

    /**
     * 获取上一期间，期间的id
     *
     * @param frequency 频率类型
     * @param currPeriod 当前期间
     * @return 期间
     */
    public static DynamicObject getPrePeriod(String frequency, DynamicObject currPeriod) {
        // Unlike the two methods above, this reads an already loaded period. It must carry
        // periodyear, periodnumber and periodtype, plus periodquarter for quarter frequency.
        DynamicObject prePeriod = null;
        int periodYear = currPeriod.getInt("periodyear"); // 期间年度
        int periodNumber = currPeriod.getInt("periodnumber"); // 期间编号
        Object typePk = currPeriod.getDynamicObject("periodtype").getPkValue(); // 期间类型

        QFilter cFilter = new QFilter("periodtype", "=", typePk);
        cFilter.and("isadjustperiod", "=", Boolean.FALSE); // 不包含调整期间

        if (FrequencyEnum.MONTH.getValue().equals(frequency)) {
            // 月度

            if (periodNumber > 1) {
                // 如果当期为二月到十二月
                periodNumber -= 1;// 按月计算上期是多少号
            } else {
                // 如果当期为一月
                periodNumber = 12;
                // Example: year Y number 1 gives Y-1/12, and year Y number 6 gives Y/5.
                periodYear -= 1; // 则按上年12月计算上期
            }

            // 获取上期
            QFilter mFilter = new QFilter("periodyear", "=", periodYear); // 期间年度
            mFilter.and(new QFilter("periodnumber", "=", periodNumber)); // 期间编号

            prePeriod = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, "id", new QFilter[] {cFilter, mFilter});

        } else if (FrequencyEnum.SEASON.getValue().equals(frequency)) {
            // 季度

            int periodQuarter = currPeriod.getInt("periodquarter"); // 本期的季度号
            if (periodQuarter > 1) {
                // 本季度为2-4季
                periodQuarter -= 1;
            } else {
                // 本季度为一季度则上季度为上年四季度
                periodYear -= 1;
                // Example: Y Q1 gives Y-1 Q4, and Y Q3 gives Y Q2.
                periodQuarter = 4;
            }
            // 获取上期
            QFilter qFilter = new QFilter("periodyear", "=", periodYear);
            qFilter.and(new QFilter("periodquarter", "=", periodQuarter));
            // Takes the first value of the previous quarter's periods sorted by periodnumber
            // descending.
            Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(BD_PERIOD, "id",
                new QFilter[] {cFilter, qFilter}, "periodnumber desc");
            if (periodMap != null && periodMap.size() > 0)
                prePeriod = periodMap.values().toArray(new DynamicObject[0])[0];
        } else if (FrequencyEnum.YEAR.getValue().equals(frequency)) {
            // 年度

            periodNumber = 12;// 按年年度计算上期是多少号
            // Whatever the current month, year frequency always goes back to period 12 of the
            // previous year. Example: Y/3 and Y/12 both give Y-1/12.
            periodYear -= 1; // 则按上年年度计算上期

            // 获取上期
            QFilter yFilter = new QFilter("periodyear", "=", periodYear); // 期间年度
            yFilter.and(new QFilter("periodnumber", "=", periodNumber)); // 期间编号

            prePeriod = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, "id", new QFilter[] {cFilter, yFilter});
        }

        // Null when the frequency is not recognised or no such period exists.
        return prePeriod;
    }

    /**
     * 来源类型按实体标识归组的单据类型映射
     *
     * @param mulPks 来源类型ID，空时取所有已审核且启用的来源类型
     * @return Map(key: 实体标识, value: 单据类型集合)
     */
    public static Map<String, List<String>> getSourceTypeMap(List<Long> mulPks) {
        Map<Object, DynamicObject> objs = null;

        // A null or empty list loads every audited and enabled source type instead of loading by
        // primary key.
        if (mulPks == null || mulPks.isEmpty()) {
            // 未指定时取所有已审核且启用的来源类型
            QFilter qFilter = new QFilter("status", "=", "C");
            qFilter.and(new QFilter("enable", "=", '1'));
            // This branch loads only entityobject and billtype. The branch below loads full
            // objects by primary key.
            objs = BusinessDataServiceHelper.loadFromCache("ar_sourcetype", "entityobject, billtype",
                new QFilter[] {qFilter});
        } else {
            objs = BusinessDataServiceHelper.loadFromCache(mulPks.toArray(),
                MetadataServiceHelper.getDataEntityType("ar_sourcetype"));
        }

        // key: 实体标识, value: 单据类型集合
        Map<String, List<String>> sourceMap = new HashMap<>(objs.size());
        List<String> billTypes;
        // Groups the source types by the number of their entity object.
        for (Map.Entry<Object, DynamicObject> entrySet : objs.entrySet()) {
            DynamicObject obj = entrySet.getValue();

            // 按实体标识归组
            String entityKey = obj.getDynamicObject("entityobject").getString("number");
            billTypes = sourceMap.get(entityKey);

            // A new list is created the first time an entity appears.
            if (billTypes == null)
                billTypes = new ArrayList<>();
            // 相同实体的单据类型收集
            if (!ObjectUtils.isEmpty(obj.getString("billtype"))) {
                // An empty bill type is skipped, but the entity is still added to the map.
                billTypes.add(obj.getString("billtype"));
            }

            // Example: two source types on entity E with bill types "A" and empty give E mapped to
            // ["A"].
            sourceMap.put(entityKey, billTypes);
        }

        return sourceMap;
    }

    /**
     * 计算分录占用与未占用金额
     * <ul>
     * 本位币金额计算方式：<br>
     * 如果汇率的标价方法为直接标价法<br>
     * e_baddebtlocamt = e_baddebtamt * exRate<br>
     * 如果是间接标价法：<br>
     * e_baddebtlocamt = e_baddebtamt / exRate<br>
     * </ul>
     * 
     * @param disposeAmt 分解金额
     * @param exRate 汇率
     * @param quotation 报价标识，0-直接标价法，其他-间接标价法
     * @param entries 被分解的分录
     * @param isPeriod 是否期间
     * @param precision 汇率精度
     * @return 被分解的结果
     */
    @Deprecated
    public static List<DynamicObject> decomposeAmt(BigDecimal disposeAmt, BigDecimal exRate, String quotation,
        DynamicObjectCollection entries, boolean isPeriod, int precision) {

        // Holds only the rows that received an amount. They are the same objects as in entries,
        // changed in place.
        List<DynamicObject> detailList = new ArrayList<>();

        // The remaining amount still to be spread, reduced row by row.
        BigDecimal decompAmt = disposeAmt;

        for (DynamicObject detail : entries) {
            BigDecimal applyAmt = detail.getBigDecimal("e_unlockamt"); // 申请金额

            // Rows with a zero or negative e_unlockamt are skipped and left unchanged.
            if (applyAmt.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            // A row smaller than the remainder is used up whole. Otherwise the row takes the whole
            // remainder and the loop ends. Example: 150 over rows of 100 and 80 gives 100, then
            // 50.
            if (applyAmt.compareTo(decompAmt) < 0) {
                // 申请金额小于剩余分解金额，整行占用

                if (applyAmt.compareTo(decompAmt) < 0) {
                    detail.set("e_baddebtamt", applyAmt);
                    // Any quotation other than "0" divides, so a zero exRate throws
                    // ArithmeticException there. Both paths round HALF_UP to precision. Example:
                    // 50 at rate 6.5 with precision 2 gives 325.00.
                    if (quotation.equals("0")) {
                        // 直接标价法，其本位币金额计算方式：e_baddebtlocamt = e_baddebtamt * exRate
                        detail.set("e_baddebtlocamt",
                            detail.getBigDecimal("e_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
                    } else {
                        // 间接标价法，其本位币金额计算方式：e_baddebtlocamt = e_baddebtamt / exRate
                        detail.set("e_baddebtlocamt",
                            detail.getBigDecimal("e_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
                    }
                    // Outside period mode, the unlock amount is cut down to what was allocated and
                    // the locked amount is cleared. Period rows keep their original e_unlockamt.
                    if (!isPeriod) {
                        detail.set("e_unlockamt", detail.getBigDecimal("e_baddebtamt"));// 坏账占用金额
                        detail.set("e_lockedamt", BigDecimal.ZERO);
                    }
                    detail.set("e_unsettleamt", detail.getBigDecimal("e_baddebtamt"));// 坏账未处理金额

                    // Only whole-row amounts are subtracted, so the remainder stays above zero
                    // until the final row.
                    decompAmt = decompAmt.subtract(applyAmt);

                    detailList.add(detail);
                }
            } else {
                // 剩余分解金额不超过本行申请金额时，本行仅占用剩余金额
                detail.set("e_baddebtamt", decompAmt);
                // Same currency conversion as above, applied to the remainder this row takes.
                if (quotation.equals("0")) {
                    // 直接标价法，剩余的本位币金额如下：
                    detail.set("e_baddebtlocamt",
                        detail.getBigDecimal("e_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
                } else {
                    // 间接标价法，剩余的本位币金额如下：
                    detail.set("e_baddebtlocamt",
                        detail.getBigDecimal("e_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
                }

                if (!isPeriod) {
                    detail.set("e_unlockamt", detail.getBigDecimal("e_baddebtamt"));// 坏账占用金额
                    detail.set("e_lockedamt", BigDecimal.ZERO);
                }
                detail.set("e_unsettleamt", detail.getBigDecimal("e_baddebtamt"));// 坏账未处理金额

                detailList.add(detail);

                // Rows after this one are neither changed nor returned.
                break;
            }
        }

        // Rows left out of the list still keep any values they had before the call.
        return detailList;
    }

    /**
     * 分解分录，未分配到金额的分录被移除
     * @param disposeAmt 处置金额
     * @param exRate 汇率
     * @param quotation 报价标识，0-直接标价法，其他-间接标价法
     * @param entries 分录
     * @param isPeriod 是否期间
     * @param precision 精度
     */
    public static void resolveDetailEntry(BigDecimal disposeAmt, BigDecimal exRate, String quotation,
        DynamicObjectCollection entries, boolean isPeriod, int precision) {
        BigDecimal detailDisposeAmt = disposeAmt;
        // An explicit iterator is used so rows can be removed from entries while it is walked.
        Iterator<DynamicObject> detailItr = entries.iterator();
        while (detailItr.hasNext()) {
            DynamicObject detail = detailItr.next();
            BigDecimal applyAmt = detail.getBigDecimal("e_unlockamt"); // 申请金额

            // Rows with no positive e_unlockamt are removed, and so is every row reached after the
            // remainder hits zero. A zero disposeAmt empties the collection.
            if (applyAmt.compareTo(BigDecimal.ZERO) <= 0
                || detailDisposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                detailItr.remove();
                continue;
            }

            // The row takes all of the remainder, then zeroes it. Example: 150 over rows of 100,
            // 80 and 40 gives 100, then 50, and the 40 row is removed.
            if (applyAmt.compareTo(detailDisposeAmt) >= 0) {
                // 剩余处理金额不超过本行申请金额时，本行仅占用剩余金额
                detail.set("e_baddebtamt", detailDisposeAmt);
                // Direct quotation "0" multiplies by the rate. Any other value divides, which
                // throws ArithmeticException on a zero rate.
                if (quotation.equals("0")) {
                    // 直接标价法，剩余的本位币金额如下：
                    detail.set("e_baddebtlocamt",
                            detail.getBigDecimal("e_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
                } else {
                    // 间接标价法，剩余的本位币金额如下：
                    detail.set("e_baddebtlocamt",
                            detail.getBigDecimal("e_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
                }

                // Period-mode rows keep their original e_unlockamt and e_lockedamt.
                if (!isPeriod) {
                    detail.set("e_unlockamt", detail.getBigDecimal("e_baddebtamt"));// 坏账占用金额
                    detail.set("e_lockedamt", BigDecimal.ZERO);
                }
                detail.set("e_unsettleamt", detail.getBigDecimal("e_baddebtamt"));// 坏账未处理金额

                // Setting zero here makes every later row be removed by the check at the top of
                // the loop.
                detailDisposeAmt = BigDecimal.ZERO; // 剩余处理金额为0
            } else if (applyAmt.compareTo(detailDisposeAmt) < 0) {
                // 申请金额小于剩余处理金额，整行占用
                detail.set("e_baddebtamt", applyAmt);
                // Same rounding as the partial branch: HALF_UP to precision.
                if (quotation.equals("0")) {
                    // 如果汇率的标价方法为直接标价法，其本位币金额计算方式为：e_baddebtlocamt = e_baddebtamt * exRate
                    detail.set("e_baddebtlocamt",
                        detail.getBigDecimal("e_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
                } else {
                    // 如果是间接标价法：e_baddebtlocamt = e_baddebtamt / exRate
                    detail.set("e_baddebtlocamt",
                        detail.getBigDecimal("e_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
                }
                if (!isPeriod) {
                    detail.set("e_unlockamt", detail.getBigDecimal("e_baddebtamt"));// 坏账占用金额
                    detail.set("e_lockedamt", BigDecimal.ZERO);
                }
                detail.set("e_unsettleamt", detail.getBigDecimal("e_baddebtamt"));// 坏账未处理金额

                // Subtracting a row that is strictly smaller leaves the remainder above zero.
                detailDisposeAmt = detailDisposeAmt.subtract(applyAmt);
            }
        }
    }

    /**
     * 分解计划行，未分配到金额的计划行被移除
     * @param disposeAmt 处置金额
     * @param exRate 汇率
     * @param quotation 报价标识，0-直接标价法，其他-间接标价法
     * @param entries 计划行
     * @param isPeriod 是否期间
     * @param precision 精度
     */
    public static void resolvePlanEntry(BigDecimal disposeAmt, BigDecimal exRate, String quotation,
        DynamicObjectCollection entries, boolean isPeriod, int precision) {
        BigDecimal decompAmt = disposeAmt;
        // Plan rows that get no amount are removed from the collection itself.
        Iterator<DynamicObject> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DynamicObject entry = iterator.next();
            BigDecimal applyAmt = entry.getBigDecimal("p_unlockamt"); // 申请金额

            // A non-positive p_unlockamt, or a remainder already spent, removes the row.
            if (applyAmt.compareTo(BigDecimal.ZERO) <= 0
                || decompAmt.compareTo(BigDecimal.ZERO) == 0) {
                iterator.remove();
                continue;
            }

            // Example: 90 over plan rows of 60 and 50 gives 60, then 30, and any later rows are
            // removed.
            if (applyAmt.compareTo(decompAmt) >= 0) {
                // 剩余处理金额不超过本行申请金额时，本行仅占用剩余金额
                entry.set("p_baddebtamt", decompAmt);

                // Quotation "0" multiplies. Any other value divides and fails on a zero rate.
                if (quotation.equals("0")) {
                    // 直接标价法，剩余的本位币金额如下：
                    entry.set("p_baddebtlocamt",
                            entry.getBigDecimal("p_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
                } else {
                    // 间接标价法，剩余的本位币金额如下：
                    entry.set("p_baddebtlocamt",
                            entry.getBigDecimal("p_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
                }

                // Every plan row that gets an amount has p_unlockamt reset to that amount and
                // p_lockedamt set to zero.
                entry.set("p_unlockamt", entry.getBigDecimal("p_baddebtamt"));// 坏账占用金额
                entry.set("p_lockedamt", BigDecimal.ZERO);
                entry.set("p_unsettleamt", entry.getBigDecimal("p_baddebtamt"));// 坏账未处理金额

                // A zero remainder makes the loop remove all following plan rows.
                decompAmt = BigDecimal.ZERO; // 剩余处理金额为0
            } else if (applyAmt.compareTo(decompAmt) < 0) {
                // 申请金额小于剩余处理金额，整行占用
                entry.set("p_baddebtamt", applyAmt);

                if (quotation.equals("0")) {
                    // 如果汇率的标价方法为直接标价法，其本位币金额计算方式为：p_baddebtlocamt = p_baddebtamt * exRate
                    entry.set("p_baddebtlocamt",
                        entry.getBigDecimal("p_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
                } else {
                    // 如果是间接标价法：p_baddebtlocamt = p_baddebtamt / exRate
                    entry.set("p_baddebtlocamt",
                        entry.getBigDecimal("p_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
                }

                entry.set("p_unlockamt", entry.getBigDecimal("p_baddebtamt"));// 坏账占用金额
                entry.set("p_lockedamt", BigDecimal.ZERO);
                entry.set("p_unsettleamt", entry.getBigDecimal("p_baddebtamt"));// 坏账未处理金额

                // Reduced only by rows strictly smaller than it, so it stays above zero.
                decompAmt = decompAmt.subtract(applyAmt);
            }
        }
    }

    /**
     * 计算计划行占用与未占用金额
     * <ul>
     * 本位币金额计算方式：直接标价法 p_baddebtlocamt = p_baddebtamt * exRate，
     * 间接标价法 p_baddebtlocamt = p_baddebtamt / exRate
     * </ul>
     *
     * @param disposeAmt 分解金额
     * @param exRate 汇率
     * @param quotation 报价标识，0-直接标价法，其他-间接标价法
     * @param planEntries 被分解的计划行
     * @param isPeriod 是否期间
     * @param precision 汇率精度
     * @return 被分解的结果
     */
    @Deprecated
    public static List<DynamicObject> decomposeAmt2Plan(BigDecimal disposeAmt, BigDecimal exRate, String quotation,
        DynamicObjectCollection planEntries, boolean isPeriod, int precision) {

        // Holds only the plan rows that got an amount, as the same objects held in planEntries.
        List<DynamicObject> planList = new ArrayList<>();

        BigDecimal decompAmt = disposeAmt;

        // Rows are filled in collection order, so earlier plan rows are used up first.
        for (DynamicObject detail : planEntries) {
            BigDecimal applyAmt = detail.getBigDecimal("p_unlockamt"); // 申请金额

            // A plan row with a non-positive p_unlockamt is skipped and left unchanged.
            if (applyAmt.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            // Example: 90 over rows of 60 and 50 gives 60 whole, then 30 from the second row, and
            // then the loop stops.
            if (applyAmt.compareTo(decompAmt) < 0) {
                // 申请金额小于剩余分解金额，整行占用

                if (applyAmt.compareTo(decompAmt) < 0) {
                    detail.set("p_baddebtamt", applyAmt);

                    // Quotation "0" multiplies by exRate. Any other value divides, rounding
                    // HALF_UP to precision.
                    if (quotation.equals("0")) {
                        // 直接标价法，其本位币金额计算方式：p_baddebtlocamt = p_baddebtamt * exRate
                        detail.set("p_baddebtlocamt",
                            detail.getBigDecimal("p_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
                    } else {
                        // 间接标价法，其本位币金额计算方式：p_baddebtlocamt = p_baddebtamt / exRate
                        detail.set("p_baddebtlocamt",
                            detail.getBigDecimal("p_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
                    }

                    // Only outside period mode are p_unlockamt and p_lockedamt changed.
                    if (!isPeriod) {
                        detail.set("p_unlockamt", detail.getBigDecimal("p_baddebtamt"));// 坏账占用金额
                        detail.set("p_lockedamt", BigDecimal.ZERO);
                    }
                    detail.set("p_unsettleamt", detail.getBigDecimal("p_baddebtamt"));// 坏账未处理金额

                    decompAmt = decompAmt.subtract(applyAmt);

                    planList.add(detail);
                }
            } else {
                // 剩余分解金额不超过本行申请金额时，本行仅占用剩余金额
                detail.set("p_baddebtamt", decompAmt);

                if (quotation.equals("0")) {
                    // 直接标价法，剩余的本位币金额如下：
                    detail.set("p_baddebtlocamt",
                        detail.getBigDecimal("p_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
                } else {
                    // 间接标价法，剩余的本位币金额如下：
                    detail.set("p_baddebtlocamt",
                        detail.getBigDecimal("p_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
                }
                if (!isPeriod) {
                    detail.set("p_unlockamt", detail.getBigDecimal("p_baddebtamt"));// 坏账占用金额
                    detail.set("p_lockedamt", BigDecimal.ZERO);
                }
                detail.set("p_unsettleamt", detail.getBigDecimal("p_baddebtamt"));// 坏账未处理金额

                planList.add(detail);

                // Plan rows after the one that took the remainder are not touched.
                break;
            }
        }

        return planList;
    }

    /**
     * 获取范围KEY对应的显示名称，未定义的KEY原样返回
     *
     * @param rangeKey String 范围KEY
     * @return String 范围描述
     */
    public static String getRangeValue(String rangeKey) {
        String value = null;
        // The label map is built on the first call and reused afterwards.
        if (rangeValueMap == null) {
            rangeValueMap = getRangeMap();
        }
        // Example: "m3" returns its localised label, while an unknown key such as "x" comes back
        // unchanged, and a null key comes back as null.
        if (!rangeValueMap.containsKey(rangeKey)) {
            value = rangeKey;
        } else {
            value = rangeValueMap.get(rangeKey);
        }
        return value;
    }

    /**
     * 构建范围Key值Value存储MAP
     *
     * @return 范围KEY值MAP
     */
    private static Map<String, String> getRangeMap() {
        // Insertion order is kept: whole, m1 to m12, then q1 to q4, 17 entries in all.
        Map<String, String> rangeValueMap = new LinkedHashMap<>(20);
        // Each label is loaded through ResManager by its resource id, so the text follows the
        // current language.
        rangeValueMap.put("whole",
            ResManager.loadKDString("所有区间", "BaddebtHelper_0", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m1", ResManager.loadKDString("1 月", "BaddebtHelper_1", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m2", ResManager.loadKDString("2 月", "BaddebtHelper_2", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m3", ResManager.loadKDString("3 月", "BaddebtHelper_3", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m4", ResManager.loadKDString("4 月", "BaddebtHelper_4", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m5", ResManager.loadKDString("5 月", "BaddebtHelper_5", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m6", ResManager.loadKDString("6 月", "BaddebtHelper_6", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m7", ResManager.loadKDString("7 月", "BaddebtHelper_7", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m8", ResManager.loadKDString("8 月", "BaddebtHelper_8", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m9", ResManager.loadKDString("9 月", "BaddebtHelper_9", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m10", ResManager.loadKDString("10 月", "BaddebtHelper_10", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m11", ResManager.loadKDString("11 月", "BaddebtHelper_11", "fi-ar-business", new Object[0]));
        rangeValueMap.put("m12", ResManager.loadKDString("12 月", "BaddebtHelper_12", "fi-ar-business", new Object[0]));
        // Quarter keys q1 to q4 come after the twelve month keys.
        rangeValueMap.put("q1", ResManager.loadKDString("1 季度", "BaddebtHelper_13", "fi-ar-business", new Object[0]));
        rangeValueMap.put("q2", ResManager.loadKDString("2 季度", "BaddebtHelper_14", "fi-ar-business", new Object[0]));
        rangeValueMap.put("q3", ResManager.loadKDString("3 季度", "BaddebtHelper_15", "fi-ar-business", new Object[0]));
        rangeValueMap.put("q4", ResManager.loadKDString("4 季度", "BaddebtHelper_16", "fi-ar-business", new Object[0]));
        return rangeValueMap;
    }

    /**
     * 按期间业务单据重算坏账预提单的未处理金额及参照率并保存
     *
     * @param busPks 来源单据ID集合
     */
    @SdkDeprecated
    public static void disposeReserveBill(List<Long> busPks) {
        // Only business bills flagged isperiod are read. A null busPks throws
        // NullPointerException.
        QFilter qf = new QFilter("id", "in", busPks.toArray());
        qf.and(new QFilter("isperiod", "=", Boolean.TRUE));
        DynamicObject[] busBills =
            BusinessDataServiceHelper.load("ar_busbill", "id, entry.e_recamount, entry.e_invoicedamt, entry.e_uninvoicedamt", new QFilter[] {qf});
        // 根据业务单据筛选出客户坏账预提单
        QFilter qFilter = new QFilter("sourcebillid", "in", busPks.toArray());
        // Reserve bills are matched by sourcebillid only. Those whose source bill was not loaded
        // above keep their values and are still saved.
        DynamicObject[] initReserves = BusinessDataServiceHelper.load("ar_baddebtreservebill",
            "id, exchangerate, sourcebillid, unsettleamt, unsettlelocalamt, baddebtreserveamt, referencerate",
            new QFilter[] {qFilter});

        for (DynamicObject initReserve : initReserves) {
            BigDecimal exchangeRate = initReserve.getBigDecimal("exchangerate");
            // The scale of the exchange rate sets the rounding precision. Example: 6.500000 gives
            // 6.
            int precision = exchangeRate.scale(); // 汇率精度

            long sourcebillid = initReserve.getLong("sourcebillid");

            // Each reserve bill is compared with every loaded business bill by primary key.
            for (DynamicObject busBill : busBills) {
                if (busBill.getPkValue().equals(sourcebillid)) {
                    // 未处理金额 = 应收金额绝对值大于已开票金额绝对值的分录上的未开票金额之和
                    BigDecimal actUnInvoicedAmt = BigDecimal.ZERO;
                    /*[收集金额]begin*/
                    for (DynamicObject entry : busBill.getDynamicObjectCollection("entry")) {
                        BigDecimal recamount = entry.getBigDecimal("e_recamount");
                        BigDecimal invoicedamt = entry.getBigDecimal("e_invoicedamt");

                        // Only entries whose absolute receivable amount is larger than their
                        // absolute invoiced amount count. Example: receivable 100, invoiced 40,
                        // uninvoiced 60 adds 60, while receivable -50, invoiced -50 adds nothing.
                        if (recamount.abs().compareTo(invoicedamt.abs()) > 0) {
                            actUnInvoicedAmt = actUnInvoicedAmt.add(entry.getBigDecimal("e_uninvoicedamt"));
                        }
                    }
                    /*[收集金额]end*/
                    initReserve.set("unsettleamt", actUnInvoicedAmt);
                    // 计算本位币未处理金额
                    BigDecimal unSettleLocAmt = actUnInvoicedAmt.multiply(exchangeRate);
                    // Always converted by multiplying, without rounding. Example: reserve 30 over
                    // a local amount of 600 at precision 2 gives 0.0500, times 100 rounds to 5.00.
                    initReserve.set("unsettlelocalamt", unSettleLocAmt);
                    // 参照率 = 预提金额 / 本位币未处理金额 * 100
                    if (unSettleLocAmt.compareTo(BigDecimal.ZERO) != 0) {
                        // 先按汇率精度 + 2 相除，乘100后按汇率精度舍入
                        initReserve.set("referencerate",
                                initReserve.getBigDecimal("baddebtreserveamt")
                                        .divide(initReserve.getBigDecimal("unsettlelocalamt"), 2 + precision,
                                                RoundingMode.HALF_UP)
                                        .multiply(new BigDecimal("100"))
                                        .setScale(precision, RoundingMode.HALF_UP));
                    } else {
                        // A zero local amount sets the reference rate to zero instead of dividing
                        // by zero.
                        initReserve.set("referencerate", BigDecimal.ZERO);
                    }
                }
            }
        }
        // All reserve bills are saved in one call, and only when the array is not empty.
        if (!ObjectUtils.isEmpty(initReserves)) {
            SaveServiceHelper.save(initReserves);
        }
    }
}
