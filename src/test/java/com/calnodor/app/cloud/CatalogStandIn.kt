package com.calnodor.app.cloud

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.file.Path

/**
 * Starts stubs/catalog/CatalogServer (a test source root) in this JVM on a free port with [data] as its
 * data folder, and points `catalog.url` at it. Catalog.baseUrl is set too, as Catalog may have been
 * loaded by an earlier test of this JVM. Stop it with `stop(0)`.
 */
internal fun startCatalogStandIn(data: File): HttpServer {
    val server = Class.forName("CatalogServer").getMethod("start", Int::class.javaPrimitiveType, Path::class.java)
        .invoke(null, 0, data.toPath()) as HttpServer
    val url = "http://127.0.0.1:${server.address.port}"
    System.setProperty("catalog.url", url)
    Catalog.baseUrl = url
    return server
}
