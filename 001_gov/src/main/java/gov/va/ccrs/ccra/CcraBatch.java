/*
 * Runs a CCRA batch from the command line or from the interface executor, building a Ccra and
 * calling processCCRA each time.
 */
package gov.va.ccrs.ccra;

import gov.va.ccrs.helpers.LogHelper;
import gov.va.ccrs.interfaces.executor.CcrsConfigProperties;
import gov.va.ccrs.interfaces.executor.CcrsInterfaceExecutable;
import gov.va.ccrs.interfaces.executor.exception.CcrsInterfaceExecutionException;

import org.apache.log4j.Level;

public class CcraBatch implements CcrsInterfaceExecutable {
	
	public CcraBatch() {}
	
	/***
	 * Main method for console to run CCRA batch
	 * */
	public static void main(String[] args) {
		try {
			// Without env, db name or config object, settings come from the external or packaged
			// property files; errors are only printed and logged.
			Ccra ccraProcess = new Ccra(null, null, null);
			ccraProcess.processCCRA();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.Log(Level.ERROR, ex);
		}
	}
	
	@Override
	public String run(String[] args, CcrsConfigProperties conf) throws CcrsInterfaceExecutionException {
		try {
			// args[0] is the environment and args[1] the database name. With fewer than two
			// arguments the index error becomes code -1.
			Ccra ccraProcess = new Ccra(args[0], args[1], conf);
			ccraProcess.processCCRA();
			return null;
		} catch (CcrsInterfaceExecutionException ex) {
			ex.printStackTrace();
			LogHelper.Log(Level.ERROR, ex);
			// Keeps the batch error code (100, 101 or 102).
			throw new CcrsInterfaceExecutionException(ex.getMessage(), ex, ex.getCode());
		}
		catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.Log(Level.ERROR, ex);
			throw new CcrsInterfaceExecutionException(ex.getMessage(), ex, -1);
		}
	}

}
