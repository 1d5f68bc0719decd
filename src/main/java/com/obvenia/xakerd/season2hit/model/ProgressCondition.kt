/*
 * Names three progress states, with NONE kept separate from both SHOW and HIDE.
 */
package com.obvenia.xakerd.season2hit.model

enum class ProgressCondition {
    SHOW, HIDE, NONE
}
