package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.TaskRow;

/**
 * 任务 Mapper（基于 {@link BaseMapper}）。
 */
public interface TaskMapper extends BaseMapper<TaskRow> {
}
