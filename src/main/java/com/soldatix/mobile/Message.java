/*
 * JSON shape each datagram must match: header.v1 and message.v1 keys.
 */
package com.soldatix.mobile;

import com.fasterxml.jackson.annotation.JsonProperty;

class Message {
    @JsonProperty("header.v1")
    public MessageHeader header;
    @JsonProperty("message.v1")
    public MessageContent content;
}
