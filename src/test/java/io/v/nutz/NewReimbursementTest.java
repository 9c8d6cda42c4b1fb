/*
 * Exercises the newer reimbursement flow through HTTP calls against a running app. The staff
 * client applies, and the kj client confirms, returns, refuses or recalls. The tests then check
 * the stored rows, the gh_01 budget's usedQuota, the jf_use spending rows and the operation log.
 * All tests share one app and database, so each test creates its own application with a distinct
 * cause and compares budget figures with values read just before.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.v.nutz.TestApp.Client;
import io.v.nutz.jf.model.jf_use;
import io.v.nutz.jf.model.jf_yjgh;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.reimbursement.models.ReimbursementNew;
import io.v.nutz.sys.models.Sys_log;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

public class NewReimbursementTest {

    /**
     * Signed in once for the whole class and reused by every test.
     */
    static Client staff, kj;

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
        staff = Client.login("staff");
        kj = Client.login("kj");
    }

    static ReimbursementNew apply(String item, double money, String cause) throws Exception {
        // The JSON is built by concatenation, so cause must not contain a quote. Each test passes
        // its own cause because the row is found again by it.
        NutMap res = staff.call("/platform/reimbursement/applyNew/doAdd", "data",
                "{reimbursementItemId:'" + item + "', reimbursementItemName:'活动', reimbursementItemSort:'fy', money:" + money + ", cause:'" + cause + "'}");
        // code 0 is success; the refused calls in these tests answer with code 1.
        assertEquals(0, res.getInt("code"));
        return TestApp.dao().fetch(ReimbursementNew.class, Cnd.where("cause", "=", cause));
    }

    static jf_yjgh budget() {
        // The active budget of gh_01, the union the staff user belongs to, which this user's
        // applications are charged against.
        return TestApp.dao().fetch(jf_yjgh.class, Cnd.where("unionId", "=", "gh_01").and("state", "=", 1));
    }

    static List<String> ids(Client client, String url, String... params) throws Exception {
        // Paged endpoints answer with data.list; only the ids are kept, for contains checks.
        List<NutMap> list = client.call(url, params).getAs("data", NutMap.class).getList("list", NutMap.class);
        return list.stream().map(m -> m.getString("id")).collect(Collectors.toList());
    }

    @Test
    public void applyStoresRowOfSignedInUserAndLogsIt() throws Exception {
        ReimbursementNew row = apply("fyhd", 300, "apply-store");
        // 3043 is ReimbursementState.AUDIT_CONFIRM. The user, unit and union fields come from the
        // staff user's principal, not from the request.
        assertEquals(Integer.valueOf(3043), row.getState());
        assertEquals("u_staff", row.getUserId());
        assertEquals("staff", row.getLoginName());
        assertEquals("张三", row.getUserName());
        assertEquals("dw_01", row.getUnitId());
        assertEquals("信息学院", row.getUnitName());
        assertEquals("gh_01", row.getUnionId());
        assertEquals("信息学院分工会", row.getUnionName());
        assertNotNull(row.getApplyTime());
        assertNotNull(row.getDocument_no());
        // Found through the logged arguments, which contain the unique cause.
        Sys_log log = TestApp.dao().fetch(Sys_log.class, Cnd.where("param", "like", "%apply-store%"));
        assertEquals("staff", log.getUsername());
        assertEquals("applyNewController.doAdd", log.getSrc());
        assertEquals("新增一条记录", log.getMsg());
    }

    @Test
    public void balanceIsBudgetLeftOrZeroWithoutBudget() throws Exception {
        jf_yjgh yjgh = budget();
        // The balance is totalQuota minus usedQuota of the active budget.
        assertEquals(yjgh.getTotalQuota() - yjgh.getUsedQuota(), staff.call("/platform/reimbursement/applyNew/getBalance").getDouble("data"), 0.01);
        // With no active budget, the balance reads 0 and confirmation is refused, which leaves the
        // row in AUDIT_CONFIRM. The finally block restores state 1 so that later tests still find
        // a budget.
        TestApp.dao().update(jf_yjgh.class, Chain.make("state", 0), Cnd.where("id", "=", yjgh.getId()));
        try {
            assertEquals(0, staff.call("/platform/reimbursement/applyNew/getBalance").getDouble("data"), 0);
            String id = apply("fyhd", 5, "no-budget").getId();
            assertEquals(1, kj.call("/reimbursement/audit/confirm/doSubmit", "id", id, "flag", "3").getInt("code"));
            assertEquals(Integer.valueOf(3043), TestApp.dao().fetch(ReimbursementNew.class, id).getState());
        } finally {
            TestApp.dao().update(jf_yjgh.class, Chain.make("state", 1), Cnd.where("id", "=", yjgh.getId()));
        }
    }

    @Test
    public void confirmSpendsBudgetAndRecallGivesItBack() throws Exception {
        ReimbursementNew row = apply("fyhd", 1000, "confirm-recall");
        double used = budget().getUsedQuota();
        String url = "/reimbursement/audit/confirm/";
        assertTrue(ids(kj, url + "pageData", "isAudit", "false").contains(row.getId()));
        kj.call(url + "doSubmit", "id", row.getId(), "flag", "3", "auditOpinion", "同意", "auditSign", TestApp.SIGN);
        assertEquals(1, kj.call(url + "doSubmit", "id", row.getId(), "flag", "3").getInt("code")); // confirmed once only

        ReimbursementNew confirmed = TestApp.dao().fetch(ReimbursementNew.class, row.getId());
        assertEquals(Integer.valueOf(3100), confirmed.getState());
        Audit audit = TestApp.dao().fetch(Audit.class, confirmed.getAccountingAuditId());
        assertEquals("同意", audit.getAuditOpinion());
        assertEquals("kj", audit.getLoginname());
        // Confirming 1000 raises usedQuota by exactly 1000 and writes one jf_use row for the
        // application.
        assertEquals(used + 1000, budget().getUsedQuota(), 0.01);
        assertEquals(1, TestApp.dao().count(jf_use.class, Cnd.where("apply_id", "=", row.getId())));
        // isAudit=true lists confirmed rows and isAudit=false lists those still waiting, so the
        // row moves from one list to the other.
        assertTrue(ids(kj, url + "pageData", "isAudit", "true").contains(row.getId()));
        assertFalse(ids(kj, url + "pageData", "isAudit", "false").contains(row.getId()));

        kj.call(url + "doRecall", "id", row.getId());
        kj.call(url + "doRecall", "id", row.getId()); // nothing more to give back
        ReimbursementNew recalled = TestApp.dao().fetch(ReimbursementNew.class, row.getId());
        // Recall restores AUDIT_CONFIRM, clears the audit link and gives back exactly the 1000,
        // even though it was called twice.
        assertEquals(Integer.valueOf(3043), recalled.getState());
        assertNull(recalled.getAccountingAuditId());
        assertEquals(used, budget().getUsedQuota(), 0.01);
        assertEquals(0, TestApp.dao().count(jf_use.class, Cnd.where("apply_id", "=", row.getId())));
    }

    @Test
    public void returnedApplicationIsEditedAndResubmitted() throws Exception {
        ReimbursementNew row = apply("fyrc", 50, "returned");
        double used = budget().getUsedQuota();
        // flag 2 returns the application to its owner: the state becomes MODIFY (3045) and nothing
        // is spent.
        kj.call("/reimbursement/audit/confirm/doSubmit", "id", row.getId(), "flag", "2", "auditOpinion", "发票不全");
        NutMap found = staff.call("/platform/reimbursement/applyNew/findOne", "id", row.getId()).getAs("data", NutMap.class);
        assertEquals(3045, found.getInt("state"));
        assertEquals(used, budget().getUsedQuota(), 0.01);

        // Editing a returned row resubmits it. The state goes back to 3043 although the body sends
        // 3045, and document_no stays the same.
        staff.call("/platform/reimbursement/applyNew/doEdit", "data",
                "{id:'" + row.getId() + "', state:3045, cause:'returned-fixed', money:60}");
        ReimbursementNew edited = TestApp.dao().fetch(ReimbursementNew.class, row.getId());
        assertEquals(Integer.valueOf(3043), edited.getState());
        assertEquals("returned-fixed", edited.getCause());
        assertEquals(60, edited.getMoney(), 0);
        assertEquals(row.getDocument_no(), edited.getDocument_no());
    }

    @Test
    public void othersCannotConfirmEditOrDelete() throws Exception {
        ReimbursementNew row = apply("fyhd", 40, "rights");
        double used = budget().getUsedQuota();
        String url = "/reimbursement/audit/confirm/";
        // request is used rather than call because the redirect location is what gets checked:
        // staff lacks the right to confirm.
        staff.request(url + "doSubmit", "id", row.getId(), "flag", "3");
        assertTrue(staff.location.endsWith("/user/noauth"));
        Client gh01 = Client.login("gh01");
        gh01.request("/activity/reimbursement/list/doDelete", "id", row.getId());
        assertTrue(gh01.location.endsWith("/user/noauth"));
        // Editing another user's application answers code 1, even for admin.
        assertEquals(1, Client.login("admin").call("/platform/reimbursement/applyNew/doEdit", "data", "{id:'" + row.getId() + "', state:3043, cause:'taken'}").getInt("code"));
        // Once the row belongs to gh_02, kj's confirm and recall both answer code 1, and the row
        // and the budget stay as they were.
        TestApp.dao().update(ReimbursementNew.class, Chain.make("unionId", "gh_02"), Cnd.where("id", "=", row.getId()));
        assertEquals(1, kj.call(url + "doSubmit", "id", row.getId(), "flag", "3").getInt("code"));
        assertEquals(1, kj.call(url + "doRecall", "id", row.getId()).getInt("code"));
        ReimbursementNew kept = TestApp.dao().fetch(ReimbursementNew.class, row.getId());
        assertEquals(Integer.valueOf(3043), kept.getState());
        assertEquals("rights", kept.getCause());
        assertEquals(used, budget().getUsedQuota(), 0.01);
    }

    @Test
    public void otherFlagRefusesWithoutSpending() throws Exception {
        ReimbursementNew row = apply("fyjj", 70, "refused");
        double used = budget().getUsedQuota();
        // flag 1 refuses the application with FINANCE_FAIL (3075) and spends nothing.
        kj.call("/reimbursement/audit/confirm/doSubmit", "id", row.getId(), "flag", "1", "auditOpinion", "不符合");
        assertEquals(Integer.valueOf(3075), TestApp.dao().fetch(ReimbursementNew.class, row.getId()).getState());
        assertEquals(used, budget().getUsedQuota(), 0.01);
    }

    @Test
    public void listsFilterByItemSearchAndYear() throws Exception {
        String fyww = apply("fyww", 10, "filter-a").getId(), zfww = apply("zfww", 10, "filter-b").getId(), fyhd = apply("fyhd", 10, "filter-c").getId();
        for (String url : new String[]{"/reimbursement/audit/confirm/pageData", "/activity/reimbursement/list/pageData"}) {
            // reiItemId ww matches both fyww and zfww, while a full code such as fyhd matches only
            // that item. Both list endpoints filter the same way.
            List<String> ww = ids(kj, url, "reiItemId", "ww", "pageSize", "100");
            assertTrue(ww.contains(fyww) && ww.contains(zfww));
            assertFalse(ww.contains(fyhd));
            assertFalse(ids(kj, url, "reiItemId", "fyhd", "pageSize", "100").contains(fyww));
            // No row has year 1999, so the year filter yields an empty list.
            assertTrue(ids(kj, url, "year", "1999").isEmpty());
        }
        // searchName is a column name such as rei.cause and searchKeyword is its value; only the
        // filter-b row matches.
        List<String> searched = ids(kj, "/reimbursement/audit/confirm/pageData", "searchName", "rei.cause", "searchKeyword", "filter-b");
        assertEquals(List.of(zfww), searched);
        NutMap page = kj.call("/activity/reimbursement/list/pageData", "pageSize", "1").getAs("data", NutMap.class);
        assertEquals(1, page.getList("list", NutMap.class).size());
        // pageSize 1 limits the list, while total still counts all rows, including at least the
        // three added here.
        assertTrue(page.getInt("total") >= 3);
    }

    @Test
    public void listFindsOneAndDeletesIt() throws Exception {
        ReimbursementNew row = apply("fyhd", 200, "find-delete");
        kj.call("/reimbursement/audit/confirm/doSubmit", "id", row.getId(), "flag", "3", "auditOpinion", "可以");
        staff.call("/platform/reimbursement/applyNew/doEdit", "data", "{id:'" + row.getId() + "', state:3100, money:1}");
        assertEquals(Integer.valueOf(3100), TestApp.dao().fetch(ReimbursementNew.class, row.getId()).getState()); // confirmed stays
        NutMap found = staff.call("/activity/reimbursement/list/findOne", "id", row.getId()).getAs("data", NutMap.class);
        assertEquals("find-delete", found.getString("cause"));
        // findOne adds the accounting Audit under the accounting key.
        assertEquals("可以", found.getAs("accounting", NutMap.class).getString("auditOpinion"));
        double used = budget().getUsedQuota();
        jf_yjgh last = budget(); // the money was spent from last year's budget
        // The copy is inactive, so the active budget's usedQuota is unaffected. The jf_use row is
        // then pointed at the copy.
        last.setYear(2025);
        last.setState(0);
        TestApp.dao().insert(last);
        TestApp.dao().update(jf_use.class, Chain.make("adjust_id", last.getId()), Cnd.where("apply_id", "=", row.getId()));

        // Deleting a confirmed row removes its jf_use row and returns 200 to the budget that row
        // names, not to the active one.
        staff.call("/activity/reimbursement/list/doDelete", "id", row.getId());
        assertNull(TestApp.dao().fetch(ReimbursementNew.class, row.getId()));
        assertEquals(0, TestApp.dao().count(jf_use.class, Cnd.where("apply_id", "=", row.getId())));
        assertEquals(used, budget().getUsedQuota(), 0.01);
        assertEquals(last.getUsedQuota() - 200, TestApp.dao().fetch(jf_yjgh.class, last.getId()).getUsedQuota(), 0.01);
        staff.call("/activity/reimbursement/list/doDelete", "id", apply("fyhd", 30, "delete-unconfirmed").getId());
        assertEquals(used, budget().getUsedQuota(), 0.01); // nothing was spent on it
    }
}
