/*
 * Loads sprite animation data by group and manages a shared image cache. init reads, once, a table
 * giving each of 2018 indexes a resource id and a flag. loadGroup reads a group's frames (tile and
 * packed offset pairs), its sequences (frame and duration pairs) and its bit lists, then uses list
 * 0 to fetch the images that list selects into the cache; unloadGroup drops cache entries no other
 * loaded list selects and frees the group once none of its lists is loaded. init must run before
 * either, since they index arrays it creates.
 */
import java.io.DataInputStream;

public final class LevelLoader {
    /**
     * Eleven segment lengths that packId walks to find which segment an id falls in.
     */
    private static short[] levelOffsets;
    /**
     * Indexed by resource id rather than by index, so indexes sharing an id share one CacheEntry.
     */
    private static CacheEntry[] cache;
    private static byte[] flags;
    private static short[] ids;
    /**
     * Per group (38 in all), whether its frames, sequences and lists are in memory.
     */
    private static boolean[] loaded;
    private static short[] frameCounts;
    static byte[][] frameSizes;
    static short[][][] frameTiles;
    static int[][][] frameOffsets;
    private static short[] groupCounts;
    private static short[][] groupSizes;
    static short[][][] groupFrames;
    static int[][][] groupDurations;
    private static byte[] listCounts;
    private static boolean[][] listLoaded;
    private static byte[][][] listData;

    public static void init() {
        // A second call returns at once. If reading fails before loaded is created, a later call
        // tries again; a failure after that leaves loaded set and the call is not retried.
        if (loaded != null) {
            return;
        } else {
            try {
                DataInputStream stream = Localisation.loadStream(50332118);
                Localisation.release(50332118);
                levelOffsets = new short[11];

                for (int i = 0; i < 11; ++i) {
                    levelOffsets[i] = stream.readShort();
                }

                cache = new CacheEntry[1023];
                ids = new short[2018];
                flags = new byte[2018];

                for (int i = 0; i < 2018; ++i) {
                    ids[i] = stream.readShort();
                    flags[i] = stream.readByte();
                }

                loaded = new boolean[38];
                frameCounts = new short[38];
                frameSizes = new byte[38][];
                frameTiles = new short[38][][];
                frameOffsets = new int[38][][];
                groupCounts = new short[38];
                groupSizes = new short[38][];
                groupFrames = new short[38][][];
                groupDurations = new int[38][][];
                listCounts = new byte[38];
                listLoaded = new boolean[38][];
                listData = new byte[38][][];
                stream.close();
            } catch (Exception e) {
            }

        }
    }

    public static void loadGroup(int group, int option) {
        try {
            if (!loaded[group]) {
                loaded[group] = true;
                DataInputStream stream = Localisation.loadStream(group + 50332119);
                Localisation.release(group + 50332119);
                short frameCount = stream.readShort();
                frameCounts[group] = frameCount;
                frameSizes[group] = new byte[frameCount];
                frameTiles[group] = new short[frameCount][];
                frameOffsets[group] = new int[frameCount][];

                for (int i = 0; i < frameCount; ++i) {
                    byte size = stream.readByte();
                    frameSizes[group][i] = size;
                    frameTiles[group][i] = new short[size];
                    frameOffsets[group][i] = new int[size];

                    for (int j = 0; j < size; ++j) {
                        frameTiles[group][i][j] = stream.readShort();
                        // Two shorts become one int: the first, sign kept, is the high half and
                        // the second is masked into the low half, so -1 then 5 give 0xFFFF0005.
                        frameOffsets[group][i][j] = stream.readShort() << 16 | 65535 & stream.readShort();
                    }
                }

                short groupCount = stream.readShort();
                groupCounts[group] = groupCount;
                groupSizes[group] = new short[groupCount];
                groupFrames[group] = new short[groupCount][];
                groupDurations[group] = new int[groupCount][];

                for (int i = 0; i < groupCount; ++i) {
                    byte size = stream.readByte();
                    groupSizes[group][i] = size;
                    groupFrames[group][i] = new short[size];
                    groupDurations[group][i] = new int[size];

                    for (int j = 0; j < size; ++j) {
                        groupFrames[group][i][j] = stream.readShort();
                        // Stored durations are scaled by 10, so a stored 5 becomes 50.
                        groupDurations[group][i][j] = 10 * stream.readShort();
                    }
                }

                byte listCount = stream.readByte();
                listCounts[group] = listCount;
                listLoaded[group] = new boolean[listCount];
                listData[group] = new byte[listCount][];

                for (int i = 0; i < listCount; ++i) {
                    int bitCount = stream.readUnsignedShort();
                    // bit list layout: capacity (short), set-bit count (short), then the bits
                    byte[] bits = new byte[bitCount + 4];
                    ByteUtil.writeShort(bits, 0, (short) bitCount);
                    stream.readFully(bits, 2, 2 + (bitCount + 7) / 8);
                    listData[group][i] = bits;
                }

                stream.close();
            }
        } catch (Exception e) {
        }

        // Pass 0 marks uncached resource ids in a 1023-bit set and frees entries that already have
        // data. Pass 1 loads every resource listed for the group, between Localisation.load and
        // releaseIds.
        if (!listLoaded[group][0]) {
            // Setting the list loaded first means a repeat call for the group skips this work
            // until unloadGroup clears it.
            listLoaded[group][0] = true;
            // 132 bytes are 4 header bytes plus 128 bytes, room for 1024 bits, enough for ids 0 to
            // 1022.
            byte[] needed = new byte[132];
            ByteUtil.writeShort(needed, 0, (short) 1023);
            int[] resourceIds = null;

            // first pass collects the resources to fetch, second pass assigns them
            for (int pass = 0; pass < 2; ++pass) {
                for (int index = 0; index < 2018; ++index) {
                    if (BitArray.get(listData[group][0], index)) {
                        short id = ids[index];
                        CacheEntry entry = getEntry(index, true);
                        byte flag = flags[index];
                        // An entry whose bit 24 + flag is already set is skipped in both passes,
                        // for example bit 26 for flag 2; unloadGroup clears that bit.
                        if ((entry.flags & 1 << flag + 24) == 0) {
                            if (pass == 0) {
                                if (entry.data == null) {
                                    int added = 0;
                                    int offset = 4 + id / 8;
                                    byte current = needed[offset];
                                    if (!BitArray.get(needed, id)) {
                                        needed[offset] = (byte) (current | 1 << id % 8);
                                        added = 1;
                                    }

                                    // Rewrites the count field at offset 2 after each marked id.
                                    ByteUtil.writeShort(needed, 2, (short) (BitArray.cardinality(needed) + added));
                                } else {
                                    // An entry that already has data gets setData(null, flag)
                                    // instead of a new load.
                                    entry.setData(null, flag);
                                }
                            } else {
                                entry.setData(Localisation.loadImage(packId(id)), flag);
                            }
                        }
                    }
                }

                if (pass == 0) {
                    // Marked ids are collected in ascending order, each turned into its packed
                    // key, and loaded as one batch before pass 1 takes the images one by one.
                    resourceIds = new int[BitArray.cardinality(needed)];
                    int count = 0;

                    for (int i = 0; i < 1023; ++i) {
                        if (BitArray.get(needed, i)) {
                            resourceIds[count++] = packId(i);
                        }
                    }

                    Localisation.load(resourceIds);
                } else {
                    Localisation.releaseIds(resourceIds);
                }
            }
        }

    }

