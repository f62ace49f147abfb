import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Caches the translatable strings and the formatting settings
 * read from a .loc bundle.
 */
final public class Strings
{
	private static short[][] pluralForms;
	private static String[][] pluralStrings;
	private static String[] stringsById;
	private static String[] keyNames;
	private static String[] keyValues;
        
        public static String partnerName=null;   
        public static String partnerCode=null;
        public static String partnerCountry=null;        
        public static String partnerLanguage=null;
        
	public static String unknownText = "?";

	public static char perMilleSign = '\u2030';
	public static char percentSign = '%';
	public static char groupSeparator = ',';
	public static char decimalSeparator = '.';
	public static char extensionDot = '.';
	public static char zeroDigit = '0';
	public static char minusSign = '-';
	public static String languageName = "English";
	public static String languageCode = "en";
	private static boolean loaded;
	private static boolean failed;

	/**
	 * Loads the English bundle when no other was loaded; on failure getters return empty strings.
	 */
	private static void loadFallback()
	{
		try
		{
			loadBundle("/en.loc");
			loaded = true;
			failed = false;
		}
		catch (IOException ex)
		{
			failed = true;
		}
	}

	public static final String getString(int index)
	{
		if (!loaded)
		{
			loadFallback();
			if (failed)
				return "";
		}
		// Indexes come from the bundle's order; an index past the loaded count throws.
		return stringsById[index];
	}

	/**
	 * Builds prefix, value, suffix from the keyed table; index picks the pair.
	 */
	public static final String formatString(int index, String value)
	{
		if (!loaded)
		{
			loadFallback();
			if (failed)
				return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(keyNames[index]);
		sb.append(value);
		sb.append(keyValues[index]);
		return sb.toString();
	}

	public static void loadBundle(String name) throws IOException
	{
		// The name is absolute from the jar root. A class of the MIDlet locates it: a system
		// class such as String finds no jar resource on a Java 9+ VM.
		final Class clazz = Strings.class;
		InputStream res = clazz.getResourceAsStream(name);
		if (res == null)
		{
			throw new IOException();
		}
		final DataInputStream in = new DataInputStream(res);
		readBundle(in);
	}

	/**
	 * Read the given i18n bundle into memory.
	 */
	public static void readBundle(DataInputStream in) throws IOException
	{
		/*
		 * Load simple string mapping, as specified in .loc.
		 */
		int count = in.readInt();
		String[] simpleStrings = new String[count];
		for (int i = 0; i < count; i++)
		{
			simpleStrings[i] = in.readUTF();
		}
		stringsById = simpleStrings;
		count = in.readInt();
		String[] keys = new String[count];
		String[] strings = new String[count];
		for (int i = 0; i < count; i++)
		{
			keys[i] = in.readUTF();
			strings[i] = in.readUTF();
		}
		keyNames = keys;
		keyValues = strings;
		/*
		 * Load plural strings and plural forms.
		 */
		count = in.readInt();
		String[][] plurals = new String[count][];
		short[][] forms = new short[count][];
		for (int i = 0; i < count; i++)
		{
			// Each plural entry has up to 255 words and one fewer form byte, since forms separate
			// the words.
			int len = in.readUnsignedByte();
			String[] word = new String[len];
			for (int j = 0; j < len; j++)
			{
				word[j] = in.readUTF();
			}
			// A zero word count makes the array length -1 and throws.
			short[] form = new short[len - 1];
			for (int j = 0; j < len - 1; j++)
			{
				form[j] = (short) in.readUnsignedByte();
			}
			plurals[i] = word;
			forms[i] = form;
		}
		pluralForms = forms;
		pluralStrings = plurals;
		// Every bundle ends with its locale fields; the first one loaded sets them too.
		{
			// Load locale information: decimal separator etc.
			languageCode = in.readUTF();
			languageName = in.readUTF();
			minusSign = in.readChar();
			zeroDigit = in.readChar();
			extensionDot = in.readChar();
			decimalSeparator = in.readChar();
			groupSeparator = in.readChar();
			percentSign = in.readChar();
			perMilleSign = in.readChar();
			unknownText = in.readUTF();
			
                        // partner fields follow only when the first one is not empty
                        String  lang=in.readUTF();
                        if (lang.length()>0){
                            partnerLanguage=lang;
                            partnerCountry=in.readUTF();
                            partnerCode=in.readUTF();
                            partnerName=in.readUTF();
                        }
                        else {
                            partnerLanguage=null;
                            partnerCountry=null;
                            partnerCode=null;
                            partnerName=null;     
                        }
                
		}
		// Any completed read counts as loaded and clears an earlier failure.
		loaded = true;
		failed = false;
	}

}
