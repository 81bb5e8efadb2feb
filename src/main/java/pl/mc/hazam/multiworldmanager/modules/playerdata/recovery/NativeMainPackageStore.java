/*
 * Keeps per-player crash-recovery packages inside the active save: each package is a single file
 * holding magic, format and header-length ints, a binary manifest, the manifest's SHA-256, and
 * then three after-image payloads. prepare writes a package to a role's .part file, re-reads and
 * verifies it, rechecks the transfer ledger and atomically renames it to the role's .bundle slot.
 * load, readAfterImages, streamAfterImages and inspectPending read and verify those slots, and
 * retire deletes them once the ledger holds a completed transition. Each public operation that
 * touches package files takes a non-waiting permit from one shared semaphore, and prepare and
 * retire also hold an OS lock on a per-player .lck file.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

/**
 * Durable recovery packages for Minecraft-native MAIN files.
 */
public final class NativeMainPackageStore {
    /**
     * First int of every package; readHeader reports any other value as UNSUPPORTED_VERSION rather
     * than CORRUPT.
     */
    private static final int MAGIC = 0x484D4D4D;
    /**
     * FORMAT is the second int of the file. HEADER_LIMIT caps the encoded manifest both when
     * writing and when reading. BUFFER is the chunk size used to hash payloads without loading
     * them whole.
     */
    private static final int FORMAT = 1, HEADER_LIMIT = 8192, BUFFER = 64 * 1024;
    /**
     * root is the save's real path, resolved once in the constructor, so that safe() can compare
     * derived paths against it. version is required to match exactly in every decoded manifest.
     * operations bounds how many package operations may run at once.
     */
    private final Path root; private final ProfileStorageLimits limits; private final int version; private final TransferLedgerStore ledger; private final Semaphore operations;
    /**
     * An absent file must have length 0 and a null hash. A present file needs a lowercase 64-digit
     * hex SHA-256 but may have length 0. For example, Stamp(false,0,null) is valid, while
     * Stamp(true,0,null) and Stamp(false,5,null) throw.
     */
    public record Stamp(boolean exists, long length, String sha256){public Stamp{if(length<0||(!exists&&(length!=0||sha256!=null))||(exists&&(sha256==null||!sha256.matches("[0-9a-f]{64}"))))throw new IllegalArgumentException("Invalid MAIN package fingerprint");}}
    /**
     * Lists are copied and must hold three stamps each, and every after stamp must exist. The
     * check s.exists()==firstUse forces all before stamps to be absent when firstUse is true and
     * all present when it is false. A GLOBAL_POSITION package may differ only at index 0, because
     * indexes 1 and 2 must be equal before and after.
     */
    public record Manifest(MainPublication publication,int dataVersion,boolean firstUse,List<Stamp>before,List<Stamp>after){public Manifest{Objects.requireNonNull(publication);before=List.copyOf(before);after=List.copyOf(after);if(dataVersion<1||before.size()!=3||after.size()!=3||after.stream().anyMatch(s->!s.exists())||before.stream().anyMatch(s->s.exists()==firstUse))throw new IllegalArgumentException("Incomplete MAIN package generation");if(publication.role()==MainPublication.Role.GLOBAL_POSITION&&(firstUse||!before.get(1).equals(after.get(1))||!before.get(2).equals(after.get(2))))throw new IllegalArgumentException("Global publication must preserve the exact MAIN JSON files");}}

    /** Receives the three verified after-image payloads fully read into memory. */
    @FunctionalInterface public interface AfterImagesReader<T>{T decode(Manifest manifest,byte[] data,byte[] stats,byte[] advancements)throws IOException;}
    /**
     * index runs 0 to 2 in manifest order. The stream ends after exactly that payload's length,
     * and closing it does nothing. Bytes the visitor leaves unread are drained and hashed by the
     * store once stage returns.
     */
    @FunctionalInterface public interface AfterImageVisitor{void stage(Manifest manifest,int index,InputStream payload)throws IOException;}
    /**
     * toRealPath fails if the save does not exist and resolves any links in it. The ledger shares
     * the same root, and the permit count comes from the limits.
     */
    public NativeMainPackageStore(Path activeSave,ProfileStorageLimits limits,int dataVersion)throws IOException{root=Objects.requireNonNull(activeSave).toRealPath();this.limits=Objects.requireNonNull(limits);if(!Files.isDirectory(root)||dataVersion<1)throw new IllegalArgumentException("Invalid MAIN package root/version");version=dataVersion;ledger=new TransferLedgerStore(root);operations=new Semaphore(limits.concurrentOperations());}

