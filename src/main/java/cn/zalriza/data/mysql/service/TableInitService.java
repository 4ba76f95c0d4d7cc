package cn.zalriza.data.mysql.service;

/**
 * 一键建表服务
 */
public interface TableInitService {

    /**
     * 初始化数据表
     */
    void initTable();

    /**
     * 建表 SQL
     */
    String getCreateTableSql();
}
