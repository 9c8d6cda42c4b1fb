/*
 * Serves the reimbursement summary pages: a paged, filtered list, an Excel export of the same
 * query, and two per-record voucher exports that fill a Word template and return it as .docx or,
 * when Print is set, as a PDF. The list and the Excel export build the same joined SQL, add
 * filters from request parameters, and then pass it through viewScope, so both show only the rows
 * the current user's roles allow. Each voucher export loads one record, checks that the caller may
 * see it, puts the extra template values into the same NutMap, and renders it. ConExport only
 * delegates to ActExport.
 */
package io.v.nutz.reimbursement.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.OpenOfficeDocumentConverter;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.data.PictureRenderData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.Audit;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.reimbursement.services.ReimbursementService;
import io.v.nutz.util.MoneyUtil;
import io.v.nutz.util.ViTool;
import io.v.nutz.web.commons.base.Globals;
import io.v.nutz.web.commons.utils.ShiroUtil;
import io.v.nutz.zgfw.service.CondolenceService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Fail;
import org.nutz.mvc.annotation.Ok;

/**
 * @description：报销汇总
 */
@At("/platform/reimbursement/Summary")
@IocBean
@RequiresAuthentication
@Ok("json")
@Fail("http:500")
public class ReimbursementSummaryController {
    /**
     * Runs every query in this controller: paged and unpaged map lists, single-record lookups, and
     * the union membership count in ActExport.
     */
    @Inject
    private ReimbursementService reimbursementViService;
    @Inject
    private CondolenceService condolenceService;

    /**
     * 主页模块HTML展示
     */
    @At("")
    @Ok("beetl:/platform/reimbursement/Summary.html")
    @RequiresPermissions("reimbursement.Summary")
    public void index() {
    }

    /**
     * 报销汇总表分页列表
     */
    @At
    @ViReturn
    public Object pageData(Integer year, String[] reimbursementDate, PageForm page, String unitId, String unionId, String reiItemId) {
        // The $condition placeholder is filled later by sql.setCondition(cnd), so all filters, the
        // scope group and the ordering must be added to cnd before that call.
        Sql sql = Sqls.create("SELECT\n" +
                "\trei.*,\n" +
                "\tbe.username be_username,\n" +
                "\tstate.stateName,\n" +
                "\tstate.stateColor\n" +
                "FROM\n" +
                "\t`reimbursement_new` rei\n" +
                "\tLEFT JOIN sys_user be ON be.id = rei.be_user\n" +
                "\tLEFT JOIN audit_state state ON state.stateId = rei.state\n" +
                "$condition\n");

        // Conditions are combined with AND in the order they are added; the descending order is
        // appended only after all filters.
        CndPlus cnd = CndPlus.create();
        //查询的机制，有报销项目id，工会，单位，时间，以及是否有搜索框，都会拼接到查询条件字符串中
        if(reimbursementDate != null && reimbursementDate.length>0){
            // A non-empty array must hold at least two entries, because index 0 is used as the
            // inclusive lower bound of applyTime and index 1 as the inclusive upper bound.
            cnd.and("rei.applyTime", ">=", reimbursementDate[0]);
            cnd.and("rei.applyTime", "<=", reimbursementDate[1]);
        }
        // Unit and union filters are plain equality tests on the joined reimbursement row.
        Vi.cndPlus(cnd, "rei.unitId", "=", unitId);
        Vi.cndPlus(cnd, "rei.unionId", "=", unionId);
        // The search name is used as a column only when Vi.isColumn accepts it, and both name and
        // keyword must be non-blank.
        if (Vi.isNotBlank(page.getSearchName(), page.getSearchKeyword())
                && Vi.isColumn(page.getSearchName()))
            cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
        // The value "ww" selects both fyww and zfww rows through an IN list; any other value,
        // including blank, goes to andEX as an equality test.
        if (Strings.isNotBlank(reiItemId) && reiItemId.equals("ww")) {
            //慰问类包含 fyww、zfww 两种报销项目
            cnd.and("rei.reimbursementItemId", "in", "'fyww','zfww'");
        } else {
            cnd.andEX("rei.reimbursementItemId", "=", reiItemId);
        }
        // Scope is added after the user filters so it narrows them further and never widens them.
        viewScope(cnd);
        cnd.desc("rei.applyTime");
        sql.setCondition(cnd);
        // The page number and size come from the form, and the service runs the finished SQL.
        return reimbursementViService.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * 汇总表的查看范围: 看全部的角色之外, 部门工会看本工会的, 其他人看本人的
     */
    private void viewScope(Cnd cnd) {
        // Users holding any of the full-view roles get no extra condition. Everyone else gets one
        // group ANDed onto cnd. For example, a gh01 user sees only rows whose unionId equals their
        // own union, and a user with none of the listed roles sees only rows whose userId is their
        // own id.
        if (!ShiroUtil.hasAnyRoles("sysadmin,A06,gh12,wyh02,wyh03")) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            if (ShiroUtil.hasAnyRoles("gh01,H04")) {
                group.or("rei.unionId", "=", Vi.getUnionId());
            } else {
                group.or("rei.userId", "=", ShiroUtil.getPrincipalProperty("id"));
            }
            // The group holds a single OR expression, so it acts as one extra AND condition on the
            // query.
            cnd.and(group);
        }
    }


