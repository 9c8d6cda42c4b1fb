/*
 * Builds the reimbursement to-do panel. getAgenda returns a list of NutMap entries, each holding a
 * shared title, the page URL for one workflow stage, that page's icon from vi.getIconByPath, a
 * label, and the number of reimbursements waiting at that stage. Sysadmins get all seven stages.
 * Other users get one entry for each role they hold among gh03, xghkj, wyh03 and wyh02, each
 * checked on its own. Every count helper queries the reimbursement table by State: the modify and
 * signature counts narrow users who are not sysadmin to their own records, the two union-level
 * counts narrow them to their union, and the finance and vice-chairman counts are global.
 */
package io.v.nutz.reimbursement.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.reimbursement.constants.ReimbursementState;
import io.v.nutz.reimbursement.services.ReimbursementService;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platform/Reimbursement/Agent")
public class ReimbursementAgentController {

	private static final String MODIFY = "/activity/reimbursement/list";
	private static final String SIGNATURE = "/platform/fw/condolence/be";
	private static final String UNION = "/platform/reimbursement/dma";
	private static final String UNIT_SECRETARY = "/platform/reimbursement/secretary";
	private static final String FINANCE = "/platform/reimbursement/finance";
	private static final String VICE_CHAIRMAN = "/platform/reimbursement/ViceChairman";
	private static final String STANDING_VICE_CHAIRMAN = "/platform/reimbursement/StandingViceChairman";

	@Inject
	private Vi vi;
	@Inject
	private ReimbursementService reimbursementService;

	@At
	@ViReturn
	public Object getAgenda() {
		// Every entry shares this title, so all of them are grouped under employee reimbursement
		// in the panel.
		String title = "【职工报销】";
		List<NutMap> result = new ArrayList<>();
		// Only sysadmins get the modify, signature and department-union entries from this method;
		// the branch for other users never adds them.
		if (ShiroUtil.hasAnyRoles("sysadmin")) {
			// 经办人修改
			result.add(new NutMap().setv("title", title).setv("url", MODIFY).setv("iconClass", vi.getIconByPath(MODIFY))
					.setv("label", "待经办人修改").setv("number", getModifyCount()));
			// 慰问人签字
			result.add(new NutMap().setv("title", title).setv("url", SIGNATURE)
					.setv("iconClass", vi.getIconByPath(SIGNATURE)).setv("label", "待慰问人签字")
					.setv("number", getSignatureCount()));
			// 工会审核
			result.add(new NutMap().setv("title", title).setv("url", UNION).setv("iconClass", vi.getIconByPath(UNION))
					.setv("label", "待部门工会审核").setv("number", getUcrCount()));
			// 单位书记审核
			result.add(new NutMap().setv("title", title).setv("url", UNIT_SECRETARY)
					.setv("iconClass", vi.getIconByPath(UNIT_SECRETARY)).setv("label", "待单位书记审核")
					.setv("number", getUnit_secretaryCount()));
			// 财务审核
			result.add(new NutMap().setv("title", title).setv("url", FINANCE).setv("iconClass", vi.getIconByPath(FINANCE))
					.setv("label", "待财务审核").setv("number", getFinanceCount()));
			// 副主席审核
			result.add(new NutMap().setv("title", title).setv("url", VICE_CHAIRMAN)
					.setv("iconClass", vi.getIconByPath(VICE_CHAIRMAN)).setv("label", "待分管副主席审核")
					.setv("number", getVice_chairmanCount()));
			// 常务副主席审核
			result.add(new NutMap().setv("title", title).setv("url", STANDING_VICE_CHAIRMAN)
					.setv("iconClass", vi.getIconByPath(STANDING_VICE_CHAIRMAN)).setv("label", "待分管副主席审核")
					.setv("number", getStanding_vice_chairmanCount()));
		} else {
			// 单位书记审核
			if (ShiroUtil.hasAnyRoles("gh03")) {
				// Each entry, and so each count query, is built only when the user holds the role,
				// so users without the role run no query for it.
				result.add(new NutMap().setv("title", title).setv("url", UNIT_SECRETARY)
						.setv("iconClass", vi.getIconByPath(UNIT_SECRETARY)).setv("label", "待单位书记审核")
						.setv("number", getUnit_secretaryCount()));
			}
			// 财务审核
			if (ShiroUtil.hasAnyRoles("xghkj")) {
				result.add(new NutMap().setv("title", title).setv("url", FINANCE)
						.setv("iconClass", vi.getIconByPath(FINANCE)).setv("label", "待财务审核")
						.setv("number", getFinanceCount()));
			}
			// 副主席审核
			if (ShiroUtil.hasAnyRoles("wyh03")) {
				result.add(new NutMap().setv("title", title).setv("url", VICE_CHAIRMAN)
						.setv("iconClass", vi.getIconByPath(VICE_CHAIRMAN)).setv("label", "待分管副主席审核")
						.setv("number", getVice_chairmanCount()));
			}
			// 常务副主席审核
			if (ShiroUtil.hasAnyRoles("wyh02")) {
				result.add(new NutMap().setv("title", title).setv("url", STANDING_VICE_CHAIRMAN)
						.setv("iconClass", vi.getIconByPath(STANDING_VICE_CHAIRMAN)).setv("label", "待分管副主席审核")
						.setv("number", getStanding_vice_chairmanCount()));
			}
		}
		// Users with none of the four roles get an empty list.
		return result;
	}