    /**
     * Stamps are computed first. When the same array instance is passed as both before and after,
     * the before stamp is reused instead of being hashed again, and null entries become absent
     * stamps. The ledger is checked three times: before locking, after locking, and after
     * verification, so a journal change at any point aborts the publish. Any leftover .part file,
     * a bundle from another operation, or this role's own existing bundle stops the write. The
     * staged file uses CREATE_NEW, is forced to disk, and is read back in full before the atomic
     * move. A failure after the .part file is created leaves that file behind, and later prepare,
     * inspectPending and retire calls then report RECOVERY_REQUIRED. The fixed prefix is
     * 12+header+32 bytes, so a 500-byte header is followed by payloads at offset 544.
     */
    public Manifest prepare(MainPublication identity,byte[][]beforeFiles,byte[][]afterFiles,boolean firstUse)throws IOException{acquire();try{PlayerTransferState writing=ledger.load(identity.playerId());if(!identity.matchesWrite(writing))throw error(ProfileStorageException.Code.CONFLICT,"MAIN recovery material needs the exact durable write journal");if(beforeFiles.length!=3||afterFiles.length!=3)throw error(ProfileStorageException.Code.CONFLICT,"Expected exactly three native MAIN files");ArrayList<Stamp>b=new ArrayList<>(),a=new ArrayList<>();for(int i=0;i<3;i++){b.add(stamp(beforeFiles[i]));a.add(beforeFiles[i]==afterFiles[i]?b.get(i):stamp(afterFiles[i]));}Manifest manifest=new Manifest(identity,version,firstUse,b,a);Path dir=directory(identity.playerId());safe(dir);Files.createDirectories(dir);safe(dir);try(FileChannel channel=writer(identity.playerId(),true);FileLock ignored=lock(channel)){if(!identity.matchesWrite(ledger.load(identity.playerId())))throw error(ProfileStorageException.Code.CONFLICT,"MAIN package journal changed before staging");for(MainPublication.Role role:MainPublication.Role.values()){if(Files.exists(part(identity.playerId(),role),LinkOption.NOFOLLOW_LINKS))throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,"Partial MAIN recovery material must not be overwritten");Path other=file(identity.playerId(),role);safe(other);if(Files.exists(other,LinkOption.NOFOLLOW_LINKS)&&!readHeader(other).publication().sameOperation(writing))throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,"A previous MAIN package requires retirement or recovery");}Path destination=file(identity.playerId(),identity.role()),staged=part(identity.playerId(),identity.role());safe(destination);safe(staged);if(Files.exists(destination,LinkOption.NOFOLLOW_LINKS))throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,"MAIN publication slot already exists; do not retry an uncertain write");byte[]header=encode(manifest);try(FileChannel output=FileChannel.open(staged,StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS)){ByteBuffer head=ByteBuffer.allocate(4+4+4+header.length+32).putInt(MAGIC).putInt(FORMAT).putInt(header.length).put(header).put(hash(header)).flip();write(output,head);for(byte[]payload:afterFiles)write(output,ByteBuffer.wrap(payload));output.force(true);}if(!manifest.equals(readVerified(staged)))throw error(ProfileStorageException.Code.CORRUPT,"MAIN recovery package verification failed");if(!identity.matchesWrite(ledger.load(identity.playerId())))throw error(ProfileStorageException.Code.CONFLICT,"MAIN package journal changed while staging");Files.move(staged,destination,StandardCopyOption.ATOMIC_MOVE);return manifest;}}finally{operations.release();}}
    /**
     * readVerified hashes every payload against its stamp. The decoded publication must then equal
     * the expected one in full, including revision and transaction, or the call fails with
     * CONFLICT. No whole-file hash is taken here.
     */
    public Manifest load(MainPublication expected)throws IOException{acquire();try{Manifest manifest=readVerified(file(expected.playerId(),expected.role()));if(!manifest.publication().equals(expected))throw error(ProfileStorageException.Code.CONFLICT,"MAIN recovery package identity mismatch");return manifest;}finally{operations.release();}}
    /**
     * The package is pinned to the caller's whole-file stamp. The size is compared before parsing,
     * and the SHA-256 gathered through the DigestInputStream over header and payloads is compared
     * last. A size or whole-hash difference is CONFLICT, meaning a different package now sits in
     * the slot, while a bad payload hash or trailing bytes are CORRUPT. Each payload is read fully
     * into memory, and toIntExact throws ArithmeticException above the int range. reader runs only
     * after every check passes.
     */
    public <T> T readAfterImages(UUID player,MainPublication.Role role,Stamp expected,AfterImagesReader<T> reader)throws IOException{Objects.requireNonNull(expected);Objects.requireNonNull(reader);if(!expected.exists())throw error(ProfileStorageException.Code.CONFLICT,"Selected MAIN recovery package is absent");acquire();try{Path path=file(player,role);safe(path);if(!Files.isRegularFile(path,LinkOption.NOFOLLOW_LINKS))throw error(ProfileStorageException.Code.MISSING,"Selected MAIN recovery package is missing");MessageDigest whole=digest();try(FileChannel channel=FileChannel.open(path,StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS);DataInputStream input=new DataInputStream(new DigestInputStream(Channels.newInputStream(channel),whole))){long size=channel.size();if(size!=expected.length())throw error(ProfileStorageException.Code.CONFLICT,"Selected MAIN package size changed");Manifest manifest=readHeader(input,size);if(!manifest.publication().playerId().equals(player)||manifest.publication().role()!=role)throw error(ProfileStorageException.Code.CONFLICT,"Selected MAIN package identity changed");byte[][]components=new byte[3][];for(int i=0;i<3;i++){Stamp component=manifest.after().get(i);components[i]=input.readNBytes(Math.toIntExact(component.length()));if(components[i].length!=component.length()||!HexFormat.of().formatHex(hash(components[i])).equals(component.sha256()))throw error(ProfileStorageException.Code.CORRUPT,"Selected MAIN recovery payload checksum mismatch");}if(input.read()!=-1||channel.size()!=size)throw error(ProfileStorageException.Code.CORRUPT,"Selected MAIN package changed while reading");if(!HexFormat.of().formatHex(whole.digest()).equals(expected.sha256()))throw error(ProfileStorageException.Code.CONFLICT,"Selected MAIN package no longer matches the recovery intent");return reader.decode(manifest,components[0],components[1],components[2]);}}finally{operations.release();}}

    /** Streaming counterpart to {@link #readAfterImages} that hands each payload to the visitor as a bounded stream. */
    public Manifest streamAfterImages(UUID player,MainPublication.Role role,Stamp expected,AfterImageVisitor visitor)throws IOException{if(!expected.exists())throw error(ProfileStorageException.Code.CONFLICT,"Selected recovery package is absent");Objects.requireNonNull(visitor);acquire();try{Path path=file(player,role);safe(path);MessageDigest whole=digest();try(FileChannel channel=FileChannel.open(path,StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS);DataInputStream input=new DataInputStream(new DigestInputStream(Channels.newInputStream(channel),whole))){long size=channel.size();if(size!=expected.length())throw error(ProfileStorageException.Code.CONFLICT,"Selected MAIN package size changed");Manifest manifest=readHeader(input,size);if(!manifest.publication().playerId().equals(player)||manifest.publication().role()!=role)throw error(ProfileStorageException.Code.CONFLICT,"Selected MAIN package identity changed");byte[]buffer=new byte[BUFFER];for(int i=0;i<3;i++){Stamp component=manifest.after().get(i);MessageDigest componentDigest=digest();InputStream component_stream=new InputStream(){long remaining=component.length();public int read()throws IOException{if(remaining==0)return -1;int b=input.read();if(b<0)throw error(ProfileStorageException.Code.CORRUPT,"Truncated streamed MAIN recovery payload");--remaining;componentDigest.update((byte)b);return b;}public int read(byte[]target,int offset,int length)throws IOException{Objects.checkFromIndexSize(offset,length,target.length);if(length==0)return 0;if(remaining==0)return -1;int n=input.read(target,offset,(int)Math.min(length,remaining));if(n<=0)throw error(ProfileStorageException.Code.CORRUPT,"Truncated streamed MAIN recovery payload");remaining-=n;componentDigest.update(target,offset,n);return n;}public void close(){}};visitor.stage(manifest,i,component_stream);while(component_stream.read(buffer)!=-1){}if(!HexFormat.of().formatHex(componentDigest.digest()).equals(component.sha256()))throw error(ProfileStorageException.Code.CORRUPT,"Streamed MAIN payload checksum mismatch");}if(input.read()!=-1||channel.size()!=size)throw error(ProfileStorageException.Code.CORRUPT,"Streamed MAIN recovery package changed");if(!HexFormat.of().formatHex(whole.digest()).equals(expected.sha256()))throw error(ProfileStorageException.Code.CONFLICT,"Streamed MAIN package differs from pinned intent");return manifest;}}finally{operations.release();}}

    /**
     * A fully verified package with its size and, when captured, its whole-file SHA-256.
     */
    public record VerifiedPackage(Manifest manifest,long length,String sha256){}
    // Verifies the packages that belong to a still-pending journal transition.
    public List<VerifiedPackage>inspectPending(PlayerTransferState basis)throws IOException{if(basis.pending()==null)throw error(ProfileStorageException.Code.CONFLICT,"MAIN inspection needs a pending recovery basis");acquire();try{ArrayList<VerifiedPackage>verified=new ArrayList<>();for(MainPublication.Role role:MainPublication.Role.values()){Path staged=part(basis.playerId(),role),durable=file(basis.playerId(),role);safe(staged);safe(durable);if(Files.exists(staged,LinkOption.NOFOLLOW_LINKS))throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,"Partial MAIN package requires separate recovery");if(Files.exists(durable,LinkOption.NOFOLLOW_LINKS)){VerifiedPackage package_=readVerifiedEvidence(durable,true);MainPublication m=package_.manifest().publication();if(m.role()!=role||!m.sameOperation(basis)||m.ledgerRevision()>basis.revision()||m.transaction().phase().ordinal()>basis.pending().phase().ordinal())throw error(ProfileStorageException.Code.CONFLICT,"MAIN package does not belong to this recovery basis");verified.add(package_);}}return List.copyOf(verified);}finally{operations.release();}}

    /**
     * The completed state must have no pending step, must belong to the same player, and must be
     * an accepted finish of basis. A missing directory returns before any permit is taken. The
     * lock file is opened without CREATE, so it must already exist. The ledger must already equal
     * completed. All roles are checked before any deletion, so a .part file or a foreign bundle
     * deletes nothing. Files.delete of the directory fails if any other entry remains, and the
     * .lck file outside it is left in place.
     */
    public void retire(PlayerTransferState basis,PlayerTransferState completed)throws IOException{PlayerTransferState.Pending pending=basis.pending();if(pending==null||completed.pending()!=null||!basis.playerId().equals(completed.playerId()))throw error(ProfileStorageException.Code.CONFLICT,"Invalid MAIN retirement transition");if(!completedTransitionMatches(basis,completed))throw error(ProfileStorageException.Code.CONFLICT,"MAIN package retirement is not a completed journal transition");Path directory=directory(basis.playerId());safe(directory);if(!Files.exists(directory,LinkOption.NOFOLLOW_LINKS))return;acquire();try(FileChannel channel=writer(basis.playerId(),false);FileLock ignored=lock(channel)){if(!ledger.load(basis.playerId()).equals(completed))throw error(ProfileStorageException.Code.CONFLICT,"Ledger changed before MAIN package retirement");ArrayList<Path>destinations=new ArrayList<>();for(MainPublication.Role role:MainPublication.Role.values()){Path staged=part(basis.playerId(),role),durable=file(basis.playerId(),role);safe(staged);safe(durable);if(Files.exists(staged,LinkOption.NOFOLLOW_LINKS))throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,"Partial MAIN material retained after uncertain write");if(Files.exists(durable,LinkOption.NOFOLLOW_LINKS)){Manifest manifest=readHeader(durable);if(!manifest.publication().sameOperation(basis))throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,"Foreign MAIN recovery package retained");destinations.add(durable);}}for(Path destination:destinations)Files.delete(destination);Files.delete(directory);}finally{operations.release();}}

    /**
     * finish(true) is tried first, and an IllegalStateException from it is ignored. finish(false)
     * is accepted only for the TRANSFER kind, and exceptions from that call propagate.
     */
    private static boolean completedTransitionMatches(PlayerTransferState basis,PlayerTransferState completed){try{if(basis.finish(true).equals(completed))return true;}catch(IllegalStateException ignored){}return basis.pending().kind()==PlayerTransferState.Kind.TRANSFER&&basis.finish(false).equals(completed);}

    /**
     * A null payload becomes an absent stamp. Anything above limits.compressedBytes() is
     * LIMIT_EXCEEDED. HexFormat.of() produces lowercase hex, which matches Stamp's pattern.
     */
    private Stamp stamp(byte[]payload)throws IOException{if(payload==null)return new Stamp(false,0,null);if(payload.length>limits.compressedBytes())throw error(ProfileStorageException.Code.LIMIT_EXCEEDED,"Native MAIN package component exceeds storage limit");return new Stamp(true,payload.length,HexFormat.of().formatHex(hash(payload)));}
    /**
     * Layout is root/hworld/player-profiles/recovery/main/<uuid>/<ROLE>.bundle, with a <ROLE>.part
     * beside it while staging. Role names come from the enum's name().
     */
    private Path directory(UUID player){return root.resolve("hworld/player-profiles/recovery/main").resolve(player.toString());}private Path file(UUID player,MainPublication.Role role){return directory(player).resolve(role.name()+".bundle");}private Path part(UUID player,MainPublication.Role role){return directory(player).resolve(role.name()+".part");}
    /**
     * The lock file is <uuid>.lck in the parent of the player directory, so deleting that
     * directory in retire does not remove it. Only prepare passes create=true.
     */
    private FileChannel writer(UUID player,boolean create)throws IOException{Path lock=directory(player).resolveSibling(player+".lck");safe(lock);return create?FileChannel.open(lock,StandardOpenOption.CREATE,StandardOpenOption.READ,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS):FileChannel.open(lock,StandardOpenOption.READ,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS);}
    /**
     * tryLock never waits. It returns null when another process holds the lock and throws
     * OverlappingFileLockException when this JVM already holds it, and both cases become BUSY.
     */
    private static FileLock lock(FileChannel channel)throws IOException{try{FileLock lock=channel.tryLock();if(lock==null)throw error(ProfileStorageException.Code.BUSY,"MAIN recovery package writer is busy");return lock;}catch(OverlappingFileLockException busy){throw new ProfileStorageException(ProfileStorageException.Code.BUSY,"MAIN recovery package writer is busy",busy);}}
    /**
     * Fails immediately with BUSY instead of blocking. Every caller releases the permit in a
     * finally block that is entered only after acquire succeeds.
     */
    private void acquire()throws IOException{if(!operations.tryAcquire())throw error(ProfileStorageException.Code.BUSY,"MAIN recovery package IO limit reached");}
    /**
     * startsWith is a lexical check against root. Each existing prefix is then compared with its
     * real path, so any link along the way is rejected. Components that do not exist yet are
     * skipped, which is why prepare calls this again after createDirectories.
     */
    private void safe(Path path)throws IOException{if(!path.startsWith(root))throw error(ProfileStorageException.Code.IO_FAILURE,"MAIN package escapes the selected save");Path current=root;for(Path part:root.relativize(path)){current=current.resolve(part);if(Files.exists(current,LinkOption.NOFOLLOW_LINKS)&&!current.toRealPath().equals(current))throw error(ProfileStorageException.Code.IO_FAILURE,"Linked MAIN package paths are not supported");}}
    /**
     * Parses only the header. The declared payload lengths are checked against the file size, but
     * the payloads themselves are not hashed, which is enough for the identity checks in prepare
     * and retire.
     */
    private Manifest readHeader(Path path)throws IOException{safe(path);try(DataInputStream input=new DataInputStream(Files.newInputStream(path,StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS))){return readHeader(input,Files.size(path));}}
    /**
     * Upper bound is 12+HEADER_LIMIT+32+3×compressedBytes. With a 1,000,000-byte limit that gives
     * 12+8192+32+3,000,000 = 3,008,236 bytes. The exact size must then be 12+length+32 plus the
     * after lengths, so a 400-byte header with payloads of 100, 200 and 300 bytes requires 1044
     * bytes. EOFException and IllegalArgumentException from valueOf, fromString or the record
     * checks become CORRUPT.
     */
    private Manifest readHeader(DataInputStream input,long size)throws IOException{try{if(size>4L*3+HEADER_LIMIT+32+3L*limits.compressedBytes())throw error(ProfileStorageException.Code.LIMIT_EXCEEDED,"MAIN package is too large");if(input.readInt()!=MAGIC||input.readInt()!=FORMAT)throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION,"Unsupported MAIN recovery package");int length=input.readInt();if(length<1||length>HEADER_LIMIT)throw error(ProfileStorageException.Code.CORRUPT,"Invalid MAIN package header size");byte[]header=input.readNBytes(length),checksum=input.readNBytes(32);if(header.length!=length||checksum.length!=32||!MessageDigest.isEqual(hash(header),checksum))throw error(ProfileStorageException.Code.CORRUPT,"MAIN package header checksum mismatch");Manifest manifest=decode(header);if(size!=4L*3+length+32+manifest.after().stream().mapToLong(Stamp::length).sum())throw error(ProfileStorageException.Code.CORRUPT,"Incomplete or trailing MAIN package");return manifest;}catch(EOFException|IllegalArgumentException corrupt){throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT,"Invalid MAIN recovery manifest",corrupt);}}
    /**
     * The buffer is the largest payload size clamped between 1 and BUFFER: a 5000-byte maximum
     * gives 5000, and 1 MB gives 65536. The whole-file digest is fed only when captureEnvelope is
     * set, otherwise sha256 is null. A read of zero or less before a payload is complete counts as
     * truncation, and the last check rejects extra bytes or a size change during the read.
     */
    private Manifest readVerified(Path path)throws IOException{return readVerifiedEvidence(path,false).manifest();}private VerifiedPackage readVerifiedEvidence(Path path,boolean captureEnvelope)throws IOException{safe(path);MessageDigest whole=digest();try(FileChannel channel=FileChannel.open(path,StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS);DataInputStream input=new DataInputStream(captureEnvelope?new DigestInputStream(Channels.newInputStream(channel),whole):Channels.newInputStream(channel))){long size=channel.size();Manifest manifest=readHeader(input,size);byte[]buffer=new byte[(int)Math.max(1,Math.min(BUFFER,manifest.after().stream().mapToLong(Stamp::length).max().orElse(1)))];for(Stamp component:manifest.after()){MessageDigest digest=digest();for(long remaining=component.length();remaining>0;){int read=input.read(buffer,0,(int)Math.min(remaining,buffer.length));if(read<=0)throw error(ProfileStorageException.Code.CORRUPT,"Truncated MAIN recovery payload");digest.update(buffer,0,read);remaining-=read;}if(!HexFormat.of().formatHex(digest.digest()).equals(component.sha256()))throw error(ProfileStorageException.Code.CORRUPT,"MAIN recovery payload checksum mismatch");}if(input.read()!=-1||channel.size()!=size)throw error(ProfileStorageException.Code.CORRUPT,"MAIN recovery package changed during verification");return new VerifiedPackage(manifest,size,captureEnvelope?HexFormat.of().formatHex(whole.digest()):null);}}
    /**
     * Field order must match decode exactly. For each stamp the writer emits exists and length,
     * plus the hash only when the file exists. writeUTF throws for strings over 65535 encoded
     * bytes, and the finished manifest must still fit within HEADER_LIMIT.
     */
    private byte[] encode(Manifest manifest)throws IOException{ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(DataOutputStream out=new DataOutputStream(bytes)){MainPublication identity=manifest.publication();PlayerTransferState.Pending pending=identity.transaction();out.writeInt(manifest.dataVersion());out.writeBoolean(manifest.firstUse());out.writeUTF(identity.playerId().toString());out.writeLong(identity.ledgerRevision());out.writeUTF(identity.role().name());out.writeUTF(pending.operationId().toString());out.writeUTF(pending.sessionId().toString());out.writeUTF(pending.kind().name());out.writeUTF(pending.phase().name());out.writeUTF(pending.sourceGroup());out.writeUTF(pending.targetGroup());position(out,pending.source());position(out,pending.target());for(List<Stamp> list:List.of(manifest.before(),manifest.after()))for(Stamp s:list){out.writeBoolean(s.exists());out.writeLong(s.length());if(s.exists())out.writeUTF(s.sha256());}}if(bytes.size()>HEADER_LIMIT)throw error(ProfileStorageException.Code.LIMIT_EXCEEDED,"MAIN recovery manifest is too large");return bytes.toByteArray();}
    /**
     * The data version must equal this store's version exactly, with no migration. Each component
     * length is checked against the limit before a Stamp is built, and rebuilding the Manifest
     * re-applies its record invariants. Any byte left after the last stamp is CORRUPT.
     */
    private Manifest decode(byte[]bytes)throws IOException{try(DataInputStream in=new DataInputStream(new ByteArrayInputStream(bytes))){int gameVersion=in.readInt();if(gameVersion!=version)throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION,"MAIN recovery package needs data-version migration");boolean firstUse=in.readBoolean();UUID player=uuid(in);long ledgerRevision=in.readLong();MainPublication.Role role=MainPublication.Role.valueOf(in.readUTF());UUID operationId=uuid(in),sessionId=uuid(in);PlayerTransferState.Kind kind=PlayerTransferState.Kind.valueOf(in.readUTF());PlayerTransferState.Phase transferPhase=PlayerTransferState.Phase.valueOf(in.readUTF());String source=in.readUTF(),target=in.readUTF();TransferPosition sourcePosition=position(in),targetPosition=position(in);PlayerTransferState.Pending pending=new PlayerTransferState.Pending(operationId,sessionId,source,target,sourcePosition,targetPosition,transferPhase,kind);ArrayList<Stamp>before=new ArrayList<>(),after=new ArrayList<>();for(List<Stamp> list:List.of(before,after))for(int i=0;i<3;i++){boolean exists=in.readBoolean();long length=in.readLong();if(length>limits.compressedBytes())throw error(ProfileStorageException.Code.LIMIT_EXCEEDED,"MAIN recovery component limit exceeded");list.add(new Stamp(exists,length,exists?in.readUTF():null));}if(in.read()!=-1)throw error(ProfileStorageException.Code.CORRUPT,"Unexpected MAIN manifest fields");return new Manifest(new MainPublication(player,ledgerRevision,pending,role),gameVersion,firstUse,before,after);}}
    /**
     * Text must round-trip unchanged. An uppercase UUID parses, but toString yields lowercase, so
     * it is rejected as noncanonical.
     */
    private static UUID uuid(DataInput in)throws IOException{String text=in.readUTF();UUID id=UUID.fromString(text);if(!id.toString().equals(text))throw error(ProfileStorageException.Code.CORRUPT,"Noncanonical MAIN package UUID");return id;}
    /**
     * Writes worldId, dimension, x, y, z, yaw and pitch in that order. The reader below must
     * consume the same sequence.
     */
    private static void position(DataOutput out,TransferPosition p)throws IOException{out.writeInt(p.worldId());out.writeUTF(p.dimension());out.writeDouble(p.x());out.writeDouble(p.y());out.writeDouble(p.z());out.writeFloat(p.yaw());out.writeFloat(p.pitch());}
    /**
     * Reads the fields in the writer's order straight into the constructor's argument order.
     */
    private static TransferPosition position(DataInput in)throws IOException{return new TransferPosition(in.readInt(),in.readUTF(),in.readDouble(),in.readDouble(),in.readDouble(),in.readFloat(),in.readFloat());}
    /**
     * Each digest() call returns a fresh SHA-256 instance because MessageDigest keeps state. write
     * loops because a FileChannel may accept only part of a buffer. error builds the exception
     * without throwing it, so callers write throw error(...).
     */
    private static MessageDigest digest(){try{return MessageDigest.getInstance("SHA-256");}catch(NoSuchAlgorithmException impossible){throw new AssertionError(impossible);}}private static byte[] hash(byte[]bytes){return digest().digest(bytes);}private static void write(FileChannel channel,ByteBuffer buffer)throws IOException{while(buffer.hasRemaining())channel.write(buffer);}private static ProfileStorageException error(ProfileStorageException.Code code,String message){return new ProfileStorageException(code,message);}
}
