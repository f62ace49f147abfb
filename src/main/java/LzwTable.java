// LZW code table with hashed lookup of prefix/suffix pairs.
public final class LzwTable {
    public byte[] suffixes;
    public short[] prefixes;
    public short[] hashTable;
    public short size;

    public LzwTable() {
        suffixes = new byte[4096];
        prefixes = new short[4096];
        hashTable = new short[9973];
    }

    // add: Add a given prefix/suffix pair to the table.
    public int add(short prefix, byte suffix) {
        if (size >= 4096) {
            return 0xFFFF;
        }
        int hash= hash(prefix, suffix);
        // Open addressing with step 2039 over 9973 slots. The table never holds more than 4096
        // codes, so probing always reaches an empty slot. reset must run first, because a new
        // table is all zeros and this loop would never end.
        while (hashTable[hash] != -1) {
            hash= (hash + 2039) % 9973;
        }
        hashTable[hash] = size;
        suffixes[size] = suffix;
        prefixes[size] = prefix;
        return size++;
    }

    // find: Return the code corresponding to the known prefix/suffix pair, or -1.
    public short find(short prefix, byte suffix) {
        short index;
        // A prefix of -1 denotes a single byte, whose code is the byte value itself.
        if (prefix == -1) {
            return (short)(suffix & 0xFF);
        }
        for (
            int hash = hash(prefix, suffix);
            (index= hashTable[hash]) != -1;
            hash= (hash + 2039) % 9973
        ) {
            if (prefixes[index] == prefix && suffixes[index] == suffix) {
                return index;
            }
        }
        return -1;
    }

    // reset: reset the LZW table.
    public void reset(int codesize) {
        size= 0;
        for (int i= 0, j= 9973; i < j; ++i) {
            hashTable[i]= -1;
        }
        // Seeds one entry per root value plus two more codes. For codesize 8 that is 258 entries.
        for (int i= 0, k= (1 << codesize) + 2; i < k; ++i) {
            this.add((short)-1, (byte)i);
        }
    }

    // hash: Compute a hash key from prefix and suffix.
    public static int hash(short key, byte b) {
        // Suffix in the high byte XOR prefix, masked to 16 bits so the result is never negative.
        // Prefix 0x0041 with suffix 0x42 gives 0x4241 = 16961, and 16961 % 9973 = 6988.
        return (((short)(b << 8) ^ key) & 0xFFFF) % 9973;
    }
}
