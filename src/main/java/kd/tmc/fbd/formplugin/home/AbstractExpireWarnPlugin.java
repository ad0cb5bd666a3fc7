package kd.tmc.fbd.formplugin.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Base of the home-page expiry warning cards. When the card binds, its entry lists the bills of
 * the entity that match the custom filter and expire from today through the next 30 days,
 * soonest first. The entry's columns are named like the selected fields ("id" as "billid"; a
 * text column of a base-data field shows its name); "days" gets the days left.
 */
public abstract class AbstractExpireWarnPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";
    private static final int WARN_DAYS = 30;

    /** The field holding the expiry date. */
    public abstract String getExpireDateFieldName();

    /** The fields listed, comma separated. */
    public abstract String getSelectedField();

    /** The entity whose bills are listed. */
    public abstract String getEntityName();

    /** The bills to warn about, besides the date window. */
    public abstract QFilter getCustomFilter();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String dateField = getExpireDateFieldName();
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        QFilter filter = new QFilter(dateField, ">=", today).and(dateField, "<", DateUtils.addDays(today, WARN_DAYS + 1));
        QFilter customFilter = getCustomFilter();
        if (customFilter != null) {
            filter.and(customFilter);
        }
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(
                TmcDataServiceHelper.load(getEntityName(), getSelectedField(), filter.toArray())));
        bills.sort(Comparator.comparing(bill -> bill.getDate(dateField)));

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        DynamicObjectType rowType = rows.getDynamicObjectType();
        List<String> fields = new ArrayList<>();
        List<DynamicProperty> columns = new ArrayList<>();
        TableValueSetter vs = new TableValueSetter();
        for (String field : getSelectedField().split(",")) {
            DynamicProperty column = rowType.getProperty("id".equals(field.trim()) ? "billid" : field.trim());
            if (column != null) {
                fields.add(field.trim());
                columns.add(column);
                vs.addField(column.getName());
            }
        }
        boolean hasDays = rowType.getProperty("days") != null;
        if (hasDays) {
            vs.addField("days");
        }
        for (DynamicObject bill : bills) {
            List<Object> values = new ArrayList<>(fields.size() + 1);
            for (int i = 0; i < fields.size(); i++) {
                Object value = bill.get(fields.get(i));
                if (value instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) value;
                    value = "text".equals(columns.get(i).getType()) ? ref.getString("name") : ref.getPkValue();
                }
                values.add(value);
            }
            if (hasDays) {
                long millis = DateUtils.truncate(bill.getDate(dateField), Calendar.DATE).getTime() - today.getTime();
                values.add((int) Math.round(millis / (double) DateUtils.MILLIS_PER_DAY));
            }
            vs.addRow(values.toArray());
        }
        model.deleteEntryData(ENTRY);
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY, vs);
        model.endInit();
        this.getView().updateView(ENTRY);
    }
}
