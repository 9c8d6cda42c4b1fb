/*
 * Generic Dao operations bound to Audit through ViService's type parameter.
 */
package io.v.nutz.modules.services;

import io.v.nutz.modules.models.Audit;
import io.v.nutz.service.ViService;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class AuditService extends ViService<Audit> {
}
