package com.obvenia.xakerd.season2hit.fragment

/**
* Интерфейс для получения количества элементов.
*/
interface ItemCountSource{
    /**
     * @return Количество элементов
     */
    val itemCount: Int
}
