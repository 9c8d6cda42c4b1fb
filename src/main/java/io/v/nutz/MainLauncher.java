/*
 * Runs once at startup as the create method of its Ioc bean. It creates tables for entity classes
 * under this package, then executes the statements of db/init.sql on one connection, then copies
 * GxName from the application configuration into Globals.MyConfig.
 */
package io.v.nutz;

import io.v.nutz.web.commons.base.Globals;

import java.sql.Statement;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Streams;

/**
 * 启动类: 建表, 载入初始数据(db/init.sql)与系统设置
 */
@IocBean(create = "init")
public class MainLauncher {

    @Inject
    private Dao dao;

    @Inject
    private PropertiesProxy conf;

    public void init() {
        // The false flag keeps tables that already exist, so existing data survives a restart and
        // init.sql runs against tables that are already there.
        Daos.createTablesInPackage(dao, getClass().getPackage().getName(), false);
        dao.run(conn -> {
            try (Statement statement = conn.createStatement()) {
                // A statement ends at a semicolon followed by optional spaces and a newline, so a
                // semicolon in the middle of a line does not split the text.
                for (String sql : Streams.readAndClose(Streams.utf8r(getClass().getClassLoader().getResourceAsStream("db/init.sql"))).split(";\\s*\n"))
                    if (!sql.isBlank())
                        statement.execute(sql);
            }
        });
        Globals.MyConfig.setv("GxName", conf.get("GxName"));
    }

    public static void main(String[] args) {
        new NbApp().setArgs(args).setPrintProcDoc(false).run();
    }
}
