/*
 * Handles the finance review step of the same flow. pageData lists rows at FINANCE or beyond, with
 * the union name, state label and amount from either detail table. doReview records the decision,
 * stores the submitted money as the detail amount, and moves both the detail record and the
 * reimbursement row to VICE_CHAIRMAN on approval or FINANCE_FAIL on rejection.
 */
package io.v.nutz.reimbursement.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jf.model.ActivityBx;
import io.v.nutz.jf.service.ActivityBxService;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.modules.models.Review;
import io.v.nutz.modules.services.AuditService;
import io.v.nutz.modules.services.ReviewService;
import io.v.nutz.reimbursement.constants.ReimbursementState;
import io.v.nutz.reimbursement.models.Reimbursement;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.services.SysSignatureService;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.model.condolence.Condolence;
import io.v.nutz.zgfw.service.CondolenceService;

import java.util.Date;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 *      需要参数说明
 *      1.isAudit: 【true 已审核;false 未审核】
 */
@At("/platform/reimbursement/finance")
@IocBean
@RequiresAuthentication
@Ok("json")
public class FinanceController {
    @Inject("Reimbursement")
    private ViService<Reimbursement> reimbursementViService;
    @Inject
    private ActivityBxService activityBxService;
    @Inject
    private SysSignatureService sysSignatureService;
    @Inject
    private AuditService auditService;
    @Inject
    private ReviewService reviewService;
    @Inject
    private CondolenceService condolenceService;

    @At("")
    @Ok("beetl:/platform/reimbursement/finance.html")
    @RequiresPermissions("reimbursement.finance")
    public void index() {
    }

    /**
     * 审核数据
     * @param isAudit true已审核,false未审核
     * @param page 分页参数
     * @param reiItemId 报销类别
     */
    @At
    @ViReturn
    public Object pageData(boolean isAudit, PageForm page, Integer year, String unitId, String unionId, Integer reiItemId) {
        // Selects both activity_money and con.money because a row's amount sits in activity_bx or
        // in condolence, depending on its item.
        Sql sql = Sqls.create("SELECT\n" +
                "\trei.*,\n" +
                "\tus.unionname,\n" +
                "\tstate.stateColor,\n" +
                " \tstate.stateName,\n" +
                " \tbx.activity_money,\n" +
                " \tcon.money\n" +
                "FROM\n" +
                "\t`reimbursement` rei\n" +
                "\tLEFT JOIN `user` us ON us.id = rei.userid\n" +
                "\tLEFT JOIN condolence con ON con.id = rei.reimbursementId\n" +
                " \tLEFT JOIN activity_bx bx ON bx.id = rei.reimbursementId\n" +
                "\tLEFT JOIN audit_state state ON rei.State = state.stateId $condition\n");
        CndPlus cnd = CndPlus.create();
        // false lists rows waiting at FINANCE and true lists rows with any greater state; no union
        // clause is added, so rows of every union appear unless unionId is given.
        cnd.and("rei.State", isAudit ? ">" : "=", ReimbursementState.FINANCE);
        Vi.cndPlus(cnd, "rei.reimbursementItemId", "=", reiItemId);
        Vi.cndPlus(cnd, "YEAR(rei.applyTime)", "=", year);
        Vi.cndPlus(cnd, "us.unitid", "=", unitId);
        Vi.cndPlus(cnd, "us.unionid", "=", unionId);
        cnd.desc("rei.applyTime");
        sql.setCondition(cnd);
        return reimbursementViService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 审核通过or不通过
     */
    @At
    @ViReturn
    @RequiresPermissions("reimbursement.finance")
    public Object doReview(String id,Boolean flag,Audit audit,Review review,Integer reimbursementItemId,double money) {
        // Item 4 is reviewed as a condolence with a Review record, and any other item as an
        // activity claim with an Audit record.
        if(reimbursementItemId!=4){
            audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
            audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
            audit.setAuditTime(new Date());
            // The inserted audit's id becomes finance_audit_id on the activity record, so the
            // insert must come first.
            audit = auditService.insert(audit);
            // 更新申报信息
            ActivityBx aid = activityBxService.fetch(id);
            aid.setFinance_audit_id(audit.getId());
            aid.setState_id(String.valueOf(flag?ReimbursementState.VICE_CHAIRMAN:ReimbursementState.FINANCE_FAIL));
            // The submitted money replaces activity_money, so this step can change the amount; for
            // example, a claim of 1800 reviewed with money 1500 is stored as 1500.
            aid.setActivity_money(money);
            activityBxService.updateIgnoreNull(aid);
        }else {
            review.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
            review.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
            review.setTime(DateUtil.getDate());
            review = reviewService.insert(review);
            Condolence condolence = condolenceService.fetch(id);
            // The review id goes into finance_review, and the submitted money replaces the
            // condolence amount.
            condolence.setFinance_review(review.getId());
            condolence.setState_id(String.valueOf(flag ? ReimbursementState.VICE_CHAIRMAN : ReimbursementState.FINANCE_FAIL));
            condolence.setMoney(money);
            condolenceService.updateIgnoreNull(condolence);
        }
            // The reimbursement row is found by reimbursementId and gets the same decision as a
            // numeric state.
            Reimbursement reimbursement = reimbursementViService.fetch(Cnd.where("reimbursementId","=",id));
            reimbursement.setState(flag?ReimbursementState.VICE_CHAIRMAN:ReimbursementState.FINANCE_FAIL);
        reimbursementViService.updateIgnoreNull(reimbursement);
        return null;
    }
}
