package com.zf.openmaticsairpullman.parsers;

import org.json.JSONException;

/**
 * Each implementation narrows the Object result to its own type, so callers need no cast.
 */
public interface JsonParser {
    public Object getParsingResult() throws JSONException;
}
