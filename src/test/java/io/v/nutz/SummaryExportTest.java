/*
 * Tests the Summary module's list, its Word and PDF vouchers and its Excel export. Records come
 * from the NewReimbursementTest and ReviewFlowTest helpers, so start runs both of their start
 * methods before opening the staff and accountant (kj) sessions. Exported bytes are parsed with
 * Apache POI: word checks a Word voucher and returns its text, and cells flattens a sheet row to
 * strings. kj gets status 500 for vouchers of records it did not apply for, while the applicant
 * staff gets the file.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.v.nutz.TestApp.Client;
import io.v.nutz.reimbursement.models.Reimbursement;
import io.v.nutz.reimbursement.models.ReimbursementNew;
import io.v.nutz.zgfw.model.condolence.Condolence;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

public class SummaryExportTest {

    static final String URL = "/platform/reimbursement/Summary/";
    static Client staff, kj;

    @BeforeClass
    public static void start() throws Exception {
        NewReimbursementTest.start();
        ReviewFlowTest.start();
        staff = Client.login("staff");
        kj = Client.login("kj");
    }

    /**
     * Applies a new-style reimbursement, stamps its sort and handler signature, then has kj
     * confirm it with flag 3; when signed is false the audit signature is empty. The row is
     * fetched again so that fields written on confirmation, such as the document number, are
     * present.
     */
    static ReimbursementNew confirmed(String item, String sort, double money, String cause, boolean signed) throws Exception {
        ReimbursementNew row = NewReimbursementTest.apply(item, money, cause);
        row.setReimbursementItemSort(sort);
        row.setJbrSignData(TestApp.SIGN);
        TestApp.dao().update(row);
        kj.call("/reimbursement/audit/confirm/doSubmit", "id", row.getId(), "flag", "3", "auditOpinion", cause + "-ok",
                "auditSign", signed ? TestApp.SIGN : "");
        return TestApp.dao().fetch(ReimbursementNew.class, row.getId());
    }

    static String word(byte[] docx) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
            // Fails the calling test unless the document holds at least two pictures.
            assertTrue(doc.getAllPictures().size() >= 2);
            return new XWPFWordExtractor(doc).getText();
        }
    }

    static List<String> ids(Client client, String... params) throws Exception {
        return NewReimbursementTest.ids(client, URL + "pageData", params);
    }

    @Test
    public void listShowsWhatEachRoleMaySee() throws Exception {
        String fyww = NewReimbursementTest.apply("fyww", 5, "summary-a").getId(), zfww = NewReimbursementTest.apply("zfww", 5, "summary-b").getId();
        ReimbursementNew other = new ReimbursementNew();
        other.setUserId("u_other");
        other.setUnionId("gh_02");
        other.setReimbursementItemId("fyww");
        other.setApplyTime("2020-05-01 10:00:00");
        String otherId = TestApp.dao().insert(other).getId();

        // reiItemId matches part of the item id: "ww" finds both fyww and zfww, while "zfww" below
        // leaves out the other user's fyww row.
        List<String> ww = ids(staff, "reiItemId", "ww", "pageSize", "100");
        assertTrue(ww.contains(fyww) && ww.contains(zfww));
        // The row of u_other, in union gh_02, is hidden from staff and gh01 but shown to admin.
        assertFalse(ww.contains(otherId));
        // An unknown search name such as "rei cause" is ignored, so the unfiltered list still
        // holds the fyww record.
        assertTrue(ids(staff, "searchName", "rei cause", "searchKeyword", "x", "pageSize", "100").contains(fyww));
        assertFalse(ids(Client.login("gh01"), "pageSize", "100").contains(otherId));
        Client admin = Client.login("admin");
        assertTrue(ids(admin, "reiItemId", "ww", "pageSize", "100").contains(otherId));
        // The two dates form a from/to range, and only the 2020 row falls inside, so the list
        // equals exactly that id.
        assertEquals(List.of(otherId), ids(admin, "reimbursementDate", "2020-01-01", "reimbursementDate", "2020-12-31"));
        assertFalse(ids(admin, "reiItemId", "zfww", "pageSize", "100").contains(otherId));
    }

    @Test
    public void voucherOfNewReimbursementCarriesItsValues() throws Exception {
        ReimbursementNew row = confirmed("fyhd", "fy", 1200.5, "voucher-fy", false);
        kj.request(URL + "reiExport", "id", row.getId());
        assertEquals(500, kj.status); // not the accountant's own
        // For 1200.5 the voucher must carry the amount in capital Chinese numerals, 壹仟贰佰元伍角, and
        // sort fy ticks the activity box.
        String text = word(staff.request(URL + "reiExport", "id", row.getId()));
        assertTrue(text.contains("工会经费报销单"));
        assertTrue(text.contains("某某大学"));
        assertTrue(text.contains(row.getDocument_no()));
        assertTrue(text.contains("壹仟贰佰元伍角"));
        assertTrue(text.contains("√活动"));
        assertTrue(text.contains("voucher-fy-ok"));
        // Without an audit signature the accountant's name appears as text; the signed voucher
        // below leaves it out.
        assertTrue(text.contains("李会计"));
        assertTrue(text.contains(java.time.LocalDate.now().toString()));
        ReimbursementNew paid = confirmed("zfzj", "zf", 80, "voucher-zf", true);
        text = word(staff.request(URL + "reiExport", "id", paid.getId()));
        // Sort zf turns the title into a payment voucher and ticks the expert box.
        assertTrue(text.contains("工会经费支付凭证"));
        assertTrue(text.contains("√专家"));
        assertFalse(text.contains("李会计"));
    }

    @Test
    public void voucherOfActivityAndCondolenceCarriesTheirAudits() throws Exception {
        String activity = ReviewFlowTest.apply("voucher-activity", 1);
        // admin passes it through all five stages with 2500, which the voucher spells in capitals
        // as 贰仟伍佰元整; each stage's opinion text must appear.
        for (String stage : ReviewFlowTest.STAGES)
            ReviewFlowTest.review(Client.login("admin"), stage, activity, true, 2500, 1);
        // ActExport and ConExport take the Reimbursement row's own id, not the activity or
        // condolence id.
        String id = TestApp.dao().fetch(Reimbursement.class, Cnd.where("reimbursementId", "=", activity)).getId();
        kj.request(URL + "ActExport", "id", id);
        assertEquals(500, kj.status);
        String text = word(staff.request(URL + "ActExport", "id", id));
        assertTrue(text.contains("工会经费支付凭证"));
        assertTrue(text.contains("√文体活动"));
        assertTrue(text.contains("贰仟伍佰元整"));
        for (String stage : ReviewFlowTest.STAGES)
            assertTrue(stage, text.contains(stage + "true"));

        staff.call("/platform/condolence/apply/doAdd", "sign", TestApp.SIGN, "data", "{userId:'u_staff', reimbursementItemId:4, money:600, be_sign_text:'voucher-condolence'}");
        String condolence = TestApp.dao().fetch(Condolence.class, Cnd.where("be_sign_text", "=", "voucher-condolence")).getId();
        String conId = TestApp.dao().fetch(Reimbursement.class, Cnd.where("reimbursementId", "=", condolence)).getId();
        text = word(staff.request(URL + "ConExport", "id", conId));
        assertTrue(text.contains("工会经费支付凭证"));
        assertTrue(text.contains("√慰问"));
        assertTrue(text.contains("陆佰元整"));
    }

    @Test
    public void printTurnsVoucherIntoPdf() throws Exception {
        ReimbursementNew row = confirmed("fyrc", "fy", 30, "voucher-print", true);
        byte[] pdf = staff.request(URL + "reiExport", "id", row.getId(), "Print", "true");
        // With Print set to true, the same voucher comes back as a PDF, recognised by its leading
        // %PDF bytes.
        assertEquals("%PDF", new String(pdf, 0, 4));
    }

    @Test
    public void excelListsTheFilteredRecords() throws Exception {
        ReimbursementNew row = NewReimbursementTest.apply("fyjj", 66, "excel-row");
        // Here the search name rei.cause does filter, leaving the header row plus this one record.
        byte[] xlsx = staff.request(URL + "doExportUserExcel", "searchName", "rei.cause", "searchKeyword", "excel-row");
        assertTrue(staff.contentType.startsWith("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals(2, sheet.getPhysicalNumberOfRows());
            List<String> cells = cells(sheet.getRow(1));
            // Numeric cells print with a decimal part, so a trailing .0 is stripped before
            // comparing, e.g. 66.0 becomes 66; the condolence-recipient column shows null for a
            // record that is not a condolence.
            assertEquals(List.of("staff", "张三", "信息学院分工会", "信息学院", row.getApplyTime(), "活动", "被慰问人:null", "66"),
                    cells.stream().map(c -> c.replaceAll("\\.0+$", "")).collect(Collectors.toList()));
            assertEquals("经办人工号", cells(sheet.getRow(0)).get(0));
        }
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(kj.request(URL + "doExportUserExcel", "searchName", "rei cause", "searchKeyword", "x")))) {
            assertEquals(1, book.getSheetAt(0).getPhysicalNumberOfRows()); // the accountant applied for nothing
        }
    }

    static List<String> cells(Row row) {
        // Each cell's toString, in the row's cell order.
        return java.util.stream.StreamSupport.stream(row.spliterator(), false).map(Object::toString).collect(Collectors.toList());
    }
}
