/*
 * Handles the union review step for reimbursement rows whose details sit in condolence for item 4
 * and in activity_bx for other items. pageData lists rows at UNION or beyond and limits callers
 * without the sysadmin role to their own union. doReview saves the decision as a Review for item 4
 * or an Audit otherwise, and stores its id on the detail record. It then sets the next state on
 * both the detail record and the reimbursement row, chosen by the detail's amount against a 2000
 * threshold.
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
@At("/platform/reimbursement/dma")
@IocBean
@RequiresAuthentication
@Ok("json")
public class DmaController{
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
    @Ok("beetl:/platform/reimbursement/dma.html")
    @RequiresPermissions("rei.dma")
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
        Sql sql = Sqls.create("SELECT\n" +
                "\trei.*,\n" +
                "\tus.unionname,\n" +
                "    us.unioncode,\n" +
                "    us.unitcode,\n" +
                "    state.stateId,\n" +
                "\tstate.stateColor,\n" +
                " \tstate.stateName,\n" +
                " \tcon_user.username be_username,\n" +
                " \tbx.activity_name\n" +
                "FROM\n" +
                "\t`reimbursement` rei\n" +
                "\tLEFT JOIN `user` us ON us.id = rei.userid\n" +
                "\tLEFT JOIN audit_state state ON rei.State = state.stateId\n" +
                "    LEFT JOIN condolence con ON con.id = rei.reimbursementId\n" +
                "    LEFT JOIN activity_bx bx ON rei.reimbursementId = bx.id\n" +
                "    LEFT JOIN `user` con_user ON con_user.id=con.be_user\n" +
                "$condition\n");
        CndPlus cnd = CndPlus.create();
        // false lists rows waiting at UNION, and true lists rows with any greater state.
        cnd.and("rei.State", isAudit? ">" : "=", ReimbursementState.UNION);
        Vi.cndPlus(cnd, "rei.reimbursementItemId", "=", reiItemId);
        Vi.cndPlus(cnd, "YEAR(rei.applyTime)", "=", year);
        Vi.cndPlus(cnd, "us.unitid", "=", unitId);
        Vi.cndPlus(cnd, "us.unionid", "=", unionId);
        // Only sysadmin sees every union; any other caller also gets a unionid clause bound to
        // their own union, on top of the optional unionId filter.
        if (!ShiroUtil.hasAnyRoles("sysadmin"))
            cnd.and("us.unionid", "=", Vi.getUnionId());
        cnd.desc("rei.applyTime");
        sql.setCondition(cnd);
        return reimbursementViService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("rei.dma")
    public Object doReview(String id,Boolean flag,double money,Audit audit,Review review,Integer reimbursementItemId) {
        // The threshold is compared with the amount read from the detail record; the money request
        // parameter is overwritten before any comparison.
        double Amount = 2000;
        // For callers without sysadmin, the count joins the applicant's user row and must find the
        // id as reimbursementId with a unionid equal to the caller's union.
        if (!ShiroUtil.hasAnyRoles("sysadmin") && reimbursementViService.count(Sqls.create("SELECT COUNT(*) FROM `reimbursement` rei LEFT JOIN `user` us ON us.id = rei.userid"
                + " WHERE rei.reimbursementId = @id AND us.unionid = @unionId").setParam("id", id).setParam("unionId", Vi.getUnionId())) == 0)
            throw new RuntimeException("只能审核本工会的报销");
        Reimbursement reimbursement = reimbursementViService.fetch(Cnd.where("reimbursementId", "=", id));
        // Item 4 is reviewed as a condolence with a Review; any other item is reviewed as an
        // activity claim with an Audit.
        if(reimbursementItemId!=4){
            // 保存审核信息
            audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
            audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
            audit.setAuditTime(new Date());
            audit = auditService.insert(audit);
            // 更新申报信息
            ActivityBx aid = activityBxService.fetch(id);
            money = aid.getActivity_money();
            aid.setUnion_audit_id(audit.getId());
            // Routing examples: an approved 2500 claim goes to UNIT_SECRETARY, an approved 1500
            // claim goes to FINANCE, and a rejection goes to UNION_FAIL whatever the amount; the
            // detail record stores the state as a string.
            if(money>=Amount) {
                aid.setState_id(String.valueOf(flag ? ReimbursementState.UNIT_SECRETARY : ReimbursementState.UNION_FAIL));

            }else{
                aid.setState_id(String.valueOf(flag ? ReimbursementState.FINANCE:ReimbursementState.UNION_FAIL));
            }
            activityBxService.updateIgnoreNull(aid);
        }else{
            review.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
            review.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
            review.setTime(DateUtil.getDate());
            review = reviewService.insert(review);
            Condolence condolence=condolenceService.fetch(id);
            money = condolence.getMoney();
            // The review id is stored as union_chairman_review, just as the audit id is stored as
            // union_audit_id for activity claims.
            condolence.setUnion_chairman_review(review.getId());
            if(money>=Amount) {
                condolence.setState_id(String.valueOf(flag ? ReimbursementState.UNIT_SECRETARY : ReimbursementState.UNION_FAIL));
            }else{
                condolence.setState_id(String.valueOf(flag ? ReimbursementState.FINANCE:ReimbursementState.UNION_FAIL));
            }
            condolenceService.updateIgnoreNull(condolence);
        }
        // Applies the same routing to the reimbursement row, so its numeric state matches the
        // string state just written to the detail record.
        if(money>=Amount){
            reimbursement.setState(flag?ReimbursementState.UNIT_SECRETARY:ReimbursementState.UNION_FAIL);
        }else{
            reimbursement.setState(flag?ReimbursementState.FINANCE:ReimbursementState.UNION_FAIL);
        }
        reimbursementViService.updateIgnoreNull(reimbursement);
        return null;
    }
}
