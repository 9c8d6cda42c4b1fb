/*
 * Drives the union reimbursement review flow end to end over HTTP against the app that TestApp
 * starts, then checks the database rows the handlers write. Applications are created through the
 * apply forms, or jumped straight to a later stage by rewriting their Reimbursement state. review
 * posts a stage's doReview, and state reads the resulting code. STAGES and STAGE_STATES are
 * parallel arrays: the stage at index i handles records in state STAGE_STATES[i], a pass moves
 * them to a later state and a refusal adds 5. The staff and admin sessions are opened in start,
 * which has to run before any helper is used, including by other test classes.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.v.nutz.TestApp.Client;
import io.v.nutz.jf.model.ActivityBx;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.Review;
import io.v.nutz.reimbursement.models.Reimbursement;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.zgfw.model.condolence.Condolence;
import io.v.nutz.zgfw.model.difficult.Zgfw_knbf;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

public class ReviewFlowTest {

    /**
     * Index i of STAGES pairs with index i of STAGE_STATES, and the loops below walk them in
     * review order.
     */
    static final String[] STAGES = {"dma", "secretary", "finance", "ViceChairman", "StandingViceChairman"};
    /**
     * Pending state of each stage; a refusal lands on the value plus 5, e.g. 3050 becomes 3055
     * when dma refuses.
     */
    static final int[] STAGE_STATES = {3050, 3060, 3070, 3080, 3090};
    /**
     * Used by the static helpers, so start must have run first; SummaryExportTest calls it before
     * using apply and review, and skipping it would leave these null.
     */
    static Client staff, admin;

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
        staff = Client.login("staff");
        admin = Client.login("admin");
    }

    /** An activity of the type applied for through its form. */
    static String apply(String name, int type) throws Exception {
        // The form takes the signature beside the JSON data; activity_money is always 100 here, so
        // tests that need another amount overwrite the row afterwards.
        staff.call("/reimbursement/StyleActivity/apply/doAdd", "sign", TestApp.SIGN, "data", "{userId:'u_staff', userName:'张三', applyTime:'"
                + java.time.LocalDate.now() + "', reimbursementItemId:1, activity_type:" + type + ", activity_name:'" + name + "', activity_money:100}");
        // The id is looked up by activity_name, so each caller passes a name no other test uses; a
        // repeated name could return another test's row.
        return TestApp.dao().fetch(ActivityBx.class, Cnd.where("activity_name", "=", name)).getId();
    }

    /** An activity applied for, then put at the later review stage of state. */
    static String activity(String name, int state) throws Exception {
        // Always type 1, which starts at the dma stage, whereas type 2 starts at finance.
        String id = apply(name, 1);
        // Only the Reimbursement row's State is rewritten; ActivityBx.state_id keeps its applied
        // value until a review writes it.
        TestApp.dao().update(Reimbursement.class, Chain.make("State", state), Cnd.where("reimbursementId", "=", id));
        return id;
    }

    static NutMap review(Client client, String stage, String id, boolean pass, double money, int item) throws Exception {
        // auditOpinion and opinion are both the stage name followed by the flag, e.g.
        // "financetrue", which later assertions look for in Audit and Review rows and in exported
        // vouchers.
        return client.call("/platform/reimbursement/" + stage + "/doReview", "id", id, "flag", "" + pass, "money", "" + money,
                "reimbursementItemId", "" + item, "auditOpinion", stage + pass, "opinion", stage + pass);
    }

    static int state(String id) {
        // Every application type also gets a Reimbursement row whose reimbursementId is the
        // application's id, and the state is read from that row.
        return TestApp.dao().fetch(Reimbursement.class, Cnd.where("reimbursementId", "=", id)).getState();
    }

    @Test
    public void applicationsGoToTheirFirstReviewStage() throws Exception {
        // Type 1 goes to the union's first stage (3050) and type 2 goes straight to finance
        // (3070); the code is kept both as the state_id string and as the Reimbursement State
        // integer.
        String id = apply("apply-activity", 1), toFinance = apply("apply-type2", 2);
        ActivityBx bx = TestApp.dao().fetch(ActivityBx.class, id);
        assertEquals("3050", bx.getState_id());
        assertEquals(3050, state(id));
        assertEquals("3070", TestApp.dao().fetch(ActivityBx.class, toFinance).getState_id());
        assertEquals(3070, state(toFinance));
        assertEquals("u_staff", bx.getUser_id());
        // The signature text lives in Sys_signature, and the application keeps only that row's id.
        assertEquals(TestApp.SIGN, TestApp.dao().fetch(Sys_signature.class, bx.getUser_signature()).getSign());

        // A condolence enters the same first stage and records the applicant as manager, with a
        // signature id.
        staff.call("/platform/condolence/apply/doAdd", "sign", TestApp.SIGN, "data", "{userId:'u_staff', reimbursementItemId:4, way:'apply-condolence', money:300}");
        Condolence con = TestApp.dao().fetch(Condolence.class, Cnd.where("way", "=", "apply-condolence"));
        assertEquals("u_staff", con.getManager());
        assertNotNull(con.getManager_sign());
        assertEquals("3050", con.getState_id());
        assertEquals(3050, state(con.getId()));
        // gh01 reviews at dma, so its pending list holds both records at 3050 but not the type-2
        // one waiting at finance.
        List<String> pending = reimbursementIds(Client.login("gh01"), "dma", false);
        assertTrue(pending.contains(id) && pending.contains(con.getId()) && !pending.contains(toFinance));

        // Here the signature travels inside the data as applicantsign, and the family members go
        // in as a nested jtcys list that is stored as linked rows, which fetchLinks loads back.
        staff.call("/platform/difficulty/apply/doAdd", "data", "{userId:'u_staff', reimbursementItemId:2, sqyy:'apply-difficulty', applicantsign:'"
                + TestApp.SIGN + "', jtcys:[{name:'李四', relation:'配偶'}, {name:'张小', relation:'子女'}]}");
        Zgfw_knbf knbf = TestApp.dao().fetchLinks(TestApp.dao().fetch(Zgfw_knbf.class, Cnd.where("sqyy", "=", "apply-difficulty")), "jtcys");
        assertEquals(2, knbf.getJtcys().size());
        assertEquals(Integer.valueOf(100), knbf.getZt());
        assertEquals(TestApp.SIGN, TestApp.dao().fetch(Sys_signature.class, knbf.getApplicantsign()).getSign());
        assertEquals(3050, state(knbf.getId()));

        NutMap user = staff.call("/platform/difficulty/apply/getUserData", "userId", "u_staff").getAs("data", NutMap.class);
        assertEquals("信息学院分工会", user.getString("unionname"));
    }

    @Test
    public void unionSendsLargeSumsToSecretaryAndSmallOnesToFinance() throws Exception {
        Client gh01 = Client.login("gh01");
        String large = apply("dma-large", 1), small = apply("dma-small", 1), failed = apply("dma-fail", 1);
        // The amounts are set after applying so that the stored values straddle the boundary: 2000
        // routes to secretary (3060) and 1999.99 to finance (3070).
        TestApp.dao().update(ActivityBx.class, Chain.make("activity_money", 2000), Cnd.where("id", "=", large));
        TestApp.dao().update(ActivityBx.class, Chain.make("activity_money", 1999.99), Cnd.where("id", "=", small));
        List<String> pending = reimbursementIds(gh01, "dma", false);
        assertTrue(pending.contains(large) && pending.contains(small));
        review(gh01, "dma", large, true, 100, 1); // the stored amount decides, not the one sent
        review(gh01, "dma", small, true, 2000, 1);
        review(gh01, "dma", failed, false, 100, 1);
        assertEquals(3060, state(large));
        assertEquals("3060", TestApp.dao().fetch(ActivityBx.class, large).getState_id());
        assertEquals(3070, state(small));
        assertEquals("3070", TestApp.dao().fetch(ActivityBx.class, small).getState_id());
        assertEquals(3055, state(failed));
        // The dma review is kept as an Audit row, linked through union_audit_id, that holds the
        // reviewer's login and display name.
        Audit audit = TestApp.dao().fetch(Audit.class, TestApp.dao().fetch(ActivityBx.class, large).getUnion_audit_id());
        assertEquals("gh01", audit.getLoginname());
        assertEquals("王主席", audit.getUsername());
        // Once reviewed, a record moves from gh01's pending list (isAudit false) to its audited
        // list (isAudit true) and appears in gh03's secretary queue.
        assertTrue(reimbursementIds(gh01, "dma", true).contains(large));
        assertFalse(reimbursementIds(gh01, "dma", false).contains(large));
        assertTrue(reimbursementIds(Client.login("gh03"), "secretary", false).contains(large));
    }

    static List<String> reimbursementIds(Client client, String stage, boolean audited) throws Exception {
        // pageSize 100 keeps the test's records on the first page; only the reimbursementId of
        // each list entry is returned.
        List<NutMap> list = client.call("/platform/reimbursement/" + stage + "/pageData", "isAudit", "" + audited, "pageSize", "100")
                .getAs("data", NutMap.class).getList("list", NutMap.class);
        return list.stream().map(m -> m.getString("reimbursementId")).collect(Collectors.toList());
    }

    @Test
    public void activityPassesEveryStage() throws Exception {
        // The record starts at secretary, so the loop begins at index 1, and next[i - 1] is the
        // state after STAGES[i] passes: secretary gives 3070, finance 3080, ViceChairman 3090 and
        // StandingViceChairman 3100.
        String id = activity("pass-all", 3060);
        int[] next = {3070, 3080, 3090, 3100};
        for (int i = 1; i < STAGES.length; i++) {
            review(admin, STAGES[i], id, true, 1500, 1);
            assertEquals(next[i - 1], state(id));
            assertEquals("" + next[i - 1], TestApp.dao().fetch(ActivityBx.class, id).getState_id());
        }
        ActivityBx bx = TestApp.dao().fetch(ActivityBx.class, id);
        // The 1500 sent during these reviews replaces the 100 the form applied for.
        assertEquals(1500, bx.getActivity_money(), 0);
        assertEquals("StandingViceChairmantrue", TestApp.dao().fetch(Audit.class, bx.getStanding_vice_chairman_audit_id()).getAuditOpinion());
    }

    @Test
    public void eachStageFails() throws Exception {
        // Each stage gets its own record at that stage's pending state, so one refusal cannot
        // affect the next stage's check.
        for (int i = 0; i < STAGES.length; i++) {
            String id = activity("fail-" + STAGES[i], STAGE_STATES[i]);
            review(admin, STAGES[i], id, false, 100, 1);
            // The stage name is the failure message, so a broken plus-5 rule names its stage.
            assertEquals(STAGES[i], STAGE_STATES[i] + 5, state(id));
            assertEquals("" + (STAGE_STATES[i] + 5), TestApp.dao().fetch(ActivityBx.class, id).getState_id());
        }
    }

    @Test
    public void reviewNeedsStagePermissionAndOwnUnion() throws Exception {
        for (int i = 0; i < STAGES.length; i++) {
            String id = activity("denied-" + STAGES[i], STAGE_STATES[i]);
            // staff lacks the permission of every stage: each attempt redirects to /user/noauth
            // and leaves the state as it was.
            staff.request("/platform/reimbursement/" + STAGES[i] + "/doReview", "id", id, "flag", "true", "money", "0", "reimbursementItemId", "1");
            assertTrue(staff.location.endsWith("/user/noauth"));
            assertEquals(STAGE_STATES[i], state(id));
        }
        // A user in another union, gh_02, becomes the owner of the next records.
        TestApp.dao().insert("user", Chain.make("id", "u_gh02").add("unionid", "gh_02"));
        String[] reviewers = {"gh01", "gh03"};
        for (int i = 0; i < reviewers.length; i++) {
            String id = activity("other-union-" + i, STAGE_STATES[i]);
            TestApp.dao().update(Reimbursement.class, Chain.make("userId", "u_gh02"), Cnd.where("reimbursementId", "=", id));
            // gh01 at dma and gh03 at secretary answer code 1 and change nothing when the
            // applicant belongs to another union.
            assertEquals(1, review(Client.login(reviewers[i]), STAGES[i], id, true, 0, 1).getInt("code"));
            assertEquals(STAGE_STATES[i], state(id));
        }
        // A search name that is not a column, here one with a space, still answers code 0, unlike
        // the code 1 of the refused reviews above.
        assertEquals(0, admin.call("/platform/reimbursement/StandingViceChairman/pageData", "searchName", "rei cause", "searchKeyword", "x").getInt("code"));
    }

    @Test
    public void condolenceIsReviewedThroughReviews() throws Exception {
        // No sign is sent here, unlike the condolence in the first test.
        staff.call("/platform/condolence/apply/doAdd", "data", "{userId:'u_staff', reimbursementItemId:4, way:'review-condolence', money:300}");
        String id = TestApp.dao().fetch(Condolence.class, Cnd.where("way", "=", "review-condolence")).getId();
        // 300 is under 2000, so dma passes it straight to finance (3070) and skips secretary.
        review(admin, "dma", id, true, 300, 4);
        assertEquals(3070, state(id));
        // Finance can change the amount: 280 replaces 300, and the review is kept as a Review row
        // linked by finance_review, while union_chairman_review holds the earlier dma review.
        review(admin, "finance", id, true, 280, 4);
        Condolence con = TestApp.dao().fetch(Condolence.class, id);
        assertEquals("3080", con.getState_id());
        assertEquals(280, con.getMoney(), 0);
        Review review = TestApp.dao().fetch(Review.class, con.getFinance_review());
        assertEquals("financetrue", review.getOpinion());
        assertEquals("admin", review.getLoginname());
        assertNotNull(con.getUnion_chairman_review());
        review(admin, "ViceChairman", id, true, 280, 4);
        review(admin, "StandingViceChairman", id, true, 280, 4);
        assertEquals(3100, state(id));
        assertEquals("3100", TestApp.dao().fetch(Condolence.class, id).getState_id());
    }

    @Test
    public void agendaCountsFollowStatesAndRoles() throws Exception {
        // admin sees seven agenda entries, while gh03 sees only the secretary one.
        List<NutMap> all = admin.call("/platform/Reimbursement/Agent/getAgenda").getList("data", NutMap.class);
        assertEquals(7, all.size());
        assertEquals("fa fa-user", all.get(3).getString("iconClass"));
        Client gh03 = Client.login("gh03");
        List<NutMap> own = gh03.call("/platform/Reimbursement/Agent/getAgenda").getList("data", NutMap.class);
        assertEquals(1, own.size());
        assertEquals("/platform/reimbursement/secretary", own.get(0).getString("url"));
        // The count follows the data: one more record at 3060 raises the secretary number by
        // exactly one.
        int before = own.get(0).getInt("number");
        activity("agenda", 3060);
        assertEquals(before + 1, gh03.call("/platform/Reimbursement/Agent/getAgenda").getList("data", NutMap.class).get(0).getInt("number"));
        // xghkj's first agenda entry points to finance.
        assertEquals("/platform/reimbursement/finance", Client.login("xghkj").call("/platform/Reimbursement/Agent/getAgenda")
                .getList("data", NutMap.class).get(0).getString("url"));
    }
}
