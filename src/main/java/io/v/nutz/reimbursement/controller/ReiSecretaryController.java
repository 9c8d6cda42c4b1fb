/*
 * Serves the unit-secretary step of the reimbursement workflow: a page view, a paged list query
 * and a review action. pageData runs one joined query over reimbursement, user, condolence,
 * activity_bx and audit_state, and lists either the records that already carry a secretary review
 * or those now waiting in the UNIT_SECRETARY state. doReview saves an Audit or Review row and
 * links it to the matching ActivityBx or Condolence record. It then moves that record and its
 * reimbursement row to FINANCE on approval or UNIT_SECRETARY_FAIL on rejection. Users who are not
 * sysadmin are held to their own union in both methods.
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
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/reimbursement/secretary")
@IocBean
@RequiresAuthentication
@Ok("json")
public class ReiSecretaryController {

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
	@Ok("beetl:/platform/reimbursement/secretary.html")
	@RequiresPermissions("reimbursement.secretary")
	public void index() {
	}

	@At
	@ViReturn
	public Object pageData(boolean isAudit, PageForm page, Integer year, String unitId, String unionId,
			Integer reiItemId) {
		// The $condition placeholder takes the CndPlus built below, which supplies both the WHERE
		// clause and the ORDER BY. Condolence and activity_bx are both joined on
		// rei.reimbursementId because that id may point into either table, and the isAudit filter
		// accepts a review on whichever one matched.
		Sql sql = Sqls.create("SELECT\n" + "	rei.*,\n" + "	us.unionname,\n" + "	state.stateColor,\n"
				+ " 	state.stateName\n" + "FROM\n" + "	`reimbursement` rei\n"
				+ "	LEFT JOIN `user` us ON us.id = rei.userid\n" + "	LEFT JOIN condolence con ON con.id = rei.reimbursementId\n"
				+ " 	LEFT JOIN activity_bx bx ON bx.id = rei.reimbursementId\n"
				+ "	LEFT JOIN audit_state state ON rei.State = state.stateId $condition\n");
		CndPlus cnd = CndPlus.create();
		// isAudit=true lists records already reviewed by a secretary, whatever their current
		// state; false lists only those still waiting at this step.
		if (isAudit) {
			cnd.and(new Static(" (con.unit_secretary_review IS NOT NULL\n" + "	OR bx.unit_secretary_audit_id IS NOT NULL)\n"));
		} else {
			cnd.and("rei.State", "=", ReimbursementState.UNIT_SECRETARY);
		}
		Vi.cndPlus(cnd, "rei.reimbursementItemId", "=", reiItemId);
		Vi.cndPlus(cnd, "YEAR(rei.applyTime)", "=", year);
		Vi.cndPlus(cnd, "us.unitid", "=", unitId);
		// Users who are not sysadmin see only applications whose applicant belongs to their own
		// union, taken from the session through Vi.getUnionId().
		if (!ShiroUtil.hasAnyRoles("sysadmin")) {
			cnd.and("us.unionid", "=", Vi.getUnionId());
		}
		// The ordering is carried in the condition object, so it is rendered at $condition after
		// the WHERE terms, newest application first.
		cnd.desc("rei.applyTime");
		sql.setCondition(cnd);
		// Rows come back as maps, so the joined columns unionname, stateName and stateColor sit
		// beside the reimbursement fields.
		return reimbursementViService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
	}

	/**
	 * @param id
	 *            标识 可能是综工 可能是活动报销的 唯一id
	 * @param flag
	 *            通过
	 * @param reimbursementItemId
	 *            报销项目 不能为null
	 */
	@At
	@ViReturn
	@RequiresPermissions("reimbursement.secretary")
	public Object doReview(String id, Boolean flag, Audit audit, Review review, Integer reimbursementItemId) {
		// Counts reimbursement rows with this reimbursementId whose applicant is in the caller's
		// union. Zero means the record is outside the union or does not exist, so the review is
		// refused before anything is written. Sysadmins skip the check.
		if (!ShiroUtil.hasAnyRoles("sysadmin") && reimbursementViService.count(Sqls.create("SELECT COUNT(*) FROM `reimbursement` rei LEFT JOIN `user` us ON us.id = rei.userid"
				+ " WHERE rei.reimbursementId = @id AND us.unionid = @unionId").setParam("id", id).setParam("unionId", Vi.getUnionId())) == 0)
			throw new RuntimeException("只能审核本工会的报销");
		// Item id 4 takes the condolence branch, with a Review row and a Condolence record. Every
		// other item takes the activity branch, with an Audit row and an ActivityBx record.
		if (reimbursementItemId != 4) {
			audit.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
			audit.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
			audit.setAuditTime(new Date());
			// insert returns the saved entity, whose generated id is then stored on the ActivityBx
			// as its secretary audit reference.
			audit = auditService.insert(audit);

			ActivityBx aid = activityBxService.fetch(id);
			aid.setUnit_secretary_audit_id(audit.getId());
			// The ActivityBx keeps its state as a string, while the Reimbursement row below keeps
			// the same value as a number.
			aid.setState_id(String.valueOf(flag ? ReimbursementState.FINANCE : ReimbursementState.UNIT_SECRETARY_FAIL));
			// Only non-null fields are written, so the rest of the ActivityBx row is left as it
			// was.
			activityBxService.updateIgnoreNull(aid);
		} else {
			review.setLoginname(ShiroUtil.getPrincipalProperty("loginname").toString());
			review.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
			review.setTime(DateUtil.getDate());
			review = reviewService.insert(review);
				// Same linking as the activity branch: the new Review id and the state are written
				// onto the condolence record.
				Condolence condolence = condolenceService.fetch(id);
				condolence.setUnit_secretary_review(review.getId());
				condolence.setState_id(String.valueOf(flag ? ReimbursementState.FINANCE : ReimbursementState.UNIT_SECRETARY_FAIL));
				condolenceService.updateIgnoreNull(condolence);
		}
		// The summary row is looked up by reimbursementId, not by its own id. It gets the same new
		// state so that lists and counts driven by rei.State move it to the next stage.
		Reimbursement reimbursement = reimbursementViService.fetch(Cnd.where("reimbursementId", "=", id));
		reimbursement.setState(flag ? ReimbursementState.FINANCE : ReimbursementState.UNIT_SECRETARY_FAIL);
		reimbursementViService.updateIgnoreNull(reimbursement);
		return null;
	}

}
