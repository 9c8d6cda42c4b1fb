/*
 * Generic Dao operations bound to ActivityBx through ViService's type parameter.
 */
package io.v.nutz.jf.service;

import io.v.nutz.jf.model.ActivityBx;
import io.v.nutz.service.ViService;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class ActivityBxService extends ViService<ActivityBx> {
}
