package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.AgreementRow;

/**
 * 用户协议 Mapper（基于 {@link BaseMapper}）。
 */
public interface AgreementMapper extends BaseMapper<AgreementRow> {
}
