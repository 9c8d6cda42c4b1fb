/*
 * Static helpers build query conditions from request values and read the signed-in user's union.
 * The one Dao lookup needs the injected dao, so it is an instance method.
 */
package io.v.nutz.base.utils;

import io.v.nutz.web.commons.utils.ShiroUtil;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

@IocBean
public class Vi {

    @Inject
    private Dao dao;

    /**
     * 当前登录用户所属工会
     */
    public static String getUnionId() {
        // Null when no one is signed in or when the principal has no unionid; otherwise the value
        // as a string.
        return Strings.sNull(ShiroUtil.getPrincipalProperty("unionid"), null);
    }

    /**
     * 全部不为空
     */
    public static boolean isNotBlank(String... values) {
        // With no arguments the loop never runs, so the result is true.
        for (String value : values) {
            if (Strings.isBlank(value))
                return false;
        }
        return true;
    }

    /**
     * 可作查询条件的列名(如 rei.cause): 字母、数字、下划线, 至多一个表别名
     */
    public static boolean isColumn(String name) {
        // cause and rei.cause pass, but a.b.c, 1x and "rei.cause desc" do not.
        return name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    }

    /**
     * 值不为空时才追加条件
     */
    public static Cnd cndPlus(Cnd cnd, String name, String op, Object value) {
        // Blank strings are skipped, but 0 or false are kept, because their text is not blank.
        if (value != null && !Strings.isBlank(value.toString()))
            cnd.and(name, op, value);
        return cnd;
    }

    /**
     * 链接为 path 的菜单的图标
     */
    public String getIconByPath(String path) {
        Sql sql = Sqls.fetchString("SELECT icon FROM sys_menu WHERE href = @href").setParam("href", path);
        return dao.execute(sql).getString();
    }
}
