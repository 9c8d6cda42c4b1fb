/*
 * An application (applicant, time, status, reason, signature) with its family members. The @Many
 * link fills jtcys from zgfw_knbf_jtcy rows whose knbfId equals this id, and
 * ZgfwKnbfService.insertWith saves those rows together with the application.
 */
package io.v.nutz.zgfw.model.difficult;

import java.util.List;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("zgfw_knbf")
public class Zgfw_knbf {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    /** 申请人 */
    private String sqr;
    /** 申请时间 */
    private String sqsj;
    /** 状态 */
    private Integer zt;
    /** 申请原因 */
    @ColDefine(type = ColType.TEXT)
    private String sqyy;
    /** 申请人签名: 提交时为 data URL, 保存后为 sys_signature.id */
    @ColDefine(type = ColType.TEXT)
    private String applicantsign;
    /** 家庭成员 */
    @Many(field = "knbfId")
    private List<Zgfw_knbf_jtcy> jtcys;
}
