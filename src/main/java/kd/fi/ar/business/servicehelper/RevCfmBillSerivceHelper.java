/*
 * Creates and removes revenue confirmation bills (ar_revcfmbill) for receivable finance bills.
 * genRevCfmBill filters finance bills, packs their ids into batches bounded by a maximum row
 * count, and registers an "ar_autorevcfm" transaction that carries those batches. delRevCfmBill
 * undoes confirmation bills sourced from the given finance bills. It resets their status, writes
 * back to sales orders, then unverifies or deletes them. delRedRevcfmBill handles written-off
 * finance bills: it clears the written-off flag on the original confirmation bills and unverifies
 * and deletes their red reversal bills. The ar_005 parameter is cached per org only within a
 * single call.
 */
package kd.fi.ar.business.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.mservice.verify.ArSaloutAutoVerifyService;
import kd.fi.ar.mservice.verify.VerifyServiceFactory;
import kd.fi.ar.util.DbInvoker;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.service.IAutoVerifyService;
import kd.fi.arapcommon.service.helper.ValidOperationServiceHelper;

public class RevCfmBillSerivceHelper {
    /**
     * Shared singleton; the class keeps no per-call state, since every collection is local to its
     * method.
     */
    private static RevCfmBillSerivceHelper instance = new RevCfmBillSerivceHelper();
    private static final Log logger = LogFactory.getLog(RevCfmBillSerivceHelper.class);

    public static RevCfmBillSerivceHelper getInstance() {
        return instance;
    }

