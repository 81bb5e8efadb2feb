/*
 * Holds one saved player profile as an immutable snapshot: its key, data version, revision, save
 * time and three raw byte payloads. Player state is decoded to NBT on request under the stored
 * limits, while statistics and advancements are returned as copies. An optional publication is
 * validated against the key and revision when the profile is built, and withPublication derives a
 * new profile carrying one.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.profile;

import java.io.IOException;

import net.minecraft.nbt.CompoundTag;

public final class PlayerProfile {
	private final ProfileKey key;
	private final int dataVersion;
	private final long revision;
	private final long savedAt;
	private final byte[] state;
	private final byte[] stats;
	private final byte[] advancements;
	private final ProfileStorageLimits limits;
	private final ProfilePublication publication;

	PlayerProfile(ProfileKey key, int dataVersion, long revision, long savedAt, byte[] state, byte[] stats, byte[] advancements, ProfileStorageLimits limits) {
		this(key, dataVersion, revision, savedAt, state, stats, advancements, limits, null);
	}

	PlayerProfile(ProfileKey key, int dataVersion, long revision, long savedAt, byte[] state, byte[] stats, byte[] advancements,
			ProfileStorageLimits limits, ProfilePublication publication) {
		this.key = key;
		this.dataVersion = dataVersion;
		this.revision = revision;
		this.savedAt = savedAt;
		this.state = state;
		this.stats = stats;
		this.advancements = advancements;
		this.limits = limits;
		// A null publication skips the check.
		if (publication != null) {
			publication.validate(key, revision);
		}
		this.publication = publication;
	}

	public ProfileKey key() {
		return key;
	}

	public int dataVersion() {
		return dataVersion;
	}

	public long revision() {
		return revision;
	}

	public long savedAt() {
		return savedAt;
	}

	public ProfilePublication publication() {
		return publication;
	}

	PlayerProfile withPublication(ProfilePublication proof) {
		return new PlayerProfile(key, dataVersion, revision, savedAt, state, stats, advancements, limits, proof);
	}

	/**
	 * Decodes the stored bytes again on every call, bounded by the limits given at construction.
	 */
	public CompoundTag playerState() throws IOException {
		return PlayerProfileCodec.readNbt(state, limits);
	}

	public byte[] statisticsJson() {
		return stats.clone();
	}

	public byte[] advancementsJson() {
		return advancements.clone();
	}

	/**
	 * Returns the internal array without copying, unlike the public accessors, so package callers
	 * must not modify it.
	 */
	byte[] stateBytes() {
		return state;
	}

	byte[] statsBytes() {
		return stats;
	}

	byte[] advancementsBytes() {
		return advancements;
	}
}
