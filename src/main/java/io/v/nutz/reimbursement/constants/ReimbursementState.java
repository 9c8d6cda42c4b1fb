/*
 * Numeric workflow states. From UNION to STANDING_VICE_CHAIRMAN, each review stage is ten above
 * the previous one, and each rejection code is its stage plus five, for example FINANCE 3070 and
 * FINANCE_FAIL 3075. SUCCESSFUL_REIMBURSEMENT follows at 3100.
 */
package io.v.nutz.reimbursement.constants;

/**
 * 报销流程状态, 与 audit_state.stateId 及各申请表的 state_id 一致
 */
public class ReimbursementState {
    /**
     * The tests show that new applications start here and return here when recalled.
     */
    public static final Integer AUDIT_CONFIRM = 3043;
    /** 退回经办人修改 */
    public static final Integer MODIFY = 3045;
    /** 待慰问人签字 */
    public static final Integer SIGNATURE = 3047;
    public static final Integer UNION = 3050;
    public static final Integer UNION_FAIL = 3055;
    public static final Integer UNIT_SECRETARY = 3060;
    public static final Integer UNIT_SECRETARY_FAIL = 3065;
    public static final Integer FINANCE = 3070;
    public static final Integer FINANCE_FAIL = 3075;
    public static final Integer VICE_CHAIRMAN = 3080;
    public static final Integer VICE_CHAIRMAN_FAIL = 3085;
    public static final Integer STANDING_VICE_CHAIRMAN = 3090;
    public static final Integer STANDING_VICE_CHAIRMAN_FAIL = 3095;
    public static final Integer SUCCESSFUL_REIMBURSEMENT = 3100;
}
