package com.garsadex.ssl.vpn;

/**
 * About the exception we throw when init sdk.  
 */
 public class SFException extends Exception{
	/**
	 * A fixed serial version keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	public SFException(){

	}
	public SFException(String msg){
		super(msg);
	}

}
