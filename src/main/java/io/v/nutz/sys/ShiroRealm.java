/*
 * Shiro realm for form login and permission checks. Authentication loads the sys_user row with its
 * staff data by login name and lets the SHA-256 matcher compare the submitted password with the
 * stored hash. Authorization later takes the id from that principal map to load role codes and
 * menu permissions.
 */
package io.v.nutz.sys;

import java.util.List;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

/**
 * 以 sys_user (密码为 SHA-256 十六进制) 登录; principal 为该用户及其职工信息(user 表)的记录;
 * 角色取自 sys_user_role, 权限取自其角色的菜单(sys_role_menu, sys_menu.permission)
 */
@IocBean(name = "shiroRealm")
public class ShiroRealm extends AuthorizingRealm {

    @Inject
    private Dao dao;

    public ShiroRealm() {
        // The matcher hashes the submitted password with SHA-256 and compares the result to the
        // stored credential, so sys_user.password must hold the hash, not the plain text.
        setCredentialsMatcher(new HashedCredentialsMatcher("SHA-256"));
    }

    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        // The LEFT JOIN lets accounts without a user row log in; their unionid, unionname, unitid
        // and unitname are then null.
        Sql sql = Sqls.create("SELECT u.id, u.loginname, u.username, u.password, s.unionid, s.unionname, s.unitid, s.unitname"
                + " FROM sys_user u LEFT JOIN `user` s ON s.id = u.id WHERE u.loginname = @loginname")
                .setParam("loginname", ((UsernamePasswordToken) token).getUsername()).setCallback(Sqls.callback.map());
        // The map callback yields null when no login name matches, which becomes
        // UnknownAccountException.
        NutMap user = dao.execute(sql).getObject(NutMap.class);
        if (user == null)
            throw new UnknownAccountException();
        // Removed before the map becomes the principal, so the hash serves only as the credential
        // and cannot be read through ShiroUtil.getPrincipalProperty.
        String password = (String) user.remove("password");
        return new SimpleAuthenticationInfo(user, password, getName());
    }

    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        String userId = ((NutMap) principals.getPrimaryPrincipal()).getString("id");
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.addRoles(query("SELECT r.code FROM sys_user_role ur JOIN sys_role r ON r.id = ur.roleId WHERE ur.userId = @userId", userId));
        // DISTINCT drops a permission reached through several roles, and menus without a
        // permission are left out.
        info.addStringPermissions(query("SELECT DISTINCT m.permission FROM sys_user_role ur JOIN sys_role_menu rm ON rm.roleId = ur.roleId"
                + " JOIN sys_menu m ON m.id = rm.menuId WHERE ur.userId = @userId AND m.permission IS NOT NULL", userId));
        return info;
    }

    private List<String> query(String sql, String userId) {
        return dao.execute(Sqls.create(sql).setParam("userId", userId).setCallback(Sqls.callback.strList())).getList(String.class);
    }
}
