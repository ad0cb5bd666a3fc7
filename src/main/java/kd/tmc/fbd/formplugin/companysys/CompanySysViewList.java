/*
 * Manages the list of company-system view records: it opens the add/edit, append-authorization and
 * remove-authorization dialogs and reacts to each one closing. closedCallBack tells the dialogs
 * apart by the action id that was attached when each was opened. Deleting is a two-step path.
 * beforeItemClick blocks enabled views and cancels the built-in delete when authorization rows
 * exist, and confirmCallBack then deletes those rows and the views in one transaction once the
 * user confirms. The authorization dialogs open only after their operation succeeds, and only when
 * every selected view has the AUTH scope.
 */
package kd.tmc.fbd.formplugin.companysys;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbd.common.helper.CompanySysViewHelper;
import kd.tmc.fbp.common.enums.CompanySysAuthScopeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 资金组织视图列表插件<br>
 * 功能：<br>
 * 1.新增及在表单操作成功后，刷新列表<br>
 * 2.删除前校验启用状态及授权记录<br>
 * 3.追加授权、反分配<br>
 * <br>
 * 主要方法入口：<br>
 * 新增/修改：{@link CompanySysViewList#closedCallBack(ClosedCallBackEvent)}<br>
 * 删除：{@link CompanySysViewList#beforeItemClick(BeforeItemClickEvent)} <br>
 * <br>
 * 页面：<br>
 * 资金组织视图单据视图：fbd_companysysviewsch 
 * <br>
 */
public class CompanySysViewList extends AbstractTmcListPlugin {
	
    private static final String ADDNEW = "addnew";    
    private static final String BTN_DEL = "tbldel";
    private static final String KEY_AUTHAPPEND = "authappend";	
	private static final String KEY_DISAUTH = "disauth";

    private static final String COMPANY_VIEW_DIS_AUTH = "fbd_companysysviewdisauth";
	private static final String COMPANY_VIEW_AUTH_APPEND = "fbd_companyviewauthappend";

    private static final String CALL_BACK_DELETE_AUTH = "callBackDeleteAuth";

    /**
     * Only the fbd_companysysviewsch bill form gets the ADDNEW callback, so closedCallBack handles
     * a save result only from that form.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 新增时跳转
        FormShowParameter showParameter = e.getParameter().getShowParameter();
        if ("fbd_companysysviewsch".equals(showParameter.getFormId())) {
            showParameter.setCloseCallBack(new CloseCallBack(this, ADDNEW));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The bill form returns a Boolean. True shows success and reloads the list, false shows an
        // error, and null return data shows nothing.
        if (ADDNEW.equals(actionId)) {
            if (isReturnTrue(closedCallBackEvent)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CompanySysViewList_0", "tmc-fbd-formplugin", new Object[0]));
                billListRefresh();
            } else if (isReturnFalse(closedCallBackEvent)) { // 从表单页保存时调用
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "CompanySysViewList_6", "tmc-fbd-formplugin", new Object[0]));
            }
        } else if (COMPANY_VIEW_DIS_AUTH.equals(actionId)) {
            if (isReturnTrue(closedCallBackEvent)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("反分配成功。", "CompanySysViewList_3", "tmc-fbd-formplugin", new Object[0]));
                billListRefresh();
            }
        } else if (COMPANY_VIEW_AUTH_APPEND.equals(actionId)) {
            // The dialog returns an Object[] holding user ids at index 0 and role ids at index 1.
            // The views to update are read from the list selection when the dialog closes, not
            // when it opened. Authorization is appended first, and then the views are stamped with
            // the current user id.
            if (Objects.nonNull(closedCallBackEvent.getReturnData())) {
                Object[] data = (Object[]) closedCallBackEvent.getReturnData();
                List<Long> userIds = (List<Long>) data[0];
                List<String> roleIds = (List<String>) data[1];
                List<Long> selectedIdList = getSelectedIdList();
                CompanySysViewHelper.appendCompanySysViewAuth(selectedIdList, userIds, roleIds);
                CompanySysViewHelper.modifyCompanyView(selectedIdList, RequestContext.get().getCurrUserId());
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CompanySysViewList_0", "tmc-fbd-formplugin", new Object[0]));
                billListRefresh();
            }
        }
    }

    /**
     * Null return data gives false. Return data that is not a Boolean would fail the cast.
     */
    private boolean isReturnTrue(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        return Objects.nonNull(returnData) && (Boolean) returnData;
    }

    /**
     * Null makes both this and isReturnTrue false, so callers see three outcomes: true, false and
     * no answer.
     */
    private boolean isReturnFalse(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        return Objects.nonNull(returnData) && !(Boolean) returnData;
    }

    private void billListRefresh() {
        BillList billlist = this.getView().getControl("billlistap");
        billlist.refreshData();
    }

    /**
     * @desc 规则说明:只有"删除"操作受此规则影响<br>被启用的资金组织视图不能删除<br>存在授权记录的需确认后删除
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (BTN_DEL.equals(evt.getItemKey())) {
            BillList billList = this.getControl("billlistap");
            // Primary keys of all selected rows. The checks below look at the whole selection at
            // once, not row by row.
            List<Object> selectedIdList = billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            boolean hasEnable = TmcDataServiceHelper.exists("fbd_companysysviewsch", 
            		new QFilter[]{new QFilter("id", "in", selectedIdList), new QFilter("enable", "=", "1")});
            // One enabled view among the selection is enough to cancel the delete for every
            // selected row.
            if (hasEnable) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已经启用，不能删除。", "CompanySysViewList_11", "tmc-fbd-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            boolean exists = TmcDataServiceHelper.exists("fbd_companysysauth",
            		new QFilter[]{new QFilter("companysysview", "in", selectedIdList)});
            // The built-in delete is cancelled here. The actual deletion runs in confirmCallBack
            // only if the user confirms the prompt, and views with no authorization rows pass
            // through to the normal delete.
            if (exists) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALL_BACK_DELETE_AUTH, this);
                this.getView().showConfirm(ResManager.loadKDString("该资金组织视图下存在授权记录，是否确认删除？", "CompanySysViewList_4",
                		"tmc-fbd-formplugin",new Object[0]), 
                		MessageBoxOptions.OKCancel, confirmCallBacks);
                evt.setCancel(true);
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    	// Dialogs open only after the operation has reported success. Any other operation key is
    	// ignored.
    	if(Objects.nonNull(e.getOperationResult()) && e.getOperationResult().isSuccess()) {
            // 操作名称
            String operateKey = e.getOperateKey();
            switch (operateKey) {
            	case KEY_DISAUTH:
            		showDisAuthForm(getSelectedIdList());
            		break;
            	case KEY_AUTHAPPEND:
                	showAppendAuthForm(getSelectedIdList());
                	break;
				default:
					break;
            }
    	}
    }

	/**
	 * The method stops on an empty selection or on any selected view outside the AUTH scope. In
	 * that case checkViewAuthScope has already shown the tip.
	 */
	private void showAppendAuthForm(List<Long> authList) {
		if(CollectionUtils.isEmpty(authList) || checkViewAuthScope(authList)) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(COMPANY_VIEW_AUTH_APPEND);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, COMPANY_VIEW_AUTH_APPEND));
		this.getView().showForm(showParameter);
	}
    
	private void showDisAuthForm(List<Long> disList) {
		if(CollectionUtils.isEmpty(disList) || checkViewAuthScope(disList)) {
			return;
		}
		// The dialog lists the authorization rows of the selected views, excluding rows whose
		// defaultuser is N. The same empty-selection and scope checks guard this method as the
		// append dialog.
		QFilter selectFilter = new QFilter("companysysview", "in", disList);
		QFilter normalFilter = new QFilter("defaultuser","=","N");
		ListShowParameter listParameter = ShowFormHelper.createShowListForm(COMPANY_VIEW_DIS_AUTH,true);
		listParameter.setShowTitle(true);
		listParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(selectFilter,normalFilter), "companysysview"));
		listParameter.setCaption(ResManager.loadKDString("反分配",
				"CompanySysViewList_2", "tmc-fbd-formplugin", new Object[0]));
		listParameter.setCloseCallBack(new CloseCallBack(this, COMPANY_VIEW_DIS_AUTH));
		this.getView().showForm(listParameter);
	}
	
	/**
	 * A true result means the action is blocked. For example, if two views are selected and one
	 * has the AUTH scope and the other does not, the exists query matches the second view, so the
	 * method shows the tip and returns true.
	 */
	private boolean checkViewAuthScope(List<Long> selectedIdList) {
		boolean exists = TmcDataServiceHelper.exists("fbd_companysysviewsch", 
            		new QFilter[]{new QFilter("id", "in", selectedIdList), 
            				new QFilter("scope", "!=", CompanySysAuthScopeEnum.AUTH.getValue())});
		if(exists) {
			this.getView().showTipNotification(ResManager.loadKDString("只有权限范围为“权限分配”的资金组织视图允许操作，请检查。",
                    "CompanySysViewList_1", "tmc-fbd-formplugin", new Object[0]));		
		}
		return exists;
	}
	
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only the delete-authorization prompt is handled, and it proceeds only when the result
        // value equals MessageBoxResult.Yes.
        if(e.getCallBackId().equals(CALL_BACK_DELETE_AUTH)){
            int result = e.getResult().getValue();
            if(result == MessageBoxResult.Yes.getValue()) {
                // The selection is read again when the prompt closes, and this list drives both
                // deletes.
                List<Long> selectedIdList = getSelectedIdList();
                // Auth records are deleted before the views are deleted through the regular
                // operation, in one transaction: a failed view delete puts them back and its error
                // is shown.
                try (TXHandle tx = TX.required()) {
                    try {
                        DeleteServiceHelper.delete("fbd_companysysauth",
                                new QFilter[]{new QFilter("companysysview", "in", selectedIdList)});
                        OperationResult res = TmcOperateServiceHelper.execOperate("delete", "fbd_companysysviewsch",
                                selectedIdList.toArray(),OperateOption.create(),true);
                        if(res.isSuccess()){
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CompanySysViewList_5", 
                                    "tmc-fbd-formplugin", new Object[0]));
                            // The list is refreshed through the refresh operation only after a
                            // successful view delete.
                            this.getView().invokeOperation("refresh");
                        }
                    } catch (RuntimeException ex) {
                        tx.markRollback();
                        throw ex;
                    }
                }
            }
        }
    }
}
