/*
 * A condolence record signed by its manager and reviewed at five levels. The review fields hold
 * review.id values. ReimbursementService.findOne reads them, together with money, way,
 * be_sign_text and manager_sign, when a Reimbursement has item 4.
 */
package io.v.nutz.zgfw.model.condolence;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("condolence")
public class Condolence {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** 经办人 */
    private String manager;
    /** 经办人签名 sys_signature.id */
    private String manager_sign;
    private String apply_time;
    private String state_id;
    /** 被慰问人 */
    private String be_user;
    private String be_sign_text;
    /** 慰问方式 */
    private String way;
    @ColDefine(type = ColType.FLOAT, width = 15, precision = 2)
    private Double money;
    /**
     * A null review id leaves that level's entry null on the voucher.
     */
    private String union_chairman_review;
    private String unit_secretary_review;
    private String finance_review;
    private String vice_chairman_review;
    private String executive_chairman_review;
}
