/*
 * Generic operations for Condolence, plus add, which returns the id that uuid() assigned before
 * the insert.
 */
package io.v.nutz.zgfw.service;

import io.v.nutz.service.ViService;
import io.v.nutz.zgfw.model.condolence.Condolence;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class CondolenceService extends ViService<Condolence> {

    /**
     * 新增慰问记录, 返回其 id
     */
    public String add(Condolence condolence) {
        return dao.insert(condolence).getId();
    }
}
