/*
 * Creates a condolence application together with its reimbursement row. The optional signature is
 * stored first and its id is kept on the condolence. The condolence is then added, and the id it
 * returns links the new Reimbursement; both records start in the UNION state.
 */
package io.v.nutz.reimbursement.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.reimbursement.constants.ReimbursementState;
import io.v.nutz.reimbursement.models.Reimbursement;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.condolence.Condolence;
import io.v.nutz.zgfw.service.CondolenceService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/condolence/apply")
@IocBean
@RequiresAuthentication
@Ok("json")
public class CondolenceController {
    @Inject
    private CondolenceService condolenceService;
    @Inject
    private SysSignatureService sysSignatureService;

    @Inject("Reimbursement")
    private ViService<Reimbursement> reimbursementViService;

    @At
    @ViReturn
    public Object doAdd(@Param("sign") String sign, @Param("data") Condolence condolence, @Param("data") Reimbursement reimbursement) {
        if (Strings.isNotBlank(sign))
            condolence.setManager_sign(sysSignatureService.insert(new Sys_signature(sign)).getId());
        condolence.setManager(ShiroUtil.getPrincipalProperty("id").toString());
        condolence.setApply_time(DateUtil.getDate());
        // The condolence keeps its state as a string, while the reimbursement row stores the same
        // UNION value as a number.
        condolence.setState_id(String.valueOf(ReimbursementState.UNION));
        String ReimbursementId = condolenceService.add(condolence);
        reimbursement.setReimbursementId(ReimbursementId);
        reimbursement.setState(ReimbursementState.UNION);
        reimbursementViService.insert(reimbursement);
        return null;
    }
}
