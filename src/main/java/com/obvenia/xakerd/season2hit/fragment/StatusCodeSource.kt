package com.obvenia.xakerd.season2hit.fragment

/**
* Интерфейс для получения кода ответа сервера.
*/
interface StatusCodeSource{
    /**
     * @return Код ответа сервера
     */
    val statusCode: Int
}
