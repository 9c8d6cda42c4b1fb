/*
 * A plain Cnd subclass with a static factory, so condition chains can start from CndPlus.create().
 */
package io.v.nutz.dao;

import org.nutz.dao.Cnd;

/**
 * 配合 Vi.cndPlus 使用的条件
 */
public class CndPlus extends Cnd {

    private static final long serialVersionUID = 1L;

    public static CndPlus create() {
        return new CndPlus();
    }
}
