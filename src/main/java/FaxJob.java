/*
 * Holds one fax job: its text fields, flags, timestamps, status and transfer id, plus two lazily
 * created lists of pages and contacts. Pages are added and removed only through methods that keep
 * totalSize equal to the sum of the held pages' sizes, and both lists skip an item they already
 * contain. A single DocumentListener hears of changes through notifyChanged, and copy builds a new
 * job with its own page objects and no transfer id.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Persistent record. writeFields and readFields must keep the same field order. visible, contacts
 * and totalSize are not written; totalSize is rebuilt through addPage on read.
 */
public final class FaxJob extends PersistentRecord {

    /**
     * Only one listener is held; addListener replaces any earlier one.
     */
    private DocumentListener listener;
    public String username;
    public String realName;
    public String phone;
    public boolean enabled;
    public boolean visible;
    public boolean blocked;
    public long createdTime;
    public long updatedTime;
    public String email;
    public String address;
    public String note;
    public String url;
    public long totalSize;
    /**
     * Created on the first addPage; null means no pages, which every page method treats as an
     * empty list.
     */
    private CommandList items;
    /**
     * Created on the first addEntry; getCount, containsEntry, removeEntry and getEntries treat
     * null as empty.
     */
    private CommandList contacts;
    public int type;
    public String status;
    public String transId;
    public int kind;
    public boolean copy = false;

    public FaxJob(int kind) {
        this();
        this.kind = kind;
    }

    public FaxJob() {
        createdTime = System.currentTimeMillis();
        enabled = true;
        visible = true;
        blocked = false;
        // A new job starts with type 3 and empty strings, so isComplete is false until a transfer
        // id is set.
        type = 3;
        username = "";
        realName = "";
        phone = "";
        email = "";
        address = "";
        note = "";
        url = "";
        status = "";
        transId = "";
    }

    /**
     * True once the service took the whole job under a transfer id: its delivery is then still to
     * be checked (checkOutbound).
     */
    public boolean isComplete() {
        return transId.length() > 0;
    }

