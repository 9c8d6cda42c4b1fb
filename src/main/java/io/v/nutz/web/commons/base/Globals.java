package io.v.nutz.web.commons.base;

import org.nutz.lang.util.NutMap;

public class Globals {

    /**
     * 系统设置, 启动时从 application.properties 载入 (GxName: 打印在凭证上的学校名称)
     */
    public static final NutMap MyConfig = new NutMap();
}
