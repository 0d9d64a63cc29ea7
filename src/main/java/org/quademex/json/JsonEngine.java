/*
 * Reads and writes JSON through one Jackson ObjectMapper. Jackson's checked processing errors
 * become UncheckedIOException, so callers need no throws clause.
 */
package org.quademex.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;

/**
 * JSON读写，基于Jackson。
 */
public class JsonEngine {

	/**
	 * One mapper is reused for every call; a configured ObjectMapper can be shared across threads.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	public <T> T readObject(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String writeJson(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
