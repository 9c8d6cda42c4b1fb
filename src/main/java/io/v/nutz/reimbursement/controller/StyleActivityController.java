/*
 * Accepts an activity reimbursement application. The request's `data` parameter is bound into both
 * an `ActivityBx` detail record and a `Reimbursement` summary, and the item id and activity type
 * decide which review state both start in. An optional signature is stored first. The detail
 * record is inserted before the summary so the summary can carry its generated id in
 * `reimbursementId`.
 */
package io.v.nutz.reimbursement.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.jf.model.ActivityBx;
import io.v.nutz.jf.service.ActivityBxService;
import io.v.nutz.reimbursement.constants.ReimbursementState;
import io.v.nutz.reimbursement.models.Reimbursement;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.Calendar;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/reimbursement/StyleActivity/apply")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class StyleActivityController {

    @Inject
    private ActivityBxService activityBxService;

    @Inject
    private SysSignatureService sysSignatureService;

    @Inject("Reimbursement")
    private ViService<Reimbursement> reimbursementViService;

    @At
    @ViReturn
    public Object doAdd(@Param("data") ActivityBx activityBx, String sign, @Param("data") Reimbursement reimbursement) {
        // The activity's year is the current calendar year at submission, not derived from the
        // apply time.
        activityBx.setYear(Calendar.getInstance().get(Calendar.YEAR));
        // Copied from the summary here, but `apply_time` and `user_id` are overwritten further
        // down.
        activityBx.setApply_time(reimbursement.getApplyTime());
        activityBx.setUser_id(reimbursement.getUserId());
        activityBx.setUser_name(reimbursement.getUserName());

        // Item 1 with type 2 starts at `FINANCE`, and item 1 with type 3 starts at `UNION`.
        // Anything else starts at `UNION` with type reset to 1 for item 1 and 0 otherwise. For
        // example, item 1 with type 5 becomes `UNION` with type 1, and item 2 becomes `UNION` with
        // type 0.
        if((reimbursement.getReimbursementItemId() == 1 && activityBx.getActivity_type().equals(2))){
            activityBx.setState_id(String.valueOf(ReimbursementState.FINANCE));
            reimbursement.setState(ReimbursementState.FINANCE);
            activityBx.setActivity_type(2);
        } else if((reimbursement.getReimbursementItemId() == 1 && activityBx.getActivity_type().equals(3))){
            activityBx.setState_id(String.valueOf(ReimbursementState.UNION));
            reimbursement.setState(ReimbursementState.UNION);
            activityBx.setActivity_type(3);
        } else {
            activityBx.setState_id(String.valueOf(ReimbursementState.UNION));
            reimbursement.setState(ReimbursementState.UNION);
            activityBx.setActivity_type(reimbursement.getReimbursementItemId()==1 ? 1 : 0);
        }

        // The activity record takes the server date and the principal's id, while the summary
        // keeps its submitted `applyTime` and `userId`.
        activityBx.setApply_time(DateUtil.getDate());
        activityBx.setUser_id(ShiroUtil.getPrincipalProperty("id").toString());
        // A signature row is created only for a non-blank `sign`, and only its id is kept on the
        // activity record.
        if(Strings.isNotBlank(sign)) {
            activityBx.setUser_signature(sysSignatureService.insert(new Sys_signature(sign)).getId());
        }

        // This insert fills in the activity's id, which the next line copies into the summary, so
        // the order of these inserts matters.
        activityBxService.insert(activityBx);
        reimbursement.setReimbursementId(activityBx.getId());
        reimbursementViService.insert(reimbursement);
        return null;
    }
}
