package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.WorkflowDef;

/**
 * 工作流定义 Mapper。继承 MyBatis-Plus BaseMapper，自动拥有 CRUD 方法。
 */
public interface WorkflowDefMapper extends BaseMapper<WorkflowDef> {}
