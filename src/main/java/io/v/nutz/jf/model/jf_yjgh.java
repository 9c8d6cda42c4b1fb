/*
 * A union's quota for a year. The tests read the balance as totalQuota minus usedQuota of the row
 * with state 1, and confirming an application adds its money to usedQuota.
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
@Table("jf_yjgh")
public class jf_yjgh {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String unionId;
    private Integer year;
    /** 1 生效 */
    private Integer state;
    @ColDefine(type = ColType.FLOAT, width = 15, precision = 2)
    private Double totalQuota;
    @ColDefine(type = ColType.FLOAT, width = 15, precision = 2)
    private Double usedQuota;
}
