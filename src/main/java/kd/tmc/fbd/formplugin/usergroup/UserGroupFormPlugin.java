/*
 * Form logic for a user group bill. Before saving, it rejects repeated applicable funding
 * organisations. After binding, it locks group type and number in edit mode, strips "%" from the
 * group type, and hides editing controls from users without edit rights. Clicking the add-user
 * image or button opens a modal multi-select list of enabled users; its close callback works out
 * which chosen users are new, merges them with the existing rows, sorts everything by name and
 * rebuilds the user entry.
 */
package kd.tmc.fbd.formplugin.usergroup;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.common.PermissionHelper;

/**
 * Plain clicks are received through ClickListener, and toolbar item clicks through
 * beforeItemClick.
 */
public class UserGroupFormPlugin extends AbstractBillPlugIn implements ClickListener{
	//重写单据界面的beforeItemClick事件，由于可以添加相同的适用组织，因此需要添加判重保存逻辑。
	public void beforeItemClick(BeforeItemClickEvent evt){
		super.beforeItemClick(evt);
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// Only the save toolbar item is checked. Rows with no organisation are skipped, and the
		// first organisation id that occurs again stops the save. With rows for orgs 10, 20 and
		// 10, the third row fails to enter the set, so the tip names that org and the save is
		// cancelled.
		if ("bar_save".equals(itemKey)) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity1");
			Set<Long> orgSet = new HashSet<>();
			for (DynamicObject entry : entryEntity) {
				DynamicObject org = entry.getDynamicObject("applyorgid");
				Long pkValue = org == null ? null : (Long) org.getPkValue();
				if (pkValue != null && !orgSet.add(pkValue)) {
					this.getView().showTipNotification(ResManager.loadKDString("请勿重复添加适用的资金组织:%s。",
							"UserGroupFormPlugin_0", "tmc-fbp-formplugin", org.get("name").toString()));
					evt.setCancel(true);
					return;
				}
			}
		}
	}
	
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Group type and number stay editable in every status except EDIT, so once they exist they
		// cannot be changed through this form.
		this.getView().setEnable(!OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()), "grouptype");
		this.getView().setEnable(!OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()), "number");
		final Object grouptype = this.getModel().getValue("grouptype");
		// Every "%" is removed from a non-empty group type before display, so "%A%" becomes "A".
		if(grouptype!=null && !"".equals(grouptype)){
			final String oldgrouptype = grouptype.toString();
			String newgrouptype = oldgrouptype.replace("%", "");
			this.getModel().setValue("grouptype", newgrouptype);
		}
		
		setVisibleFromPermission();
	}
	
	/**
	 * Checks the current organisation's edit right on fbd_usergroup within the form's app. Only in
	 * VIEW or EDIT status without that right are the toolbars, save button and card row hidden and
	 * name and description disabled; ADDNEW status is never restricted here.
	 */
	private void setVisibleFromPermission() {
		long orgId = RequestContext.get().getOrgId();
		String appId = this.getView().getFormShowParameter().getAppId();
		boolean hasEditRight = PermissionHelper.hasEditRight(orgId, "fbd_usergroup", appId);
		if ((OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus()) || OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()))
				&& !hasEditRight) {
			this.getView()
			.setVisible(false, new String[] {"advconbaritemap", "advconbaritemap1", "bar_save","cardentryfixrowap"});
			this.getView().setEnable(false, new String[] { "name", "description" });
		}
	}
	
	public void initialize() {
		// Registers the toolbar and the controls whose clicks arrive in click.
		this.addItemClickListeners("advcontoolbarap");
		// 添加用户卡片
		this.addClickListeners("imageap");
		this.addClickListeners("usercard_add");
		this.addClickListeners("cardentryflexpanelap51");
	}

	// 权限用户管理
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// The image and the add button both open the user picker; the key comparison ignores case.
		if ("imageap".equalsIgnoreCase(key) || "usercard_add".equalsIgnoreCase(key)) {
			userCardAdd();
		}
	}

	// 添加用户卡片。
	private void userCardAdd() {
		// Opens bos_user in the bos_listf7 lookup as a 960x580 modal, multi-select and isolated by
		// organisation. The close callback's action id "usercard_add" must match the check in
		// closedCallBack.
		ListShowParameter para = new ListShowParameter();
		para.setHasRight(true);
		para.setLookUp(true);
		para.setBillFormId("bos_user");
		para.setFormId("bos_listf7");

		StyleCss css = new StyleCss();
		css.setWidth("960");
		css.setHeight("580");
		para.getOpenStyle().setInlineStyleCss(css);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setMultiSelect(true);
		para.setShowUsed(true);
		para.setShowTitle(false);
		para.setStatus(OperationStatus.ADDNEW);

		// 显示快捷过滤
		para.setShowQuickFilter(true);
		// 只显示启用的用户
		ListFilterParameter filterParam = new ListFilterParameter();
		// Only users whose enable field equals "1" are offered for selection.
		filterParam.getQFilters().add(new QFilter("enable", "=", "1"));
		 para.setListFilterParameter(filterParam);
		// 过滤资金组织
		para.setIsolationOrg(true);
		para.setCloseCallBack(new CloseCallBack(this, "usercard_add"));
		this.getView().showForm(para);
	}

	// 回调创建用户卡片，插入用户信息
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// No return data means the picker was closed without a selection.
		if (e.getReturnData() == null) {
			return;
		}
		if (e.getActionId().equals("usercard_add")) {
			final Object[] pk = getSelectedEntryPK(e);
			// 已选用户的信息
			final List<Map<String,Object>> mapObjects = getDptNameCollectionByUseridArr(pk);
			final List<Map<String,Object>> userExistInfo = getUserMap();
			boolean isUserMapNull = userExistInfo == null || userExistInfo.size() == 0;
			final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

			List<Long> idArr = new ArrayList<Long>();
			// A chosen user counts as already present only when the existing rows contain a map
			// with the same id, name and department. So the same user under a different main
			// department is added again as another row.
			for (Map<String, Object> entry : mapObjects) {
				// 新的用户对象
				final Map<String, Object> cacheMap = new HashMap<String, Object>();
				cacheMap.put("id", entry.get("id"));
				cacheMap.put("name", entry.get("name"));
				cacheMap.put("dpt", entry.get("dpt"));
				boolean isExists = false;
				if (!isUserMapNull) {
					// 基础类型重写 equals() 方法了
					isExists = userExistInfo.contains(cacheMap);
				}

				if (!isExists) {
					idArr.add((Long) entry.get("id"));
				}
			}
			if (idArr.size() > 0) {
				// Users are queried a second time for just the new ids; the result is null when
				// the query finds none of them, and then nothing changes.
				final List<Map<String, Object>> userInfo = getDptNameCollectionByUseridArr(idArr);
				if (userInfo!=null) {
					final List<Map<String, Object>> userAllInfo = sortAllUserInfo(userExistInfo, userInfo);

					// 清空数据
					model.deleteEntryData("entryentity");
					model.beginInit();
					TableValueSetter vs = new TableValueSetter();
					vs.addField("userfield");
					vs.addField("dptname");
					for (Map<String, Object> userMap : userAllInfo) {
						vs.addRow(new Object[] { userMap.get("id"), userMap.get("dpt")});
					}
					model.batchCreateNewEntryRow("entryentity", vs);
					model.endInit();
					this.getView().updateView("entryentity");
				}
			}
		}

	}
	
	/*
	 * 合并已有用户与新增用户，并按名称排序
	 */
	private  List<Map<String, Object>> sortAllUserInfo(final List<Map<String,Object>> userExistInfo, final List<Map<String,Object>> userInfo ){
		// Existing users are appended to the new-user list that was passed in, which is then
		// sorted in place and returned.
		if (userExistInfo!= null) {
			for (Map<String, Object> map : userExistInfo) {
				userInfo.add(map);
			}
		}
		listSort(userInfo);
		return userInfo;
	}
	
	/**
	 * Converts the picker's primary keys to a Long list. getSelectedEntryPK leaves a null slot
	 * wherever a row had a blank key.
	 */
	private  List<Map<String, Object>> getDptNameCollectionByUseridArr(Object[] idArrs){
		int size = idArrs.length;
		List<Long> idArr = new ArrayList<Long>(size);
		for (int i = 0; i < size; i++) {
			idArr.add((Long) idArrs[i]);
		}
		return getDptNameCollectionByUseridArr(idArr);
	}
	
	private  List<Map<String, Object>> getDptNameCollectionByUseridArr(List<Long> idArr){
		final List<Long> idArrDis = new ArrayList<Long>();
		final List<Map<String,Object>> userInfo = new ArrayList<Map<String,Object>>();
		// Removes repeated ids while keeping their first-seen order, so each user is queried once.
		for (Long i : idArr) {
			if (!idArrDis.contains(i)) {
				idArrDis.add(i);
			}
		}
		String selectField = "id,entryentity.dpt,entryentity.ispartjob,name";
		QFilter idFilter = new QFilter("id", "in", idArrDis);
		// The query returns one row per department entry of each user. Rows for part-time posts
		// are skipped, so a user adds one map for each non-part-time department entry.
		final DynamicObjectCollection collection = QueryServiceHelper.query("fbd.UserGroupFormPlugin.getDptNameByUserid", "bos_user", selectField, new QFilter[] { idFilter }, "");
		// Returns null when no user is found at all, but an empty list when every row found was a
		// part-time post.
		if (collection.size()==0) {
			return null;
		}
		for (DynamicObject userObj : collection) {
			Map<String, Object> userDpt = new HashMap<String, Object>();
			// 获取部门信息
			final boolean ispartjob = userObj.getBoolean("entryentity.ispartjob");
			final String name = userObj.getString("name");
			// 兼岗的部门记录过滤掉
			Long dpt = 0L;
			if (!ispartjob) {
				dpt = (Long) userObj.get("entryentity.dpt");
				userDpt.put("id", userObj.get("id"));
				userDpt.put("dpt", dpt);
				userDpt.put("name", name);
			}else {
				continue;
			}
			userInfo.add(userDpt);
		}
		return userInfo;
	}

	/**
	 * The array has one slot per selected row; slots stay null when a row's primary key is blank.
	 */
	private  Object[] getSelectedEntryPK(ClosedCallBackEvent e) {
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
		Object[] pk = new Object[returnData.size()];
		for (int i = 0; i < returnData.size(); i++) {
			ListSelectedRow listSelectedRow = returnData.get(i);
			if (!StringUtils.isBlank(listSelectedRow.getPrimaryKeyValue())) {
				pk[i] = listSelectedRow.getPrimaryKeyValue();
			}
		}
		return pk;
	}
	
	/*
	 * 获取已插入的用户信息
	 */
	private  List<Map<String, Object>> getUserMap(){
		// Returns null when the entry is empty. Otherwise each row becomes a map with the same id,
		// dpt and name keys built for queried users, so List.contains in closedCallBack compares
		// like with like.
		DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
		if (collection.size() == 0) {
			return null;
		}
		final  List<Map<String, Object>> userExistInfo = new ArrayList<Map<String, Object>>();
		for (DynamicObject obj : collection) {
			Map<String, Object> userMap = new HashMap<String, Object>();
			DynamicObject dynamicObject = (DynamicObject) obj.get("userfield");
			// The department is read from the row's dptname_id value, and the id and name come
			// from the referenced user object.
			Long dptId = obj.getLong("dptname_id");
			Long id = dynamicObject.getLong("id");
			String name = dynamicObject.getString("name");
			userMap.put("id", id);
			userMap.put("dpt", dptId);
			userMap.put("name", name);
			userExistInfo.add(userMap);
		}
		return userExistInfo;
	}
	
	/**
	 * Sorts the list in place by the "name" value, using a Collator for Locale.CHINA, so Chinese
	 * names follow that locale's collation order rather than raw character codes.
	 */
	public static void listSort(List<Map<String, Object>> resultList) {
		Collections.sort(resultList, new Comparator<Map<String, Object>>() {

			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				String one = (String) o1.get("name");// name是Map中的一个键
				String two = (String) o2.get("name");
				// A new Collator instance is obtained for each comparison.
				Collator instance = Collator.getInstance(Locale.CHINA);
				return instance.compare(one, two);
			}
		});
	}

	
}
