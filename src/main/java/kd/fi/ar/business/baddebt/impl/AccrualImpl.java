/*
 * Turns a bad-debt accrual scheme into saved bad-debt reserve bills for one organization and
 * period. getSchemeInfo flattens the scheme record and its entry rows into an AccrualSchemeInfo.
 * genTargetBills then turns each applicable entry into an AccrualFilterParam with a date window or
 * period range, a rate, counterparties and source bill types. It runs one reserve generator per
 * source entity and saves every result in a single call.
 */
package kd.fi.ar.business.baddebt.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.ar.business.baddebt.IAccrual;
import kd.fi.ar.business.baddebt.IReserve;
import kd.fi.ar.business.baddebt.info.AccrualFilterParam;
import kd.fi.ar.business.baddebt.info.AccrualSchemeEntryInfo;
import kd.fi.ar.business.baddebt.info.AccrualSchemeInfo;
import kd.fi.ar.enums.AccrualMethodEnum;
import kd.fi.ar.enums.FrequencyEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;

public class AccrualImpl implements IAccrual {
	
	/**
	 * Range value that makes an entry apply in every period, whatever the frequency.
	 */
	public static final String RANGE_ALL = "whole";

	/**
	 * The returned entries keep the scheme's row order; each holds AND-combined mapping maps
	 * followed by one ar_sourcetype map.
	 */
	@Override
	public AccrualSchemeInfo getSchemeInfo(Object accrualSchemePk,Object orgPk) {
		
		AccrualSchemeInfo scheme = new AccrualSchemeInfo();
		
		//设置计提方案相关信息
		DynamicObject accrualScheme = BusinessDataServiceHelper.loadSingle(accrualSchemePk,"ar_accrualscheme");
		scheme.setOrgId(orgPk.toString());
		scheme.setMethod(accrualScheme.getString("accrualmethod"));
		scheme.setFrequency(accrualScheme.getString("accrualfrequency"));
		scheme.setSpread(accrualScheme.getBoolean("isspread"));

		//设置计提方案分录信息
		DynamicObjectCollection entrys = accrualScheme.getDynamicObjectCollection("entryentity");
		
		List<AccrualSchemeEntryInfo> entries = new ArrayList<AccrualSchemeEntryInfo>();
		// One filter map is built per field-mapping row, reading the entry's multi-select field
		// named by that row's fieldkey.
		DynamicObjectCollection mapEntrys = accrualScheme.getDynamicObjectCollection("fieldmapentry");
		for (DynamicObject entry : entrys) {
			AccrualSchemeEntryInfo entryInfo = new AccrualSchemeEntryInfo();
			//多个映射逻辑且(&&)
			List<Map<String,List<Long>>> list = new ArrayList<Map<String,List<Long>>>();
			for (DynamicObject mapEntry : mapEntrys) {
				Map<String,List<Long>> map = new TreeMap<String, List<Long>>();
				String key = mapEntry.getString("entityid");
				List<Long> mulPks = map.get(key);
				if(mulPks==null) {
					mulPks = new ArrayList<Long>();
				}
				String fieldKey = mapEntry.getString("fieldkey");
				DynamicObjectCollection mulbds = entry.getDynamicObjectCollection(fieldKey);
				for (DynamicObject mulbd : mulbds) {
					mulPks.add(mulbd.getLong("fbasedataid_id"));
				}
				map.put(key, mulPks);
				list.add(map);
				// 当配置多个主体且存在客户时，设置排除的客户
				if (mapEntrys.size() > 1 && "bd_customer".equals(key) && !mulPks.isEmpty()) {
					// Customer lists are recorded only when the scheme maps more than one subject,
					// so buildFilterParam can exclude these customers from other entries.
					entryInfo.setCustList(mulPks);
				}
			}
			
			//菜单页签同一个映射就是或(||)
			List<Long> mulPks = new ArrayList<Long>();
			// All source types selected on one entry go into a single list, so they combine as OR.
			DynamicObjectCollection mulbds = entry.getDynamicObjectCollection("mulbdfactor2");
			for (DynamicObject mulbd : mulbds) {
				mulPks.add(mulbd.getLong("fbasedataid_id"));
			}
			Map<String,List<Long>> stMap = new TreeMap<String, List<Long>>();
			stMap.put("ar_sourcetype", mulPks);
			list.add(stMap);
			
			entryInfo.setList(list);
			entryInfo.setRange(entry.getString("range"));
			entryInfo.setRate(entry.getBigDecimal("accrualrate"));
			
			// 账龄分析法
			if(AccrualMethodEnum.acctAgeAnalysis.name().equals(scheme.getMethod())) {
				// Day bounds are read only for the aging method; for other methods they stay at
				// their defaults.
				entryInfo.setDays(entry.getInt("days"));   // 起始天数
				entryInfo.setAbove(entry.getBoolean("isabove"));
				if(!entry.getBoolean("isabove")) {
					entryInfo.setEndDays(entry.getInt("enddays"));
				}
			}
			
			entries.add(entryInfo);
		}
		
		scheme.setEntries(entries);
		
		return scheme;
	}
	
