/*
 * Builds the interceptor for methods marked @ViReturn. It runs the method and replaces its return
 * value with Result.success of that value. On any Throwable it logs a warning and returns
 * Result.error instead, so callers never see the exception.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.log.Log;
import org.nutz.log.Logs;

@IocBean(name = "$aop_viReturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    private static final Log log = Logs.get();

    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return Collections.singletonList(chain -> {
            try {
                chain.doChain();
                chain.setReturnValue(Result.success(chain.getReturn()));
            } catch (Throwable e) {
                // unwrapThrow removes wrapper exceptions, so the logged cause and the message come
                // from the real failure. A cause with no message, such as a bare
                // NullPointerException, is reported by its toString.
                Throwable cause = Lang.unwrapThrow(e);
                log.warn(method.getName() + " failed", cause);
                chain.setReturnValue(Result.error(cause.getMessage() == null ? cause.toString() : cause.getMessage()));
            }
        });
    }
}
