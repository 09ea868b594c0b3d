/*
 * Keeps in-memory test switches that turn single features off or mark the whole instance locked;
 * nothing is stored, so a restart clears them.
 */
package com.telnelin.aicontent.port.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 测试期人工开关的内存状态：某功能被手动关 / 实例被手动锁。重启后复位。
 */
@Component
public class LicenseTestOverrides {

    /** 被手动关掉的功能。 */
    private final Set<String> featureOff = ConcurrentHashMap.newKeySet();

    /** 实例是否被手动设为停用。 */
    private volatile boolean locked = false;

    public boolean overriddenLocked() {
        return locked;
    }

    public boolean featureOverriddenOff(String featureCode) {
        return featureCode != null && featureOff.contains(featureCode);
    }

    /**
     * on=true only removes the code from the off set; a null code throws NullPointerException
     * here, unlike in featureOverriddenOff.
     */
    public void setFeature(String code, boolean on) {
        if (on) {
            featureOff.remove(code);
        } else {
            featureOff.add(code);
        }
    }

    public void setLocked(boolean value) {
        this.locked = value;
    }
}
