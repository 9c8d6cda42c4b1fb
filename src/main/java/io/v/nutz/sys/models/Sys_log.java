/*
 * One operation log row written by SLogAopMaker. username is the login name and src is the
 * Class.method that ran. param and result hold optional compact JSON, and opAt holds the time as
 * yyyy-MM-dd HH:mm:ss text.
 */
package io.v.nutz.sys.models;

import lombok.Data;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Data
@Table("sys_log")
public class Sys_log {
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String username;
    private String tag;
    private String msg;
    @ColDefine(width = 100)
    private String src;
    @ColDefine(type = ColType.TEXT)
    private String param;
    @ColDefine(type = ColType.TEXT)
    private String result;
    private String opAt;
}
