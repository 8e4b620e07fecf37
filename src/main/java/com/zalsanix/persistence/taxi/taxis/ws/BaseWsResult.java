/*
 * Common JSON envelope that the response classes here extend. Jackson fills IsError, IsDone and
 * Message. The tasks in this package read the package-private fields directly, for instance to
 * throw UnknownServerException when IsDone is false or IsError is true.
 */
package com.zalsanix.persistence.taxi.taxis.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class BaseWsResult {
    @JsonProperty("IsError")
    boolean isError;

    @JsonProperty("IsDone")
    boolean isDone;

    @JsonProperty("Message")
    String message;

    public boolean isError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean isDone) {
        this.isDone = isDone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
