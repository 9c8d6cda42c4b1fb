/*
 * One family member of a Zgfw_knbf application, tied to it through knbfId, the field that
 * Zgfw_knbf's @Many link matches.
 */
package io.v.nutz.zgfw.model.difficult;

import lombok.Data;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("zgfw_knbf_jtcy")
public class Zgfw_knbf_jtcy {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** zgfw_knbf.id */
    private String knbfId;
    private String name;
    /** 与申请人关系 */
    private String relation;
}
