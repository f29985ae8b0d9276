/*
 * Kinds of sender application; unmatched JSON values become Unknown.
 */
package com.soldatix.mobile;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

enum ApplicationType {
    Client,
    Server,
    @JsonEnumDefaultValue Unknown
}
