/*
 * Checks the login gate and page permissions with fresh Client sessions. Without a session, or
 * after a bad password, requests redirect to /user/login. A signed-in user lacking a page's role
 * is redirected to /user/noauth, which itself answers 403. admin opens every page in PAGES until
 * logging out.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.v.nutz.TestApp.Client;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignInTest {

    static final String[] PAGES = {"/platform/reimbursement/apply", "/platform/reimbursement/applyNew", "/reimbursement/audit/confirm",
            "/platform/reimbursement/dma", "/platform/reimbursement/secretary", "/platform/reimbursement/finance",
            "/activity/reimbursement/list", "/platform/reimbursement/Summary", "/platform/reimbursement/ViceChairman",
            "/platform/reimbursement/StandingViceChairman"};

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void pageWithoutSessionGoesToLogin() throws Exception {
        Client client = new Client();
        client.request("/platform/reimbursement/apply");
        assertEquals(302, client.status);
        assertTrue(client.location.endsWith("/user/login"));
        // The JSON agenda endpoint is gated the same way as the pages.
        client.request("/platform/Reimbursement/Agent/getAgenda");
        assertEquals(302, client.status);
    }

    @Test
    public void wrongPasswordStaysOnLogin() throws Exception {
        Client client = new Client();
        // A failed login answers 200 with the login page and an error message but grants no
        // session, so the next page still redirects.
        String page = new String(client.request("/user/login", "username", "staff", "password", "wrong"), "UTF-8");
        assertEquals(200, client.status);
        assertTrue(page.contains("账号或密码错误"));
        client.request("/platform/reimbursement/apply");
        assertEquals(302, client.status);
    }

    @Test
    public void staffOpensOwnPageAndIsRefusedOthers() throws Exception {
        Client staff = Client.login("staff");
        String page = new String(staff.request("/platform/reimbursement/apply"), "UTF-8");
        assertEquals(200, staff.status);
        assertTrue(page.contains("困难补助申请"));
        staff.request("/platform/reimbursement/dma");
        assertEquals(302, staff.status);
        assertTrue(staff.location.endsWith("/user/noauth"));
        staff.request("/user/noauth");
        assertEquals(403, staff.status);
    }

    @Test
    public void adminReachesEveryPage() throws Exception {
        Client admin = Client.login("admin");
        for (String page : PAGES) {
            admin.request(page);
            assertEquals(page, 200, admin.status);
        }
        // Logging out ends the session for later requests, so the first page redirects again.
        admin.request("/user/logout");
        admin.request(PAGES[0]);
        assertEquals(302, admin.status);
    }
}
