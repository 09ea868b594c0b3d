package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.SettingRow;

/**
 * 系统设置 Mapper（基于 {@link BaseMapper}）。
 */
public interface SettingMapper extends BaseMapper<SettingRow> {
}
