/*
 * Registers ViService beans named Reimbursement, ReimbursementNew and ActivityBx. Each is built
 * with the shared injected Dao and an explicit entity class, so other beans can inject them by
 * these names.
 */
package io.v.nutz.service;

import io.v.nutz.jf.model.ActivityBx;
import io.v.nutz.reimbursement.models.Reimbursement;
import io.v.nutz.reimbursement.models.ReimbursementNew;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 以实体名命名的通用服务
 */
@IocBean
public class ViServices {

    @Inject
    private Dao dao;

    @IocBean(name = "Reimbursement")
    public ViService<Reimbursement> reimbursement() {
        return new ViService<>(dao, Reimbursement.class);
    }

    @IocBean(name = "ReimbursementNew")
    public ViService<ReimbursementNew> reimbursementNew() {
        return new ViService<>(dao, ReimbursementNew.class);
    }

    @IocBean(name = "ActivityBx")
    public ViService<ActivityBx> activityBx() {
        return new ViService<>(dao, ActivityBx.class);
    }
}
