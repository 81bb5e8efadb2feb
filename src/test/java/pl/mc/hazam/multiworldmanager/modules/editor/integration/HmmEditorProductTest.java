/*
 * Runs the template editor product inside a started test server and sends it requests the way the
 * web editor does, all under one administrator context and so one session. The first test walks a
 * template through its whole life and checks the file on disk at each end; the second checks the
 * permission gate and that saving without a lease is a conflict. Product and server are shared by
 * both tests and closed after all of them.
 */
package pl.mc.hazam.multiworldmanager.modules.editor.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.webeditor.api.EditorContext;
import pl.mc.hazam.webeditor.api.EditorProduct;
import pl.mc.hazam.webeditor.api.EditorRequest;
import pl.mc.hazam.webeditor.api.EditorResult;
import pl.mc.hazam.webeditor.api.HweIntegration;

/** The template panel driven as the web editor drives a product: one session, request after request. */
class HmmEditorProductTest {
    /**
     * A flat-world template document whose id matches the sky.json file the first test expects.
     */
    static final String FLAT = "{\"schema_version\":1,\"id\":\"sky\",\"name\":\"Flat\",\"world\":{\"type\":"
            + "\"minecraft:overworld\",\"generator\":\"minecraft:flat\"},\"flat\":{\"biome\":\"minecraft:plains\","
            + "\"layers\":[{\"block\":\"minecraft:stone\",\"height\":3}]}}";

    @TempDir
    static Path root;
    static TestServer host;
    static EditorProduct product;
    /**
     * Static and shared by both tests; a test that clears it must set it back, since the order of
     * tests is not fixed.
     */
    static boolean permitted = true;
    /**
     * One context for every request, so all requests share a session id and the locks belong to
     * this administrator.
     */
    static final EditorContext ADMIN = new Admin(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), "Admin");

    /** The editor's view of the signed-in administrator; the permission is read live, as the editor does. */
    record Admin(UUID serverId, UUID sessionId, UUID administratorId, String administratorName) implements EditorContext {
        @Override
        public boolean hasPermission(String permission) {
            // Only the product's own permission is granted, and only while permitted is true.
            return permitted && permission.equals(HmmEditorProduct.PERMISSION);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        host = TestServer.start(root);
        // The editor finds the integration through its entrypoint; without hazam_core it registers nothing,
        // so the product is made here as the integration makes it behind that gate.
        List<EditorProduct> registered = new ArrayList<>();
        for (EntrypointContainer<HweIntegration> hook : FabricLoader.getInstance()
                .getEntrypointContainers("hwe", HweIntegration.class)) {
            hook.getEntrypoint().register(registered::add);
        }
        // No product arrives through the hwe entrypoint in this environment, as the comment above
        // expects.
        assertEquals(List.of(), registered);
        product = new HmmEditorProduct("1.0.0");
    }

    @AfterAll
    static void stop() {
        product.close();
        host.close();
    }

    /**
     * Each request gets a fresh random id but the same product, panel and context.
     */
    static EditorResult run(String operation, String payload) {
        return host.await(product.execute(new EditorRequest(UUID.randomUUID(), HmmEditorProduct.ID,
                HmmEditorProduct.PANEL, operation, payload), ADMIN));
    }

    static JsonObject document(EditorResult result) {
        // Any status other than OK fails the test with the result's message key as the failure
        // message.
        assertEquals(EditorResult.Status.OK, result.status(), result::messageKey);
        return JsonParser.parseString(result.payloadJson()).getAsJsonObject();
    }

    @Test
    void editorSessionCreatesSavesReadsAndDeletesATemplate() {
        Path file = host.config("templates/sky.json");
        // Gson serializes the Java string into a quoted, escaped JSON string, so the template
        // travels as a string value in the json field.
        String json = new Gson().toJson(FLAT);
        assertTrue(document(run("list", "{}")).getAsJsonArray("templates").isEmpty());
        document(run("acquire", "{\"id\":\"sky\",\"create\":true}"));
        document(run("validate", "{\"json\":" + json + "}"));
        // An empty revision is sent for a file that does not exist yet.
        document(run("save", "{\"id\":\"sky\",\"revision\":\"\",\"json\":" + json + "}"));
        assertTrue(Files.isRegularFile(file));
        assertEquals("Admin", document(run("heartbeat", "{}")).getAsJsonArray("locks").get(0)
                .getAsJsonObject().get("administrator").getAsString());
        document(run("release", "{\"id\":\"sky\"}"));

        JsonObject read = document(run("read", "{\"id\":\"sky\"}")).getAsJsonObject("document");
        // The stored text comes back exactly as sent, character for character.
        assertEquals(FLAT, read.get("json").getAsString());
        document(run("acquire", "{\"id\":\"sky\",\"create\":false}"));
        // Delete needs the revision returned by read and an explicit confirmation.
        document(run("delete", "{\"id\":\"sky\",\"revision\":\"" + read.get("revision").getAsString()
                + "\",\"confirmed\":true}"));
        assertFalse(Files.exists(file));
        document(run("close_session", "{}"));
    }

    @Test
    void requestsNeedThePermissionAndALeaseToWrite() {
        permitted = false;
        assertEquals(EditorResult.Status.FORBIDDEN, run("list", "{}").status());
        permitted = true;
        // Nothing was acquired for other, so the save is refused with a conflict.
        EditorResult unleased = run("save", "{\"id\":\"other\",\"revision\":\"\",\"json\":\"{}\"}");
        assertEquals(EditorResult.Status.CONFLICT, unleased.status());
        assertEquals("hwe.hmm.lease_required", unleased.messageKey());
    }
}
