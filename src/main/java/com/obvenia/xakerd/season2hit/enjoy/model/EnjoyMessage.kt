/*
 * Four message kinds: authentication, update, beta and info.
 */
package com.obvenia.xakerd.season2hit.enjoy.model

enum class EnjoyMessage {
    AUTH,
    UPDATE,
    BETA,
    INFO
}
