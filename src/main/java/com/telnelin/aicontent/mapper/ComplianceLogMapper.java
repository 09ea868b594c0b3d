package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.ComplianceLogRow;

/**
 * 合规检测日志 Mapper（基于 {@link BaseMapper}）。
 */
public interface ComplianceLogMapper extends BaseMapper<ComplianceLogRow> {
}
