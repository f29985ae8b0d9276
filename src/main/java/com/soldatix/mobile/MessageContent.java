/*
 * Empty message body; any JSON object properties are accepted and dropped.
 */
package com.soldatix.mobile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class MessageContent {

}
