package com.belremex.common.util;

public class IdGenerator {

	private static final IdGenerator INSTANCE = new IdGenerator();

	private final String systemId = String.valueOf(ProcessHandle.current().pid());

	public static IdGenerator getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the id of this server process
	 */
	public String getSystemId() {
		return systemId;
	}
}
