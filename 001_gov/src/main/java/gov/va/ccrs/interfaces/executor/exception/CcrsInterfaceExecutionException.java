package gov.va.ccrs.interfaces.executor.exception;

/**
 * Failure of an interface run, with the code the executor reports.
 */
public class CcrsInterfaceExecutionException extends Exception {
	
	private static final long serialVersionUID = 1L;
	private final int code;
	
	public CcrsInterfaceExecutionException(String message, int code) {
		super(message);
		this.code = code;
	}
	
	public CcrsInterfaceExecutionException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
}
