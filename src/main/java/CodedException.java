/**
 * Checked exception that carries an integer code alongside an optional message.
 */
public class CodedException extends Exception {
	private final int code;

	public CodedException(int code, String message) {
		super(message);
		this.code = code;
	}

	public CodedException(int code) {
		super();
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