	/**
	 * Returns all generated bills, which are already saved; it returns an empty list, and saves
	 * nothing, when no entry matches.
	 */
	@Override
	public List<DynamicObject>  genTargetBills(AccrualSchemeInfo schemeInfo,Object periodPk,DynamicObject policy, boolean isFirst) {
		List<DynamicObject> destList = new ArrayList<DynamicObject>();
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodPk, "bd_period");
		
		String method = schemeInfo.getMethod();
		Long orgPk = Long.valueOf(schemeInfo.getOrgId());
		String frequency = schemeInfo.getFrequency();
		
		List<AccrualFilterParam> filterParamList = getFilterParamList(schemeInfo,currPeriod);
		// Shared by every generator created below, so all generators in this run see the bills
		// already generated by the earlier ones.
		Set<Long> idSet = new HashSet<>();	//已生成的业务单据
		//根据筛选条件查找不同的单据,分别创建不同的单据转换方法
		for (AccrualFilterParam filterParam : filterParamList) {
			Map<String, List<String>> sourceMap = filterParam.getSourceMap();
			for (Entry<String, List<String>> entry : sourceMap.entrySet()) {
				// The same filterParam is changed for each source entity before its generator
				// runs, so each run sees only its own entity key and bill types.
				filterParam.setEntityKey(entry.getKey());
				filterParam.setBillTypeList(entry.getValue());
				IReserve iReserve = null;
				// Financial receivables use FinReserveImpl; every other source entity uses
				// BusReserveImpl.
				if ("ar_finarbill".equals(entry.getKey())) {
					iReserve = new FinReserveImpl(entry.getKey(), policy, currPeriod, orgPk, method, frequency, idSet, isFirst);
				} else {
					iReserve = new BusReserveImpl(entry.getKey(), policy, currPeriod, orgPk, method, frequency, idSet, isFirst);
				}
				List<DynamicObject> reserveList = iReserve.genBaddebtReserve(filterParam);
				if (!reserveList.isEmpty()) {
					destList.addAll(reserveList);
				}
			}
		}
		// Saving once after the loops means no bills are saved if a generator throws.
		if (!destList.isEmpty()) {
			SaveServiceHelper.save(destList.toArray(new DynamicObject[0]));
		}
		return destList;
	}


	/**
	 * Aging entries always apply and get a date window; other entries apply only when their range
	 * matches the current period or is the whole-range value.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<AccrualFilterParam> getFilterParamList(AccrualSchemeInfo schemeInfo, DynamicObject currPeriod) {
		List<AccrualFilterParam> filterParamList = new ArrayList<AccrualFilterParam>();
		
		Date endDate = currPeriod.getDate("enddate");
		
		String method = schemeInfo.getMethod();
		int rangeValue = 0;
		String frequency = schemeInfo.getFrequency();
		// For any frequency other than season or month, rangeValue stays 0.
		if(FrequencyEnum.SEASON.getValue().equals(frequency)) {
			rangeValue = currPeriod.getInt("periodquarter");
		}else if(FrequencyEnum.MONTH.getValue().equals(frequency)) {
			rangeValue = currPeriod.getInt("periodnumber");
		}
		
		List<AccrualSchemeEntryInfo> entries = schemeInfo.getEntries();
		List<AccrualSchemeEntryInfo> custEntries = null;	// 存储客户主体分录
		// Collects entries that carry an excluded-customer list; the result stays null if none do.
		for (AccrualSchemeEntryInfo entryInfo : entries) {
			if (ObjectUtils.isEmpty(entryInfo.getCustList())) {
				continue;
			}
			
			if (custEntries == null) {
				custEntries = new ArrayList<>();
			}
			custEntries.add(entryInfo);
		}
		
		for (AccrualSchemeEntryInfo entryInfo : entries) {
			AccrualFilterParam filterParam = null;
			String range = entryInfo.getRange();
				if(AccrualMethodEnum.acctAgeAnalysis.name().equals(method)) {
					filterParam = buildFilterParam(entryInfo, custEntries);
					
					int days = entryInfo.getDays();
					if(!entryInfo.isAbove()) {
						// Offsets are counted back from the period end date. For example, days=30
						// and enddays=60 give a begin offset of -59 and an end offset of -29.
						int enddays = entryInfo.getEndDays()-1;
						
						filterParam.setBeginDate(DateUtils.getDataFormat(DateUtils.getNextDay(endDate,enddays*(-1)),true));
						
						// A start of 0 days keeps the period end date itself as the upper bound.
						if(days == 0) {
							filterParam.setEndDate(endDate);
						}else {
							filterParam.setEndDate(DateUtils.getNextDay(endDate,(days-1)*(-1)));
						}
						
					}else {
						//账期起始天数 = 0, 则账期小于截止日期
						if(days==0){
							filterParam.setEndDate(endDate);
						}else {
							filterParam.setEndDate(DateUtils.getNextDay(endDate,(days-1)*(-1)));
						}
					}
					
					filterParam.setRange(range);
					filterParam.setRate(entryInfo.getRate());
					
					filterParamList.add(filterParam);
					continue;
				}
				
				// The text after the range's first character is compared with the period number.
				// For example, a range whose remainder is "3" matches when monthly frequency gives
				// periodnumber 3.
				if(StringUtils.substring(range, 1).equals(rangeValue+"") || RANGE_ALL.equals(range)) {
					filterParam = buildFilterParam(entryInfo, custEntries);
					filterParam.setRange(range);
					filterParam.setRate(entryInfo.getRate());
					
					filterParamList.add(filterParam);
				}
		}
		
		return filterParamList;
	}
	
	/**
	 * Maps are read in list order, so a later non-empty subject mapping replaces the counterparty
	 * type and list set by an earlier one.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private AccrualFilterParam buildFilterParam(AccrualSchemeEntryInfo entryInfo, List<AccrualSchemeEntryInfo> custEntries) {
		AccrualFilterParam filterParam = new AccrualFilterParam();
		List<Map<String, List<Long>>> list = entryInfo.getList();
		for (Map<String, List<Long>> map : list) {
			for (Entry<String, List<Long>> entry : map.entrySet()) {
				List<Long> mulPks = entry.getValue();
				//设置单据来源筛选
				if("ar_sourcetype".equals(entry.getKey())) {
					// The source-type map fills the entity-to-bill-type map that genTargetBills
					// iterates over.
					Map<String, List<String>> sourceMap = BaddebtHelper.getSourceTypeMap(mulPks);
					filterParam.setSourceMap(sourceMap);
					continue;
				}
				
				if(mulPks != null && mulPks.size()>0) {
					// 主体为基础资料客户
					if("bd_customer".equals(entry.getKey())) {
						filterParam.setAsstactType(entry.getKey());
						
						// Selected ids are treated as master ids and expanded to customer ids; if
						// the query finds nothing, the selected ids are used as they are.
						QFilter qf = new QFilter("masterid", "in", mulPks);
						DynamicObjectCollection customers = QueryServiceHelper.query("bd_customer", "id", new QFilter[] { qf });
						if(!ObjectUtils.isEmpty(customers)) {
							filterParam.setAsstactList(ArApHelper.getPks(customers));
						}else {
							filterParam.setAsstactList(mulPks);
						}
					}else {
						List<Long> custPks = new ArrayList<>();
						// Other subject types are resolved to customer ids through BaseDataHelper.
						BaseDataHelper.getCustomerPks(mulPks, custPks);
						if (!custPks.isEmpty()) {
							filterParam.setAsstactType("bd_customer");
							
							if (!ObjectUtils.isEmpty(custEntries)) {
								// 排除当前计提方案中的所有客户主体
								for (AccrualSchemeEntryInfo custEntry : custEntries) {
									// Removes customers that are claimed by customer-subject
									// entries, so a customer is not counted under both a group
									// entry and its own entry.
									custPks = ListUtils.subtract(custPks, custEntry.getCustList());
								}
							}
							filterParam.setAsstactList(custPks);
						} else {
							// A single 0 keeps the counterparty list non-empty when the subject
							// resolves to no customers.
							custPks.add(0L);
							filterParam.setAsstactList(custPks);
						}
					}
				}
			}
		}
		
		return filterParam;
	}
}
