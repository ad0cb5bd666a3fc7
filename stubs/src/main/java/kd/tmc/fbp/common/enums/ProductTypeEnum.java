/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.enums;

/**
 * Product types of the fund businesses: id and number of the product-type base data record, the
 * business type, and the form id (equal to the entity) of the product's source bill.
 */
public enum ProductTypeEnum {
    LOANBILL_B_L(1001L, "loanbill_b_l", "cfm", "cfm_loanbill_b_l"),
    LOANBILL_E_L(1002L, "loanbill_e_l", "cfm", "cfm_loanbill_e_l"),
    CFM_LOANCONTRACT_BL_L(1003L, "loancontract_bl_l", "cfm", "cfm_loancontract_bl_l"),
    LOANBILL_BOND(1004L, "loanbill_bond", "bdim", "cfm_loanbill_bond"),
    CFM_CREDITLIMIT(1005L, "creditlimit", "creditm", "cfm_creditlimit"),
    LC_LETTER(1011L, "lc_letter", "lc", "lc_lettercredit"),
    LC_ARRIVAL(1012L, "lc_arrival", "lc", "lc_arrival"),
    LC_APPLY(1013L, "lc_apply", "lc", "lc_apply"),
    LC_RECEIPT(1014L, "lc_receipt", "lc", "lc_receipt"),
    LC_PRESENT(1015L, "lc_present", "lc", "lc_present"),
    LC_FORFAIT(1016L, "lc_forfait", "lc", "lc_forfaiting"),
    GM_LETTEROFGUARANTEE(1021L, "gm_letterofguarantee", "gm", "gm_letterofguarantee"),
    GM_PLEDGEBILL(1022L, "gm_pledgebill", "gm", "gm_pledgebill"),
    GM_GUARANTEECONTRACT(1023L, "gm_guaranteecontract", "gm", "gm_guaranteecontract"),
    CDM_PAYABLEBILL(1031L, "cdm_payablebill", "cdm", "cdm_payablebill"),
    CDM_PAYABLEBILL_AP_MANUAL(1032L, "cdm_payablebill_ap_manual", "cdm", "cdm_payablebill_ap_manual"),
    SCF_FIN_DEBTS(1041L, "scf_findebts", "scf", "scf_findebts"),
    SCF_FIN_CREDIT(1042L, "scf_fincredit", "scf", "scf_fincredit"),
    FL_LEASE_CONTRACT_BILL(1051L, "fl_leasecontractbill", "fl", "fl_leasecontractbill");

    private final Long id;
    private final String value;
    private final String bizType;
    private final String formId;

    ProductTypeEnum(Long id, String value, String bizType, String formId) {
        this.id = id;
        this.value = value;
        this.bizType = bizType;
        this.formId = formId;
    }

    public Long getId() {
        return id;
    }

    /** Number of the product-type record. */
    public String getValue() {
        return value;
    }

    /** Fund-business category (cfm, bdim, lc, gm, cdm, scf, creditm, fl). */
    public String getBizType() {
        return bizType;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntity() {
        return formId;
    }

    public static ProductTypeEnum getEnumByValue(String number) {
        for (ProductTypeEnum type : values()) {
            if (type.value.equals(number)) {
                return type;
            }
        }
        return null;
    }

    public static ProductTypeEnum getEnumById(String id) {
        for (ProductTypeEnum type : values()) {
            if (type.id.toString().equals(id)) {
                return type;
            }
        }
        return null;
    }

    public static ProductTypeEnum getEnumByFormId(String formId) {
        for (ProductTypeEnum type : values()) {
            if (type.formId.equals(formId)) {
                return type;
            }
        }
        return null;
    }
}
