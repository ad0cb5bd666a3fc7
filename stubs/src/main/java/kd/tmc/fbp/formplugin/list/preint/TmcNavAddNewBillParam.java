/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.formplugin.list.preint;

/**
 * Settings of an interest wizard: the form field showing the chosen bills and the bill entity.
 */
public class TmcNavAddNewBillParam {

    private String billPropName;
    private String billEntityName;

    public String getBillPropName() {
        return billPropName;
    }

    public TmcNavAddNewBillParam setBillPropName(String billPropName) {
        this.billPropName = billPropName;
        return this;
    }

    public String getBillEntityName() {
        return billEntityName;
    }

    public TmcNavAddNewBillParam setBillEntityName(String billEntityName) {
        this.billEntityName = billEntityName;
        return this;
    }
}