    /**
     * Turns a stored base64 image into a 70 by 30 PNG picture for the Word template. A blank input
     * yields null, so the template field stays empty.
     */
    private PictureRenderData getImg(String base64) throws IOException {
        if (Strings.isBlank(base64))
            return null;
        // The input must contain a comma, as a data-URL header does. Only the text between the
        // first and second comma is decoded.
        String s = base64.split(",")[1];

        byte[] bytes = Base64.getDecoder().decode(s);
        return new PictureRenderData(70, 30, ".png", bytes);
    }


    @At
    @Ok("void")
    public void ConExport(String id, HttpServletResponse response, boolean Print) throws Exception {
        // Shares all behaviour with ActExport, including its permission check and its template
        // choice.
        ActExport(id, response, Print);
    }


    @At
    @Ok("void")
    public void ActExport(String id, HttpServletResponse response, boolean Print) throws Exception {
        // The caller may export if they own the record, hold one of the listed roles, or hold gh01
        // or gh03 while the record's owner is in their union. The last case is checked with a
        // COUNT query on the user table. Any other caller gets a RuntimeException before any
        // output is written.
        NutMap record = reimbursementViService.findOne(id);
        // 本人, 或在审核列表中看得到它的审核人: 部门工会与单位书记只看本工会的
        if (!Strings.equals(record.getString("userId"), ShiroUtil.getUserId()) && !ShiroUtil.hasAnyRoles("sysadmin,xghkj,wyh03,wyh02")
                && !(ShiroUtil.hasAnyRoles("gh01,gh03") && reimbursementViService.count(Sqls.create("SELECT COUNT(*) FROM `user` WHERE id = @id AND unionid = @unionId")
                .setParam("id", record.getString("userId")).setParam("unionId", Vi.getUnionId())) > 0))
            throw new RuntimeException("无权导出该报销凭证");
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        // The record's document_no is encoded as an 80 by 80 QR matrix, and that image is placed
        // as an 80 by 80 picture under the qrcode key.
        BitMatrix bitMatrix = qrCodeWriter.encode(record.getString("document_no"), BarcodeFormat.QR_CODE, 80, 80);//写内容
        BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix); //转化为图片方便显示
        PictureRenderData pictureRenderData = new PictureRenderData(80, 80, ".png", bufferedImage);
        record.setv("qrcode", pictureRenderData);

        // The template reads the amount from money and money_big, so activity_money is copied into
        // both, the second in uppercase RMB form.
        record.setv("money", record.getString("activity_money"));
        record.setv("money_big", MoneyUtil.toRMBUpper(record.getString("activity_money")));
        String wtAct = "□文体活动  □慰问  □人员经费 ";
        // Item ids 1, 3 and 4 each tick exactly one of the three boxes by replacing its empty box
        // with a check mark. Any other id leaves all three boxes unticked.
        if (record.getInt("reimbursementItemId") == 1) {
            wtAct = wtAct.replace("□文体活动", "√文体活动");
        } else if (record.getInt("reimbursementItemId") == 3) {
            wtAct = wtAct.replace("□人员经费", "√人员经费");
        } else if (record.getInt("reimbursementItemId") == 4) {
            wtAct = wtAct.replace("□慰问", "√慰问");
        }
        record.setv("bxxm", wtAct);