	/**
	 * Counts records in the MODIFY state. Users who are not sysadmin are limited to records whose
	 * userId equals their own principal id.
	 */
	public Object getModifyCount() {
		Cnd cnd = Cnd.NEW();
		// The Cnd is placed at $condition as the WHERE clause; for a user who is not sysadmin it
		// reads WHERE State = MODIFY AND userId = <own id>.
		Sql sql = Sqls.create("SELECT COUNT(1) FROM reimbursement  $condition\n");
		cnd.and("State", "=", ReimbursementState.MODIFY);
		if (!ShiroUtil.hasAnyRoles("sysadmin")) {
			cnd.and("userId", "=", ShiroUtil.getPrincipalProperty("id"));
		}
		sql.setCondition(cnd);
		return reimbursementService.count(sql);
	}

	/**
	 * Same shape as getModifyCount, but for the SIGNATURE state.
	 */
	public Object getSignatureCount() {
		Cnd cnd = Cnd.NEW();
		Sql sql = Sqls.create("SELECT COUNT(1) FROM reimbursement  $condition\n");
		cnd.and("State", "=", ReimbursementState.SIGNATURE);
		if (!ShiroUtil.hasAnyRoles("sysadmin")) {
			cnd.and("userId", "=", ShiroUtil.getPrincipalProperty("id"));
		}
		sql.setCondition(cnd);
		return reimbursementService.count(sql);
	}

	/**
	 * Joins the applicant's user row so that users who are not sysadmin count only records from
	 * their own union.
	 */
	private Integer getUcrCount() {
		Cnd cnd = Cnd.NEW();
		Sql sql = Sqls.create("SELECT COUNT(1) FROM reimbursement re LEFT JOIN `user` us ON re.userId=us.id $condition\n");
		cnd.and("re.State", "=", ReimbursementState.UNION);
		if (!ShiroUtil.hasAnyRoles("sysadmin")) {
			cnd.and("us.unionid", "=", Vi.getUnionId());
		}
		sql.setCondition(cnd);
		return reimbursementService.count(sql);
	}

	/**
	 * Uses the same State and union filter as the pending list in ReiSecretaryController.pageData,
	 * so this badge number matches that page's rows.
	 */
	private Integer getUnit_secretaryCount() {
		Cnd cnd = Cnd.NEW();
		Sql sql = Sqls.create("SELECT COUNT(1) FROM reimbursement re LEFT JOIN `user` us ON re.userId=us.id $condition\n");
		cnd.and("re.State", "=", ReimbursementState.UNIT_SECRETARY);
		if (!ShiroUtil.hasAnyRoles("sysadmin")) {
			cnd.and("us.unionid", "=", Vi.getUnionId());
		}
		sql.setCondition(cnd);
		return reimbursementService.count(sql);
	}

	/**
	 * Applies no user or union filter, so every holder of the finance role sees the count across
	 * the whole system.
	 */
	public Object getFinanceCount() {
		return reimbursementService.count(Cnd.where("State", "=", ReimbursementState.FINANCE));
	}

	public Object getVice_chairmanCount() {
		return reimbursementService.count(Cnd.where("State", "=", ReimbursementState.VICE_CHAIRMAN));
	}

	public Object getStanding_vice_chairmanCount() {
		return reimbursementService.count(Cnd.where("State", "=", ReimbursementState.STANDING_VICE_CHAIRMAN));
	}

}
