package com.obvenia.xakerd.season2hit.util

import java.io.File
import java.util.Comparator

class FileNameComparator : Comparator<File> {

    override fun compare( o : File, o2 : File ): Int {

        return compareValues(o.name, o2.name)

    }

}