        // The us_s value is a base64 signature image. It becomes the us picture only when present.
        String us = record.getString("us_s");
        if (Strings.isNotBlank(us)) {
            record.setv("us", getImg(us));
        }
        // mstext is set only when the sign text is non-blank, so the template field is otherwise
        // left unset.
        if (StrUtil.isNotBlank(record.getString("be_sign_text"))) {
            record.setv("mstext", record.getString("be_sign_text"));
        }

        // Each audit slot in the record, when present, is replaced by the auditor's signature
        // picture, with name, date and opinion added under the slot's prefix. The same pattern
        // repeats for usai, fai, vcai and svcai.
        Object uai = record.get("uai");
        if (uai != null) {
            Audit audit = (Audit) uai;
            record.setv("uai", audit.getAuditSign() != null ? getImg(audit.getAuditSign()) : null);//审核人数字签名
            // The name is printed only when there is no signature image, so a signed slot shows
            // the picture and a blank name.
            record.setv("uaiName", StrUtil.isBlank(audit.getAuditSign()) ? audit.getUsername() : "");
            record.setv("uaiTime", audit.getAuditTime() != null ? DateUtil.formatDate(audit.getAuditTime()) : null);//审核时间
            record.setv("uaiOpinion", audit.getAuditOpinion());//审核人审核意见
        }
        Object usai = record.get("usai");
        if (usai != null) {
            Audit audit = (Audit) usai;
            record.setv("usai", audit.getAuditSign() != null ? getImg(audit.getAuditSign()) : null);//审核人数字签名
            record.setv("usaiName", StrUtil.isBlank(audit.getAuditSign()) ? audit.getUsername() : "");
            record.setv("usaiTime", audit.getAuditTime() != null ? DateUtil.formatDate(audit.getAuditTime()) : null);//审核时间
            record.setv("usaiOpinion", audit.getAuditOpinion());//审核人审核意见
        }
        Object fai = record.get("fai");
        if (fai != null) {
            Audit audit = (Audit) fai;
            record.setv("fai", audit.getAuditSign() != null ? getImg(audit.getAuditSign()) : null);//审核人数字签名
            record.setv("faiName", StrUtil.isBlank(audit.getAuditSign()) ? audit.getUsername() : "");
            record.setv("faiTime", audit.getAuditTime() != null ? DateUtil.formatDate(audit.getAuditTime()) : null);//审核时间
            record.setv("faiOpinion", audit.getAuditOpinion());//审核人审核意见
        }
        Object vcai = record.get("vcai");
        if (vcai != null) {
            Audit audit = (Audit) vcai;
            record.setv("vcai", audit.getAuditSign() != null ? getImg(audit.getAuditSign()) : null);//审核人数字签名
            record.setv("vcaiName", StrUtil.isBlank(audit.getAuditSign()) ? audit.getUsername() : "");
            record.setv("vcaiTime", audit.getAuditTime() != null ? DateUtil.formatDate(audit.getAuditTime()) : null);//审核时间
            record.setv("vcaiOpinion", audit.getAuditOpinion());//审核人审核意见
        }
        Object svcai = record.get("svcai");
        if (svcai != null) {
            Audit audit = (Audit) svcai;
            record.setv("svcai", audit.getAuditSign() != null ? getImg(audit.getAuditSign()) : null);//审核人数字签名
            record.setv("svcaiName", StrUtil.isBlank(audit.getAuditSign()) ? audit.getUsername() : "");
            record.setv("svcaiTime", audit.getAuditTime() != null ? DateUtil.formatDate(audit.getAuditTime()) : null);//审核时间
            record.setv("svcaiOpinion", audit.getAuditOpinion());//审核人审核意见
        }


