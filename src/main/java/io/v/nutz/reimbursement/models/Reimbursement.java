/*
 * Links an older-style application to its source record. reimbursementId points to a Condolence
 * row when reimbursementItemId is 4 and to an ActivityBx row otherwise, which is how
 * ReimbursementService.findOne chooses the table.
 */
package io.v.nutz.reimbursement.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("reimbursement")
public class Reimbursement {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** 活动报销/慰问/困难补助记录的 id */
    private String reimbursementId;
    /** 1 文体活动, 3 人员经费, 4 慰问 */
    private Integer reimbursementItemId;
    private String userId;
    private String userName;
    private String applyTime;
    private Integer State;
    /** 单据号, 凭证二维码的内容 */
    @Prev(els = @EL("uuid(32)"))
    private String document_no;
}
