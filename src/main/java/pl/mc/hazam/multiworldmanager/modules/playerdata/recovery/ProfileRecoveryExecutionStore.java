/*
 * Keeps a small checksummed journal per player that records how far a recovery plan's native
 * changes have been published, so that a crash between steps can be resumed. execute takes an IO
 * permit and an exclusive lock on a per-player marker file. It then loads the journal, rolls a
 * staged step forward or creates the first checkpoint, and hands a Session to the caller's work
 * while the lock is still held. Each transition is written to a ".part" file, checked by reading
 * it back, and atomically renamed over ".progress". A leftover part is accepted on the next run
 * only if it is exactly the next legal step, and the caller's Verifier is consulted around every
 * checkpoint.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;

public final class ProfileRecoveryExecutionStore {
  private static final int MAGIC=0x484D5245;
  private static final int FORMAT=1;
  /**
   * Upper bound in bytes for a journal file, applied both to the file size and to the body size
   * declared in the header.
   */
  private static final int LIMIT=4096;
  private final Path root;
  private final ProfileRecoveryPlanStore plans;
  /**
   * Caps concurrent journal operations at limits.concurrentOperations(); a caller that finds no
   * permit fails with BUSY instead of waiting.
   */
  private final Semaphore operations;
  /**
   * Hook called after a transition is staged and before it is renamed into place; the public
   * constructor passes a no-op.
   */
  private final PublicationProbe probe;
  public record Progress(UUID playerId,UUID recoveryId,UUID planId,NativeMainPackageStore.Stamp planFile,int total,int completed,boolean publishing,long revision){
    public Progress{Objects.requireNonNull(playerId);Objects.requireNonNull(recoveryId);Objects.requireNonNull(planId);Objects.requireNonNull(planFile);
      // The revision is fixed by the step: revision = 1 + 2*completed + (publishing ? 1 : 0). With
      // total 2 the only legal sequence is (0,false,1), (0,true,2), (1,false,3), (1,true,4),
      // (2,false,5). Publishing with completed equal to total is rejected because no change is
      // left to publish.
      if(!planFile.exists()||planFile.length()>262144L||total<0||total>3||completed<0||completed>total||(publishing&&completed==total)
        ||revision!=1L+2L*completed+(publishing?1:0))throw new IllegalArgumentException("Invalid recovery execution progress");}
    /** True when every native change has been published and none is pending. */
    public boolean nativeReady(){return completed==total&&!publishing;}
    /**
     * Only a settled, unfinished state can start a publication; e.g. (1,false,3) becomes
     * (1,true,4).
     */
    Progress begin(){if(publishing||nativeReady())throw new IllegalStateException("Native publication cannot begin here");
      return new Progress(playerId,recoveryId,planId,planFile,total,completed,true,revision+1L);}
    /**
     * Completes the pending change; e.g. (1,true,4) becomes (2,false,5).
     */
    Progress acknowledge(){if(!publishing)throw new IllegalStateException("Native publication has no durable BEGIN");
      return new Progress(playerId,recoveryId,planId,planFile,total,completed+1,false,revision+1L);}
    /**
     * Compares only the identity fields and the change count with the plan; the plan file stamp is
     * not checked here.
     */
    void requirePlan(ProfileRecoveryPlan plan){if(!playerId.equals(plan.decision().intent().basis().playerId())||!recoveryId.equals(plan.decision().intent().recoveryId())
      ||!planId.equals(plan.planId())||total!=plan.nativeChanges().size())throw new IllegalArgumentException("Foreign recovery execution progress");}
    /** Stamps allowed per native component; the component being published may hold either its before or its after stamp. */
    public Map<String,Set<NativeMainPackageStore.Stamp>> allowedNative(ProfileRecoveryPlan plan){requirePlan(plan);LinkedHashMap<String,Set<NativeMainPackageStore.Stamp>>a=new LinkedHashMap<>();
      // Starts from the stamp the intent records for each native slot, so slots that no change
      // touches keep their original stamp.
      for(var f:plan.decision().intent().files())if(f.kind()==ProfileRecoveryIntent.Kind.NATIVE)a.put(f.slot(),Set.of(f.stamp()));
      // With three changes, completed 1 and publishing true, change 0 allows only its after stamp.
      // Change 1 allows before or after because its rename may or may not have landed, and change
      // 2 allows only before. A change's component entry replaces an intent slot of the same name.
      var changes=plan.nativeChanges();for(int i=0;i<changes.size();i++){var c=changes.get(i);a.put(c.component(),i<completed?Set.of(c.after()):i==completed&&publishing?Set.of(c.before(),c.after()):Set.of(c.before()));}
      return Map.copyOf(a);}
    public String diagnostic(){return "Recovery native progress: player="+playerId+" plan="+planId+" completed="+completed+" total="+total+" publishing="+publishing+"; "+(nativeReady()?"native files ready; durable position handoff still required":"native recovery incomplete")+"; WAL/fences retained";}}
  @FunctionalInterface public interface Verifier{void verify(Progress progress)throws IOException;}
  public ProfileRecoveryExecutionStore(Path save,ProfileStorageLimits limits,int version)throws IOException{this(save,limits,version,next->{});}
  /**
   * root is resolved to its real path so that safe() can compare each path component against its
   * own real path.
   */
  ProfileRecoveryExecutionStore(Path save,ProfileStorageLimits limits,int version,PublicationProbe publicationProbe)throws IOException{root=save.toRealPath();plans=new ProfileRecoveryPlanStore(root,limits,version);operations=new Semaphore(limits.concurrentOperations());probe=Objects.requireNonNull(publicationProbe);}
  /** Verifies existing progress, or creates the first durable checkpoint for the plan. */
  public Progress prepareOrResume(ProfileRecoveryPlan plan,Verifier verifier)throws IOException{return execute(plan,null,verifier,Session::state);}
  /** Read-only path: never creates a first checkpoint. */
  public Progress inspect(ProfileRecoveryPlan plan,Verifier verifier)throws IOException{
    if(!operations.tryAcquire())throw error(ProfileStorageException.Code.BUSY,"Recovery execution IO limit reached");
    // Unlike execute, this creates no directories, marker or journal.
    try{var stamp=plans.fingerprint(plan);var player=plan.decision().intent().basis().playerId();var target=file(player,".progress");var part=file(player,".part");var lock=file(player,".lck");safe(target);safe(part);safe(lock);
      // A staged part means a transition may be half done, and only execute rolls it forward, so
      // inspection refuses rather than report a possibly stale journal.
      if(Files.exists(part,LinkOption.NOFOLLOW_LINKS))throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,"Native recovery staging requires native resume first");
      // Opening without CREATE means a missing marker fails instead of being made. The lock keeps
      // a concurrent writer from changing the journal while it is read.
      try(var writer=FileChannel.open(lock,StandardOpenOption.READ,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS);var ignored=lock(writer)){var marker=ByteBuffer.allocate(1);if(writer.size()!=1L||writer.read(marker,0L)!=1||marker.get(0)!=1)throw error(ProfileStorageException.Code.CORRUPT,"Invalid execution writer marker");
        // The freshly built initial value supplies only the identity to compare; the step fields
        // come from the journal as read.
        var current=read(target);var initial=new Progress(player,plan.decision().intent().recoveryId(),plan.planId(),stamp,plan.nativeChanges().size(),0,false,1L);requireIdentity(initial,current);verifier.verify(current);return current;}
    }finally{operations.release();}}
  public <T> T execute(ProfileRecoveryPlan plan,Progress expected,Verifier verifier,Work<T> work)throws IOException{
    Objects.requireNonNull(plan);Objects.requireNonNull(verifier);Objects.requireNonNull(work);
    if(!operations.tryAcquire())throw error(ProfileStorageException.Code.BUSY,"Recovery execution IO limit reached");try{
      // The first checkpoint: nothing completed, not publishing, revision 1.
      var stamp=plans.fingerprint(plan);var player=plan.decision().intent().basis().playerId();var initial=new Progress(player,plan.decision().intent().recoveryId(),plan.planId(),stamp,plan.nativeChanges().size(),0,false,1L);
      // safe(target) runs again after createDirectories because safe only inspects components that
      // exist, and the directories just created now do.
      var target=file(player,".progress");var part=file(player,".part");var lock=file(player,".lck");safe(target);safe(part);safe(lock);Files.createDirectories(target.getParent());safe(target);
      // A journal or part without its marker means the marker was removed after a writer used it,
      // so history is not rebuilt from scratch.
      if(!Files.exists(lock,LinkOption.NOFOLLOW_LINKS)&&(Files.exists(target,LinkOption.NOFOLLOW_LINKS)||Files.exists(part,LinkOption.NOFOLLOW_LINKS)))throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,"Execution journal lost its historical writer marker");
      // CREATE_NEW decides whether this call is the first writer: success leaves fresh set, while
      // an existing marker is reopened instead.
      var fresh=true;FileChannel opened;try{opened=FileChannel.open(lock,StandardOpenOption.CREATE_NEW,StandardOpenOption.READ,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS);}catch(FileAlreadyExistsException exists){opened=FileChannel.open(lock,StandardOpenOption.READ,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS);fresh=false;}
      try(var writer=opened;var ignored=lock(writer)){
        boolean finalExists=Files.exists(target,LinkOption.NOFOLLOW_LINKS);boolean partExists=Files.exists(part,LinkOption.NOFOLLOW_LINKS);
        // The journal files are checked again under the lock, since another writer may have
        // published between the earlier check and the lock. The marker byte is forced before any
        // journal exists, and if writing it fails the new marker is removed.
        if(fresh){if(finalExists||partExists)throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,"Execution journal lost its historical writer marker");try{writer.write(ByteBuffer.wrap(new byte[]{1}));writer.force(true);}catch(IOException|RuntimeException failure){abandonFresh(target,part,lock,failure);throw failure;}}
        else{if(!finalExists&&!partExists)throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,"Historical execution journal is missing");var marker=ByteBuffer.allocate(1);if(writer.size()!=1L||writer.read(marker,0L)!=1||marker.get(0)!=1)throw error(ProfileStorageException.Code.RECOVERY_REQUIRED,"Invalid historical execution writer marker");}
        Progress current=finalExists?read(target):null;if(current!=null){requireIdentity(initial,current);verifier.verify(current);}
        // Rolls forward a step that was staged but not renamed. With no journal the part must
        // equal initial; otherwise it must equal begin() or acknowledge() of the current state,
        // e.g. current (1,false,3) accepts only (1,true,4). The nativeReady test comes first
        // because successor would throw on a finished state.
        if(partExists){var next=read(part);requireIdentity(initial,next);if(current==null?!next.equals(initial):current.nativeReady()||!successor(current).equals(next))throw error(ProfileStorageException.Code.CONFLICT,"Staged recovery progress is not the next legal transition");verifier.verify(next);publish(part,target);current=next;}
        // Reached only by a fresh writer, because a reused marker implies a journal or part that
        // has already set current. The verifier runs before staging and again after the probe, so
        // a change seen in between stops publication. On failure abandonFresh drops the marker and
        // part if no journal was published.
        if(current==null){try{verifier.verify(initial);write(part,initial);probe.beforePublish(initial);verifier.verify(initial);publish(part,target);}catch(IOException|RuntimeException failure){if(fresh)abandonFresh(target,part,lock,failure);throw failure;}current=initial;}
        // expected lets a caller insist that the state it checked earlier is still current;
        // prepareOrResume passes null.
        if(expected!=null&&!expected.equals(current))throw error(ProfileStorageException.Code.CONFLICT,"Execution progress changed since preflight");
        // Clearing active in finally makes the session unusable once execute returns and the lock
        // is released.
        var session=new Session(target,part,current,verifier);try{return work.run(session);}finally{session.active=false;}}
    }finally{operations.release();}
  }
  /**
   * Holds the state last published through this writer; usable only on the creating thread and
   * only during the enclosing execute.
   */
  public final class Session{private final Path target;private final Path part;private final Verifier verifier;private Progress current;private boolean active=true;private final Thread owner=Thread.currentThread();private Session(Path target,Path part,Progress current,Verifier verifier){this.target=target;this.part=part;this.current=current;this.verifier=verifier;}
    public Progress state(){requireActive();return current;}
    public void begin()throws IOException{update(current.begin());}
    public void acknowledge()throws IOException{update(current.acknowledge());}
    private void requireActive(){if(!active||owner!=Thread.currentThread())throw new IllegalStateException("Execution journal session has expired or changed thread");}
    /**
     * The journal is reread before staging and again before renaming, so a change made outside
     * this session fails with CONFLICT instead of being overwritten. If a step throws after write,
     * the part stays, and the next execute rolls it forward only if it is the legal successor.
     */
    private void update(Progress next)throws IOException{requireActive();if(!read(target).equals(current))throw error(ProfileStorageException.Code.CONFLICT,"Execution journal changed during publication");verifier.verify(current);verifier.verify(next);write(part,next);probe.beforePublish(next);verifier.verify(current);verifier.verify(next);if(!read(target).equals(current))throw error(ProfileStorageException.Code.CONFLICT,"Execution journal changed before atomic publication");publish(part,target);current=next;}}
  @FunctionalInterface public interface Work<T>{T run(Session session)throws IOException;}
  /**
   * Gives the next legal step; a finished state makes begin() throw IllegalStateException.
   */
  private static Progress successor(Progress current){return current.publishing()?current.acknowledge():current.begin();}
  /** Removes a marker and staged part left by a first writer that never published a journal. */
  private static void abandonFresh(Path target,Path part,Path lock,Exception failure){try{if(!Files.exists(target,LinkOption.NOFOLLOW_LINKS)){Files.deleteIfExists(part);Files.deleteIfExists(lock);}}catch(IOException cleanup){failure.addSuppressed(cleanup);}}
  /**
   * completed, publishing and revision are not compared, so any position of the same plan passes.
   */
  private static void requireIdentity(Progress initial,Progress actual)throws IOException{if(!initial.playerId().equals(actual.playerId())||!initial.recoveryId().equals(actual.recoveryId())||!initial.planId().equals(actual.planId())||!initial.planFile().equals(actual.planFile())||initial.total()!=actual.total())throw error(ProfileStorageException.Code.CONFLICT,"Execution journal belongs to another plan");}
  /**
   * Journal, staged part and marker share one name per player and differ only in suffix.
   */
  private Path file(UUID player,String suffix){return root.resolve("hworld/player-profiles/recovery/execution/"+player+suffix);}
  /**
   * CREATE_NEW makes a leftover part fail instead of being replaced. The readback decodes the
   * forced bytes, so a short or damaged write is caught before publication.
   */
  private void write(Path part,Progress value)throws IOException{safe(part);byte[]bytes=encode(value);try(var output=FileChannel.open(part,StandardOpenOption.CREATE_NEW,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS)){var remaining=ByteBuffer.wrap(bytes);while(remaining.hasRemaining())output.write(remaining);output.force(true);}if(!read(part).equals(value))throw error(ProfileStorageException.Code.CORRUPT,"Execution journal readback mismatch");}
  @FunctionalInterface interface PublicationProbe{void beforePublish(Progress progress)throws IOException;}
  /**
   * The atomic replacing move means readers see either the old or the new journal, never a partial
   * one. In read, readNBytes(LIMIT+1) bounds memory even if the file grows after the size check,
   * and decode rejects any length mismatch.
   */
  private void publish(Path part,Path target)throws IOException{safe(part);safe(target);Files.move(part,target,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}  private Progress read(Path path)throws IOException{safe(path);if(!Files.isRegularFile(path,LinkOption.NOFOLLOW_LINKS))throw error(ProfileStorageException.Code.MISSING,"Execution journal is missing");if(Files.size(path)>LIMIT)throw error(ProfileStorageException.Code.LIMIT_EXCEEDED,"Execution journal exceeds metadata limit");try(var input=Files.newInputStream(path,StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS)){return decode(input.readNBytes(LIMIT+1));}}
  /**
   * Layout is magic, format, body length, body, then the 32-byte SHA-256 of the body, so the fixed
   * overhead is 12 + 32 = 44 bytes. The stamp's exists flag is not stored, and decode restores it
   * as true.
   */
  private static byte[] encode(Progress p)throws IOException{var body=new ByteArrayOutputStream();try(var out=new DataOutputStream(body)){for(var id:List.of(p.playerId(),p.recoveryId(),p.planId()))out.writeUTF(id.toString());out.writeLong(p.planFile().length());out.writeUTF(p.planFile().sha256());out.writeInt(p.total());out.writeInt(p.completed());out.writeBoolean(p.publishing());out.writeLong(p.revision());}var all=new ByteArrayOutputStream();try(var out=new DataOutputStream(all)){out.writeInt(MAGIC);out.writeInt(FORMAT);out.writeInt(body.size());body.writeTo(out);out.write(digest().digest(body.toByteArray()));}return all.toByteArray();}
  /**
   * A 100-byte body requires a file of exactly 144 bytes. Truncated fields and Progress invariant
   * failures are wrapped as CORRUPT, while ProfileStorageException codes raised here pass through
   * unchanged.
   */
  private static Progress decode(byte[]bytes)throws IOException{try(var in=new DataInputStream(new ByteArrayInputStream(bytes))){if(in.readInt()!=MAGIC||in.readInt()!=FORMAT)throw error(ProfileStorageException.Code.UNSUPPORTED_VERSION,"Unsupported execution journal");int size=in.readInt();if(size<1||size>LIMIT-44||bytes.length!=size+44)throw error(ProfileStorageException.Code.CORRUPT,"Incomplete/trailing execution journal");var body=in.readNBytes(size);var hash=in.readNBytes(32);if(!MessageDigest.isEqual(hash,digest().digest(body)))throw error(ProfileStorageException.Code.CORRUPT,"Execution journal checksum mismatch");try(var value=new DataInputStream(new ByteArrayInputStream(body))){var result=new Progress(uuid(value),uuid(value),uuid(value),new NativeMainPackageStore.Stamp(true,value.readLong(),value.readUTF()),value.readInt(),value.readInt(),bit(value),value.readLong());if(value.read()!=-1)throw error(ProfileStorageException.Code.CORRUPT,"Unexpected execution journal fields");return result;}}catch(ProfileStorageException failure){throw failure;}catch(IOException|RuntimeException invalid){throw new ProfileStorageException(ProfileStorageException.Code.CORRUPT,"Invalid execution journal",invalid);}}
  /**
   * The text must round-trip exactly, so forms that UUID.fromString accepts but toString never
   * produces, such as uppercase hex, are rejected.
   */
  private static UUID uuid(DataInput in)throws IOException{var raw=in.readUTF();var id=UUID.fromString(raw);if(!id.toString().equals(raw))throw error(ProfileStorageException.Code.CORRUPT,"Noncanonical execution UUID");return id;}
  /**
   * Only 0 or 1 is accepted, unlike readBoolean, which treats any nonzero byte as true.
   */
  private static boolean bit(DataInput in)throws IOException{int b=in.readUnsignedByte();if(b>1)throw error(ProfileStorageException.Code.CORRUPT,"Invalid execution publishing flag");return b==1;}
  /**
   * Every Java platform must provide SHA-256, so its absence is treated as impossible.
   */
  private static MessageDigest digest(){try{return MessageDigest.getInstance("SHA-256");}catch(NoSuchAlgorithmException impossible){throw new AssertionError(impossible);}}
  /**
   * tryLock returns null when another process holds the lock and throws
   * OverlappingFileLockException when this JVM already holds it; both become BUSY without waiting.
   */
  private static FileLock lock(FileChannel channel)throws IOException{try{var lock=channel.tryLock();if(lock==null)throw error(ProfileStorageException.Code.BUSY,"Recovery execution writer is busy");return lock;}catch(OverlappingFileLockException busy){throw new ProfileStorageException(ProfileStorageException.Code.BUSY,"Recovery execution writer is busy",busy);}}
  /**
   * Walks from root one component at a time and refuses any existing component whose real path
   * differs from itself, such as a symbolic link. Components that do not exist yet are skipped.
   */
  private void safe(Path path)throws IOException{if(!path.startsWith(root))throw error(ProfileStorageException.Code.IO_FAILURE,"Execution journal escapes selected save");Path current=root;for(Path part:root.relativize(path)){current=current.resolve(part);if(Files.exists(current,LinkOption.NOFOLLOW_LINKS)&&!current.toRealPath().equals(current))throw error(ProfileStorageException.Code.IO_FAILURE,"Linked execution paths are not supported");}}
  private static ProfileStorageException error(ProfileStorageException.Code code,String message){return new ProfileStorageException(code,message);}
}
