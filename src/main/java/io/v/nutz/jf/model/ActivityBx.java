/*
 * One activity application. ReimbursementService.findOne loads it by Reimbursement.reimbursementId
 * for item types other than 4. It turns the application's signature id and audit ids into the
 * signature data and Audit records shown on the voucher.
 */
package io.v.nutz.jf.model;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("activity_bx")
public class ActivityBx {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private Integer year;
    private String apply_time;
    private String user_id;
    private String user_name;
    private String activity_name;
    /** 活动类型 */
    private Integer activity_type;
    @ColDefine(type = ColType.FLOAT, width = 15, precision = 2)
    private Double activity_money;
    private String state_id;
    /** 申请人签名 sys_signature.id */
    private String user_signature;
    /**
     * Each *_audit_id holds an audit.id. A null id leaves that level's entry null in findOne.
     */
    private String union_audit_id;
    private String unit_secretary_audit_id;
    private String finance_audit_id;
    private String vice_chairman_audit_id;
    private String standing_vice_chairman_audit_id;
}
