/*
 * Builds counterparty objects from the customers, suppliers and internal units picked in three
 * multi-select fields once the confirm operation succeeds. For each type, setCounterPartyDataInfo
 * finds the counterparties already linked to the picked records and copies the current number and
 * name onto them. Records without a counterparty get a new object. The combined list is returned
 * to the parent view without saving, and the dialog closes.
 */
package kd.tmc.fbd.formplugin.counterparty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbd.common.enums.PartyTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易对手导入表单插件
 */
public class CounterpartyImportEdit extends AbstractFormPlugin {

    /**
     * 操作执行后事件
     * @param event
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        OperationResult opResult = event.getOperationResult();
        // Nothing is built unless the operation is confirm and it succeeded.
        if("confirm".equals(operateKey) && opResult.isSuccess()){
            //获取数据模型
            IDataModel model = this.getModel();
            // One list collects all three types, in the order customer, supplier, internal unit.
            List<DynamicObject> lst = new ArrayList<>();

            DynamicObjectCollection customerColl = (DynamicObjectCollection)model.getValue("customer");
            //处理客户类型的交易对手数据
            this.setCounterPartyDataInfo(lst, customerColl, PartyTypeEnum.bd_customer.getValue());

            DynamicObjectCollection supplierColl = (DynamicObjectCollection)model.getValue("supplier");
            //处理供应商类型的交易对手数据
            this.setCounterPartyDataInfo(lst, supplierColl, PartyTypeEnum.bd_supplier.getValue());

            DynamicObjectCollection finorginfoColl = (DynamicObjectCollection)model.getValue("finorginfo");
            //处理内部单位类型的交易对手数据
            this.setCounterPartyDataInfo(lst, finorginfoColl, PartyTypeEnum.bd_finorginfo.getValue());

            //关闭表单并返回交易对手数据
            this.getView().returnDataToParent(lst);
            this.getView().close();
        }
    }

    /**
     * 处理相关类型对手方数据
     */
    private void setCounterPartyDataInfo(List<DynamicObject> lst, DynamicObjectCollection collection, String partyType){
        // A null or empty field adds nothing for that type.
        if (EmptyUtil.isEmpty(collection)) { return; }
        // Each row's fbasedataid is the referenced base record. Its id is matched against the
        // counterparty party field.
        List<Long> ids = collection.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("party", "in", ids);
        qFilter.and("partytype","=",partyType);
        // This first query loads only ids. The full counterparty objects are loaded afterwards so
        // their fields can be changed and saved by the caller.
        DynamicObject[] countParties = TmcDataServiceHelper.load("tbd_counterparty", "id", qFilter.toArray());
        Map<String,List<DynamicObject>> map = new HashMap<>();
        if(countParties != null && countParties.length > 0){
            //已存在的交易对手信息
            Object[] counterPartyIds = Arrays.stream(countParties).map(e -> e.getLong("id")).toArray();
            DynamicObject[] counterPartys = TmcDataServiceHelper.load(counterPartyIds, MetadataServiceHelper.getDataEntityType("tbd_counterparty"));
            // The map is keyed by party id as a string, to match info.getString("id") below. One
            // party may map to several counterparties.
            map = Arrays.stream(counterPartys).collect(Collectors.groupingBy((k) -> k.getDynamicObject("party").getString("id")));
        }
        for (DynamicObject collectionRow : collection) {
            DynamicObject info = collectionRow.getDynamicObject("fbasedataid");
            //判断是否包含交易对手信息，包含，更新，否则，插入
            if (map.containsKey(info.getString("id"))) {
                List<DynamicObject> counterPartys = map.get(info.getString("id"));
                for(DynamicObject party : counterPartys){
                    party.set("number", info.getString("number"));
                    party.set("name", info.getString("name"));
                    lst.add(party);
                }
            } else {
                DynamicObject counterParty = TmcDataServiceHelper.newDynamicObject("tbd_counterparty");
                counterParty.set("number", info.getString("number"));
                counterParty.set("name", info.getString("name"));
                counterParty.set("partytype", partyType);
                // New rows start with status C and enabled, and are marked with source import.
                // CounterpartyList refuses to copy rows with that source.
                counterParty.set("status", "C");
                counterParty.set("creator", RequestContext.get().getCurrUserId());
                counterParty.set("enable", 1);
                counterParty.set("createtime",DateUtils.getCurrentTime());
                //如果为内部单位，交易对手的组织为用户所属的组织
                if(PartyTypeEnum.bd_finorginfo.getValue().equals(partyType)){
                    long userOrgId =  RequestContext.get().getOrgId();
                    DynamicObject orgInfo = TmcDataServiceHelper.loadSingleFromCache(userOrgId, "bos_org");
                    counterParty.set("org", orgInfo);
                }else {
                    counterParty.set("org",info.getDynamicObject("org"));
                }
                counterParty.set("party",info.getLong("id"));
                counterParty.set("source","import");
                lst.add(counterParty);
            }
        }
    }
}
