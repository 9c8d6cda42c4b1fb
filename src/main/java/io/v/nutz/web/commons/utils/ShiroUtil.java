/*
 * Reads the current Shiro subject. The principal is the map built by ShiroRealm, so properties are
 * looked up by its column names, such as id, loginname, unionid and unitid.
 */
package io.v.nutz.web.commons.utils;

import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.nutz.lang.Strings;

/**
 * 当前登录用户的信息与角色; 登录时的 principal 是 sys_user 与 user(职工) 的合并记录
 */
public class ShiroUtil {

    public static Object getPrincipalProperty(String name) {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        // Null when no one is signed in.
        return principal == null ? null : ((Map<?, ?>) principal).get(name);
    }

    public static String getUserId() {
        return Strings.sNull(getPrincipalProperty("id"), null);
    }

    public static String getUnitId() {
        return Strings.sNull(getPrincipalProperty("unitid"), null);
    }

    public static boolean hasAnyRoles(String roles) {
        Subject subject = SecurityUtils.getSubject();
        // Roles are comma-separated with blanks ignored, so "admin, kj" is true for a user with
        // either role, and an empty string gives false.
        for (String role : Strings.splitIgnoreBlank(roles)) {
            if (subject.hasRole(role))
                return true;
        }
        return false;
    }
}
