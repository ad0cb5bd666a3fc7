/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.formplugin.list.preint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Base of the interest wizards. On the operation "next" it takes the bills of
 * {@link #beforeCalcInterest}, calculates them with {@link #calcInterest}, keeps the result as
 * JSON in the page cache under "calcIntResult" and returns {@link #getNavFilterMap()} to the
 * caller as a JSONObject (base data as ids, dates as milliseconds), then closes; with no result it
 * shows {@link #getNonIntDataTip()} instead. The company picker offers the user's authorised fund
 * organisations; a new company or currency drops the chosen bills' cached ids.
 */
public abstract class AbstractTmcIntBillNavAddNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String OP_NEXT = "next";
    private static final String CALC_RESULT = "calcIntResult";
    private static final String PERM_VIEW = "47150e89000000ac";

    protected abstract TmcNavAddNewBillParam getNavAddNewBillParam();

    /** Ids of the bills to calculate. */
    protected abstract List<Object> beforeCalcInterest(TmcNavAddNewBillParam navAddNewBillParam);

    /** Interest result by bill key; bills without a result are left out. */
    protected abstract Map<Object, IntBillInfo> calcInterest(TmcNavAddNewBillParam navAddNewBillParam,
                                                             List<Object> billIds);

    /** What the wizard returns to its caller. */
    protected abstract Map<String, Object> getNavFilterMap();

    /** Filter of the bills that may be calculated. */
    protected abstract QFilter buildSelectBillFilter();

    /** Tip shown when nothing was calculated. */
    protected abstract String getNonIntDataTip();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!OP_NEXT.equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            return;
        }
        TmcNavAddNewBillParam param = getNavAddNewBillParam();
        List<Object> billIds = beforeCalcInterest(param);
        Map<Object, IntBillInfo> result = EmptyUtil.isEmpty(billIds) ? null : calcInterest(param, billIds);
        if (EmptyUtil.isEmpty(result)) {
            args.setCancel(true);
            getView().showTipNotification(getNonIntDataTip());
            return;
        }
        getPageCache().put(CALC_RESULT, JSON.toJSONString(result));
        JSONObject returnData = new JSONObject();
        for (Map.Entry<String, Object> entry : getNavFilterMap().entrySet()) {
            returnData.put(entry.getKey(), toPlain(entry.getValue()));
        }
        getView().returnDataToParent(returnData);
        getView().close();
    }

    /** A new company or currency drops the bill ids cached for the bills chosen under the old ones. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("company".equals(name) || "currency".equals(name)) {
            getPageCache().put(getNavAddNewBillParam().getBillPropName(), null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("company".equals(evt.getProperty().getName())) {
            String entity = (String) getView().getFormShowParameter().getCustomParam("entity");
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                    getView().getFormShowParameter().getAppId(), entity, PERM_VIEW);
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", orgIds));
        }
    }

    /** Base data as its id, multi-select or entry rows as a list, dates as milliseconds. */
    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            if (obj.containsProperty("fbasedataid")) {
                return toPlain(obj.get("fbasedataid"));
            }
            return obj.getPkValue();
        }
        if (value instanceof Collection) {
            List<Object> values = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                values.add(toPlain(item));
            }
            return values;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }
}
