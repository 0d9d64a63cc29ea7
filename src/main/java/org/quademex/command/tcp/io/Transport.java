/*
 * Carries one command through the socket pipeline: its code, the matching CommandConfig and a
 * payload. The payload is the only mutable field, so a handler can swap it while the code and
 * config stay fixed.
 */
package org.quademex.command.tcp.io;

import org.quademex.command.CommandConfig;

/**
 * 一次指令传输：指令代码、数据及指令配置。
 */
public class Transport {

	private final int command;

	private Object payload;

	private final CommandConfig cfg;

	public Transport(int command, Object payload, CommandConfig cfg) {
		this.command = command;
		this.payload = payload;
		this.cfg = cfg;
	}

	public int getCommand() {
		return command;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public CommandConfig getCfg() {
		return cfg;
	}
}
