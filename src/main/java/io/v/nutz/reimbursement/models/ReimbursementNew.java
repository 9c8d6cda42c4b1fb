/*
 * A self-contained application row. It holds the applicant, unit and union copied from the
 * signed-in user, the amount and cause, and accountingAuditId, the audit.id of the accounting
 * decision. The tests show the row starts in AUDIT_CONFIRM, gets accountingAuditId on confirmation
 * and loses it on recall.
 */
package io.v.nutz.reimbursement.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("reimbursement_new")
public class ReimbursementNew {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String userId;
    private String loginName;
    private String userName;
    private String unitId;
    private String unitName;
    private String unionId;
    private String unionName;
    private Integer state;
    private String applyTime;
    @ColDefine(type = ColType.FLOAT, width = 15, precision = 2)
    private Double money;
    @ColDefine(type = ColType.TEXT)
    private String cause;
    /** fyww/zfww 慰问, fyhd 活动, fyjj 建家, fyrc 日常, zflw 劳务, zfzj 专家 */
    private String reimbursementItemId;
    private String reimbursementItemName;
    /** fy 费用, zf 支付 */
    private String reimbursementItemSort;
    private String accountingAuditId;
    /** 被慰问人 */
    private String be_user;
    /** 经办人签名(data URL) */
    @ColDefine(type = ColType.TEXT)
    private String jbrSignData;
    /**
     * Generated once before insert. The tests show it is unchanged after an edit.
     */
    @Prev(els = @EL("uuid(32)"))
    private String document_no;
}
