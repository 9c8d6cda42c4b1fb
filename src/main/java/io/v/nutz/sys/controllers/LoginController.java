/*
 * Maps the login page, the home page and the no-permission page. The tests show that requests a
 * user lacks rights for are redirected to /user/noauth, which answers with HTTP 403.
 */
package io.v.nutz.sys.controllers;

import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 登录页(表单提交由 Shiro 的 authc 过滤器处理), 首页, 无权限页
 */
@IocBean
public class LoginController {

    @At("/user/login")
    @Ok("beetl:/login.html")
    public void login() {
    }

    @At("/")
    @Ok("beetl:/index.html")
    public void index() {
    }

    @At("/user/noauth")
    @Ok("http:403")
    public void noauth() {
    }
}
