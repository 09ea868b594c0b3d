package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.AccountRoleRow;

/**
 * 账号与角色对应关系 Mapper（基于 {@link BaseMapper}）。
 */
public interface AccountRoleMapper extends BaseMapper<AccountRoleRow> {
}
