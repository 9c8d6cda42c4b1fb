/*
 * Handles the union confirmation step for reimbursement_new rows. pageData lists rows still at
 * AUDIT_CONFIRM or already past it, joined with the applicant's name and the state label. doSubmit
 * records an Audit and moves the row to its next state. On approval it also books the amount
 * against the union's active yearly budget (jf_yjgh) through a jf_use entry. doRecall undoes this:
 * it returns the row to AUDIT_CONFIRM, takes the amount back off the budget and deletes the jf_use
 * entries, and both write actions accept only rows of the caller's own union.
 */
package io.v.nutz.reimbursement.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.jf.model.jf_use;
import io.v.nutz.jf.model.jf_yjgh;
import io.v.nutz.jf.service.ActivityBxService;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.reimbursement.constants.ReimbursementState;
import io.v.nutz.reimbursement.models.ReimbursementNew;
import io.v.nutz.service.ViService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.slog.annotation.SLog;
import io.v.nutz.zgfw.service.CondolenceService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

import java.util.Date;

@At("/reimbursement/audit/confirm")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class AuditConfirmController{
    @Inject("ReimbursementNew")
    private ViService<ReimbursementNew> reimbursementNewViService;
    @Inject
    private ActivityBxService activityBxService;
    @Inject
    private CondolenceService condolenceService;

    /**
     * Renders the confirmation page as a Beetl template instead of the class default json:full,
     * and needs the confirm permission.
     */
    @At("")
    @Ok("beetl:/platform/reimbursement/AuditConfirm.html")
    @RequiresPermissions("reimbursement.audit.confirm")
    public void index() {
    }

    /**
     * 审核数据
     * @param isAudit true已审核,false未审核
     */
    @At
    @ViReturn
    public Object pageData(boolean isAudit, PageForm page, Integer year, String unitId, String unionId, String reiItemId) {
        // andEX adds a clause only when its value is non-empty, so a null year, unitId, unionId or
        // reiItemId drops that filter; the state clause uses and, so it always applies.
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("SELECT\n" +
                "\trei.*,\n" +
                "\tbe.username be_username,\n" +
                "\tstate.stateName,\n" +
                "\tstate.stateColor\n" +
                "FROM\n" +
                "\t`reimbursement_new` rei\n" +
                "\tLEFT JOIN sys_user be ON be.id = rei.be_user\n" +
                "\tLEFT JOIN audit_state state ON state.stateId = rei.state\n" +
                "$condition\n");

        cnd.andEX("YEAR ( rei.applyTime )", "=", year);
        cnd.andEX("rei.unitId", "=", unitId);
        cnd.andEX("rei.unionId", "=", unionId);
        // The value ww stands for a group: it selects both fyww and zfww rows through a literal IN
        // list, while any other value is matched exactly or skipped when blank.
        if (Strings.isNotBlank(reiItemId) && reiItemId.equals("ww")) {
            cnd.and("rei.reimbursementItemId", "in", "'fyww','zfww'");
        } else {
            cnd.andEX("rei.reimbursementItemId", "=", reiItemId);
        }
        // States are compared as ordered numbers: isAudit false shows rows waiting at
        // AUDIT_CONFIRM, and true shows every row whose state is greater.
        cnd.and("rei.State", isAudit ? ">" : "=", ReimbursementState.AUDIT_CONFIRM);
        if (Vi.isNotBlank(page.getSearchName(), page.getSearchKeyword())
                && Vi.isColumn(page.getSearchName())) {
            cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
        }
        cnd.desc("rei.applyTime");
        sql.setCondition(cnd);
        return reimbursementNewViService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 审核通过or不通过
     */
    @At
    @ViReturn
    @RequiresPermissions("reimbursement.audit.confirm")
    @SLog(tag = "工会报销", msg = "审核了一条记录", param = true, result = true)
    public Object doSubmit(String id, int flag, Audit audit) {
        ReimbursementNew reimbursementNew = reimbursementNewViService.fetch(id);
        // The row must belong to the caller's union and still wait at AUDIT_CONFIRM, so a decided
        // row cannot be decided again until it is recalled.
        if (!Strings.equals(reimbursementNew.getUnionId(), Vi.getUnionId()))
            throw new RuntimeException("只能审核本工会的报销");
        if (!ReimbursementState.AUDIT_CONFIRM.equals(reimbursementNew.getState()))
            throw new RuntimeException("该报销不在待审核状态");
        // Approval (flag 3) needs at least one budget row for the caller's union and the current
        // year with state 1; the approval branch repeats the same query to fetch it.
        if (flag == 3 && reimbursementNewViService.dao().count(jf_yjgh.class, Cnd.where("unionId", "=", Vi.getUnionId()).and("year", "=", DateUtil.getYear()).and("state", "=", 1)) == 0)
            throw new RuntimeException("本工会本年度没有生效的经费预算");
        // 保存审核信息
        audit.setAuditor(ShiroUtil.getPrincipalProperty("id").toString());
        audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
        audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        audit.setAuditTime(new Date());
        // The audit is inserted first so its generated id can be stored as accountingAuditId; the
        // new state is SUCCESSFUL_REIMBURSEMENT for flag 3, MODIFY for flag 2 and FINANCE_FAIL for
        // any other value.
        audit = reimbursementNewViService.insert(audit);
        // 更新报销流程信息
        reimbursementNewViService.update(Chain.make("State", flag == 3 ? ReimbursementState.SUCCESSFUL_REIMBURSEMENT : flag == 2 ? ReimbursementState.MODIFY : ReimbursementState.FINANCE_FAIL)
                .add("accountingAuditId", audit.getId()), Cnd.where("id", "=", id));
        // Only approval touches the budget: the jf_use row links the budget (adjust_id) to this
        // reimbursement (apply_id), and doRecall later looks it up by apply_id.
        if (flag == 3) {
            jf_yjgh yjgh = reimbursementNewViService.dao().fetch(jf_yjgh.class, Cnd.where("unionId", "=", Vi.getUnionId()).and("year", "=", DateUtil.getYear()).and("state", "=", 1));
            jf_use jf_use = new jf_use();
            jf_use.setAdjust_id(yjgh.getId());
            jf_use.setProject(reimbursementNew.getReimbursementItemName());
            jf_use.setAdjust_money(reimbursementNew.getMoney());
            jf_use.setAdjust_reason(reimbursementNew.getCause());
            jf_use.setAdjust_time(DateUtil.getDateTime());
            jf_use.setAdjust_person(ShiroUtil.getUserId());
            jf_use.setApply_id(reimbursementNew.getId());
            reimbursementNewViService.insert(jf_use);
            // Adds the claim to the used quota, for example 5000 used plus a 300 claim gives 5300;
            // updateIgnoreNull writes only the non-null fields.
            yjgh.setUsedQuota(yjgh.getUsedQuota() + reimbursementNew.getMoney());
            reimbursementNewViService.updateIgnoreNull(yjgh);
        }
        String content = flag == 3 ? "您的报销已审核完毕，请前往智慧工会工会报销系统中的我的报销导出" : flag == 2 ? "您的报销已被退回，" + audit.getAuditOpinion() + "请前往智慧工会查看" : "您的报销已被拒绝，" + audit.getAuditOpinion() + "请前往智慧工会查看";
        return null;
    }

    /**
     * 撤销审核
     * @param id
     */
    @At
    @ViReturn
    @RequiresPermissions("reimbursement.audit.confirm")
    @SLog(tag = "工会报销", msg = "撤回了一条记录", param = true, result = true)
    public Object doRecall(String id) {
        ReimbursementNew reimbursementNew = reimbursementNewViService.fetch(id);
        if (!Strings.equals(reimbursementNew.getUnionId(), Vi.getUnionId()))
            throw new RuntimeException("只能撤销本工会的报销");
        // The recall resets the state and clears accountingAuditId so doSubmit can decide the row
        // again; the earlier Audit row is not deleted.
        reimbursementNew.setState(ReimbursementState.AUDIT_CONFIRM);
        reimbursementNew.setAccountingAuditId(null);
        reimbursementNewViService.update(reimbursementNew);
        // The jf_use row is read before it is cleared because its adjust_id names the budget to
        // credit; for example, 5300 minus the 300 claim goes back to 5000, and with no jf_use row
        // the budget is left unchanged.
        jf_use use = reimbursementNewViService.dao().fetch(jf_use.class, Cnd.where("apply_id", "=", reimbursementNew.getId()));
        if (use != null) {
            jf_yjgh yjgh = reimbursementNewViService.dao().fetch(jf_yjgh.class, use.getAdjust_id());
            yjgh.setUsedQuota(yjgh.getUsedQuota() - reimbursementNew.getMoney());
            reimbursementNewViService.updateIgnoreNull(yjgh);
        }
        reimbursementNewViService.dao().clear(jf_use.class, Cnd.where("apply_id", "=", reimbursementNew.getId()));
        return null;
    }
}