    public boolean isGroup() {
        return kind == 3;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setState(int type) {
        this.type = type;
    }

    public int getCount() {
        // Zero until the first contact is added.
        return contacts != null ? contacts.size() : 0;
    }

    public boolean containsEntry(TimestampedEntry contact) {
        return contacts != null ? contacts.contains(contact) : false;
    }

    public void addEntry(TimestampedEntry contact) {
        if (contacts == null) {
            contacts = new CommandList(5);
        }
        // A contact already in the list per contains is not added twice.
        if (!contacts.contains(contact)) {
            contacts.add(contact);
        }
    }

    public boolean removeEntry(TimestampedEntry contact) {
        return contacts != null ? contacts.remove(contact) : false;
    }

    public void clearEntries() {
        if (contacts != null) {
            contacts.clear();
        }
    }

    public TimestampedEntry[] getEntries() {
        int count = contacts != null ? contacts.size() : 0;
        TimestampedEntry[] result = new TimestampedEntry[count];
        // toArray fills the array sized to the list, so the result length always matches getCount.
        if (count > 0) {
            result = (TimestampedEntry[]) contacts.toArray(result);
        }
        return result;
    }

    public int getPageCount() {
        return items != null ? items.size() : 0;
    }

    public int getPageLabel(FaxPage entry) {
        if (items != null && items.size() > 0) {
            // Position is 1-based: the second page gives 2; with no pages the result is 0.
            return items.indexOf(entry) + 1;
        }
        return 0;
    }

    public FaxPage getPage(int index) {
        // Returns null when the index is at or past the end or there are no pages.
        if (items != null && index < items.size()) {
            return (FaxPage) items.elementAt(index);
        }
        return null;
    }

    public FaxPage[] getPages() {
        int count = getPageCount();
        FaxPage[] entries = new FaxPage[count];
        if (count > 0) {
            entries = (FaxPage[]) items.toArray(entries);
        }
        return entries;
    }

    public void addPage(FaxPage entry) {
        if (items == null) {
            items = new CommandList(5);
        }
        // totalSize grows only for a page not already held; e.g. pages of 100 and 250 give 350,
        // and adding the 250 page again leaves 350.
        if (!items.contains(entry)) {
            totalSize += entry.size;
            items.add(entry);
        }
    }

    public boolean removePage(FaxPage entry) {
        boolean removed = false;
        // The size is subtracted only when the page was really removed, so totalSize stays in step
        // with the list.
        if (items != null && items.remove(entry)) {
            removed = true;
            totalSize -= entry.size;
        }
        return removed;
    }

    public void notifyChanged() {
        if (listener != null) {
            // The listener receives this job itself through setDocument.
            listener.setDocument(this);
        }
    }

    public void addListener(DocumentListener listener) {
        this.listener = listener;
    }

    public void setStatus(int type, String status) {
        this.type = type;
        this.status = status;
    }

    public void writeFields(DataOutputStream out) throws IOException {
        // Null strings are written as empty, so readFields always gets back non-null strings.
        out.writeUTF(username != null ? username : "");
        out.writeUTF(realName != null ? realName : "");
        out.writeUTF(phone != null ? phone : "");
        out.writeUTF(address != null ? address : "");
        out.writeUTF(note != null ? note : "");
        out.writeUTF(url != null ? url : "");
        out.writeUTF(email != null ? email : "");
        out.writeBoolean(enabled);
        out.writeBoolean(blocked);
        out.writeLong(createdTime);
        out.writeLong(updatedTime);
        out.writeInt(kind);
        out.writeInt(type);
        out.writeUTF(status != null ? status : "");
        out.writeUTF(transId != null ? transId : "");
        // The page count precedes the pages so readFields knows how many to read.
        int count = getPageCount();
        out.writeInt(count);
        if (count > 0) {
            int i = 0;
            while (i < count) {
                FaxPage entry = getPage(i);
                Log.log(entry.toString());
                entry.write(out);
                i++;
            }
        }
    }

    public void readFields(DataInputStream stream) throws IOException {
        username = stream.readUTF();
        realName = stream.readUTF();
        phone = stream.readUTF();
        address = stream.readUTF();
        note = stream.readUTF();
        url = stream.readUTF();
        email = stream.readUTF();
        enabled = stream.readBoolean();
        blocked = stream.readBoolean();
        createdTime = stream.readLong();
        updatedTime = stream.readLong();
        kind = stream.readInt();
        type = stream.readInt();
        status = stream.readUTF();
        transId = stream.readUTF();
        int count = stream.readInt();
        if (count > 0) {
            int i = 0;
            while (i < count) {
                FaxPage entry = new FaxPage();
                // Each page reads its own fields in the same order its write produced them.
                entry.read(stream);
                Log.log(entry.toString());
                // addPage rebuilds totalSize and adds to any pages already held.
                addPage(entry);
                i++;
            }
        }
    }

    public int compareByTime(FaxJob other) {
        // Compares instead of subtracting, so the long difference is never cut to int; e.g. 5
        // against 9 gives -1.
        return createdTime == other.createdTime ? 0 : createdTime > other.createdTime ? 1 : -1;
    }

    public FaxJob copy() {
        // The copy is marked copy, gets type 3 and a fresh creation time from the constructor,
        // pages of its own for the same files (the send copies the files and renames its pages),
        // and has no contacts and no transfer id.
        FaxJob copy = new FaxJob();
        copy.copy = true;
        copy.username = username;
        copy.realName = realName;
        copy.phone = phone;
        copy.address = address;
        copy.note = note;
        copy.url = url;
        copy.email = email;
        copy.enabled = enabled;
        copy.blocked = blocked;
        copy.visible = visible;
        copy.createdTime = System.currentTimeMillis();
        copy.type = 3;
        copy.kind = kind;
        int count = getPageCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                FaxPage page = (FaxPage) items.elementAt(i);
                // Each page is a new object with the same type, path, size and pathSrc, so
                // renaming the copy's pages leaves the original's untouched.
                FaxPage own = new FaxPage(page.type, page.path, page.size);
                own.pathSrc = page.pathSrc;
                copy.addPage(own);
            }
        }
        return copy;
    }
}
