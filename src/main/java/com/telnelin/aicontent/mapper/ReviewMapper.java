package com.telnelin.aicontent.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.aicontent.entity.ReviewRow;

/**
 * 内容审核 Mapper（基于 {@link BaseMapper}）。
 */
public interface ReviewMapper extends BaseMapper<ReviewRow> {
}
