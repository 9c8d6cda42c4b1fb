package io.v.nutz.util;

/**
 * 另一个名字下的同一个工具: 逻辑在 io.v.nutz.web.commons.utils.ShiroUtil
 */
public class ShiroUtil extends io.v.nutz.web.commons.utils.ShiroUtil {
}
