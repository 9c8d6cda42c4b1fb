/*
 * Backs the standing vice chairman's step in reimbursement review. `index` renders the page,
 * `pageData` lists reimbursement rows joined with the applicant's union name and the state's
 * display colour and name, and `doReview` records a decision. The listing splits on
 * `STANDING_VICE_CHAIRMAN`: rows in exactly that state are pending, rows above it have moved past
 * it. `doReview` saves either an `Audit` linked to an `ActivityBx` record or a `Review` linked to
 * a `Condolence` record, chosen by `reimbursementItemId`. It then writes the same outcome state
 * onto the `Reimbursement` row whose `reimbursementId` equals that record's id.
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

@At("/platform/reimbursement/StandingViceChairman")
@IocBean
@RequiresAuthentication
@Ok("json")
public class StandingViceChairmanController {

    /**
     * Summary rows; each one's `reimbursementId` holds the id of its `ActivityBx` or `Condolence`
     * detail record, which is how `doReview` finds it.
     */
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

    /**
     * 页面
     */
    @At("")
    @Ok("beetl:/platform/reimbursement/StandingViceChairman.html")
    @RequiresPermissions("reimbursement.StandingViceChairman")
    public void index() {

    }

    /**
     * 分页查询数据
     * @param page
     * @param year
     * @param unitId
     * @param unionId
     * @param reiItemId
     * @return
     */
    @At
    @ViReturn
    public Object pageData(final boolean isAudit, final PageForm page, final String unitId, Integer year, final String unionId, final Integer reiItemId) {
        // `$condition` is replaced by the `CndPlus` built below once `setCondition` runs. The
        // `condolence` and `activity_bx` joins add no selected columns, but their aliases `con`
        // and `bx` can appear in conditions.
        Sql sql = Sqls.create("SELECT\n" +
                "\trei.*,\n" +
                "\tus.unionname,\n" +
                "\tstate.stateColor,\n" +
                " \tstate.stateName\n" +
                "FROM\n" +
                "\t`reimbursement` rei\n" +
                "\tLEFT JOIN `user` us ON us.id = rei.userid\n" +
                "\tLEFT JOIN condolence con ON con.id = rei.reimbursementId\n" +
                " \tLEFT JOIN activity_bx bx ON bx.id = rei.reimbursementId\n" +
                "\tLEFT JOIN audit_state state ON rei.State = state.stateId $condition\n");
        // With `isAudit` false the state test is `rei.State = STANDING_VICE_CHAIRMAN`, giving the
        // pending list; with true it is `>`, giving rows already past this step.
        CndPlus cnd = CndPlus.create();

        // 查询未经常务副会长审批的数据，包括审批状态
        cnd.and("rei.State", isAudit ? ">" : "=", ReimbursementState.STANDING_VICE_CHAIRMAN);

        Vi.cndPlus(cnd, "rei.reimbursementItemId", "=" ,reiItemId);
        // Compares only the year part of `applyTime`, so a given year matches every application
        // made in that calendar year.
        Vi.cndPlus(cnd, "YEAR(rei.applyTime)", "=", year);
        Vi.cndPlus(cnd, "us.unitid", "=", unitId);
        Vi.cndPlus(cnd, "us.unionid", "=", unionId);

        // The search applies only when both name and keyword are non-blank and the name passes
        // `Vi.isColumn`, because the name is placed into the condition as a column.
        if(Vi.isNotBlank(page.getSearchName(), page.getSearchKeyword())
                && Vi.isColumn(page.getSearchName())){
            cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
        }

        // Newest applications come first; the ordering travels inside `cnd`, so it must be added
        // before `setCondition`.
        cnd.desc("rei.applyTime");
        sql.setCondition(cnd);
        // The page number and size from the form are passed straight to the paged map query, which
        // runs the assembled SQL.
        return reimbursementViService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 审核
     * @param id
     * @param flag
     * @param audit
     * @return
     */
    @At
    @ViReturn
    @RequiresPermissions("reimbursement.StandingViceChairman")
    public Object doReview(String id, Boolean flag, Audit audit, Review review, Integer reimbursementItemId) {
        // Item id 4 takes the condolence branch with a `Review`; every other item id takes the
        // activity branch with an `Audit`.
        if(reimbursementItemId != 4) {
            // The auditor's login name and user name come from the current Shiro principal, and
            // the audit time is the moment of the call.
            audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
            audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
            audit.setAuditTime(new Date());
            // The returned, persisted `Audit` is kept so its id can be linked on the activity
            // record.
            audit = auditService.insert(audit);

            ActivityBx aid = activityBxService.fetch(id);
            aid.setStanding_vice_chairman_audit_id(audit.getId());
            // Approval sets `SUCCESSFUL_REIMBURSEMENT` and rejection sets
            // `STANDING_VICE_CHAIRMAN_FAIL`; the detail record stores the state as a string, while
            // `Reimbursement` stores it as a number.
            aid.setState_id(String.valueOf(flag ? ReimbursementState.SUCCESSFUL_REIMBURSEMENT : ReimbursementState.STANDING_VICE_CHAIRMAN_FAIL));
            // Only non-null fields are written, so the rest of the fetched activity record is kept
            // as it was.
            activityBxService.updateIgnoreNull(aid);
        } else {
            review.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
            review.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
            review.setTime(DateUtil.getDate());
            review = reviewService.insert(review);

            Condolence condolence = condolenceService.fetch(id);
            // The saved review's id goes into the `executive_chairman_review` field of the
            // condolence record.
            condolence.setExecutive_chairman_review(review.getId());
            condolence.setState_id(String.valueOf(flag ? ReimbursementState.SUCCESSFUL_REIMBURSEMENT : ReimbursementState.STANDING_VICE_CHAIRMAN_FAIL));
            condolenceService.updateIgnoreNull(condolence);
        }

        // The summary row is located by `reimbursementId`, the detail record's id, not by its own
        // primary key.
        Reimbursement reimbursement = reimbursementViService.fetch(Cnd.where("reimbursementId", "=", id));
        // The same outcome as the detail record keeps both in step; the row then leaves the
        // pending list of `pageData`.
        reimbursement.setState(flag ? ReimbursementState.SUCCESSFUL_REIMBURSEMENT : ReimbursementState.STANDING_VICE_CHAIRMAN_FAIL);
        reimbursementViService.updateIgnoreNull(reimbursement);
        return null;
    }
}
