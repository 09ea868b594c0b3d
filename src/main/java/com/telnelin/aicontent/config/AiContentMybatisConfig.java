/*
 * Registers a MyBatis-Plus interceptor with MariaDB-dialect pagination for the module's mappers,
 * which are found by scanning the mapper package.
 */
package com.telnelin.aicontent.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 行业模块MyBatis配置：MARIADB 分页插件，单页上限 200。
 */
@Configuration
@MapperScan("com.telnelin.aicontent.mapper")
public class AiContentMybatisConfig {

    /**
     * Created only when no other MybatisPlusInterceptor bean exists. If the host application
     * supplies its own interceptor, that one is used and the 200-row page cap set below does not
     * apply.
     */
    @Bean
    @ConditionalOnMissingBean(MybatisPlusInterceptor.class)
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        PaginationInnerInterceptor page = new PaginationInnerInterceptor(DbType.MARIADB);
        page.setMaxLimit(200L);
        interceptor.addInnerInterceptor(page);
        return interceptor;
    }
}
