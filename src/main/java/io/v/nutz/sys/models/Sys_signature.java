/*
 * Stores a handwritten signature as a data URL, so other rows keep only its id, as
 * ActivityBx.user_signature and Condolence.manager_sign do. ReimbursementService.sign turns such
 * an id back into the data URL.
 */
package io.v.nutz.sys.models;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@NoArgsConstructor
@Table("sys_signature")
public class Sys_signature {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** 签名(data URL) */
    @ColDefine(type = ColType.TEXT)
    private String sign;

    public Sys_signature(String sign) {
        this.sign = sign;
    }
}
