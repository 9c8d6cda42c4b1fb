/*
 * Marks a method for SLogAopMaker. Only tag is required, and arguments and return value are logged
 * only when param or result is set to true.
 */
package io.v.nutz.web.commons.slog.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 记录操作日志: 操作人, 标签, 说明, 以及(可选)参数与返回值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SLog {
    String tag();

    String msg() default "";

    boolean param() default false;

    boolean result() default false;
}
