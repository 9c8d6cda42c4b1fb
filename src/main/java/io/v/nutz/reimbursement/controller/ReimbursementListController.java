/*
 * Backs the reimbursement list page over the reimbursement_new table. index renders the page, and
 * pageData returns a filtered page of records joined with the username of the sys_user referenced
 * by be_user and with the state's name and colour. findOne hands off to ReimbursementService, and
 * doDelete removes a record after taking its money back out of the jf_yjgh row it was charged to.
 */
package io.v.nutz.reimbursement.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.jf.model.ActivityBx;
import io.v.nutz.jf.model.jf_use;
import io.v.nutz.jf.model.jf_yjgh;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.reimbursement.models.ReimbursementNew;
import io.v.nutz.reimbursement.services.ReimbursementService;
import io.v.nutz.service.ViService;
import io.v.nutz.web.commons.slog.annotation.SLog;
import io.v.nutz.zgfw.service.CondolenceService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/activity/reimbursement/list")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class ReimbursementListController {

	@Inject
	private ReimbursementService reimbursementService;

	@Inject("ActivityBx")
	private ViService<ActivityBx> activityBxViService;

	@Inject("ReimbursementNew")
	private ViService<ReimbursementNew> reimbursementNewViService;

	@Inject
	private CondolenceService condolenceService;

	@At("")
	@Ok("beetl:/platform/reimbursement/ReimbursementList.html")
	@RequiresPermissions("reimbursement.list")
	public void index() {
	}

	@At
	@ViReturn
	public Object pageData(Integer year, String unitId, String unionId, String reiItemId, PageForm page) {
		Cnd cnd = Cnd.NEW();
		Sql sql = Sqls.create("SELECT\n" + "	rei.*,\n" + "	be.username be_username,\n" + "	state.stateName,\n"
				+ "	state.stateColor\n" + "FROM\n" + "	`reimbursement_new` rei\n"
				+ "	LEFT JOIN sys_user be ON be.id = rei.be_user\n"
				+ "	LEFT JOIN audit_state state ON state.stateId = rei.state\n" + "$condition\n");
		// Nutz's andEX leaves a condition out when its value is null or empty, so every filter the
		// caller omits widens the result.
		cnd.andEX("YEAR ( rei.applyTime )", "=", year);
		cnd.andEX("rei.unitId", "=", unitId);
		cnd.andEX("rei.unionId", "=", unionId);
		// The value "ww" selects both the 'fyww' and 'zfww' items through IN; any other non-blank
		// value is matched exactly, and a blank one adds no item filter.
		if (Strings.isNotBlank(reiItemId) && reiItemId.equals("ww")) {
			cnd.and("rei.reimbursementItemId", "in", "'fyww','zfww'");
		} else {
			cnd.andEX("rei.reimbursementItemId", "=", reiItemId);
		}
		sql.setCondition(cnd);
		// Rows are maps, so be_username, stateName and stateColor come back beside the
		// reimbursement_new columns.
		return reimbursementNewViService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
	}

	@At
	@ViReturn
	public Object findOne(String id) {
		return reimbursementService.findOne(id);
	}

	@At
	@ViReturn
	@RequiresPermissions("reimbursement.list")
	@SLog(tag = "工会报销", msg = "删除了一条记录", param = true, result = true)
	public Object doDelete(String id) {
		// The record is loaded first because its money is needed for the quota rollback, and the
		// record is cleared at the end.
		ReimbursementNew reimbursementNew = reimbursementNewViService.fetch(id);
		// give the record's money back to the yearly quota that the confirmation spent it from
		jf_use use = reimbursementNewViService.dao().fetch(jf_use.class, Cnd.where("apply_id", "=", id));
		// Without a jf_use row nothing was deducted, so the quota is left alone. With one, a
		// usedQuota of 5000 and money of 800 become 4200.
		if (use != null) {
			// The usage row's adjust_id is the primary key of the jf_yjgh quota row to credit.
			jf_yjgh yjgh = reimbursementNewViService.dao().fetch(jf_yjgh.class, use.getAdjust_id());
			yjgh.setUsedQuota(yjgh.getUsedQuota() - reimbursementNew.getMoney());
			reimbursementNewViService.updateIgnoreNull(yjgh);
		}
		// remove the quota usage records of this application
		reimbursementNewViService.dao().clear(jf_use.class, Cnd.where("apply_id", "=", id));

		// The application row itself is removed last, after the usage rows that refer to its id.
		reimbursementNewViService.dao().clear(ReimbursementNew.class, Cnd.where("id", "=", id));

		return null;

	}

}
