/*
 * Orders files by their name alone, ignoring the directory, using String's natural case-sensitive
 * order. For example, "B.db" sorts before "a.db".
 */
package com.obvenia.xakerd.season2hit.util

import java.io.File
import java.util.Comparator

class FileNameComparator : Comparator<File> {

    override fun compare( first : File, second : File ): Int {

        return compareValues(first.name, second.name)

    }

}
