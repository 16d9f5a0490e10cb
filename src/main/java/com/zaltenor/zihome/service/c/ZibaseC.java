/*
 * Declares static native entry points into native code. startZibase passes multicast and IP
 * addresses, a data folder, a port array, timeouts, a version and language codes. The other
 * methods send commands as strings or bytes, or read values back.
 */
package com.zaltenor.zihome.service.c;

public class ZibaseC {

	//Defines native methods
	public static native void notifTaille(String szAdresseIP2, int  iTypeConnexion, int  iTypeVersion, int iCodeErreur, int iTaille);

	public static native void startZibase(String szAdresseMulti, String szAdresseIP, String szDossierData,  int usedPorts[], String sz, int iTimeoutGlobal, int iTimeoutZPlayer, float fVersion, int iTypeProgram, int iAndroidLang);

	public static native void cmdFromJava(String szJavaCmd);

	public static native String cmdFromJavaWithReturnStr(String szJavaCmd);

	public static native void cmdFromJavaIsoBytes(byte[] szJavaCmd, int nBytes);

    public static native int retrieveValue(String szParam);

}
