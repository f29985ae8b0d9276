/*
 * Fields read from header.v1; properties not declared here are ignored when parsing.
 */
package com.soldatix.mobile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class MessageHeader {
    public String messageId;
    public String sequenceId;
    public String sequenceResponseId;
    public MessageSender sender;
}
