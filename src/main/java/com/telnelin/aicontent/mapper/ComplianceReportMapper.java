package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.ComplianceReportRow;

/**
 * 合规检测报告 Mapper（基于 {@link BaseMapper}）。
 */
public interface ComplianceReportMapper extends BaseMapper<ComplianceReportRow> {
}
