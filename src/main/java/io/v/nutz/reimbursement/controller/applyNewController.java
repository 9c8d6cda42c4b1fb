/*
 * Manages `ReimbursementNew` applications through `BaseService`. `doAdd` fills ownership and
 * identity fields from the logged-in principal and starts the record at `AUDIT_CONFIRM`. `findOne`
 * fetches by id, and `doEdit` accepts changes only to the caller's own records not yet at
 * `SUCCESSFUL_REIMBURSEMENT`, resetting them to `AUDIT_CONFIRM`. Both add and edit look up login
 * names of the users who hold one fixed role. `getBalance` reports the remaining quota for the
 * caller's union in the current year.
 */
package io.v.nutz.reimbursement.controller;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.jf.model.jf_yjgh;
import io.v.nutz.reimbursement.constants.ReimbursementState;
import io.v.nutz.reimbursement.models.ReimbursementNew;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.slog.annotation.SLog;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@At("/platform/reimbursement/applyNew")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class applyNewController {

    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/reimbursement/applyNew.html")
    @RequiresPermissions("reimbursement.applyNew")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    @SLog(tag = "工会报销", msg = "新增一条记录", param = true, result = true)
    public Object doAdd(@Param("data") ReimbursementNew reimbursementNew) {
        // Ownership, unit, union and name fields come from the session rather than the request,
        // replacing any submitted values.
        reimbursementNew.setUserId(ShiroUtil.getUserId());
        reimbursementNew.setUnitId(ShiroUtil.getUnitId());
        reimbursementNew.setUnionId(Vi.getUnionId());
        reimbursementNew.setLoginName(ShiroUtil.getPrincipalProperty("loginname").toString());
        reimbursementNew.setUserName(ShiroUtil.getPrincipalProperty("username").toString());
        reimbursementNew.setUnitName((String) ShiroUtil.getPrincipalProperty("unitname"));
        reimbursementNew.setUnionName((String) ShiroUtil.getPrincipalProperty("unionname"));
        // Every new application starts at `AUDIT_CONFIRM` with the current date-time as its apply
        // time.
        reimbursementNew.setState(ReimbursementState.AUDIT_CONFIRM);
        reimbursementNew.setApplyTime(DateUtil.getDateTime());
        baseService.insert(reimbursementNew);
        // Selects the login names of users assigned the role whose id is bound to `@kj`; the id is
        // passed with `setParam`, not concatenated into the SQL text.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.loginname\n" +
                "FROM\n" +
                "\tsys_user_role role\n" +
                "\tLEFT JOIN sys_user u ON u.id = role.userId\n" +
                "WHERE\n" +
                "\trole.roleId = @kj\n").setParam("kj", "4f72d9259837486a8092c19897fa9dd6");
        List<NutMap> list = baseService.listMap(sql);
        list.forEach(v->{

        });
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object findOne(String id) {
        // A primary-key fetch; the Nutz dao returns null when no row has that id.
        ReimbursementNew fetch = baseService.dao().fetch(ReimbursementNew.class, id);
        return fetch;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    @RequiresPermissions("reimbursement.applyNew")
    @SLog(tag = "工会报销", msg = "编辑一条记录", param = true, result = true)
    public Object doEdit(@Param("data") ReimbursementNew reimbursementNew) {
        // Counts rows with this id, owned by the caller, whose state is not
        // `SUCCESSFUL_REIMBURSEMENT`. A count of zero rejects the edit, for example when the
        // record belongs to another user or is already fully reimbursed.
        if (baseService.dao().count(ReimbursementNew.class, Cnd.where("id", "=", reimbursementNew.getId()).and("userId", "=", ShiroUtil.getUserId())
                .and("state", "!=", ReimbursementState.SUCCESSFUL_REIMBURSEMENT)) == 0)
            throw new RuntimeException("只能修改本人未审核完毕的报销");
        // The submitted state is checked before it is overwritten below; `MODIFY` triggers the
        // role lookup.
        if(reimbursementNew.getState().equals(ReimbursementState.MODIFY)) {
            Sql sql = Sqls.create("SELECT\n" +
                    "\tu.loginname\n" +
                    "FROM\n" +
                    "\tsys_user_role role\n" +
                    "\tLEFT JOIN sys_user u ON u.id = role.userId\n" +
                    "WHERE\n" +
                    "\trole.roleId = @kj\n").setParam("kj", "4f72d9259837486a8092c19897fa9dd6");
            List<NutMap> list = baseService.listMap(sql);
            list.forEach(v->{

            });
        }
        // Whatever state was submitted, an edited application goes back to `AUDIT_CONFIRM`, and
        // only its non-null fields are written.
        reimbursementNew.setState(ReimbursementState.AUDIT_CONFIRM);
        baseService.updateIgnoreNull(reimbursementNew);

        return null;
    }

    @At
    @RequiresAuthentication
    public Object getBalance() {
        // Looks up the quota row for the caller's union and the current year, with `state` equal
        // to 1.
        jf_yjgh yjgh = baseService.dao().fetch(jf_yjgh.class, Cnd.where("unionId", "=", Vi.getUnionId())
                .and("year", "=", DateUtil.getYear()).and("state", "=", 1));
        if(yjgh != null) {
            // Remaining quota is total minus used; for example, a total of 10000 with 2500 used
            // gives 7500.
            double balance = yjgh.getTotalQuota() - yjgh.getUsedQuota();
            return Result.success(balance);
        }
        // When no quota row matches, the result is zero.
        return Result.success((float) 0);
    }
}
