/*
 * parse finds the link first and blanks it out of the text. That blanked text feeds both the
 * @-author fallback and the description, while the title is cut from the original text.
 */
package com.telnelin.aicontent.support;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * 分享文本解析：只从用户贴来的文字本身取公开信息，不访问链接。
 * <ul>
 *   <li>url：第一个 http(s) 地址；</li>
 *   <li>author：「【某某的作品】」中的某某，没有则取第一个 @某某；</li>
 *   <li>title：作者标记之后（没有则从开头起）到 # 话题或链接之前的文字；</li>
 *   <li>desc：去掉链接后的全文，空白合并，最多 500 字。</li>
 * </ul>
 * 取不到的项为空串。
 */
@Component
public class ShareLinkParser {

    /**
     * Stops at whitespace, quotes, angle brackets and common full-width punctuation, so a link
     * followed by 。 or ， ends before that mark.
     */
    private static final Pattern URL = Pattern.compile("https?://[^\\s，。！、“”\"'<>]+");
    private static final Pattern WORK = Pattern.compile("【([^【】]+?)的(?:作品|视频|笔记)】");
    private static final Pattern AT = Pattern.compile("@([^\\s@#，。]+)");

    public record Parsed(String url, String author, String title, String desc) {}

    public Parsed parse(String text) {
        String s = text == null ? "" : text.trim();
        Matcher u = URL.matcher(s);
        String url = u.find() ? u.group() : "";
        // replace blanks every copy of the link, not just the first, so a repeated link never
        // reaches desc or the @ search.
        String rest = url.isEmpty() ? s : s.replace(url, " ");

        String author = "";
        int titleFrom = 0;
        Matcher w = WORK.matcher(s);
        if (w.find()) {
            author = w.group(1).trim();
            titleFrom = w.end();
        } else {
            Matcher a = AT.matcher(rest);
            if (a.find()) author = a.group(1);
        }
        // Example: for 【某某的作品】晚霞 #旅行 followed by a link, titleFrom sits just after 】. The text is
        // then cut before the link and again before #, leaving 晚霞 as the title and 某某 as the
        // author.
        String title = s.substring(titleFrom);
        int link = url.isEmpty() ? -1 : title.indexOf(url);
        if (link >= 0) title = title.substring(0, link);
        int hash = title.indexOf('#');
        if (hash >= 0) title = title.substring(0, hash);
        title = title.replaceAll("\\s+", " ").trim();

        String desc = rest.replaceAll("\\s+", " ").trim();
        if (desc.length() > 500) desc = desc.substring(0, 500);
        return new Parsed(url, author, title, desc);
    }
}
