/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.formplugin.list.preint;

/**
 * Settings of an interest batch: the wizard form that adds bills, and the upstream and
 * downstream entities opened by tracking.
 */
public class TmcIntBillListParam {

    private String navAddNewFormId;
    private String trackUpEntityName;
    private String trackDownEntityName;

    public String getNavAddNewFormId() {
        return navAddNewFormId;
    }

    public TmcIntBillListParam setNavAddNewFormId(String navAddNewFormId) {
        this.navAddNewFormId = navAddNewFormId;
        return this;
    }

    public String getTrackUpEntityName() {
        return trackUpEntityName;
    }

    public TmcIntBillListParam setTrackUpEntityName(String trackUpEntityName) {
        this.trackUpEntityName = trackUpEntityName;
        return this;
    }

    public String getTrackDownEntityName() {
        return trackDownEntityName;
    }

    public TmcIntBillListParam setTrackDownEntityName(String trackDownEntityName) {
        this.trackDownEntityName = trackDownEntityName;
        return this;
    }
}
