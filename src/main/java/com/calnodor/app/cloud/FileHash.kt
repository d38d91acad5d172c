package com.calnodor.app.cloud

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * SHA-256 over a version tag, the file size, and the first and last 16 MiB of a file.
 * Returns null from [of] with a Uri when the file cannot be read.
 */
object FileHash {
    fun of(context: Context, uri: Uri): String? = runCatching {
        // file: Uris are read from the path directly; other Uris go through the content resolver,
        // whose descriptor supplies the size.
        if (uri.scheme == "file") of(File(uri.path!!))
        else context.contentResolver.openFileDescriptor(uri, "r")!!.use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).use {
                hash(it, descriptor.statSize)
            }
        }
    }.getOrNull()

    fun of(file: File): String = FileInputStream(file).use {
        hash(it, file.length())
    }

    private fun hash(input: FileInputStream, size: Long): String {
        require(size >= 0)
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("umoovy-file-v1".toByteArray())
        // Size goes in as 8 big-endian bytes, so files that share head and tail bytes but differ
        // in length hash differently.
        digest.update(ByteBuffer.allocate(8).putLong(size).array())

        val head = minOf(size, PART)
        copy(input, head, digest)

        // The tail part starts no earlier than the end of the head part.
        val tailStart = maxOf(head, size - PART)
        // A 20 MiB file hashes bytes 0 to 16 MiB, then the last 4 MiB; files of 16 MiB or less
        // have no tail.
        if (size > tailStart) {
            input.channel.position(tailStart)
            copy(input, size - tailStart, digest)
        }

        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun copy(input: InputStream, length: Long, digest: MessageDigest) {
        val buffer = ByteArray(64 * 1024)
        var left = length
        while (left > 0) {
            val read = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
            // Stops at end of stream, so a file shorter than the given size is hashed only as far
            // as it goes.
            if (read < 0) break
            digest.update(buffer, 0, read)
            left -= read
        }
    }

    private const val PART = 16 * 1024L * 1024L
}
