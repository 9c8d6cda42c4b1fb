/*
 * Generic operations for Zgfw_knbf, plus insertWith, whose regex picks the link fields to save;
 * for example, "jtcys" also inserts the family members.
 */
package io.v.nutz.zgfw.service;

import io.v.nutz.service.ViService;
import io.v.nutz.zgfw.model.difficult.Zgfw_knbf;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class ZgfwKnbfService extends ViService<Zgfw_knbf> {

    /**
     * 插入记录及其关联字段(如家庭成员 jtcys)
     */
    public Zgfw_knbf insertWith(Zgfw_knbf obj, String regex) {
        return dao.insertWith(obj, regex);
    }
}
