/*
 * Handles the counterparty list. The showform operation opens the tbd_counterparty_imp dialog, and
 * closedCallBack saves any objects that dialog returns and then refreshes the list. The copy
 * operation is cancelled unless exactly one distinct record is selected and that record's source
 * is not import.
 */
package kd.tmc.fbd.formplugin.counterparty;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易对手列表插件
 */
public class CounterpartyList extends AbstractListPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof AbstractOperate) {
			AbstractOperate op = (AbstractOperate) source;
			switch(op.getOperateKey()){
				// Opening the dialog does not cancel the showform operation itself.
				case "showform":
					showFormOperate(); break;
				case "copy":
					checkCanCopy(args);
				default:break;
			}
		}
	}

	/**
	 * 打开导入表单
	 */
	private void showFormOperate() {
		String formId = "tbd_counterparty_imp";
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, formId));
		this.getView().showForm(showParameter);
	}

	/**
	 * 复制前的校验
	 * @param args 事件
	 */
	private void checkCanCopy(BeforeDoOperationEventArgs args) {
		// A null result covers both no selection and several records. getSelectedId has already
		// shown the matching tip.
		Long selPkID = getSelectedId();
		if (selPkID == null) {
			// 终止操作
			args.setCancel(true);
			return;
		}
		//查询选中的交易对手信息
		DynamicObject counterParty = BusinessDataServiceHelper.loadSingleFromCache(selPkID, "tbd_counterparty","source");
		//来源为数据同步的数据不允许复制
		if("import".equals(counterParty.getString("source"))){
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("来源为数据同步的数据不允许复制操作。",
					"CounterpartyList_1", "tmc-fbd-formplugin", new Object[0]));
		}
	}

	/**
	 * 弹窗关闭回调事件
	 * @param event 事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String action = event.getActionId();
		if (StringUtils.equals(action, "tbd_counterparty_imp")) {
			// The return data is expected to be a list of counterparty objects. A null or empty
			// list saves nothing.
			List<DynamicObject> lst = (List<DynamicObject>)event.getReturnData();
			if(lst == null || lst.size() <= 0){return;}
			DynamicObject[] dataEntities = new DynamicObject[lst.size()];
			for (int i = 0; i < lst.size(); i++) {
				dataEntities[i] = lst.get(i);
			}
			if (EmptyUtil.isNoEmpty(dataEntities)) {
				// The objects are saved as returned. Updated rows and new rows go through the same
				// save call, and the list is refreshed only afterwards.
				TmcDataServiceHelper.save(dataEntities);
				//刷新一下界面
				this.getView().invokeOperation("refresh");
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("同步交易对手成功。", "CounterpartyList_0", "tmc-fbd-formplugin", new Object[0]));
			}
		}

	}

	/**
	 *  获取列表选中记录的ID,并做简单的判断
	 *  1.选多条，将提示只能选中一条数据
	 *  2.未选中数据，将提示请选中一条数据
	 */
	protected Long getSelectedId() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows.size() <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"CounterpartyList_2", "tmc-fbd-formplugin", new Object[0]));
			return null;
		} else {
			// Counting distinct keys means several selected rows with the same primary key still
			// count as one. For example, two rows both keyed 5 leave a set of size 1, and 5 is
			// returned.
			Set<Long> idSet = new HashSet(selectedRows.size());
			for(int i = 0; i < selectedRows.size(); ++i) {
				idSet.add((Long)selectedRows.get(i).getPrimaryKeyValue());
			}
			if (idSet.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理。",
						"CounterpartyList_3", "tmc-fbd-formplugin", new Object[0]));
				return null;
			} else {
				// With one distinct key, the key of the first selected row is the answer.
				return (Long)selectedRows.get(0).getPrimaryKeyValue();
			}
		}
	}

}
