/*
 * Holds the application's user settings and serializes them field by field to a data stream and
 * back. writeFields and readFields must visit the fields in the same order with the same types, or
 * stored data is read into the wrong fields. Three string setters also feed the two recent lists,
 * so setting a label, title or summary records it there. createDefault builds the initial record:
 * language "en", every other string empty, and the numeric and flag defaults filled in.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AppSettings extends PersistentRecord {

    public boolean showPreview;
    public boolean withCover;
    public int timeout;
    public String language;
    public boolean flagD;
    public boolean flagA;
    public boolean chooseLanguage;
    public boolean showWelcome;
    public String serverUrl;
    public String secondText;
    public String senderName;
    public int count;
    public int pageSize;
    /**
     * Both lists are written after all scalar fields and read back in the same order, keywordList
     * first.
     */
    public RecentList keywordList = new RecentList();
    public RecentList shortcutList = new RecentList();
    private String label;
    private String title;
    private String summary;
    public String password;
    
    public static AppSettings createDefault() {
        AppSettings settings = new AppSettings();
        settings.serverUrl = "";
        settings.secondText = "";
        settings.flagA = true;
        settings.chooseLanguage = true;
        settings.showWelcome = true;
        settings.flagD = false;
        settings.count = 5;
        settings.pageSize = 16;
        settings.language = "en";
        settings.withCover = false;
        settings.showPreview = false;
        settings.timeout = 30;
        settings.label = "";
        settings.password = "";
        settings.title = "";
        settings.senderName = "";
        settings.summary = "";
        return settings;
    }

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		// Null is stored as empty, so neither the getter nor the list receives null; the stored
		// value, not the argument, is added to shortcutList.
		this.summary = summary != null ? summary : "";
		shortcutList.add( this.summary );
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label != null ? label : "";
		// A label also becomes the title, so each setLabel call adds an entry to keywordList
		// through setTitle.
		setTitle( this.label );
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title != null ? title : "";
		keywordList.add( this.title );
	}

	public void writeFields(DataOutputStream o) throws IOException {
        // writeUTF throws on null, hence the empty-string fallback; a string whose modified UTF-8
        // form exceeds 65535 bytes makes writeUTF throw UTFDataFormatException.
        o.writeUTF(this.serverUrl == null ? "" : this.serverUrl);
        o.writeUTF(this.secondText == null ? "" : this.secondText);

        o.writeBoolean(this.flagA);
        o.writeBoolean(this.flagD);

        o.writeBoolean(this.chooseLanguage);
        o.writeBoolean(this.showWelcome);

        o.writeInt(this.count);
        o.writeInt(this.pageSize);

        o.writeUTF(this.language == null ? "" : this.language);

        o.writeBoolean(this.withCover);
        o.writeBoolean(this.showPreview);

        o.writeInt(this.timeout);
        o.writeUTF(this.label == null ? "" : this.label);
        o.writeUTF(this.password == null ? "" : this.password);
        o.writeUTF(this.senderName == null ? "" : this.senderName);
        o.writeUTF(this.title == null ? "" : this.title);
        o.writeUTF(this.summary == null ? "" : this.summary);
        
        keywordList.write( o );
        shortcutList.write( o );
	}

	public void readFields(DataInputStream in) throws IOException {
		// Reads in exactly the order writeFields writes. Strings that were null come back as
		// empty, since they were written as empty.
		this.serverUrl = in.readUTF();
        this.secondText = in.readUTF();

        this.flagA = in.readBoolean();
        this.flagD = in.readBoolean();

        this.chooseLanguage = in.readBoolean();
        this.showWelcome = in.readBoolean();

        this.count = in.readInt();
        this.pageSize = in.readInt();

        this.language = in.readUTF();

        this.withCover = in.readBoolean();
        this.showPreview = in.readBoolean();

        this.timeout = in.readInt();
        
        this.label = in.readUTF();
        this.password = in.readUTF();
        this.senderName = in.readUTF();
        this.title = in.readUTF();
        this.summary = in.readUTF();
        
        keywordList.read( in );
        shortcutList.read( in );
	}

}
