/*
 * Serves only the reimbursement apply page at `/platform/reimbursement/apply`, for authenticated
 * users holding the `reimbursement.apply` permission; it has no data endpoints.
 */
package io.v.nutz.reimbursement.controller;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/reimbursement/apply")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class apply {
    /**
     * 页面
     */
    @At("")
    @Ok("beetl:/platform/reimbursement/apply.html")
    @RequiresPermissions("reimbursement.apply")
    public void index() {

    }
}
