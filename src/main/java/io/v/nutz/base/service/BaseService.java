package io.v.nutz.base.service;

import io.v.nutz.service.ViService;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 不限实体的通用服务
 */
@IocBean
public class BaseService extends ViService<Object> {
}
