/*
 * Calls ProviderGateway directly to check how a provider code, tenant 1 and a user id resolve to
 * an implementation and a config. conf writes rows through ProviderConfMapper with the API key
 * encrypted under the default cred key, and the gateway returns the decrypted key in the context.
 * The shared node row has only its id set, to 42, which the stub's output URL uses.
 */
package com.telnelin.aicontent;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnelin.aicontent.entity.NodeRunRow;
import com.telnelin.aicontent.entity.ProviderConfRow;
import com.telnelin.aicontent.mapper.ProviderConfMapper;
import com.telnelin.aicontent.port.ProviderPort;
import com.telnelin.aicontent.port.impl.LaneProvider;
import com.telnelin.aicontent.service.ProviderGateway;
import com.telnelin.aicontent.support.CryptoUtil;
import com.telnelin.common.support.BizException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** ProviderGateway: stub pass-through, user over tenant config, disabled, unknown code, LANE_ routing. */
class ProviderGatewayTest extends ApiTestBase {

    /**
     * A provider code that needs a config row, unlike the stubs.
     */
    private static final String SEEDANCE = "DOUBAO_SEEDANCE";

    @Autowired ProviderGateway gateway;
    @Autowired ProviderConfMapper confs;

    private final NodeRunRow node = new NodeRunRow();

    ProviderGatewayTest() { node.setId(42L); }

    /**
     * ownerType TENANT with ownerId 0 is the tenant default; USER with a user id overrides it for
     * that user.
     */
    private void conf(String ownerType, long ownerId, String code, String key, int enabled) {
        ProviderConfRow row = new ProviderConfRow();
        row.setTenantId(1L);
        row.setOwnerType(ownerType);
        row.setOwnerId(ownerId);
        row.setProviderCode(code);
        row.setApiKeyEnc(CryptoUtil.encrypt(DEFAULT_CRED_KEY, key));
        row.setEnabled(enabled);
        confs.insert(row);
    }

    /**
     * Resolves the SEEDANCE config for one user and returns its decrypted key. The last argument
     * is the poll count placed into the context.
     */
    private String keyFor(long userId) { return gateway.context(SEEDANCE, 1, userId, node, 0).apiKey(); }

    private BizException refused(String code, long userId) {
        return assertThrows(BizException.class, () -> gateway.requireConfigured(code, 1, userId));
    }

    @Test
    void stubPassesThroughWithoutConfig() {
        assertDoesNotThrow(() -> gateway.requireConfigured("STUB_ASYNC", 1, 5));
        // Stub codes get the fixed key stub-key and pass the given poll count, 3, through.
        ProviderPort.ProviderContext ctx = gateway.context("STUB_ASYNC", 1, 5, node, 3);
        assertEquals("stub-key", ctx.apiKey());
        assertEquals(3, ctx.pollCount());
        // A STUB submit finishes at once, with an output URL built from node id 42.
        ProviderPort.SubmitResult sr = gateway.submit("STUB", 1, 5, node, "p", null, null, null, null);
        assertTrue(sr.done());
        assertEquals("stub://output/node-42.mp4", sr.outputUrl());
    }

    @Test
    void userConfigWinsOverTenantDefault() {
        conf("TENANT", 0, SEEDANCE, "tenant-key", 1);
        conf("USER", 5, SEEDANCE, "user-key", 1);
        // User 5 has its own row, while users 6 and 0 have none and fall back to the tenant row.
        // sourceOf names which of the two won.
        assertEquals("user-key", keyFor(5));
        assertEquals("tenant-key", keyFor(6));
        assertEquals("tenant-key", keyFor(0));
        assertEquals("USER", gateway.sourceOf(SEEDANCE, 1, 5));
        assertEquals("TENANT_DEFAULT", gateway.sourceOf(SEEDANCE, 1, 6));
    }

    @Test
    void disabledMissingAndUnknownProvidersAreRefused() {
        // With no config row at all the code is 7103.
        assertEquals(7103, refused(SEEDANCE, 5).getCode());
        conf("TENANT", 0, SEEDANCE, "tenant-key", 1);
        // A disabled user row refuses user 5 even though an enabled tenant row exists, so a
        // disabled row is not passed over for the tenant default. User 6 still resolves to the
        // tenant row.
        conf("USER", 5, SEEDANCE, "user-key", 0);
        assertEquals("GPU 接口已停用，请在电脑管理端检查", refused(SEEDANCE, 5).getMessage());
        assertThrows(BizException.class, () -> keyFor(5));
        assertDoesNotThrow(() -> gateway.requireConfigured(SEEDANCE, 1, 6));
        // A code with no implementation is also refused with 7103, and the message names the code.
        BizException unknown = refused("STUB_NOPE", 5);
        assertEquals(7103, unknown.getCode());
        assertEquals("未知 AI 供应商：STUB_NOPE", unknown.getMessage());
    }

    @Test
    void laneCodesRouteToTheLaneProvider() {
        // A LANE_-prefixed code maps to LaneProvider, but it still needs its own config row before
        // requireConfigured passes.
        assertInstanceOf(LaneProvider.class, gateway.impl("LANE_VIDEO_VENDOR"));
        assertEquals(7103, refused("LANE_VIDEO_VENDOR", 5).getCode());
        conf("TENANT", 0, "LANE_VIDEO_VENDOR", "lane-key", 1);
        assertEquals("lane-key", gateway.context("LANE_VIDEO_VENDOR", 1, 5, node, 0).apiKey());
    }
}
