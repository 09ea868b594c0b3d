package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.NodeRunRow;

/**
 * 节点运行记录 Mapper（基于 {@link BaseMapper}）。
 */
public interface NodeRunMapper extends BaseMapper<NodeRunRow> {
}
