package com.zf.openmaticsairpullman.parsers;

import org.json.JSONException;

/**
 * Callers cast the Object result; each implementation narrows the return type through covariance.
 */
public interface JsonParser {
    public Object getParsingResult() throws JSONException;
}
