/*
 * Lists the surety bills that qualify for interest, works out each one's interest up to the chosen
 * end date, and hands the results to the shared navigate-and-add-new flow, which builds the surety
 * interest notice bills. When the form is opened with surety bills passed in, afterBindData copies
 * them onto the form, stores their ids in the page cache under the bill field's name and locks the
 * bill, currency and company fields. beforeCalcInterest either reads those cached ids or queries
 * every qualifying bill through buildSelectBillFilter, and calcInterest then computes interest for
 * each id. The "next" operation is blocked while any of the entered bill numbers still has an
 * unaudited settle-interest bill.
 */
package kd.tmc.fbd.formplugin.suretystlint;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbd.common.enums.RevenueWayEnum;
import kd.tmc.fbd.common.helper.SuretyIntCalcHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.preint.AbstractTmcIntBillNavAddNewPlugin;
import kd.tmc.fbp.formplugin.list.preint.TmcNavAddNewBillParam;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 保函收息新增计息通知单引单插件
 */
public class SuretyBillSettleIntNavAddNewPlugin extends AbstractTmcIntBillNavAddNewPlugin
        implements BeforeF7SelectListener {

    /**
     * Key of the base-data reference inside each row of the multi-select company and currency
     * fields; it is used to pull out the ids of the selected organisations and currencies.
     */
    private static final String PROP_FBASEDATAID = "fbasedataid";
    /**
     * The model's bizdate field is the interest end date: it is the upper bound of every interest
     * calculation and the base of the date cut-off in the selection filter.
     */
    private static final String PROP_ENDINTDATE = "bizdate";

    /**
     * Routes F7 selection on the company field to this plugin and listens for clicks on the "next"
     * control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit company = this.getControl("company");
        company.addBeforeF7SelectListener(this);
        this.addClickListeners("next");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化加载传入的保函单据信息。
        initLoanBillInfo();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The bill field holds bill numbers joined with ";" (the format initLoanBillInfo writes),
        // so "B1;B2" is split into ["B1", "B2"] and matched against loanbillno on
        // fbd_surety_settleint bills that are not yet audited.
        if (operateKey.equals("next")) {
            String suretyBillNo = (String) getModel().getValue(getNavAddNewBillParam().getBillPropName());
            String[] billNos = StringUtils.split(suretyBillNo, ";");
            QFilter existFilter = new QFilter("loanbillno", "in", billNos)
                    .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
            DynamicObjectCollection settleInts
                    = QueryServiceHelper.query("fbd_surety_settleint", "billno", existFilter.toArray());
            // If any such bill exists, its numbers are listed in the tip, joined with "、", and the
            // operation is cancelled; returning before super means the parent class never handles
            // this "next".
            if (EmptyUtil.isNoEmpty(settleInts)) {
                List<String> billNo = settleInts.stream().map(d -> d.getString("billno"))
                        .collect(Collectors.toList());
                this.getView().showTipNotification(
                        ResManager.loadKDString("存在下游未完成的收益单【%s】。",
                                "SuretyBillSettleIntNavAddNewPlugin_1", "tmc-fbd-formplugin",
                                String.join("、", billNo)));
                // 存在未审核的收益单，取消后续操作
                args.setCancel(true);
                return;
            }
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A change to company or currency clears the bill field without raising another change
        // event, so bill numbers picked under the old criteria are not kept.
        switch (propName) {
            case "company":
            case "currency":
                // 清空
                TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(),
                        getNavAddNewBillParam().getBillPropName());
                break;
        }
    }

    /**
     * 计息前获取待计息的保函登记单
     * @param navAddNewBillParam 保函收益单自定义参数
     * @return 保函登记单id
     */
    @Override
    protected List<Object> beforeCalcInterest(TmcNavAddNewBillParam navAddNewBillParam) {
        String showBillPropName = navAddNewBillParam.getBillPropName();
        // The page cache entry named after the bill field ("loanbill") holds a JSON list of surety
        // bill ids, written by initLoanBillInfo when bills were passed in.
        String selectBillIds = this.getPageCache().get(showBillPropName);
        // 没有选择保函，默认计算所有保函
        List<Object> suretyBillIds;
        // With no cached selection, every surety bill matching buildSelectBillFilter is taken. The
        // query passes an empty order-by and -1 as the row limit.
        if (EmptyUtil.isEmpty(selectBillIds)) {
            // 组装过滤条件，查询所有待计息保函
            QFilter qFilter = this.buildSelectBillFilter();
            suretyBillIds = QueryServiceHelper
                    .queryPrimaryKeys(navAddNewBillParam.getBillEntityName(), qFilter.toArray(), "", -1);
        } else {
            suretyBillIds = SerializationUtils.fromJsonString(selectBillIds, List.class);
        }
        return suretyBillIds;
    }

    /**
     * 保函收账计息
     * @param navAddNewBillParam 保函收账自定义参数
     * @param suretyBillIds 待计息的保函登记单id
     * @return 计息结果
     */
    @Override
    protected Map<Object, IntBillInfo> calcInterest(TmcNavAddNewBillParam navAddNewBillParam,
                                                    List<Object> suretyBillIds) {
        Map<Object, IntBillInfo> interestMap = new HashMap<>(16);
        // Loads the full surety bills, since the begin date and the serialized result key both
        // need the whole object, not just the id.
        DynamicObject[] suretyBillList = TmcDataServiceHelper.load(suretyBillIds.toArray(),
                EntityMetadataCache.getDataEntityType(navAddNewBillParam.getBillEntityName()));
        for (DynamicObject suretyBill : suretyBillList) {
            // 获取收息开始日
            Date beginDate = SuretyIntCalcHelper.getBeginIntDate(suretyBill);
            // Every bill uses the same end date, taken from bizdate; only the begin date differs
            // from bill to bill.
            Date endDate = (Date) this.getModel().getValue(PROP_ENDINTDATE);
            IntBillInfo intBillInfo
                    = SuretyIntCalcHelper.callInt(suretyBill.getLong("id"), beginDate, endDate, true);
            // A bill is kept only if the helper returns a result with a non-empty amount, so bills
            // with nothing to collect never reach the caller.
            if (intBillInfo != null && EmptyUtil.isNoEmpty(intBillInfo.getAmount())) {
                // The map key is the bill serialized as a one-element array, so the caller
                // receives the whole surety bill data along with its interest result.
                interestMap.put(DynamicObjectSerializeUtil.serialize(new DynamicObject[] {suretyBill},
                        suretyBill.getDynamicObjectType()), intBillInfo);
            }
        }
        return interestMap;
    }


    /**
     * 返回保函收息自定义参数
     * @return 保函收息自定义参数
     */
    @Override
    protected TmcNavAddNewBillParam getNavAddNewBillParam() {
        // A new parameter object is built on every call. Several methods read the bill field name
        // from it, so "loanbill" names both the model field and the page cache key at once.
        TmcNavAddNewBillParam param = new TmcNavAddNewBillParam();
        param.setBillPropName("loanbill").setBillEntityName("fbd_suretybill");
        return param;
    }

    /**
     * 保函收账组装的条件
     * @return 保函收账条件map
     */
    @Override
    protected Map<String, Object> getNavFilterMap() {
        // Gives the parent class a snapshot of the current company, currency and end date
        // selections, plus the cached "calcIntResult" value.
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put("company", this.getModel().getValue("company"));
        valMap.put("currency", this.getModel().getValue("currency"));
        valMap.put("bizdate", this.getModel().getValue("bizdate"));
        valMap.put("calcIntResult", this.getPageCache().get("calcIntResult"));
        return valMap;
    }

    /**
     * 构建收息单据查询条件
     * @return 保函收息单据查询条件
     */
    @Override
    protected QFilter buildSelectBillFilter() {
        // 按业务状态过滤
        // 收益方式不为不收益
        List<String> bizStatus = Arrays.asList(SuretyBizStatusEnum.SURETY_DONE.getValue(),
                SuretyBizStatusEnum.SURETY_PART.getValue());
        // Only surety bills whose business status is done or partly done, and whose revenue way is
        // not "no revenue", are candidates.
        QFilter qFilter
                = new QFilter("bizstatus", "in", bizStatus);
        qFilter.and("revenueway", "!=", RevenueWayEnum.NOREVENUE.getValue());
        // 按组织过滤，未选择组织时取有权限的组织
        DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("company");
        // If the user chose companies, only those organisations are used; otherwise the filter
        // falls back to every organisation the user is authorised for.
        if (EmptyUtil.isNoEmpty(company)) {
            Set<Object> companyIds = company.stream()
                    .map(v -> v.getDynamicObject(PROP_FBASEDATAID).getPkValue()).collect(Collectors.toSet());
            qFilter.and("org", "in", companyIds);
        } else {
            qFilter.and("org", "in", getAuthOrgIds());
        }

        // 根据币别过滤
        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("currency");
        // Currency narrows the result only when something is selected; an empty selection leaves
        // every currency in.
        if (EmptyUtil.isNoEmpty(currency)) {
            Set<Long> ids = currency.stream().map(c -> c.getDynamicObject(PROP_FBASEDATAID).getLong("id"))
                    .collect(Collectors.toSet());
            qFilter.and("currency", "in", ids);
        }
        // 以结息日期计算比较日期 lastDay
        Date endIntDate = (Date) this.getModel().getValue(PROP_ENDINTDATE);
        // The cut-off date used below is computed by DateUtils.getLastDay from the end date with
        // an argument of 1.
        Date lastDay = DateUtils.getLastDay(endIntDate, 1);
        /*
          预提截止日不为空时，预提截止日 < lastDay
          预提截止日为空时，起息日 <= lastDay
         */
        QFilter beforePreIntDate = QFilter.isNotNull("endpreinstdate").and("endpreinstdate", "<", lastDay);
        QFilter afterIntDate = QFilter.isNull("endpreinstdate").and("intdate", "<=", lastDay);
        // A bill qualifies when its accrual end date is set and earlier than the cut-off, or when
        // that date is not set and its interest start date is on or before the cut-off. With
        // cut-off D, an accrual end of D-1 passes and D fails; with no accrual end, an interest
        // start of D passes.
        qFilter.and(beforePreIntDate.or(afterIntDate));

        // 排除调用方传入的已处理单据，避免重复引单
        Object loanIds = this.getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(loanIds)) {
            qFilter.and("id", "not in", loanIds);
        }

        return qFilter;
    }

    /**
     * Returns the bank organisation ids the current user is authorised for, for the form's app id
     * and the "entity" custom parameter, checked against the fixed permission item given here.
     */
    private List<Long> getAuthOrgIds() {
        // 获取拥有单据的授权权限
        String appId = this.getView().getFormShowParameter().getAppId();
        String entity = (String) this.getView().getFormShowParameter().getCustomParam("entity");
        return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                appId, entity, "47150e89000000ac");
    }

    @Override
    public String getNonIntDataTip() {
        // Tip text shown when there is no interest to collect.
        return ResManager.loadKDString("没有可收益的数据。", "SuretyBillSettleIntNavAddNewPlugin_0",
                "tmc-fbd-formplugin");
    }

    /**
     * Fills the form from surety bills that the caller serialized under the bill field name. For
     * bills B1 and B2 with ids 1 and 2, the cache gets "[1,2]" and the field gets "B1;B2". The
     * field is then locked.
     */
    private void initLoanBillInfo() {
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        String billPropName = getNavAddNewBillParam().getBillPropName();
        Object billObj = customParam.get(billPropName);
        // 传入了保函单据时，回填单据信息并锁定相关字段。
        if (EmptyUtil.isNoEmpty(billObj)) {
            Object[] suretyBills = DynamicObjectSerializeUtil.deserialize((String) billObj,
                    EntityMetadataCache.getDataEntityType("fbd_suretybill"));
            List<DynamicObject> suretyBillList = Arrays.stream(suretyBills).map(v -> (DynamicObject) v).collect(Collectors.toList());
            List<Object> billIds = suretyBillList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            this.getPageCache().put(billPropName, SerializationUtils.toJsonString(billIds));
            String billno = suretyBillList.stream().map(v -> v.getString("billno")).collect(Collectors.joining(";"));
            this.getModel().setValue(billPropName, billno);
            this.getView().setEnable(Boolean.FALSE, new String[] {billPropName});
            this.getView().updateView(billPropName);
            List<DynamicObject> currencys = suretyBillList.stream().map(row -> row.getDynamicObject("currency")).collect(Collectors.toList());
            // Currency and company are written without change events, because propertyChanged
            // would otherwise clear the bill field that was just filled.
            DynamicObjectCollection currencyColls = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "currency",
                    currencys.toArray(new DynamicObject[0]));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "currency", currencyColls);
            this.getView().setEnable(Boolean.FALSE, "currency");
            this.getView().updateView("currency");
            List<DynamicObject> orgs = suretyBillList.stream().map(row -> row.getDynamicObject("org"))
                    .filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            // Bills without an organisation are dropped; if none has one, the method returns early
            // and the company field stays editable and unset.
            if (CollectionUtils.isEmpty(orgs)) {
                return;
            }
            DynamicObjectCollection companyColls = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "company",
                    orgs.toArray(new DynamicObject[0]));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "company", companyColls);
            this.getView().setEnable(Boolean.FALSE, "company");
            this.getView().updateView("company");
        }

    }
}