    /**
     * Generates nothing directly: it decides which finance bills qualify and in what batches, then
     * hands the ids to a registered transaction.
     */
    public void genRevCfmBill(DynamicObject[] finbills) {
        List<Long> billIds = Arrays.stream(finbills).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // Ids of finance bills that already have a confirmation bill, so a repeated call does not
        // generate a second one.
        Set<Long> hasPushRevcfBillIds = new HashSet<>(32);
        try (DataSet revcfmDataSet = QueryServiceHelper.queryDataSet("query_has_auto_revcf", "ar_revcfmbill", "sourcebillid", new QFilter[]{new QFilter("sourcebillid", "in", billIds)}, "")) {
            for (Row row : revcfmDataSet) {
                hasPushRevcfBillIds.add(row.getLong("sourcebillid"));
            }
        }


        List<Long> srcPks = new ArrayList<>();
        // Caches ar_005 per org, so the parameter is read once per org per call, even when a bill
        // is revisited after a batch flush.
        Map<Long, Boolean> orgMap = new HashMap<>();
        long sum = 0;
        List<List<Long>> srcPksList = new ArrayList<>(10);
        // Integer.parseInt throws NumberFormatException if the configured value is not an integer,
        // before any bill is processed.
        int maxRow = Integer.parseInt(ArApHelper.getMaxPushRows());
        for (int i = 0; i < finbills.length; i++) {
            DynamicObject finbill = finbills[i];
            DynamicObjectCollection entries = finbill.getDynamicObjectCollection("entry");
            // Transferred, written-off and premium bills never get a confirmation bill, whatever
            // the org parameter says.
            if (finbill.getBoolean("istransfer")) {
                continue;
            }
            if (finbill.getBoolean("iswrittenoff")) {
                continue;
            }
            if (finbill.getBoolean("ispremium")) {
                continue;
            }
            long orgPk = finbill.getDynamicObject("org").getLong("id");
            boolean ar005 = false;
            if (!orgMap.containsKey(orgPk)) {
                ar005 = SystemParameterHelper.getParameterBoolean(orgPk, "ar_005");
                orgMap.put(orgPk, ar005);
            } else {
                ar005 = orgMap.get(orgPk);
            }
            // Only orgs with ar_005 enabled generate confirmation bills; bills of other orgs are
            // silently skipped.
            if (ar005) {
                DynamicObject billType = finbill.getDynamicObject("billtype");
                if (!ObjectUtils.isEmpty(billType)) {
                    BigDecimal amount = finbill.getBigDecimal("amount");
                    //该单据类型且金额为零时不生成
                    if ("arfin_borrowar_BT_S".equals(billType.getString("number")) && amount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                }
                if (hasPushRevcfBillIds.contains(finbill.getLong("id"))) {
                    continue;
                }
                //单笔超过最大行数。单独发起下游单据。
                if (entries.size() >= maxRow) {
                    // A bill with at least maxRow entries always forms its own one-id batch and
                    // does not touch the running sum or the open batch.
                    List<Long> pk = new ArrayList<>(1);
                    pk.add(finbill.getLong("id"));
                    srcPksList.add(pk);
                    continue;
                } else {
                    sum += entries.size();
                }
                //如果行数和已经超过最大行数，先把之前的下游发起。最后再处理此单
                if (sum >= maxRow) {
                    List<Long> pk = new ArrayList<>(srcPks);
                    srcPksList.add(pk);
                    srcPks.clear();
                    //回退下标，下一轮重新处理此单，避免遗漏
                    i--;
                    sum = 0;
                } else {
                    srcPks.add(finbill.getLong("id"));
                }

            }
        }
        if (!srcPks.isEmpty()) {
            srcPksList.add(srcPks);
        }
        // Flattens every batch into one id list, passed as the transaction's business info
        // alongside the batched structure.
        List<Object> businessInfo = new ArrayList<>(srcPksList.size());
        for (List<Long> pks : srcPksList) {
            businessInfo.addAll(pks);
        }
        // Both lists are empty together, so this returns whenever no bill qualified and no
        // transaction is registered.
        if (ObjectUtils.isEmpty(srcPksList) && ObjectUtils.isEmpty(businessInfo)) {
            return;
        }
        CommonParam ecParam = new CommonParam();
        ecParam.put("srcPksList", srcPksList);
        // A fresh global id per call distinguishes this registration from others.
        ecParam.put("uniquekey", DbInvoker.genGlobalLongId());
        logger.info("ar_autorevcfm-srcPksList:" + srcPksList);
        // Registers the AutoRevcfm service of fi/ar with the batches and the flattened ids; the
        // confirmation bills are produced from these parameters, not in this method.
        ECServiceHelper.beginAndRegisterWithBusInfo("ar_autorevcfm", "", "fi", "ar", "AutoRevcfm", ecParam, "", businessInfo);

    }

    /**
     * Undoes the confirmation bills generated from the given finance bills. Bills that already
     * have a voucher, or whose org has ar_005 off, are left untouched.
     */
    public void delRevCfmBill(final DynamicObject[] finbills) {
        QFilter qFilter = new QFilter("sourcebillid", "in", ArApHelper.getPks(finbills));
        // The field list covers what the sales-order writeback and the verify-status split below
        // read from each bill.
        DynamicObject[] cfmBills = BusinessDataServiceHelper.load("ar_revcfmbill"
                , "id,org,iswrittenoff,sourcebilltype,sourcebillid,asstacttype,asstact,verifystatus,currency,entry.e_corebilltype,billsrctype,entry.e_confirmqty,entry.e_confirmamt,entry.e_corebillid,entry.e_unitcoefficient,entry.linetype,entry.e_corebillentryid,entry.e_conbillentity,entry.e_conbillid,entry.e_conbillentryid,id, isvoucher, billtype,iswrittenoff,payproperty.isbasedonamt"
                , new QFilter[]{qFilter});
        if (!ObjectUtils.isEmpty(cfmBills)) {
            List<Long> pks = new ArrayList<>();
            Map<Long, Boolean> orgMap = new HashMap<>();

            // pks gets only bills of ar_005 orgs without a voucher; everything after the batch
            // check works on this subset.
            for (DynamicObject cfmbill : cfmBills) {
                long orgPk = cfmbill.getDynamicObject("org").getLong("id");
                Boolean isvoucher = cfmbill.getBoolean("isvoucher");
                boolean ar005 = false;
                if (!orgMap.containsKey(orgPk)) {
                    ar005 = SystemParameterHelper.getParameterBoolean(orgPk, "ar_005");
                    orgMap.put(orgPk, ar005);
                } else {
                    ar005 = orgMap.get(orgPk);
                }
                if (ar005 && !isvoucher) {
                    pks.add(cfmbill.getLong("id"));
                }
            }
            //存在非财务自身核销关系的销售核销记录时才校验
            QFilter filter = new QFilter("verifyrelation", "!=", "arfinself").and(new QFilter("verifyrelation", "!=", "finarwrittenoff"));
            final DynamicObject one = QueryServiceHelper.queryOne("cal_salwfrecord", "id", new QFilter[]{filter});
            boolean exists = null != one && one.getLong("id") != 0;
            logger.info("cal_salwfrecord: exists = [" + exists + "]" + ", filter = [" + filter + "]");
            // 利用核销服务的校验方法，校验是否可以反核销
            if (exists) {
                // Passes the candidate ids and the "unaudit" action to the external batchCheck
                // service before anything is changed; it is called even when pks is empty.
                DispatchServiceHelper.invokeBizService("mpscmm",
                        "mscommon",
                        "UnWriteOffCheckService",
                        "batchCheck",
                        new Object[]{"ar_revcfmbill", pks, "unaudit"});
            }
            if (!pks.isEmpty()) {
                // Options granting rights and skipping checks for the fakeunaudit operation below.
                final OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("nochk", "true");
                long start = System.currentTimeMillis();
                //有核销流的进行执行反审核
                if (exists) {
                    // Only when sales write-off records exist; a failed result is logged and then
                    // raised through assertResult, which stops before the status update.
                    OperationResult result = OperationServiceHelper.executeOperate("fakeunaudit", "ar_revcfmbill", pks.toArray(), option);
                    if (!result.isSuccess()) {
                        logger.info("------result.Message------" + result.getMessage());
                        OperationHelper.assertResult(result);
                    }
                }
                long userId = RequestContext.get().getCurrUserId();
                Date date = new Date();
                String pksString = pks.stream().map(Object::toString).collect(Collectors.joining(","));
                // Sets the bills back to the saved status directly in the AR database and records
                // the current user and time in the auditor fields. The ids are Longs joined into
                // the IN list, and pks is non-empty here.
                DB.execute(DBRouteConst.AR
                        , "update t_ar_revcfmbill set FBILLSTATUS = ?,fauditorid = ?, fauditdate = ? where FID in (" + pksString + ");"
                        , new Object[]{BillStatusEnum.SAVE.getValue(), userId, date});
                logger.info("------unaudit------" + (System.currentTimeMillis() - start));
                // Collects the loaded bill objects for the ids in pks, in pks order, by comparing
                // each id with the bill's primary key.
                List<DynamicObject> entitiesList = new ArrayList<>(pks.size());
                for (Long pk : pks) {
                    for (DynamicObject trgBill : cfmBills) {
                        if (pk.equals(trgBill.getPkValue())) {
                            entitiesList.add(trgBill);
                        }
                    }
                }
                DynamicObject[] entities = entitiesList.toArray(new DynamicObject[0]);
                //回写销售订单相关数据
                List<Map<String, Object>> params = new ArrayList<>();
                // The writeback parameters are built from the bills being undone, the pks subset.
                ArApProcessParamsHelper.processRevcfmToSmParams(params, entities, false);
                Settle4ScmcHelper.disposeArRevcfmToSalOrder(params);

                List<Object> canUnVerifyPks = new ArrayList<>();
                List<Long> noVerifyPks = new ArrayList<>(2);
                // Unverified or written-off bills can be deleted directly; the rest are first
                // unverified through the sales-out auto-verify service.
                for (DynamicObject entity : entities) {
                    String verifyStatus = entity.getString("verifystatus");
                    if (ARVerifyStatusEnum.UNVERIFY.getValue().equals(verifyStatus)
                            || entity.getBoolean("iswrittenoff")) {
                        noVerifyPks.add(entity.getLong("id"));
                    } else {
                        canUnVerifyPks.add(entity.getPkValue());
                    }
                }
                // Computed before unverifying, so the verify records it reads are still present.
                List<Long> fiVerifyRevcfmBillIds = getFiVerifyRevcfmBillId(pks);
                if (canUnVerifyPks.size() > 0) {
                    IAutoVerifyService service = new ArSaloutAutoVerifyService();
                    service.unAutoVerify(canUnVerifyPks.toArray(), false);
                }
                noVerifyPks.addAll(fiVerifyRevcfmBillIds);
                if (noVerifyPks.size() > 0) {
                    logger.info("需要应收执行删除收入确认单的id为：" + fiVerifyRevcfmBillIds.size());
                    // Delete options grant rights and relax strictness, validation and the
                    // writeback mutex, so the stddel can proceed.
                    final OperateOption optionDel = OperateOption.create();
                    optionDel.setVariableValue("ishasright", "true");
                    optionDel.setVariableValue("isStrict", "false");
                    optionDel.setVariableValue("ignoreValidation", "true");
                    optionDel.setVariableValue("mutex_writeback", "false");
                    OperationResult delResult = OperationServiceHelper.executeOperate("stddel", "ar_revcfmbill", noVerifyPks.toArray(), optionDel);
                    // A failed delete raises here, before the voucher whitelist is written.
                    OperationHelper.assertResult(delResult);

                    //写入凭证删除白名单
                    Boolean isSuccess = DapBuildVoucherCommonUtil.executeWriteBillDBOperation("ar_revcfmbill",
                            "stddel",
                            noVerifyPks,
                            DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
                    logger.info("Voucher Delete White List result: " + isSuccess);
                }
            }
        }
    }

    /**
     * Returns the confirmation bill ids named in entries of verify records that reference the
     * given bills and have no write-off type (null or 0). A bill appears once per matching record,
     * since the result is a list.
     */
    protected List<Long> getFiVerifyRevcfmBillId(List<Long> revcfmBillIds) {
        List<Long> revcfmBills = new ArrayList<>(2);
        QFilter asstFilter = new QFilter("entry.e_billid", "in", revcfmBillIds);
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", revcfmBillIds.toArray(), true);

        // With no extra filter from ArApXDBHelper, the query uses only the entry bill-id
        // condition.
        if (commonFilter != null) {
            asstFilter.and(commonFilter);
        }
        //只取核销单类型为空的核销记录
        try (DataSet recordAssts = QueryServiceHelper.queryDataSet("queryVR4Asst", "ar_verifyrecord"
                , "id,writeofftypeid,entry.e_billid", new QFilter[]{asstFilter}, null)) {
            for (Row record : recordAssts) {
                Long writeoffTypeId = record.getLong("writeofftypeid");
                if (writeoffTypeId == null || writeoffTypeId == 0) {
                    revcfmBills.add(record.getLong("entry.e_billid"));
                }
            }
        }
        return revcfmBills;
    }

    /**
     * For written-off finance bills, finds the original confirmation bills of their source finance
     * bills, then the red reversal bills made from those. It clears the written-off mark,
     * unverifies the pairing records and deletes the red bills.
     */
    public void delRedRevcfmBill(DynamicObject[] finArBills) {
        Set<Long> srcFinBillIds = new HashSet<>(finArBills.length);
        List<Long> orgIds = new ArrayList<>(finArBills.length);
        for (DynamicObject finArBill : finArBills) {
            // Only written-off bills count; sourcebillid is read as a string and parsed, so a
            // non-numeric value throws NumberFormatException.
            if (finArBill.getBoolean("iswrittenoff")) {
                Long orgId = finArBill.getLong("org.id");
                orgIds.add(orgId);
                srcFinBillIds.add(Long.parseLong(finArBill.getString("sourcebillid")));
            }
        }
        // Original confirmation bills of the source finance bills in the same orgs that are marked
        // as written off.
        DynamicObject[] revcfmBills = BusinessDataServiceHelper.load("ar_revcfmbill", "hadwrittenoff", new QFilter[]{
                new QFilter("sourcebillid", "in", srcFinBillIds),  new QFilter("org", "in",orgIds),new QFilter("hadwrittenoff", "=", Boolean.TRUE)});
        Set<Long> revcfmBillIds = new HashSet<>(revcfmBills.length);
        for (DynamicObject revcfmBill : revcfmBills) {
            revcfmBillIds.add(revcfmBill.getLong("id"));
        }
        Set<Long> redRevcfmBillIds = new HashSet<>(revcfmBillIds.size());
        // Red bills are confirmation bills whose source is one of those originals and whose
        // billsrctype is "11".
        DynamicObjectCollection redRevcfmBills = QueryServiceHelper.query("ar_revcfmbill", "id,sourcebillid,isvoucher"
                , new QFilter[]{new QFilter("sourcebillid", "in", revcfmBillIds),new QFilter("org", "in",orgIds),
                        new QFilter("billsrctype", "=", "11")});
        Set<Long> sourceBillIdSet = new HashSet<>(2);
        for (DynamicObject redRevcfmBill : redRevcfmBills) {
            // A single red bill with a voucher aborts the whole call before any flag is saved.
            if (redRevcfmBill.getBoolean("isvoucher")) {
                throw new KDBizException(ResManager.loadKDString("下游收入确认单的冲销单据已经生成凭证，无法反审核。", "RevCfmBillSerivceHelper_2", "fi-ar-business", new Object[0]));
            } else {
                redRevcfmBillIds.add(redRevcfmBill.getLong("id"));
                sourceBillIdSet.add(redRevcfmBill.getLong("sourcebillid"));
            }
        }
        // Only originals that actually have a red bill get hadwrittenoff cleared; the others are
        // saved unchanged.
        for (DynamicObject revcfmBill : revcfmBills) {
            long srcId = revcfmBill.getLong("id");
            if (sourceBillIdSet.contains(srcId)){
                revcfmBill.set("hadwrittenoff", Boolean.FALSE);
            }
        }
        SaveServiceHelper.save(revcfmBills);

        if (!ObjectUtils.isEmpty(redRevcfmBillIds)) {
            // Reloads the red bills with the fields the sales-order writeback reads, since the
            // query above fetched only three fields.
            DynamicObject[] entities = BusinessDataServiceHelper.load("ar_revcfmbill"
                    , "org,iswrittenoff,sourcebillid,sourcebilltype,asstacttype,asstact,verifystatus,"
                            + "currency,entry.e_corebilltype,billsrctype,entry.e_confirmqty,entry.e_confirmamt,"
                            + "entry.e_corebillid,entry.e_unitcoefficient,entry.e_corebillentryid,entry.e_conbillentity,"
                            + "entry.e_conbillid,entry.e_conbillentryid,entry.linetype,payproperty.isbasedonamt",
                    new QFilter[]{new QFilter("id", "in", redRevcfmBillIds)});

            List<Map<String, Object>> params = new ArrayList<>();
            ArApProcessParamsHelper.processRevcfmToSmParams(params, entities, false);
            Settle4ScmcHelper.disposeArRevcfmToSalOrder(params);
            // Verify records whose head bill is an original and whose entry bill is a red bill,
            // i.e. the records pairing each original with its reversal.
            DynamicObject[] verifyRecords = BusinessDataServiceHelper.load("ar_verifyrecord", this.getVerifyRecordSelects(),
                    new QFilter[]{new QFilter("billid", "in", revcfmBillIds)
                            , new QFilter("entry.e_billid", "in", redRevcfmBillIds)});

            // This voucher check runs after the flag save above, so it stops only the unverify and
            // delete steps.
            for (DynamicObject verifyRecord : verifyRecords) {
                if (verifyRecord.getBoolean("isvoucher")) {
                    throw new KDBizException(ResManager.loadKDString("单据对应的核销记录已经生成凭证，无法反审核。", "RevCfmBillSerivceHelper_1", "fi-ar-business", new Object[0]));
                }
            }

            // Records are grouped by verify relation, and each group is unverified by the template
            // registered for that relation.
            Map<String, List<DynamicObject>> verifyRecordMap = VerifyServiceHelper.classfyByRelation(verifyRecords);
            for (Map.Entry<String, List<DynamicObject>> entry : verifyRecordMap.entrySet()) {
                AbstractVerifyTemplate verifyTemplate = VerifyServiceFactory.getService(entry.getKey());
                verifyTemplate.unVerify(entry.getValue().toArray(new DynamicObject[0]));
            }
            // The ids validated are the red bills' source ids, i.e. the original confirmation
            // bills, not the red bills being deleted.
            Object[] pkIds = redRevcfmBills.stream().map(redRevCfmBill -> redRevCfmBill.getLong("sourcebillid")).toArray();
            ValidOperationServiceHelper.valid("ar_revcfmbill", pkIds);
            OperationResult delResult = OperationServiceHelper.executeOperate("nocheckdel", "ar_revcfmbill", redRevcfmBillIds.toArray(new Long[0]), OperateOption.create());
            // A failed delete raises here, before the voucher whitelist is written.
            OperationHelper.assertResult(delResult);
            // Adds the deleted red bill ids to the voucher delete whitelist; the result is only
            // logged.
            Boolean isSuccess = DapBuildVoucherCommonUtil.executeWriteBillDBOperation("ar_revcfmbill",
                    "nocheckdel",
                    new ArrayList<>(redRevcfmBillIds),
                    DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
            logger.info("Voucher Delete White List result: " + isSuccess);
        }

    }

    /**
     * Fields loaded for the verify records; isvoucher and verifyrelation are the ones read
     * directly by delRedRevcfmBill.
     */
    private String getVerifyRecordSelects() {
        return "org,billid,billno,billtype,billentryid,qty,measureunit,"
                + "verifyqty,verifybaseqty,payableamount,"
                + "verifyamount,verifytype,isvoucher,verifyrelation,"
                + "e_billtype,e_qty,e_measureunit,"
                + "e_verifyqty,e_verifybaseqty,e_payableamount,"
                + "e_verifyamount,e_billid,e_billno,"
                + "e_billentryid,currency,"
                + "e_currency,e_verifytaxamount,"
                + "verifytaxamount,e_writtenoffremark,"
                + "e_iswrittenoff,e_hadwrittenoff";
    }
}
