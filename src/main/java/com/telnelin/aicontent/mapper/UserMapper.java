package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.UserRow;

/**
 * 用户账号 Mapper（基于 {@link BaseMapper}）。
 */
public interface UserMapper extends BaseMapper<UserRow> {
}
