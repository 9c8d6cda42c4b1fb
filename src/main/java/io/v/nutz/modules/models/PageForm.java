/*
 * Without request values, a query asks for the first page of ten rows.
 */
package io.v.nutz.modules.models;

import lombok.Data;

/**
 * 分页与搜索参数
 */
@Data
public class PageForm {
    private int pageNumber = 1;
    private int pageSize = 10;
    private String searchName;
    private String searchKeyword;
}
