/*
 * Generic Dao operations bound to Sys_signature through ViService's type parameter.
 */
package io.v.nutz.sys.services;

import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.service.ViService;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class SysSignatureService extends ViService<Sys_signature> {
}
