/**
 * Eintrag mit Zeitstempel
 */
public class TimestampedEntry
{
	public final String name;

	public final String value;

	public final long timestamp;

	public final long length;

	public TimestampedEntry(String name, String value, long timestamp, long length)
	{
		this.name = name;
		this.value = value;
		this.timestamp = timestamp;
		this.length = length;
	}

	/**
	 * Orders entries by timestamp alone, returning -1, 0 or 1; comparing the longs instead of
	 * subtracting them avoids overflow when the difference is cast to int.
	 */
	public int compareByTimestamp(TimestampedEntry o)
	{
		return(timestamp == o.timestamp) ? 0 : (timestamp > o.timestamp) ? 1 : -1;
	}
	
	
}
