/*
 * Generic data access for entity T. The subclass's type argument selects the table for fetch by id
 * or condition, update with a chain, and count by condition. insert, update(Object) and the Sql
 * methods work on whatever object or query is passed.
 */
package io.v.nutz.service;

import java.util.List;

import org.nutz.dao.Chain;
import org.nutz.dao.Condition;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.lang.Mirror;
import org.nutz.lang.util.NutMap;

/**
 * 基于 Nutz Dao 的通用服务, T 为所服务的实体
 */
public class ViService<T> {

    @Inject
    protected Dao dao;

    protected Class<T> klass;

    @SuppressWarnings("unchecked")
    public ViService() {
        // Reads T from the subclass declaration, so AuditService extends ViService<Audit> gets
        // Audit.class. ViServices passes the class through the other constructor instead.
        klass = (Class<T>) Mirror.getTypeParam(getClass(), 0);
    }

    public ViService(Dao dao, Class<T> klass) {
        this.dao = dao;
        this.klass = klass;
    }

    public Dao dao() {
        return dao;
    }

    public <E> E insert(E obj) {
        return dao.insert(obj);
    }

    public T fetch(String id) {
        return dao.fetch(klass, id);
    }

    public T fetch(Condition cnd) {
        return dao.fetch(klass, cnd);
    }

    /**
     * sql 查询结果的第一条记录
     */
    public NutMap fetch(Sql sql) {
        // The whole result is read before the first row is taken; an empty result gives null.
        List<NutMap> list = listMap(sql);
        return list.isEmpty() ? null : list.get(0);
    }

    public int update(Object obj) {
        return dao.update(obj);
    }

    public int update(Chain chain, Condition cnd) {
        return dao.update(klass, chain, cnd);
    }

    public int updateIgnoreNull(Object obj) {
        return dao.updateIgnoreNull(obj);
    }

    public List<NutMap> listMap(Sql sql) {
        sql.setCallback(Sqls.callback.maps());
        dao.execute(sql);
        return sql.getList(NutMap.class);
    }

    /**
     * 分页查询: list 为当前页的记录, total 为总条数
     */
    public NutMap listPageMap(int pageNumber, int pageSize, Sql sql) {
        Pager pager = dao.createPager(pageNumber, pageSize);
        // The count runs before the pager is attached, so total counts every matching row. For
        // example, 25 rows with pageNumber 3 and pageSize 10 give total 25 and a list of 5.
        pager.setRecordCount((int) Daos.queryCount(dao, sql));
        sql.setPager(pager);
        return NutMap.NEW().setv("list", listMap(sql)).setv("total", pager.getRecordCount())
                .setv("pageNumber", pager.getPageNumber()).setv("pageSize", pager.getPageSize());
    }

    public int count(Condition cnd) {
        return dao.count(klass, cnd);
    }

    public int count(Sql sql) {
        // Expects the query to return a single number, such as SELECT COUNT(*).
        sql.setCallback(Sqls.callback.integer());
        dao.execute(sql);
        return sql.getInt();
    }
}