        // 载入模板
        InputStream inputStream;
        // A default poi-tl configuration. Placeholders in the template map to keys in record.
        Configure config = Configure.newBuilder().build();
        // Item "3" or the way value "慰问金 (A)" uses reimbursement.docx. All other records use
        // reimbursementMoney.docx. The download file name below follows the same split.
        if (record.getString("reimbursementItemId").equals("3") || "慰问金 (A)".equals(record.getString("way"))) {
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/reimbursement/reimbursement.docx");
        } else {
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/reimbursement/reimbursementMoney.docx");
        }
        if (Print) {
            // A random UU32 string names a temporary .docx/.pdf pair, so concurrent exports do not
            // overwrite each other's files.
            String uuid = R.UU32();
            File docx = new File(uuid + ".docx");
            File pdf = new File(uuid + ".pdf");
            OutputStream outputStream = new FileOutputStream(docx);
            XWPFTemplate.compile(inputStream, config).render(record, outputStream);//动态填入形参
            // Both streams are closed before conversion, so the .docx on disk is complete when
            // OpenOffice reads it.
            inputStream.close();
            outputStream.close();
            //pdf转换
            OpenOfficeConnection connection = new SocketOpenOfficeConnection("127.0.0.1", 8100);
            // Conversion needs an OpenOffice instance listening on local port 8100. If the
            // connection fails, the exception propagates and the temporary .docx stays on disk.
            connection.connect();
            DocumentConverter converter = new OpenOfficeDocumentConverter(connection);
            converter.convert(docx, pdf);
            connection.disconnect();
            InputStream pdfStream = new FileInputStream(pdf);
            // The PDF bytes are copied to the response body unchanged, and no content headers are
            // set in this branch.
            IOUtils.copy(pdfStream, response.getOutputStream());
            pdfStream.close();
            // Both temporary files are removed only after the PDF has been fully streamed.
            docx.delete();
            pdf.delete();
        } else {
            String fileName = "";
            // The name suffix matches the template chosen above: the money template gets the
            // payment-voucher name.
            if (!record.getString("reimbursementItemId").equals("3") && !"慰问金 (A)".equals(record.getString("way"))) {
                fileName = Globals.MyConfig.getString("GxName") + "支付凭证";//文件名称
            } else {
                fileName = Globals.MyConfig.getString("GxName") + "工会凭证报销单";//文件名称
            }
            response.addHeader("Content-Type", "application/octet-stream");
            // The UTF-8 bytes of the name are re-wrapped as ISO-8859-1 so the header carries the
            // raw UTF-8 bytes of the Chinese file name.
            response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");
            // The download renders straight into the response stream, with no temporary file.
            XWPFTemplate.compile(inputStream, config).render(record, response.getOutputStream());
            inputStream.close();

        }
    }


    /**
     * 经费报销单数据导出
     *
     * @param id
     * @param response
     * @throws Exception
     */
    @At
    @Ok("void")
    public void reiExport(String id, HttpServletResponse response, boolean Print) throws Exception {
        // The access rule matches viewScope: owner, full-view roles, or gh01/H04 when the record's
        // unionId equals the caller's union. No extra query is needed.
        NutMap record = reimbursementViService.findOne(id);
        // 与汇总表同样的范围: 本人, 看全部的角色, 本工会的部门工会
        if (!Strings.equals(record.getString("userId"), ShiroUtil.getUserId()) && !ShiroUtil.hasAnyRoles("sysadmin,A06,gh12,wyh02,wyh03")
                && !(ShiroUtil.hasAnyRoles("gh01,H04") && Strings.equals(record.getString("unionId"), Vi.getUnionId())))
            throw new RuntimeException("无权导出该报销凭证");
        // The configured GxName is exposed to the template as schoolName, and it is also used in
        // the download file name.
        record.setv("schoolName", Globals.MyConfig.getString("GxName"));
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(record.getString("document_no"), BarcodeFormat.QR_CODE, 80, 80);//写内容
        BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix); //转化为图片方便显示
        PictureRenderData pictureRenderData = new PictureRenderData(80, 80, ".png", bufferedImage);
        record.setv("qrcode", pictureRenderData);
        // Unlike ActExport, the amount here is read directly from the record's money column.
        record.setv("money_big", MoneyUtil.toRMBUpper(record.getString("money")));
        String wtAct = "□慰问  □活动  □建家 □日常 □劳务 □专家";
        // Both fyww and zfww tick the same box. Every other listed id ticks its own box, and
        // unknown ids leave all six unticked.
        if (record.getString("reimbursementItemId").equals("fyww") || record.getString("reimbursementItemId").equals("zfww")) {
            wtAct = wtAct.replace("□慰问", "√慰问");
        } else if (record.getString("reimbursementItemId").equals("fyhd")) {
            wtAct = wtAct.replace("□活动", "√活动");
        } else if (record.getString("reimbursementItemId").equals("fyjj")) {
            wtAct = wtAct.replace("□建家", "√建家");
        } else if (record.getString("reimbursementItemId").equals("fyrc")) {
            wtAct = wtAct.replace("□日常", "√日常");
        } else if (record.getString("reimbursementItemId").equals("zflw")) {
            wtAct = wtAct.replace("□劳务", "√劳务");
        } else if (record.getString("reimbursementItemId").equals("zfzj")) {
            wtAct = wtAct.replace("□专家", "√专家");
        }
        record.setv("bxxm", wtAct);

        // The handler's signature comes from jbrSignData and fills the same us field that
        // ActExport uses.
        String us = record.getString("jbrSignData");
        if (Strings.isNotBlank(us)) {
            record.setv("us", getImg(us));
        }
        // The accounting audit fills its own acc-prefixed keys. The name is shown only when there
        // is no signature image.
        Object accounting = record.get("accounting");
        if (accounting != null) {
            Audit audit = (Audit) accounting;
            record.setv("accSign", audit.getAuditSign() != null ? getImg(audit.getAuditSign()) : null);//会计签名
            record.setv("accUserName", StrUtil.isBlank(audit.getAuditSign()) ? audit.getUsername() : "");//会计签名处文字
            record.setv("accTime", audit.getAuditTime() != null ? DateUtil.formatDate(audit.getAuditTime()) : null);//会计审核时间
            record.setv("accOpinion", audit.getAuditOpinion());//会计审核意见
        }

        // 载入模板
        InputStream inputStream;
        Configure config = Configure.newBuilder().build();
        // The template is chosen by reimbursementItemSort: "zf" selects the money template, and
        // anything else the reimbursement template. This value must be non-null, since equals is
        // called on it.
        if (record.getString("reimbursementItemSort").equals("zf")) {
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/reimbursement/reimbursementMoney.docx");
        } else {
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/reimbursement/reimbursement.docx");
        }
        // The flow is the same as in ActExport: render to a temporary .docx, convert to PDF
        // through local OpenOffice, stream it, and delete both files.
        if (Print) {
            String uuid = R.UU32();
            File docx = new File(uuid + ".docx");
            File pdf = new File(uuid + ".pdf");
            OutputStream outputStream = new FileOutputStream(docx);
            XWPFTemplate.compile(inputStream, config).render(record, outputStream);//动态填入形参
            inputStream.close();
            outputStream.close();
            //pdf转换
            OpenOfficeConnection connection = new SocketOpenOfficeConnection("127.0.0.1", 8100);
            connection.connect();
            DocumentConverter converter = new OpenOfficeDocumentConverter(connection);
            converter.convert(docx, pdf);
            connection.disconnect();
            InputStream pdfStream = new FileInputStream(pdf);
            IOUtils.copy(pdfStream, response.getOutputStream());
            pdfStream.close();
            docx.delete();
            pdf.delete();
        } else {
            String fileName = "";
            if (record.getString("reimbursementItemSort").equals("zf")) {
                fileName = Globals.MyConfig.getString("GxName") + "支付凭证";//文件名称
            } else {
                fileName = Globals.MyConfig.getString("GxName") + "工会凭证报销单";//文件名称
            }
            response.addHeader("Content-Type", "application/octet-stream");
            response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + ".docx\"");
            XWPFTemplate.compile(inputStream, config).render(record, response.getOutputStream());
            inputStream.close();

        }
    }

    /**
     * 汇总表的excel汇总导出
     *
     * @param response
     * @param reiItemId
     * @param unitId
     * @param unionId
     * @param searchKeyword
     * @param searchName
     */
    @At
    @Ok("void")
    public void doExportUserExcel(HttpServletResponse response, String reiItemId, String unitId, String unionId, String searchKeyword, String searchName, String[] reimbursementDate) {
        // This is the same query as pageData, so the exported rows match the listed rows for the
        // same filters and role scope.
        Sql sql = Sqls.create("SELECT\n" +
                "\trei.*,\n" +
                "\tbe.username be_username,\n" +
                "\tstate.stateName,\n" +
                "\tstate.stateColor\n" +
                "FROM\n" +
                "\t`reimbursement_new` rei\n" +
                "\tLEFT JOIN sys_user be ON be.id = rei.be_user\n" +
                "\tLEFT JOIN audit_state state ON state.stateId = rei.state\n" +
                "\t $condition\n");
        CndPlus cnd = CndPlus.create();
        Vi.cndPlus(cnd, "rei.reimbursementItemId", "=", reiItemId);
        // Lang.isNotEmpty only guards against a null or empty array. Two entries are still
        // required for the bounds.
        if(Lang.isNotEmpty(reimbursementDate)){
            Vi.cndPlus(cnd, "rei.applyTime", ">=", reimbursementDate[0]);
            Vi.cndPlus(cnd, "rei.applyTime", "<=", reimbursementDate[1]);
        }

        Vi.cndPlus(cnd, "rei.unitId", "=", unitId);
        Vi.cndPlus(cnd, "rei.unionId", "=", unionId);
        if (Vi.isNotBlank(searchName, searchKeyword) && Vi.isColumn(searchName))
            cnd.where().andLike(searchName, searchKeyword);
        // The scope is applied exactly as in pageData, so the export never includes rows the user
        // could not list.
        viewScope(cnd);
        cnd.desc("rei.applyTime");
        sql.setCondition(cnd);

        // The query is unpaged, so every matching row is loaded into memory before the workbook is
        // built.
        List<NutMap> mapList = reimbursementViService.listMap(sql);
        // The remark column prefers the activity name. For example, a row with a blank
        // activity_name and be_username "X" gets "被慰问人:X".
        mapList.forEach(v -> v.setv("description", Strings.isNotBlank(v.getString("activity_name")) ? "活动名称:" + v.getString("activity_name") : "被慰问人:" + v.getString("be_username")));
        List<ExcelExportEntity> exportEntities = new ArrayList<>();
        // Each column pairs a header with a row map key and a width of 20. Keys missing from a row
        // leave that cell empty.
        exportEntities.add(new ExcelExportEntity("经办人工号", "loginName", 20));
        exportEntities.add(new ExcelExportEntity("姓名", "userName", 20));
        exportEntities.add(new ExcelExportEntity("所属工会", "unionName", 20));
        exportEntities.add(new ExcelExportEntity("所属单位", "unitName", 20));
        exportEntities.add(new ExcelExportEntity("申请时间", "applyTime", 20));
        exportEntities.add(new ExcelExportEntity("报销项目", "reimbursementItemName", 20));
        exportEntities.add(new ExcelExportEntity("备注", "description", 20));
        exportEntities.add(new ExcelExportEntity("金额(元)", "money", 20));
        try {
            // The response headers are set for the .xlsx name before any workbook bytes are
            // written.
            ViTool.excelResponse(response, "报销汇总表.xlsx");
            ExportParams exportParams = new ExportParams();
            // XSSF produces the .xlsx format that matches the file name.
            exportParams.setType(ExcelType.XSSF);
            Workbook workbook = ExcelExportUtil.exportExcel(exportParams, exportEntities, mapList);
            OutputStream os = response.getOutputStream();
            workbook.write(os);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and then rethrown as an unchecked exception, so the
            // framework's failure view still handles it.
            throw Lang.wrapThrow(e);
        }
    }

}
