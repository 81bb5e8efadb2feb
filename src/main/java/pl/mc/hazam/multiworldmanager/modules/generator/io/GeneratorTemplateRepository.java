/*
 * Holds generator templates parsed from JSON files in the templates directory under the
 * configuration root, and controls editing of them through leases that expire after 90 seconds.
 * reload reads every file and replaces the in-memory snapshot only when every file succeeds; find,
 * views and document read that snapshot without taking the lock. An editor acquires a lease for
 * one id, renews it with heartbeat, and passes it to save or delete. Before moving any file, save
 * and delete check the lease again, check the directory, and check the SHA-256 revision of the
 * file on disk. The synchronized methods share the edits map, and the snapshot stays empty until
 * initialize or reload succeeds.
 */
package pl.mc.hazam.multiworldmanager.modules.generator.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import pl.mc.hazam.multiworldmanager.api.generator.GeneratorTemplateView;
import pl.mc.hazam.multiworldmanager.api.generator.TemplateManagementApi;
import pl.mc.hazam.multiworldmanager.modules.generator.model.GeneratorTemplate;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class GeneratorTemplateRepository {
    /**
     * Stores the source file with the template, so a save overwrites that same path even when the
     * file name differs from the template id.
     */
    private record Entry(GeneratorTemplate template, TemplateManagementApi.Document document, Path file) {}

    /**
     * creating is true while the lease is for a template that has not been written yet; a
     * successful save sets it to false.
     */
    private record Edit(TemplateManagementApi.Lease lease, String actor, Instant until, boolean creating) {}

    private final Path configurationRoot;
    private final Path directory;
    /**
     * The map is always replaced as a whole and never changed in place, so readers that take no
     * lock see either the old complete map or the new one.
     */
    private volatile Map<String, Entry> templates = Map.of();
    /**
     * Guarded by this object's monitor; holds at most one lease per template id, with at most 128
     * leases in total.
     */
    private final Map<String, Edit> edits = new HashMap<>();
    private final Clock clock;

    public GeneratorTemplateRepository(Path configurationRoot) {
        this(configurationRoot, Clock.systemUTC());
    }

    public GeneratorTemplateRepository(Path configurationRoot, Clock clock) {
        // The root is made absolute and normalized here so that later startsWith checks compare
        // real paths with real paths.
        this.configurationRoot = configurationRoot.toAbsolutePath().normalize();
        this.directory = this.configurationRoot.resolve("templates");
        this.clock = Objects.requireNonNull(clock);
    }

    public void initialize() throws IOException {
        Files.createDirectories(configurationRoot);
        checkedDirectory();
        reload();
    }

    public synchronized int reload() throws IOException {
        Path realDirectory = checkedDirectory();
        // Expired leases are dropped first; a live lease blocks reload, so an editor's base
        // snapshot cannot be replaced while the edit is in progress.
        expire();
        if (!edits.isEmpty()) {
            throw new IOException(Messages.english("messages.generator_template_repository.c7ed594d1c"));
        }
        TreeMap<String, Entry> candidate = new TreeMap<>();
        ArrayList<String> problems = new ArrayList<>();
        List<Path> files;
        // Lists only direct children ending in .json in any letter case, sorted so that when two
        // files share an id, the later file is the one reported.
        try (Stream<Path> stream = Files.list(directory)) {
            files = stream
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted()
                    .toList();
        }
        // The limit applies to the number of files, before any file is read, and going over it
        // fails the whole reload.
        if (files.size() > 512) {
            throw new IOException(Messages.english("messages.generator_template_repository.8c262f2850"));
        }
        for (Path file : files) {
            try {
                // Rejects symbolic links and non-regular files, and any file whose real path is
                // outside the real templates directory.
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || !file.toRealPath().startsWith(realDirectory)) {
                    throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.33706ba2dc"));
                }
                byte[] bytes;
                try (InputStream input = Files.newInputStream(file)) {
                    // Reading one byte past the limit tells an exactly 65536-byte file, which is
                    // accepted, from a larger one, without reading the whole file.
                    bytes = input.readNBytes(65537);
                }
                if (bytes.length > 65536) {
                    throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.4873c277cf"));
                }
                // The strict decoder throws CharacterCodingException, an IOException, on malformed
                // UTF-8, so bad bytes are recorded as a problem and never replaced silently.
                String raw = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
                GeneratorTemplate template = GeneratorTemplateCodec.decode(raw);
                // The first file in sorted order keeps the id. The revision is a hash of the exact
                // bytes, so a change in whitespace alone also changes it.
                if (candidate.putIfAbsent(template.id(), new Entry(template, new TemplateManagementApi.Document(template.id(), raw, revision(bytes)), file))
                        != null) {
                    throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.1c7225859a", template.id()));
                }
            } catch (IOException | IllegalArgumentException failure) {
                problems.add(file.getFileName() + ": " + failure.getMessage());
            }
        }
        // Any problem leaves the previous snapshot in place, so a reload either applies completely
        // or not at all.
        if (!problems.isEmpty()) {
            throw new IOException(Messages.english("messages.generator_template_repository.99cc14784c", String.join("\n", problems)));
        }
        // The sorted order of the TreeMap is lost in the copy, which is why views sorts on its
        // own.
        templates = Map.copyOf(candidate);
        return candidate.size();
    }

    public GeneratorTemplate find(String id) {
        Entry entry = templates.get(id);
        if (entry == null) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.ca1dfb4d90", id));
        }
        return entry.template();
    }

    public List<GeneratorTemplateView> views() {
        return templates.values().stream()
                .map(entry -> entry.template().view())
                .sorted(Comparator.comparing(GeneratorTemplateView::id))
                .toList();
    }

    public TemplateManagementApi.Document document(String id) {
        Entry entry = templates.get(id);
        if (entry == null) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.2cece3b977", id));
        }
        return entry.document();
    }

    /**
     * Unlike document, this also reads the file and throws IOException when its bytes no longer
     * match the cached revision, for example after an edit outside this class.
     */
    public synchronized TemplateManagementApi.Document checkedDocument(String id) throws IOException {
        checkedDirectory();
        Entry entry = templates.get(id);
        if (entry == null) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.2cece3b977", id));
        }
        checkRevision(entry.file(), entry, entry.document().revision());
        return entry.document();
    }

    /**
     * The monitor is held during the action, so no save, delete, reload or lease change can run
     * between the revision check and the action. A stale expected revision causes
     * IllegalStateException.
     */
    public synchronized <T> T withDocument(TemplateManagementApi.Document expected, Callable<T> action) throws Exception {
        TemplateManagementApi.Document current = checkedDocument(expected.id());
        if (!current.revision().equals(expected.revision())) {
            throw new IllegalStateException(Messages.english("template_apply.stale"));
        }
        return action.call();
    }

    public synchronized List<TemplateManagementApi.Lock> locks() {
        expire();
        return edits.entrySet().stream()
                .map(entry -> new TemplateManagementApi.Lock(entry.getKey(), entry.getValue().actor()))
                .sorted(Comparator.comparing(TemplateManagementApi.Lock::id))
                .toList();
    }

    /**
     * When the same editor already holds the id, its mode must match create, and the same lease is
     * returned with a fresh expiry; the actor argument is then ignored. When the id is free,
     * create must be true only for an id that is not in the snapshot. For example, acquire with
     * create set to true for an existing id is rejected.
     */
    public synchronized TemplateManagementApi.Lease acquire(String id, UUID editor, String actor, boolean create) {
        validId(id);
        Objects.requireNonNull(editor);
        expire();
        Edit held = edits.get(id);
        if (held != null) {
            if (!held.lease().editor().equals(editor)) {
                throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.f38289aec9", held.actor()));
            }
            if (create != held.creating()) {
                throw new IllegalArgumentException(create
                        ? Messages.english("messages.generator_template_repository.62f0b834fe")
                        : Messages.english("messages.generator_template_repository.7ddcabb77c"));
            }
            // Renewal keeps the original actor and lease token and sets the expiry to the current
            // time plus 90 seconds.
            edits.put(id, new Edit(held.lease(), held.actor(), clock.instant().plusSeconds(90), held.creating()));
            return held.lease();
        }
        if (create == templates.containsKey(id)) {
            throw new IllegalArgumentException(create
                    ? Messages.english("messages.generator_template_repository.62f0b834fe")
                    : Messages.english("messages.generator_template_repository.192603db4e"));
        }
        if (edits.size() >= 128) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.3064357fc7"));
        }
        // The actor must be non-blank, at most 128 characters long, and contain no ISO control
        // characters.
        if (actor == null || actor.isBlank() || actor.length() > 128 || actor.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.110cd32145"));
        }
        // Because each lease gets a random token, releasing an older lease by the same editor
        // cannot remove a newer lease for the same id.
        TemplateManagementApi.Lease lease = new TemplateManagementApi.Lease(id, UUID.randomUUID(), editor);
        edits.put(id, new Edit(lease, actor, clock.instant().plusSeconds(90), create));
        return lease;
    }

    /**
     * Renews every lease this editor holds. Expired leases are removed first, so they cannot be
     * brought back to life.
     */
    public synchronized void heartbeat(UUID editor) {
        expire();
        edits.replaceAll((id, edit) -> edit.lease().editor().equals(editor)
                ? new Edit(edit.lease(), edit.actor(), clock.instant().plusSeconds(90), edit.creating())
                : edit);
    }

    /**
     * Removes the lease only when the record is equal, meaning the same id, token and editor.
     */
    public synchronized void release(TemplateManagementApi.Lease lease) {
        Edit held = edits.get(lease.id());
        if (held != null && held.lease().equals(lease)) {
            edits.remove(lease.id());
        }
    }

    /**
     * Drops all leases of the editor, whether or not they have expired.
     */
    public synchronized void closeEditor(UUID editor) {
        edits.values().removeIf(edit -> edit.lease().editor().equals(editor));
    }

    public synchronized TemplateManagementApi.Document save(TemplateManagementApi.Lease lease, String expectedRevision, String raw, BooleanSupplier apiOpen) throws IOException {
        require(lease, apiOpen);
        checkedDirectory();
        // The strict encoder throws CharacterCodingException on unpaired surrogates, and the size
        // limit counts UTF-8 bytes, not characters.
        ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder().encode(CharBuffer.wrap(raw));
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        if (bytes.length > 65536) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.8055d30326"));
        }
        GeneratorTemplate template = GeneratorTemplateCodec.decode(raw);
        if (!template.id().equals(lease.id())) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.c2edd24ca1"));
        }
        Entry old = templates.get(lease.id());
        // A new template is written to id.json; an existing one is written back to the file it was
        // loaded from.
        Path target = old == null ? directory.resolve(lease.id() + ".json") : old.file();
        checkRevision(target, old, expectedRevision);
        if (old == null && templates.size() >= 512) {
            throw new IOException(Messages.english("messages.generator_template_repository.8c262f2850"));
        }
        // The temporary file is created in the same directory, so the atomic move stays on one
        // file system.
        Path temporary = Files.createTempFile(directory, ".hworld-template-", ".tmp");
        try {
            Files.write(temporary, bytes);
            if (old != null) {
                // Copies the current file, under a random name, into the backups directory before
                // it is replaced.
                Files.copy(target, privateDirectory(".hworld-backups").resolve(lease.id() + "-" + UUID.randomUUID() + ".json"));
            }
            // These checks are repeated after the slow I/O to shorten the window in which a change
            // on disk, an expired lease or a closed API would be overwritten.
            checkRevision(target, old, expectedRevision);
            require(lease, apiOpen);
            if (old == null) {
                // Without REPLACE_EXISTING, the move fails if a file appeared at the target path
                // after the check.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } else {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
            TemplateManagementApi.Document document = new TemplateManagementApi.Document(lease.id(), raw, revision(bytes));
            HashMap<String, Entry> next = new HashMap<>(templates);
            next.put(lease.id(), new Entry(template, document, target));
            templates = Map.copyOf(next);
            Edit edit = edits.get(lease.id());
            // The lease stays held and is renewed, now with creating set to false, so the same
            // editor must ask again with create set to false. require above guarantees that edit
            // is present.
            edits.put(lease.id(), new Edit(edit.lease(), edit.actor(), clock.instant().plusSeconds(90), false));
            return document;
        } finally {
            // After a successful move the temporary file no longer exists, so this deletion does
            // nothing; it only cleans up after a failure.
            Files.deleteIfExists(temporary);
        }
    }

    public synchronized void delete(TemplateManagementApi.Lease lease, String expectedRevision, boolean confirmed, BooleanSupplier apiOpen) throws IOException {
        if (!confirmed) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.9c4ca8c514"));
        }
        require(lease, apiOpen);
        checkedDirectory();
        Entry old = templates.get(lease.id());
        if (old == null) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.192603db4e"));
        }
        checkRevision(old.file(), old, expectedRevision);
        // The file is moved into the trash directory instead of being deleted. Creating that
        // directory happens between the two revision checks.
        Path trash = privateDirectory(".hworld-trash").resolve(lease.id() + "-" + UUID.randomUUID() + ".json");
        checkRevision(old.file(), old, expectedRevision);
        require(lease, apiOpen);
        Files.move(old.file(), trash, StandardCopyOption.ATOMIC_MOVE);
        HashMap<String, Entry> next = new HashMap<>(templates);
        next.remove(lease.id());
        templates = Map.copyOf(next);
        edits.remove(lease.id());
    }

    private void require(TemplateManagementApi.Lease lease, BooleanSupplier apiOpen) {
        // Because expire runs first, a lease past its expiry is rejected even if nothing else
        // pruned it. The apiOpen flag is checked last.
        expire();
        Edit edit = edits.get(lease.id());
        if (edit == null || !edit.lease().equals(lease)) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.688b523650"));
        }
        if (!apiOpen.getAsBoolean()) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.c8197a7ce4"));
        }
    }

    /**
     * For a new template, the expected revision must be empty and nothing may exist at the target.
     * For an existing one, both the cached revision and a hash of the current file must equal the
     * expected value, and the file must be regular and at most 65536 bytes before it is read.
     */
    private void checkRevision(Path target, Entry old, String expected) throws IOException {
        if (old == null) {
            if (!"".equals(expected) || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException(Messages.english("messages.generator_template_repository.8bd735f351"));
            }
            return;
        }
        if (!old.document().revision().equals(expected)
                || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                || Files.size(target) > 65536
                || !revision(Files.readAllBytes(target)).equals(expected)) {
            throw new IOException(Messages.english("messages.generator_template_repository.233c616cf1"));
        }
    }

    private Path privateDirectory(String name) throws IOException {
        Path path = directory.resolve(name);
        // Rejects a symbolic link at the path itself, then checks, after creating the directory,
        // that its real path is inside the real templates directory.
        if (Files.isSymbolicLink(path)) {
            throw new IOException(Messages.english("messages.generator_template_repository.9a1329052b"));
        }
        Files.createDirectories(path);
        if (!path.toRealPath().startsWith(directory.toRealPath())) {
            throw new IOException(Messages.english("messages.generator_template_repository.4ddfec9692"));
        }
        return path;
    }

    private void expire() {
        // A lease counts as expired at exactly its until instant, since isBefore is false when the
        // two are equal.
        edits.values().removeIf(edit -> !clock.instant().isBefore(edit.until()));
    }

    private static void validId(String id) {
        // Ids are 1 to 64 characters long, start with a lowercase letter or a digit, and then
        // allow letters, digits, underscore, dot and hyphen; "forest-2.v1" passes, "-x" fails.
        if (id == null || !id.matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
            throw new IllegalArgumentException(Messages.english("messages.generator_template_repository.c05d628df1"));
        }
    }

    private static String revision(byte[] bytes) {
        try {
            // Returns 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Creates the templates directory if it is missing and checks, after resolving links, that it
     * still lies under the real configuration root. Disk operations call this first, so a
     * directory swapped for an outside link is detected.
     */
    private Path checkedDirectory() throws IOException {
        Files.createDirectories(directory);
        Path realDirectory = directory.toRealPath();
        if (!realDirectory.startsWith(configurationRoot.toRealPath())) {
            throw new IOException(Messages.english("messages.generator_template_repository.495a3e8aa7"));
        }
        return realDirectory;
    }
}
