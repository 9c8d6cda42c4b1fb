/*
 * One spending of budget money. The tests show that confirming an application writes one row, with
 * apply_id set to the application and adjust_id set to the budget charged. Recalling or deleting
 * the application removes the row and returns the money to that budget.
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
@Table("jf_use")
public class jf_use {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** jf_yjgh.id */
    private String adjust_id;
    private String project;
    @ColDefine(type = ColType.FLOAT, width = 15, precision = 2)
    private Double adjust_money;
    private String adjust_reason;
    private String adjust_time;
    private String adjust_person;
    /** reimbursement_new.id */
    private String apply_id;
}
