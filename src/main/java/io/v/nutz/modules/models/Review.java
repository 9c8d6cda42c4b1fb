/*
 * A review decision stored for condolence records. Unlike Audit, its time is a string, which
 * ReimbursementService.review parses with Times.D when it converts the record to an Audit.
 */
package io.v.nutz.modules.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("review")
public class Review {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String loginname;
    private String username;
    private String time;
    private String opinion;
    /** 审核人签名(data URL) */
    @ColDefine(type = ColType.TEXT)
    private String sign;
}
