package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.RoleRow;

/**
 * 角色 Mapper（基于 {@link BaseMapper}）。
 */
public interface RoleMapper extends BaseMapper<RoleRow> {
}
