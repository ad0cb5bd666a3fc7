package kd.tmc.fbd.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Bill control of a menu scheme row; NO is always offered, REVERT and WARNREVERT for a white
 * list, YES and WARNYES for a black list.
 */
public enum PandaSchemeControlEnum {
    NO("no", "不控制", "PandaSchemeControlEnum_0"),
    REVERT("revert", "反向控制", "PandaSchemeControlEnum_1"),
    WARNREVERT("warnrevert", "反向提醒", "PandaSchemeControlEnum_2"),
    YES("yes", "控制", "PandaSchemeControlEnum_3"),
    WARNYES("warnyes", "提醒", "PandaSchemeControlEnum_4");

    private final String value;
    private final String name;
    private final String resKey;

    PandaSchemeControlEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /** Display text of the choice. */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-fbd-formplugin");
    }
}
