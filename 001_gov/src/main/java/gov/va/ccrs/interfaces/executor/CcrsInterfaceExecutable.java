package gov.va.ccrs.interfaces.executor;

import gov.va.ccrs.interfaces.executor.exception.CcrsInterfaceExecutionException;

/**
 * An interface the CCRS interface executor can run.
 */
public interface CcrsInterfaceExecutable {
	
	/***
	 * Runs the interface with the executor's arguments and settings.
	 */
	String run(String[] args, CcrsConfigProperties conf) throws CcrsInterfaceExecutionException;
}
