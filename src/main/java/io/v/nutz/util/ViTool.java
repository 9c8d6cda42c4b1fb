/*
 * Prepares a servlet response for downloading an .xlsx file.
 */
package io.v.nutz.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ViTool {

    /**
     * 设置 .xlsx 下载的响应头
     */
    public static void excelResponse(HttpServletResponse response, String fileName) {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // filename* carries the UTF-8 percent-encoded name, so non-ASCII names survive. URLEncoder
        // writes spaces as +, which is then turned into %20, so "a b.xlsx" becomes a%20b.xlsx.
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
    }
}
