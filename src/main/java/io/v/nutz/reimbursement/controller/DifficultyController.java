/*
 * Stores a Zgfw_knbf application together with its linked jtcys records. It then creates a
 * Reimbursement in the UNION state that points at it. getUserData returns one row of the user
 * table by id.
 */
package io.v.nutz.reimbursement.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.reimbursement.constants.ReimbursementState;
import io.v.nutz.reimbursement.models.Reimbursement;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.zgfw.model.difficult.Zgfw_knbf;
import io.v.nutz.zgfw.service.ZgfwKnbfService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Sqls;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@RequiresAuthentication
@Ok("json")
@At("/platform/difficulty/apply")
public class DifficultyController {
    @Inject
    private SysSignatureService sysSignatureService;
    @Inject
    private ZgfwKnbfService zgfwKnbfService;
    @Inject("Reimbursement")
    private ViService<Reimbursement> reimbursementViService;

    /**
     *  添加困难补助申请
     */
    @At
    @ViReturn
    public Object doAdd(@Param("data") Zgfw_knbf difficulty, @Param("data") Reimbursement reimbursement) {
        // On arrival applicantsign holds the raw signature, which is replaced by the id of the
        // stored Sys_signature; a blank value is left as it is.
        if (Strings.isNotBlank(difficulty.getApplicantsign()))
            difficulty.setApplicantsign(sysSignatureService.insert(new Sys_signature(difficulty.getApplicantsign())).getId());
        difficulty.setZt(100);
        difficulty.setSqr(ShiroUtil.getPrincipalProperty("id").toString());
        difficulty.setSqsj(DateUtil.getDate());
        // insertWith also inserts the linked jtcys records, and the returned object carries the
        // generated id used below as reimbursementId, so it must run before the reimbursement
        // insert.
        difficulty = zgfwKnbfService.insertWith(difficulty, "jtcys");
        reimbursement.setReimbursementId(difficulty.getId());
        reimbursement.setState(ReimbursementState.UNION);
        reimbursementViService.insert(reimbursement);
        return null;
    }

    /**
     * 获取指定用户基本信息
     */
    @At
    @ViReturn
    public Object getUserData(String userId) {
        // The user id is bound through the @userId placeholder instead of being joined into the
        // query text.
        return reimbursementViService.fetch(Sqls.create(" SELECT * FROM `user` WHERE id = @userId").setParam("userId", userId));
    }
}
