/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/** Base of conversion plug-ins; events are no-ops by default. */
public abstract class AbstractConvertPlugIn {

    private OperateOption option;
    private MainEntityType tgtMainType;

    /** Called by the host before the events. */
    public void init(MainEntityType tgtMainType, OperateOption option) {
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