    /**
     * Only acts when list 0 of a loaded group is loaded. It then scans every index with a cache
     * entry, not just those in this group's list, and releases each one no remaining loaded list
     * selects.
     */
    public static void unloadGroup(int group, int option) {
        if (loaded[group]) {
            int released;
            if (listLoaded[group][0]) {
                listLoaded[group][0] = false;

                for (int index = 0; index < 2018; ++index) {
                    CacheEntry entry;
                    if ((entry = getEntry(index, false)) != null) {
                        boolean inUse = false;

                        // List 0 of this group was just cleared, so only other groups' lists and
                        // this group's other lists can keep an index in use.
                        for (int other = 0; other < 38 && !inUse; ++other) {
                            if (loaded[other]) {
                                for (int list = 0; list < listCounts[other]; ++list) {
                                    if (listLoaded[other][list] && BitArray.get(listData[other][list], index)) {
                                        inUse = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (!inUse) {
                            byte flag = flags[index];
                            // Drops this flag's bit; the entry leaves the cache only once the
                            // whole top byte (bits 24 to 31) is zero.
                            entry.flags &= ~(1 << flag + 24);
                            if ((entry.flags & -16777216) == 0) {
                                setEntry(index, null);
                            }
                        }
                    }
                }

                released = 1;
            } else {
                released = 0;
            }

            if (released != 0) {
                boolean stillLoaded = false;

                for (int list = 0; list < listCounts[group]; ++list) {
                    if (listLoaded[group][list]) {
                        stillLoaded = true;
                        break;
                    }
                }

                // The group's arrays are freed only when none of its lists is loaded; frameCounts,
                // groupCounts and listCounts keep their old values.
                if (!stillLoaded) {
                    if (loaded[group]) {
                        loaded[group] = false;
                        frameSizes[group] = null;
                        frameTiles[group] = null;
                        frameOffsets[group] = null;
                        groupSizes[group] = null;
                        groupFrames[group] = null;
                        groupDurations[group] = null;
                        listLoaded[group] = null;
                        listData[group] = null;
                    }
                }
            }
        }

    }

    /**
     * Width goes in the high 16 bits and height in the low ones, so 32 by 16 gives 0x00200010, or
     * 0x00100020 when swapped.
     */
    static int getPacked(int index) {
        CacheEntry entry = getEntry(index, false);
        // flag bit 4 swaps width and height
        return (flags[index] & 4) == 0 ? entry.getWidth() << 16 | entry.getHeight() : entry.getHeight() << 16 |
                entry.getWidth();
    }

    private static void setEntry(int index, CacheEntry entry) {
        cache[ids[index]] = entry;
    }

    /**
     * With create false this returns null for an uncached id; getPacked uses false, so the entry
     * must already exist there.
     */
    static CacheEntry getEntry(int index, boolean create) {
        CacheEntry entry;
        if ((entry = cache[ids[index]]) == null && create) {
            entry = new CacheEntry();
            setEntry(index, entry);
        }

        return entry;
    }

    static byte getFlag(int index) {
        return flags[index];
    }

    /**
     * Subtracts segment lengths until the remainder fits the current segment; that segment's
     * number goes in bits 16 up, but the original index, not the remainder, is added. With
     * segments 100 and 200, index 250 passes one segment, giving the base plus 65536 plus 250.
     */
    private static int packId(int index) {
        int level = 0;
        for (int rest = index; rest >= levelOffsets[level]; rest -= levelOffsets[level], ++level) {
        }

        return 570950141 + (level << 16) + index;
    }
}
