package com.telnelin.runtime.support;

import java.util.Map;

/**
 * Stand-in for the runtime's activation callback: the runtime hands each activation payload to
 * every bean of this type.
 */
public interface ActivateHook {

    void onActivated(Map<String, Object> payload);
}
