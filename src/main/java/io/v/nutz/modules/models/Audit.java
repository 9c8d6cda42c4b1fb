/*
 * One review decision with its reviewer, time, opinion and handwritten signature. Applications
 * store its id. ReimbursementService also builds unsaved instances from Review rows, so both kinds
 * print the same way.
 */
package io.v.nutz.modules.models;

import java.util.Date;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("audit")
public class Audit {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** 审核人 id */
    private String auditor;
    private String loginname;
    private String username;
    private Date auditTime;
    private String auditOpinion;
    /** 审核人签名(data URL) */
    @ColDefine(type = ColType.TEXT)
    private String auditSign;
}
