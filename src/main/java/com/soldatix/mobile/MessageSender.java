/*
 * Sender fields inside the header; unrecognised applicationType text becomes Unknown while
 * parsing.
 */
package com.soldatix.mobile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class MessageSender {
    public String id;
    public String name;
    public ApplicationType applicationType;
    public String version;
}
