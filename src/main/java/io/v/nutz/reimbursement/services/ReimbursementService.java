/*
 * Assembles the data for one printed voucher. findOne looks the id up first in reimbursement_new
 * and then in reimbursement. The helpers turn stored ids into Audit records and signature data
 * URLs, and each helper returns null for a null id or a missing row. The result keys are therefore
 * present but may hold null.
 */
package io.v.nutz.reimbursement.services;

import io.v.nutz.jf.model.ActivityBx;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.Review;
import io.v.nutz.reimbursement.models.Reimbursement;
import io.v.nutz.reimbursement.models.ReimbursementNew;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.zgfw.model.condolence.Condolence;

import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Times;
import org.nutz.lang.util.NutMap;

@IocBean
public class ReimbursementService extends ViService<Reimbursement> {

    /**
     * 一条报销的完整记录(导出凭证所用):
     * reimbursement_new 的记录附会计审核 accounting;
     * reimbursement 的记录附其活动/慰问的金额、方式、申请人签名 us_s 及各级审核 uai, usai, fai, vcai, svcai
     */
    public NutMap findOne(String id) {
        // An id found here never reaches the older tables. Its only extra key is accounting, which
        // is null until the accounting decision has been made.
        ReimbursementNew reimbursementNew = dao.fetch(ReimbursementNew.class, id);
        if (reimbursementNew != null) {
            return Lang.obj2nutmap(reimbursementNew).setv("accounting", audit(reimbursementNew.getAccountingAuditId()));
        }
        Reimbursement reimbursement = fetch(id);
        NutMap record = Lang.obj2nutmap(reimbursement);
        // Item 4 rows come from condolence, whose reviews are Review rows, so they go through
        // review(). Every other item is read from activity_bx, whose levels are Audit rows.
        if (reimbursement.getReimbursementItemId() == 4) {
            Condolence con = dao.fetch(Condolence.class, reimbursement.getReimbursementId());
            // Both branches fill the same keys (activity_money, way, us_s, and uai to svcai), so
            // one voucher layout can render either. The activity branch sets way to an empty
            // string.
            return record.setv("activity_money", con.getMoney()).setv("way", con.getWay())
                    .setv("be_sign_text", con.getBe_sign_text()).setv("us_s", sign(con.getManager_sign()))
                    .setv("uai", review(con.getUnion_chairman_review())).setv("usai", review(con.getUnit_secretary_review()))
                    .setv("fai", review(con.getFinance_review())).setv("vcai", review(con.getVice_chairman_review()))
                    .setv("svcai", review(con.getExecutive_chairman_review()));
        }
        ActivityBx bx = dao.fetch(ActivityBx.class, reimbursement.getReimbursementId());
        return record.setv("activity_name", bx.getActivity_name()).setv("activity_money", bx.getActivity_money())
                .setv("way", "").setv("us_s", sign(bx.getUser_signature()))
                .setv("uai", audit(bx.getUnion_audit_id())).setv("usai", audit(bx.getUnit_secretary_audit_id()))
                .setv("fai", audit(bx.getFinance_audit_id())).setv("vcai", audit(bx.getVice_chairman_audit_id()))
                .setv("svcai", audit(bx.getStanding_vice_chairman_audit_id()));
    }

    private Audit audit(String id) {
        return id == null ? null : dao.fetch(Audit.class, id);
    }

    /**
     * 慰问的审核记录(Review)以审核(Audit)的形式给出
     */
    private Audit review(String id) {
        // Only username, opinion, sign and time are carried over. id, auditor and loginname stay
        // null on the built Audit, which is never saved.
        Review review = id == null ? null : dao.fetch(Review.class, id);
        if (review == null)
            return null;
        Audit audit = new Audit();
        audit.setUsername(review.getUsername());
        audit.setAuditOpinion(review.getOpinion());
        audit.setAuditSign(review.getSign());
        audit.setAuditTime(review.getTime() == null ? null : Times.D(review.getTime()));
        return audit;
    }

    private String sign(String id) {
        Sys_signature signature = id == null ? null : dao.fetch(Sys_signature.class, id);
        return signature == null ? null : signature.getSign();
    }
}
