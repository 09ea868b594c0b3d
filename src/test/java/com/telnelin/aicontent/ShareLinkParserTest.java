package com.telnelin.aicontent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telnelin.aicontent.support.ShareLinkParser;

import org.junit.jupiter.api.Test;

/** ShareLinkParser, which /reference/analyze builds on: the author stays inside its brackets, the title ends at the link. */
class ShareLinkParserTest {

    private final ShareLinkParser parser = new ShareLinkParser();

    @Test
    void authorStaysInItsBracketsAndTitleEndsAtTheLink() {
        ShareLinkParser.Parsed note = parser.parse("【小红书】看看【张三的笔记】好看的穿搭 http://xhslink.com/a/b");
        assertEquals("张三", note.author());
        ShareLinkParser.Parsed video = parser.parse(
                "看看【张三的作品】红烧肉教程 https://v.douyin.com/abc/ 复制此链接，打开抖音搜索，直接观看视频！");
        assertEquals("张三", video.author());
        assertEquals("红烧肉教程", video.title());
    }
}
