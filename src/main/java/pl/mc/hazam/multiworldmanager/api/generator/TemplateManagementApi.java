package pl.mc.hazam.multiworldmanager.api.generator;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/**
 * Administrative template store access.
 */
public interface TemplateManagementApi {
	CompletableFuture<Document> read(String id);

	CompletableFuture<List<Lock>> locks();

	/**
	 * The returned Lease is what release, save and delete take; heartbeat takes the editor id and renews all its leases.
	 */
	CompletableFuture<Lease> acquire(String id, UUID editor, String administrator, boolean create);

	CompletableFuture<Void> heartbeat(UUID editor);

	CompletableFuture<Void> release(Lease lease);

	CompletableFuture<Void> closeEditor(UUID editor);

	CompletableFuture<Document> save(Lease lease, String expectedRevision, String json, BooleanSupplier live);

	CompletableFuture<Void> delete(Lease lease, String expectedRevision, boolean confirmed, BooleanSupplier live);

	record Document(String id, String json, String revision) {
	}

	record Lease(String id, UUID token, UUID editor) {
	}

	record Lock(String id, String administrator) {
	}
}
