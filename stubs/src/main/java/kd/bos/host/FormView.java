/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The view of an open form or list: controls from the metadata, the plug-ins, the user actions the
 * host drives, and what the plug-ins asked the view to do (recorded for reading).
 */
public class FormView implements IFormView {

    private final FormMeta meta;
    private final FormShowParameter parameter;
    private final boolean list;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<FormShowParameter, Object[]> pickers = new IdentityHashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    public FormView(FormMeta meta, FormShowParameter parameter, boolean list, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.list = list;
        this.parent = parent;
        this.model = list ? null : new AbstractFormDataModel(meta.getEntityType(), plugins) { };
    }

    /** Creates the plug-ins by class name and binds them to this view. */
    void createPlugins(List<String> classNames) {
        for (String name : classNames) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + name, e);
            }
        }
    }

    private List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    /** Runs the opening events of a form: new, loaded or copied data, then binding. */
    void openForm() {
        EventObject e = new EventObject(this);
        plugins().forEach(AbstractFormPlugin::initialize);
        plugins().forEach(p -> p.registerListener(e));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !"0".equals(String.valueOf(pk))) {
            DynamicObject stored = Store.get(entityName(), pk);
            if (stored == null) {
                throw new KDBizException("The bill " + pk + " of " + entityName() + " does not exist.");
            }
            boolean copy = OperationStatus.ADDNEW.equals(parameter.getStatus());
            if (copy) {
                stored.setPkValue(0L);
                for (IDataEntityProperty p : stored.getDataEntityType().getProperties()) {
                    if (p instanceof EntryProp) {
                        stored.getDynamicObjectCollection(p.getName()).forEach(r -> r.setPkValue(0L));
                    }
                }
                if (stored.containsProperty("billstatus")) {
                    stored.set("billstatus", "A");
                }
            }
            model.setDataEntity(stored);
            plugins().forEach(p -> {
                if (copy) {
                    p.afterCopyData(e);
                } else {
                    p.afterLoadData(e);
                }
            });
        } else {
            newData();
            plugins().forEach(p -> p.afterCreateNewData(e));
        }
        plugins().forEach(p -> p.beforeBindData(e));
        plugins().forEach(p -> p.afterBindData(e));
    }

    /** New data: status A when the bill has one, and the default rows the metadata asks for. */
    private void newData() {
        model.beginInit();
        if (model.getDataEntity().containsProperty("billstatus")) {
            model.setValue("billstatus", "A");
        }
        JSONObject fields = meta.getRaw().getJSONObject("fields");
        for (String key : fields == null ? new LinkedHashSet<String>() : fields.keySet()) {
            int rows = fields.getJSONObject(key).getIntValue("defaultRows");
            // a field with "default": "currentorg" starts with the signed-in user's org
            if ("currentorg".equals(fields.getJSONObject(key).getString("default"))
                    && kd.bos.context.RequestContext.get().getOrgId() != 0) {
                model.setValue(key, kd.bos.context.RequestContext.get().getOrgId());
            }
            for (int i = 0; i < rows; i++) {
                model.createNewEntryRow(key);
            }
        }
        model.endInit();
        model.setDataChanged(false);
    }

    /** Reloads the stored bill (refresh) and binds again. */
    void reload() {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject stored = Store.get(entityName(), pk);
        if (stored != null) {
            model.setDataEntity(stored);
            model.setDataChanged(false);
            EventObject e = new EventObject(this);
            plugins().forEach(p -> p.afterLoadData(e));
            plugins().forEach(p -> p.beforeBindData(e));
            plugins().forEach(p -> p.afterBindData(e));
        }
    }

    /** Runs the opening events of a list: filter panel, rows (setFilter), binding. */
    void openList() {
        EventObject e = new EventObject(this);
        plugins().forEach(AbstractFormPlugin::initialize);
        plugins().forEach(p -> p.registerListener(e));
        JSONObject cols = meta.getRaw().getJSONObject("filterColumns");
        if (cols != null) {
            cols.keySet().forEach(k -> filterColumns.add(new FilterColumn(k, cols.getString(k))));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterColumns);
        listPlugins().forEach(p -> p.filterContainerInit(args));
        loadListRows();
        plugins().forEach(p -> p.beforeBindData(e));
        plugins().forEach(p -> p.afterBindData(e));
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> l = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                l.add((AbstractListPlugin) p);
            }
        }
        return l;
    }

    /** Loads the list's row ids with the show parameter's filters and those setFilter adds. */
    public void loadListRows() {
        ListShowParameter lp = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        if (lp.getListFilterParameter().getFilter() != null) {
            filters.add(lp.getListFilterParameter().getFilter());
        }
        SetFilterEvent e = new SetFilterEvent(filters);
        listPlugins().forEach(p -> p.setFilter(e));
        BillList bl = getControl("billlistap");
        bl.setRowIds(QueryServiceHelper.queryPrimaryKeys(entityName(), e.getQFilters().toArray(new QFilter[0]), null, -1));
    }

    /** The user edits a field: post-back (may be cancelled), then the model's setValue. */
    boolean postBack(String key, Object value, int row) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("No field " + key + " on " + meta.getId());
        }
        String entry = AbstractFormDataModel.entryOf(model.getDataEntityType(), key);
        int r = currentRow(entry, row);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(c, postedText(value), r);
        plugins().forEach(p -> p.beforeFieldPostBack(e));
        if (e.isCancel()) {
            return false;
        }
        if (entry == null) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, r);
        }
        return true;
    }

    /** @return the row addressed (the given one becomes current; -1 means the current row), -1 for a header field */
    private int currentRow(String entry, int row) {
        if (entry == null) {
            return -1;
        }
        if (row < 0) {
            return model.getEntryCurrentRowIndex(entry);
        }
        model.setEntryCurrentRowIndex(entry, row);
        return row;
    }

    private static Object postedText(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof Number || v instanceof Boolean ? v.toString() : v;
    }

    /** The user clicks a control: beforeClick (may be cancelled), then click, to its listeners. */
    void click(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("No control " + key + " on " + meta.getId());
        }
        List<ClickListener> listeners = new ArrayList<>(c.getClickListeners());
        BeforeClickEvent b = new BeforeClickEvent(c);
        listeners.forEach(l -> l.beforeClick(b));
        if (!b.isCancel()) {
            EventObject e = new EventObject(c);
            listeners.forEach(l -> l.click(e));
        }
    }

    /** The user clicks a toolbar item; unless cancelled, the operation bound to it runs. */
    void clickItem(String itemKey) {
        BeforeItemClickEvent b = new BeforeItemClickEvent(this, itemKey);
        plugins().forEach(p -> p.beforeItemClick(b));
        if (b.isCancel()) {
            return;
        }
        String opKey = meta.getOperation(itemKey) == null ? null : itemKey;
        for (Map<String, Object> op : meta.getOperations()) {
            if (itemKey.equals(op.get("item"))) {
                opKey = (String) op.get("key");
            }
        }
        if (opKey != null) {
            invokeOperation(opKey);
        }
    }

    /**
     * The user opens the picker of a base-data field; the before-F7 listeners may change or cancel it.
     * @return the picker's parameter (also recorded as shown), or null when cancelled
     */
    public ListShowParameter openF7(String key, int row) {
        Control c = getControl(key);
        if (!(c instanceof BasedataEdit)) {
            throw new IllegalArgumentException("No base-data field " + key + " on " + meta.getId());
        }
        String entry = AbstractFormDataModel.entryOf(model.getDataEntityType(), key);
        int r = currentRow(entry, row);
        DynamicProperty p = (DynamicProperty) model.getProperty(key);
        ListShowParameter lp = ShowFormHelper.createShowListForm(p.getBaseEntityId(), "mulbasedata".equals(p.getType()));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, p, r, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) c).getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        pickers.put(lp, new Object[] {key, r});
        shownForms.add(lp);
        return lp;
    }

    /**
     * A shown form closed with data: a field picker sets its field (unless a plug-in gave it a
     * close call-back); a close call-back reaches its plug-in with its action id.
     */
    void closeShown(FormShowParameter shown, Object data) {
        Object[] picker = pickers.remove(shown);
        CloseCallBack cb = shown.getCloseCallBack();
        if (cb != null) {
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), data));
        } else if (picker != null && data instanceof ListSelectedRowCollection && !((List<?>) data).isEmpty()) {
            postBack((String) picker[0], pickedValue((String) picker[0], (ListSelectedRowCollection) data), (Integer) picker[1]);
        }
    }

    private Object pickedValue(String key, ListSelectedRowCollection rows) {
        DynamicProperty p = (DynamicProperty) model.getProperty(key);
        if (!"mulbasedata".equals(p.getType())) {
            return rows.get(0).getPrimaryKeyValue();
        }
        DynamicObjectCollection values = new DynamicObjectCollection(p.getItemType());
        for (ListSelectedRow r : rows) {
            values.addNew().set("fbasedataid", r.getPrimaryKeyValue());
        }
        return values;
    }

    /** The user clicks a hyperlink of a field (row -1: header); the grid's listeners get it. */
    void clickHyperLink(String fieldName, int row) {
        String entry = AbstractFormDataModel.entryOf(model.getDataEntityType(), fieldName);
        currentRow(entry, row);
        Set<HyperLinkClickListener> listeners = new LinkedHashSet<>();
        EntryGrid source = null;
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && (entry == null || entry.equals(p.getName()))) {
                EntryGrid g = getControl(p.getName());
                listeners.addAll(g.getHyperLinkListeners());
                source = source == null ? g : source;
            }
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(source, fieldName, row);
        listeners.forEach(l -> l.hyperLinkClick(e));
    }

    /** The user clicks a list hyperlink: list plug-ins may cancel the default (show the bill). */
    void clickListHyperLink(String fieldName, ListSelectedRow row) {
        BillList bl = getControl("billlistap");
        ListSelectedRowCollection sel = new ListSelectedRowCollection();
        sel.add(row);
        bl.setSelectedRows(sel);
        HyperLinkClickArgs args = new HyperLinkClickArgs(fieldName);
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(bl, fieldName,
                bl.getRowIds().indexOf(row.getPrimaryKeyValue()), row);
        new ArrayList<>(bl.getHyperLinkListeners()).forEach(l -> l.hyperLinkClick(e));
        if (!args.isCancel()) {
            showBill(row.getPrimaryKeyValue(), OperationStatus.VIEW);
        }
    }

    /** A list shows its bill form (new, copy or open): beforeShowBill first. */
    void showBill(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(meta.getId());
        p.setPkId(pk);
        p.setStatus(status);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        listPlugins().forEach(l -> l.beforeShowBill(e));
        showForm(p);
    }

    /** The user clicks an entry row: it becomes selected and current; row-click listeners get it. */
    void clickRow(String entryKey, int row) {
        EntryGrid g = getControl(entryKey);
        if (row >= 0) {
            g.selectRows(row);
        }
        RowClickEvent e = new RowClickEvent(g, row);
        for (RowClickEventListener l : new ArrayList<>(g.getRowClickListeners())) {
            l.entryRowClick(e);
        }
    }

    /** The user answers the last confirm box. */
    void answerConfirm(boolean yes) {
        ConfirmCallBackListener l = pendingConfirm;
        if (l == null) {
            throw new IllegalStateException("No confirm box is open.");
        }
        pendingConfirm = null;
        l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, l.getCallBackId(),
                yes ? MessageBoxResult.Yes : MessageBoxResult.Cancel));
    }

    /** Imports values into the form (no change events), then afterImportData. */
    void importData(Map<String, Object> values) {
        model.beginInit();
        values.forEach(model::setValue);
        model.endInit();
        ImportDataEventArgs e = new ImportDataEventArgs(this);
        plugins().forEach(p -> p.afterImportData(e));
    }

    /** The user opens the picker of a list filter field; list plug-ins add its filters. */
    BeforeFilterF7SelectEvent filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName);
        listPlugins().forEach(p -> p.filterContainerBeforeF7Select(e));
        return e;
    }

    public String entityName() {
        return meta.getEntityType().getName();
    }

    public FormMeta getMeta() {
        return meta;
    }

    public boolean isList() {
        return list;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    private Control createControl(String key) {
        String kind = meta.getControls().get(key);
        if ("billlist".equals(kind) || (list && "billlistap".equals(key))) {
            return new BillList(key, this);
        }
        if (kind != null) {
            return new Control(key, this);
        }
        DynamicObjectType type = meta.getEntityType();
        String entry = AbstractFormDataModel.entryOf(type, key);
        DynamicProperty p = entry == null ? type.getProperty(key) : type.getEntryType(entry).getProperty(key);
        if (p == null) {
            return null;
        }
        switch (p.getType()) {
            case "entry":
                return new EntryGrid(key, this);
            case "combo":
                return new ComboEdit(key, this);
            case "basedata":
            case "mulbasedata":
                return new ItemClassEdit(key, this);
            default:
                return new TextEdit(key, this);
        }
    }

    @Override
    public void showForm(FormShowParameter p) {
        // No form opens here, unlike the platform's view, which shows it on the client. The
        // parameter is only added to the recorded list, so no plug-in of the shown form runs.
        shownForms.add(p);
    }

    @Override
    public void showTipNotification(String message) {
        // The platform shows the tip on the client. Here, as with the success and error
        // notifications below, the message is only appended to a list for reading.
        tips.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The platform shows a message box and waits for the answer. Here the message is only
        // recorded, and the options argument is ignored. The listener is kept until answerConfirm
        // delivers a Yes or Cancel, and a second call replaces an unanswered earlier listener.
        confirms.add(message);
        pendingConfirm = listener;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            // The platform locks or unlocks the controls on the client. Here the state is only
            // stored by key for isEnabled to read.
            enabled.put(k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            // The row form is stored under the key joined to the row by "#". For example, field
            // qty on row 2 becomes "qty#2", which isEnabled(key, row) checks before the field-wide
            // entry.
            enabled.put(k + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            // As with setEnable, nothing changes on a screen. The flag is only stored for
            // isVisible, which treats an unset key as visible.
            visible.put(k, show);
        }
    }

    /** The stand-in has no screen: the view shows the model's values as they are. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Operations.run(this, operateKey);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; a form shown with a close call-back reports its returned data to it. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent != null && cb != null) {
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), returnData));
        }
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    // ---- what the view recorded ----

    public List<String> getTips() {
        return tips;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public List<String> getErrors() {
        return errors;
    }

    /** @return the messages of the confirm boxes shown */
    public List<String> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** @return the last form shown, or null */
    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    /** @return the enable state of a field or control (true unless set) */
    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    /** @return the enable state of a field in a row: set for the row, else for the field */
    public boolean isEnabled(String key, int row) {
        Boolean b = enabled.get(key + "#" + row);
        return b == null ? isEnabled(key) : b;
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isMustInput(String key) {
        Control c = getControl(key);
        return c instanceof FieldEdit && ((FieldEdit) c).isMustInput();
    }

    /** @return the combo items a plug-in set on the field, or null */
    public List<ComboItem> getComboItems(String key) {
        Control c = getControl(key);
        return c instanceof ComboEdit ? ((ComboEdit) c).getComboItems() : null;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** @return the list's common filter columns after filterContainerInit */
    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }
}
