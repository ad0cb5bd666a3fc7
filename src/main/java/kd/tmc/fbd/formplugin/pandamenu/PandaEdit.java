/*
 * Edits a menu configuration with two entries: "menuentry" holds components picked from a material
 * lookup, and "schemeentry" holds per-bill control rows. Field changes fill in names, switch
 * required flags, rebuild combo items or reset an entry. Clicks open modal dialogs: a condition
 * editor, a field-tree picker and an operation picker. Each dialog's result comes back through
 * closedCallBack under the action id it was opened with. The page cache links the steps:
 * "billcheck" plus a row index holds that row's operation map as JSON, and BILL_CHECK_FIELD_CACHE
 * holds the leaf ids written just before the field picker opens.
 */
package kd.tmc.fbd.formplugin.pandamenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbd.common.enums.PandaPropEnum;
import kd.tmc.fbd.common.enums.PandaSchemeControlEnum;
import kd.tmc.fbd.common.enums.PandaTypeEnum;
import kd.tmc.fbd.common.helper.PandaHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Acts both as the form plugin and as the F7 listener for the material lookup, so one instance
 * handles field events, clicks, dialog callbacks and lookup filtering.
 */
public class PandaEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Operation types kept when a bill entity's operations are listed in setComboEditOppItemList;
     * an operation of any other type never reaches the operation picker.
     */
    private static final List<String> PANDA_OP_LIST = Arrays.asList("save", "submit", "audit", "donothing", "committobe");
    /**
     * This page cache key holds the comma-wrapped leaf ids of the last field tree opened with
     * isLeafCheck.
     */
    private static final String BILL_CHECK_FIELD_CACHE = "billCheckFieldCache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on these keys reach click(), but only some keys have a case there; the rest go
        // only to super.click.
        this.addClickListeners("billcondition", "billmatchidfield", "billmatchfield", "billmatchfieldzw", "billmatchidfieldzw",
                                                "billnotifyfieldzw", "billnotifyfield", "billcheckname", "materialname");
        //菜单组件物料下拉内容选择
        BasedataEdit materialControl = this.getControl("material");
        // Registering this plugin means opening the material lookup calls beforeF7Select, where
        // materialF7 hides materials already used and enables multi-select.
        materialControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // materialname is not filled from storage here, so each component row copies its menuname
        // into it before binding; rows that are null are skipped.
        DynamicObjectCollection menuEntity = this.getModel().getEntryEntity("menuentry");
        for (DynamicObject object : menuEntity) {
            if (Objects.isNull(object)) {
                continue;
            }
            String name = object.getString("menuname");
            object.set("materialname", name);
        }
        //根据潘达类型，必填组件物料名称
        Object bizType = this.getModel().getValue("biztype");
        // With no business type the required flag is left as is; any type other than OTHER makes
        // materialname required, the same rule setBizTypeChange applies on change.
        if (Objects.nonNull(bizType)){
            TmcViewInputHelper.registerMustInput(this.getView(),
                    !PandaTypeEnum.OTHER.getValue().equals(bizType), "materialname");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds the cached operation list of every scheme row that has a bill entity, using the
        // loop index as the row suffix of the cache key; rows without a bill get no entry.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("schemeentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = (DynamicObject) entryEntity.get(i).get("bizbill");
            if (!Objects.isNull(object)) {
                String entityType = object.getString("number");
                setComboEditOppItemList(i, entityType);
            }
        }
        //根据菜单控制位类型设置单据控制值内容
        this.setSchemeControl(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the changed property's name; each handler reads only the first change in
        // the change set.
        String name = e.getProperty().getName();
        if ("material".equals(name)) {
            this.setMaterialName(e);
        } else if ("bizbill".equals(name)) {
            setSchemaComboList(e);
        } else if ("biztype".equals(name)) {
            //根据潘达类型设置组件物料名称是否必填
            setBizTypeChange(e);
        } else if ("billcondition".equals(name)) {
            //触发字段变化
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            String newValue = (String) changeData.getNewValue();
            // When the condition text is cleared, the stored condition JSON in
            // billconditionval_tag is cleared too, so the row keeps no condition it no longer
            // shows.
            if (StringUtils.isBlank(newValue)) {
                getModel().setValue("billconditionval_tag", "", rowIndex);
            }
        } else if ("menuprop".equals(name)) {
            //触发权限类型变化
            this.setSchemeControl(true);
        }
        // The parent handler runs after the row-level updates above.
        super.propertyChanged(e);
    }

    // 组件物料变化时，自动设置组件编号、组件名称、组件物料名称和组件显示名称的值
    private void setMaterialName(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        // Clearing the material leaves menuno and the three name columns as they were.
        if (Objects.isNull(newValue)) {
            return;
        }
        // The material name goes into menuname, materialname and menucusname, and its number goes
        // into menuno, all on the changed row.
        Object val = newValue.get("name");
        this.getModel().setValue("menuno", newValue.get("number"), rowIndex);
        this.getModel().setValue("menuname", val, rowIndex);
        this.getModel().setValue("materialname", val, rowIndex);
        this.getModel().setValue("menucusname", val, rowIndex);
    }

    // 单据实体变化后给操作赋值
    private void setSchemaComboList(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        // A cleared bill entity leaves that row's earlier cached operation list in place.
        if (Objects.isNull(newValue)) {
            return;
        }
        String entityType = newValue.getString("number");
        setComboEditOppItemList(rowIndex, entityType);
    }

    // 设置组件物料名称是否必填
    private void setBizTypeChange(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        String type = (String) changeData.getNewValue();
        // An empty new type changes nothing: the required flag stays and the component entry is
        // not reset.
        if (EmptyUtil.isEmpty(type)){
            return;
        }
        TextEdit control = this.getView().getControl("materialname");
        control.setMustInput(!PandaTypeEnum.OTHER.getValue().equals(type));
        // 类型变化默认清除组件信息配置单据分录
        this.getModel().deleteEntryData("menuentry");
        // After the component rows are dropped, one blank row is added so the entry is not left
        // empty.
        this.getModel().createNewEntryRow("menuentry");
    }

    // 根据单据实体获取单据操作，并按分录行缓存到页面缓存
    private void setComboEditOppItemList(int rowIndex, String entityType) {
        // 筛选操作并转为键值对
        List<Pair<String, String>> billList = EntityMetadataCache.getDataEntityOperate(entityType).stream()
                .filter(t -> PANDA_OP_LIST.contains(t.get("type")))
                .map(t -> Pair.of(t.get("key").toString(), t.get("name").getOrDefault(Lang.get().toString(), t.get("key")).toString()))
                .collect(Collectors.toList());
        // Operations are first kept by type and then turned into key/name pairs. The name is the
        // one for the current language, or the key when there is none. The merge function keeps
        // the first name for a repeated key; without it, Collectors.toMap would throw
        // IllegalStateException on a duplicate. For example, if an entity has operations of type
        // save, audit and delete, only the save and audit ones make it into the map.
        Map<String, String> map = billList.stream().collect(Collectors.toMap(Pair::getKey, Pair::getValue, (p, q) -> p));
        String comboJson = SerializationUtils.toJsonString(map);
        // The key carries the row index, so for the third scheme row the JSON is stored under
        // "billcheck2"; showBillCheckForm reads it back by the same rule.
        this.getPageCache().put("billcheck" + rowIndex, comboJson);
    }

    // 根据菜单控制位类型设置单据控制值内容
    private void setSchemeControl(boolean cleanEntry) {
        String menuProp = (String) this.getModel().getValue("menuprop");
        // A blank control property leaves the combo items untouched and clears nothing, even when
        // cleanEntry is true.
        if (EmptyUtil.isBlank(menuProp)) {
            return;
        }
        List<ComboItem> items = new ArrayList<>(10);
        // NO is always the first item. WHITE adds REVERT and WARNREVERT, BLACK adds YES and
        // WARNYES, and any other value leaves NO as the only choice.
        items.add(new ComboItem(new LocaleString(PandaSchemeControlEnum.NO.getName()), PandaSchemeControlEnum.NO.getValue()));
        if (PandaPropEnum.WHITE.getValue().equals(menuProp)) {
            items.add(new ComboItem(new LocaleString(PandaSchemeControlEnum.REVERT.getName()), PandaSchemeControlEnum.REVERT.getValue()));
            items.add(new ComboItem(new LocaleString(PandaSchemeControlEnum.WARNREVERT.getName()), PandaSchemeControlEnum.WARNREVERT.getValue()));
        } else if (PandaPropEnum.BLACK.getValue().equals(menuProp)) {
            items.add(new ComboItem(new LocaleString(PandaSchemeControlEnum.YES.getName()), PandaSchemeControlEnum.YES.getValue()));
            items.add(new ComboItem(new LocaleString(PandaSchemeControlEnum.WARNYES.getName()), PandaSchemeControlEnum.WARNYES.getValue()));
        }
        ComboEdit comboEdit = this.getView().getControl("scheme");
        // The items are set on the scheme column control, so they apply to every row of the scheme
        // entry.
        comboEdit.setComboItems(items);
        // Only a change of menuprop passes true; afterBindData passes false so that loaded scheme
        // rows are kept.
        if (cleanEntry) {
            // 控制类型变化默认清除单据控制分录
            this.getModel().deleteEntryData("schemeentry");
            this.getModel().createNewEntryRow("schemeentry");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Events whose source is not a Control are ignored, because the key is read from the
        // control.
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            switch (key) {
                // 单据条件
                case "billcondition":
                    showBillConditionForm();
                    break;
                case "billmatchidfieldzw":
                    // Offers only boolean fields, with the first child trimmed to leaf fields, and
                    // without caching leaf ids.
                    showRowSelectFieldForm(key, BooleanProp.class, false, false);
                    break;
                case "billmatchfieldzw":
                    // Offers text fields, keeps base-data subtrees and caches every leaf id, so
                    // the callback can reject a node that has children.
                    showRowSelectFieldForm(key, TextProp.class, true, true);
                    break;
                case "billnotifyfieldzw":
                    // Offers text fields with the first child trimmed to leaves, and without a
                    // leaf cache.
                    showRowSelectFieldForm(key, TextProp.class, false, false);
                    break;
                case "billcheckname":
                    showBillCheckForm();
                    break;
                case "materialname":
                    ItemClassEdit control = this.getView().getControl("material");
                    // The text column works as a button that opens the material lookup, which then
                    // passes through beforeF7Select.
                    control.click();
                    break;
            }
        }
    }

    // 选择单据后，打开该单据的过滤条件设置界面
    private void showBillConditionForm() {
        // The bill entity is required, because its number drives the property tree; when the check
        // fails no dialog opens.
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "bizbill")) {
            return;
        }
        // 当前分录行
        int row = this.getModel().getEntryCurrentRowIndex("schemeentry");
        // The row's saved condition JSON is passed as the starting formula, so the editor opens
        // with the existing condition.
        String value = (String) this.getModel().getValue("billconditionval_tag", row);
        DynamicObject entityObj = (DynamicObject) this.getModel().getValue("bizbill", row);
        this.openFilter(entityObj.getString("number"), value);
    }

    private void openFilter(String billEntity, String conditionJson) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(billEntity);
        // Builds the full property tree of the bill with default options and passes it as JSON to
        // the condition editor as its field list.
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        String fieldNodes = SerializationUtils.toJsonString(billTreeNode);
        // 显示条件设置界面
        this.showConditionForm(conditionJson, mainType.getName(), fieldNodes);
    }

    private void showConditionForm(String conditionJson, String entityName, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_ctrlcondition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityName);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The action id "billcondition" sends the result to the matching branch of closedCallBack,
        // which stores the JSON and its description.
        showParameter.setCloseCallBack(new CloseCallBack(this, "billcondition"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    // 弹出选择字段的TreeView界面,获取单据分录配置行的字段
    private void showRowSelectFieldForm(String key, Class<? extends FieldProp> fieldClassType,
                                        boolean includeBaseField, boolean isLeafCheck) {
        String rowEntity = "schemeentry";
        String entityTypeKey = "bizbill";
        //判断是否录入单据
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, entityTypeKey)) {
            return;
        }
        // 当前分录行
        int row = this.getModel().getEntryCurrentRowIndex(rowEntity);
        // 获取单据实体对象
        DynamicObject entityObj = (DynamicObject) this.getModel().getValue(entityTypeKey, row);
        String entityType = entityObj.getString("number");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tmc_selectfield");
        MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(entityType);
        // The property class chosen in click() is handed to the build option along with a null
        // set, and sub-entities and base-data primary keys are left out of the tree.
        PropTreeBuildOption option = new PropTreeBuildOption((HashSet) null, fieldClassType);
        option.setCurrentEntity(entityType);
        option.setIncludeChildEntity(false);// 为了不显示子实体信息，不显示分录
        option.setIncludeBDPropPK(false);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceMainType, option);

        //不包含基础资料字段时，第一个子结点下只保留叶子字段
        if (!includeBaseField && CollectionUtils.isNotEmpty(treeNode.getChildren())) {
            TreeNode headTreeNode = treeNode.getChildren().get(0);//第一个子结点
            if (CollectionUtils.isNotEmpty(headTreeNode.getChildren())) {
                List<TreeNode> headFields = headTreeNode.getChildren().stream()
                        .filter(t -> CollectionUtils.isEmpty(t.getChildren())).collect(Collectors.toList());
                headTreeNode.setChildren(headFields);
            }
        }
        // The trimming above never removes top-level children, so this tip appears only when the
        // bill itself yields no field nodes.
        if (CollectionUtils.isEmpty(treeNode.getChildren())) {
            getView().showTipNotification(ResManager.loadKDString("当前单据无可选择字段。", "PandaEdit_0", "tmc-fbd-formplugin", new Object[0]));
            return;
        }
        if (isLeafCheck) {
            List<String> leafNode = new ArrayList<>(16);
            collectLeafIds(treeNode, leafNode);
            // The leaf ids are joined with commas and then wrapped in commas, so ["a","b.c"]
            // becomes ",a,b.c,". A contains check for ",a," then matches the whole id and not a
            // substring of another id such as "ba".
            String leafCache = StringUtils.wrap(StringUtils.join(leafNode, ","), ",");
            getPageCache().put(BILL_CHECK_FIELD_CACHE, leafCache);
        }
        String toJson = SerializationUtils.toJsonString(treeNode);
        showParameter.getCustomParams().put("treenodes", toJson);
        // The clicked key is passed as the action id, so the result lands in the closedCallBack
        // branch with the same name.
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    // 递归收集叶子节点的标识
    private void collectLeafIds(TreeNode headTreeNode, List<String> leafNode) {
        // Walks the tree depth-first; a node whose children list is null or empty is counted as a
        // leaf, including the root when it has no children.
        if (CollectionUtils.isNotEmpty(headTreeNode.getChildren())) {
            headTreeNode.getChildren().forEach((t) -> {
                collectLeafIds(t, leafNode);
            });
        } else {
            leafNode.add(headTreeNode.getId());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A dialog closed without return data changes nothing.
        if (Objects.nonNull(returnData)) {
            String actionId = e.getActionId();
            if ("billcondition".equals(actionId)) {
                // 单据条件
                int rowIndex = this.getModel().getEntryCurrentRowIndex("schemeentry");
                this.getModel().setValue("billconditionval_tag", returnData, rowIndex);
                setFilterDescribe(returnData, rowIndex);
            }else if ("billmatchidfieldzw".equals(actionId)) {
                // 匹配标识名称
                int rowIndex = this.getModel().getEntryCurrentRowIndex("schemeentry");

                // The picker's result is read as "id,text", and an empty id is ignored.
                String val = returnData.toString().split(",")[0];
                if(StringUtils.isNotEmpty(val)){
                    String valZW = returnData.toString().split(",")[1];
                    // Text without a dot is treated as a non-leaf pick. Otherwise the first
                    // segment is dropped: "head.amount" gives "amount" and "a.b.c" gives "b.c".
                    // Any segments past the third are dropped as well.
                    if (valZW.contains(".")) {
                        String[] splitStr = valZW.split("\\.");
                        valZW = splitStr.length == 2 ? splitStr[1] : (splitStr[1] + "." + splitStr[2]);
                        this.getModel().setValue(actionId, valZW, rowIndex);
                        // The display text goes into the zw column and the raw id into the hidden
                        // billmatchidfield.
                        this.getModel().setValue("billmatchidfield", val, rowIndex);
                    }else {
                        //选中的节点是非叶子结点,提示
                        this.getView().showTipNotification(ResManager.loadKDString("请选择叶子结点字段。", "PandaEdit_1", "tmc-fbd-formplugin", new Object[0]));
                    }
                }
            }else if ("billnotifyfieldzw".equals(actionId)) {
                // 提醒字段名称
                int rowIndex = this.getModel().getEntryCurrentRowIndex("schemeentry");

                String val = returnData.toString().split(",")[0];
                if(StringUtils.isNotEmpty(val)){
                    String valZW = returnData.toString().split(",")[1];
                    // Uses the same dot test and first-segment stripping as the match-id branch
                    // above, but writes billnotifyfield.
                    if (valZW.contains(".")) {
                        String[] splitStr = valZW.split("\\.");
                        valZW = splitStr.length == 2 ? splitStr[1] : (splitStr[1] + "." + splitStr[2]);
                        this.getModel().setValue(actionId, valZW, rowIndex);
                        this.getModel().setValue("billnotifyfield", val, rowIndex);
                    }else {
                        //选中的节点是非叶子结点,提示
                        this.getView().showTipNotification(ResManager.loadKDString("请选择叶子结点字段。", "PandaEdit_1", "tmc-fbd-formplugin", new Object[0]));
                    }
                }
            }else if ("billmatchfieldzw".equals(actionId)) {
                // 已匹配单据名称
                String val = returnData.toString().split(",")[0];
                // A blank id ignores the result; otherwise leaf status is judged against the
                // cached ids, not by the presence of a dot.
                if(StringUtils.isNotBlank(val)){
                    String valZW = returnData.toString().split(",")[1];
                    String[] splitStr = valZW.split("\\.");
                    String fieldStr = this.getPageCache().get(BILL_CHECK_FIELD_CACHE);
                    // Only ids gathered by collectLeafIds are accepted, so a node with
                    // children is rejected with a tip. The cache is written only when the dialog
                    // is opened with isLeafCheck true.
                    if (fieldStr.contains("," + val + ",")) {
                        // Drops the first segment of the picked text in the same way as the other
                        // field branches.
                        String txtClue = splitStr.length == 2 ? splitStr[1] : splitStr[1] + "." + splitStr[2];
                        int rowIndex = this.getModel().getEntryCurrentRowIndex("schemeentry");
                        this.getModel().setValue(actionId, txtClue, rowIndex);
                        this.getModel().setValue("billmatchfield", val, rowIndex);
                    } else {
                        //选中的节点是非叶子结点,提示
                        this.getView().showTipNotification(ResManager.loadKDString("请选择叶子结点字段。", "PandaEdit_1", "tmc-fbd-formplugin", new Object[0]));
                    }
                }
            } else if ("billcheck".equals(actionId)) {
                // 业务检查项
                int rowIndex = this.getModel().getEntryCurrentRowIndex("schemeentry");
                // The operation picker returns a list of maps; operationNumber and operationName
                // are read from each map in list order.
                List<Map<String,String>> data = (List<Map<String,String>>) returnData;
                List<String> nums = new ArrayList<>(data.size());
                List<String> names = new ArrayList<>(data.size());
                for (Map<String, String> map : data) {
                    nums.add(map.get("operationNumber"));
                    names.add(map.get("operationName"));
                }
                String billCheck = StringUtils.join(nums, ",");
                // For example, [save, audit] becomes ",save,audit,", so each number has a comma on
                // both sides. The names are joined without wrapping.
                billCheck = StringUtils.wrap(billCheck, ",");
                String billCheckName = StringUtils.join(names, ",");
                this.getModel().setValue("billcheck", billCheck, rowIndex);
                this.getModel().setValue("billcheckname", billCheckName, rowIndex);
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject entity = this.getModel().getDataEntity();
        DynamicObjectCollection schemeEntry = entity.getDynamicObjectCollection("schemeentry");
        // The row index is counted by hand beside the loop and also increases on skipped rows, so
        // it stays equal to the entry row index passed to setValue.
        int rowIndex = 0;
        for (DynamicObject dynamicObject : schemeEntry) {
            DynamicObject bizBill = dynamicObject.getDynamicObject("bizbill");
            // Rows without a bill entity have no field texts, as in afterBindData.
            if (Objects.isNull(bizBill)) {
                rowIndex++;
                continue;
            }
            String entityNumber = (String) bizBill.get("number");
            String billMatchField = dynamicObject.getString("billmatchfield");
            String billMatchIdField = dynamicObject.getString("billmatchidfield");
            String billNotifyField = dynamicObject.getString("billnotifyfield");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            DataEntityPropertyCollection properties = entityType.getProperties();
            // The part before the first dot picks the top-level property: "entry.field" is looked
            // up as "entry", while a key without a dot is used whole.
            String billMatchFieldConvert = billMatchField.contains(".") ? billMatchField.split("\\.")[0] : billMatchField;
            String billMatchIdFieldConvert = billMatchIdField.contains(".") ? billMatchIdField.split("\\.")[0] : billMatchIdField;
            String billNotifyFieldConvert = billNotifyField.contains(".") ? billNotifyField.split("\\.")[0] : billNotifyField;
            StringBuilder billMatchFieldStr = new StringBuilder();
            StringBuilder billMatchIdFieldStr = new StringBuilder();
            StringBuilder billNotifyFieldStr = new StringBuilder();
            // Properties are matched by exact name on the bill's entity type; when nothing
            // matches, that display column is left as loaded.
            List<IDataEntityProperty> existBillMatchFieldProp = properties.stream().filter(t -> t.getName().equals(billMatchFieldConvert)).collect(Collectors.toList());
            List<IDataEntityProperty> existBillMatchIdFieldProp = properties.stream().filter(t -> t.getName().equals(billMatchIdFieldConvert)).collect(Collectors.toList());
            List<IDataEntityProperty> existBillNotifyFieldProp = properties.stream().filter(t -> t.getName().equals(billNotifyFieldConvert)).collect(Collectors.toList());
            if (existBillMatchFieldProp.size() > 0) {
                // The helper gets the full stored key, the matched properties and the builder, and
                // whatever it appends becomes the display text for the row.
                PandaHelper.dealFieldZw(billMatchField, existBillMatchFieldProp, billMatchFieldStr);
                this.getModel().setValue("billmatchfieldzw", billMatchFieldStr.toString(), rowIndex);
            }
            if (existBillMatchIdFieldProp.size() > 0) {
                PandaHelper.dealFieldZw(billMatchIdField, existBillMatchIdFieldProp, billMatchIdFieldStr);
                this.getModel().setValue("billmatchidfieldzw", billMatchIdFieldStr.toString(), rowIndex);
            }
            if (existBillNotifyFieldProp.size() > 0) {
                PandaHelper.dealFieldZw(billNotifyField, existBillNotifyFieldProp, billNotifyFieldStr);
                this.getModel().setValue("billnotifyfieldzw", billNotifyFieldStr.toString(), rowIndex);
            }
            rowIndex++;
        }
    }

    // 过滤条件选择返回
    private void setFilterDescribe(Object returnData,int rowIndex) {
        CRCondition condition = SerializationUtils.fromJsonString(returnData.toString(), CRCondition.class);
        String desc = condition.getExprDesc();
        // Descriptions over 50 characters are cut to their first 40 plus six dots, so 60
        // characters become 46; a description of 50 or fewer is kept whole.
        if (desc.length() > 50) {
            desc = desc.substring(0, 40) + "......";
        }
        this.getModel().setValue("billcondition", desc, rowIndex);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // Only the material lookup is adjusted; F7 opens for other properties pass through
        // untouched.
        if ("material".equals(key)) {
            materialF7(evt);
        }
    }

    private void materialF7(BeforeF7SelectEvent evt) {
        ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
        // Collects the ids of materials already set in component rows, skipping rows where
        // material is empty.
        List<Long> hasIds = this.getModel().getEntryEntity("menuentry").stream()
                //过滤空值
                .filter(t-> Objects.nonNull(t.getDynamicObject("material")))
                .map(t -> t.getDynamicObject("material").getLong("id"))
                .collect(Collectors.toList());
        //排除分录中已选择的物料
        if (EmptyUtil.isNoEmpty(hasIds)) {
            // The "not in" filter hides materials that are already chosen; with no chosen ones, no
            // filter is added.
            parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", hasIds));
        }
        //允许多选
        parameter.setMultiSelect(true);
    }

    // 弹出单据操作选择界面
    private void showBillCheckForm() {
        if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "bizbill")) {
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex("schemeentry");
        // The list is cached again for this row, as rows may have moved since it was cached.
        setComboEditOppItemList(row, ((DynamicObject) this.getModel().getValue("bizbill", row)).getString("number"));
        // The row's operation map is read back under its row key and also copied under the plain
        // "billcheck" key.
        String json = this.getPageCache().get("billcheck" + row);
        this.getPageCache().put("billcheck", json);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fbd_panda_prop_list");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // billcheckAll carries every operation available for the bill, and billcheck carries the
        // current selection as stored on the model.
        parameter.setCustomParam("billcheckAll", json);
        parameter.setCustomParam("billcheck", this.getModel().getValue("billcheck"));
        // The action id "billcheck" routes the chosen operations to the branch that writes the
        // billcheck and billcheckname columns.
        parameter.setCloseCallBack(new CloseCallBack(this, "billcheck"));
        this.getView().showForm(parameter);
    }
}
