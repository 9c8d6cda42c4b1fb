/*
 * Builds the interceptor for methods marked @SLog. After the method returns, it writes one Sys_log
 * row with the signed-in login name, the annotation's tag and msg, and the Class.method name. When
 * requested, it also records the arguments and return value as compact JSON.
 */
package io.v.nutz.web.commons.slog;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.sys.models.Sys_log;
import io.v.nutz.web.commons.slog.annotation.SLog;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.dao.Dao;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.Strings;

@IocBean(name = "$aop_sLog")
public class SLogAopMaker extends SimpleAopMaker<SLog> {

    public List<? extends MethodInterceptor> makeIt(SLog slog, Method method, Ioc ioc) {
        return Collections.singletonList(chain -> {
            // The method runs first, so an exception skips the log write and propagates; only
            // completed calls are logged.
            chain.doChain();
            Sys_log log = new Sys_log();
            // A call with no signed-in user is logged with an empty username.
            log.setUsername(Strings.sNull(ShiroUtil.getPrincipalProperty("loginname")));
            log.setTag(slog.tag());
            log.setMsg(slog.msg());
            log.setSrc(method.getDeclaringClass().getSimpleName() + "." + method.getName());
            if (slog.param())
                log.setParam(Json.toJson(chain.getArgs(), JsonFormat.compact()));
            if (slog.result())
                log.setResult(Json.toJson(chain.getReturn(), JsonFormat.compact()));
            log.setOpAt(DateUtil.getDateTime());
            ioc.get(Dao.class).insert(log);
        });
    }
}
