/*
 * Fills payment details on pay bills made from surety release bills, after field mapping runs. For
 * each target pay bill, afterFieldMapping sets a settlement type when the source is a
 * letter-of-credit arrival, then calls fillData. fillData reads the release bill and its surety
 * bill to pick the payer account and decide whether to fill payee fields. fillPayeeInfo then
 * chooses the payee source from the release bill's repayment bill type.
 */
package kd.tmc.fbd.formplugin.release;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyReleaseBill2PayBillConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // 目标单据实体
        String descEntity = this.getTgtMainType().getName();
        // 目标单据rows
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject payBill = dataEntity.getDataEntity();
            String sourceBillType = payBill.getString("sourcebilltype");
            if ("lc_arrival".equals(sourceBillType)){//来源为信用证到单时，设置结算方式 JSFS08
                QFilter qFilter = new QFilter("number", "=", "JSFS08");
                qFilter.and("enable", "=", "1");
                // Looks up the enabled settlement type numbered JSFS08 through the cache; if none
                // is found, settletype keeps its mapped value.
                DynamicObject settleMentType = TmcDataServiceHelper.loadSingleFromCache("bd_settlementtype",qFilter.toArray());
                if (EmptyUtil.isNoEmpty(settleMentType)){
                    payBill.set("settletype",settleMentType);
                }
            }
            //根据解保单还款单类型取付款单收款方信息
            fillData(e, dataEntity, payBill);
        }
    }

    private void fillData(AfterFieldMappingEventArgs e, ExtendedDataEntity dataEntity, DynamicObject payBill) {
        // 获取源单id-解保单id
        List<DynamicObject> srcRows = (List)dataEntity.getValue("ConvertSource");
        // Only the first source row's id is used, so the pay bill is treated as coming from one
        // release bill.
        Object srcId = e.getFldProperties().get("id").getValue(srcRows.get(0));
        DynamicObject release = QueryServiceHelper.queryOne("fbd_suretyreleasebill",
                String.join(",", "repaybillid","repaybilltype","suretybill","currency"),new QFilter[]{new QFilter("id","=",srcId)});
        DynamicObject suretyBill = TmcDataServiceHelper.loadSingle("fbd_suretybill",
                String.join(",", "finaccount","isfinaccountfrozen","settleaccount"),new QFilter[]{new QFilter("id","=",release.getLong("suretybill"))});
        // 未启用冻结户，直接使用结算账户处理
        if (!suretyBill.getBoolean("isfinaccountfrozen")){
            // When the surety bill has no settlement account, payee fields are left as mapped and
            // nothing else is changed.
            if(EmptyUtil.isNoEmpty(suretyBill.getDynamicObject("settleaccount"))){
                fillPayeeInfo(payBill, release);
            }
        }else {
            // 启用冻结户
            payBill.set("payeracctbank",suretyBill.getDynamicObject("finaccount"));
            fillPayeeInfo(payBill, release);
        }

    }

    private void fillPayeeInfo(DynamicObject payBill, DynamicObject release) {
        String repayBillType = release.getString("repaybilltype");
        // Maps lc_arrival to letter-of-credit data, leaves cfm_repaymentbill untouched, and treats
        // every other value as a payable note id.
        switch (repayBillType){
            case "lc_arrival":
                //信用证到单
                dealLcArrivalBill(payBill, release);
                break;
            case "cfm_repaymentbill":
                //还款单,无需处理
                break;
            default:
                //应付票据
                dealCdmPayableBill(payBill, release);
                break;
        }
    }

    private static void dealCdmPayableBill(DynamicObject payBill, DynamicObject release) {
        DynamicObject cdmPayableBill = QueryServiceHelper.queryOne("cdm_payablebill",
                "receiveraccount,receivername,receiverbank.name",new QFilter[]{new QFilter("id","=",release.getLong("repaybillid"))});
        // If no payable note matches repaybillid, the payee fields keep their mapped values.
        if (EmptyUtil.isNoEmpty(cdmPayableBill)){
            payBill.set("payeebanknum",cdmPayableBill.getString("receiveraccount"));
            payBill.set("payeename",cdmPayableBill.getString("receivername"));
            payBill.set("payeebankname",cdmPayableBill.getString("receiverbank.name"));
        }
    }

    private static void dealLcArrivalBill(DynamicObject payBill, DynamicObject release) {
        // 取收款方信息
        DynamicObject lcArrival = QueryServiceHelper.queryOne("lc_arrival",
                "benefiter,benefiterother",new QFilter[]{new QFilter("id","=",release.getLong("repaybillid"))});
        if (EmptyUtil.isNoEmpty(lcArrival)){
            // Only the beneficiary name is taken from the arrival, so the bank number and bank
            // name are cleared rather than left from mapping.
            payBill.set("payeebanknum",null);
            payBill.set("payeename",lcArrival.getString("benefiterother"));
            payBill.set("payeebankname",null);
        }
    }

}
