/*
 * Encrypts and decrypts UTF-8 strings with AES in ECB mode with PKCS5 padding, and exchanges the
 * ciphertext as Base64 text without line breaks. Both directions build their key through
 * getSecretKey, so the same key string must be given to each. Any exception is printed and turned
 * into a null return.
 */
package com.lanlanix.device.util

import android.util.Base64

import java.nio.charset.StandardCharsets

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES加解密工具
 */
object AESUtil {

    private const val algorithm = "AES"

    private const val keyLength = 16

    private val charsetUtf8 = StandardCharsets.UTF_8

    private const val padChar = "0"

    private const val transformation = "AES/ECB/PKCS5Padding"

    fun getSECRET_KEY_LENGTH() = keyLength

    /**
     * 加密
     * @param data 原文
     * @param secretKey 密钥
     */
    fun encrypt(data: String, secretKey: String): String? {
        try {
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(secretKey))
            val encryptedBytes = cipher.doFinal(data.toByteArray(charsetUtf8))
            return base64Encode(encryptedBytes)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 解密
     * @param base64Data 密文
     * @param secretKey 密钥
     */
    fun decrypt(base64Data: String?, secretKey: String): String? {
        try {
            val decodeBase64 = base64Decode(base64Data)
            val cipher = Cipher.getInstance(transformation)
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(secretKey))
            val decryptedBytes = cipher.doFinal(decodeBase64)
            return String(decryptedBytes, charsetUtf8)
        } catch(e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun getSecretKey(secretKey: String): SecretKeySpec {
        var finalKey = secretKey
        // Keys shorter than keyLength are right-padded with padChar. For example, a 10-character
        // ASCII key gains six '0' characters to reach 16 bytes, while longer keys are used
        // unchanged.
        val lengthDiff = secretKey.length - keyLength
        if(lengthDiff < 0) {
            val stringBuilder = StringBuilder(secretKey)
            for (i in 0 until -lengthDiff) {
                stringBuilder.append(padChar)
            }
            finalKey = stringBuilder.toString()
        }
        return SecretKeySpec(finalKey.toByteArray(charsetUtf8), algorithm)
    }

    /**
     * NO_WRAP matches base64Encode, so text produced by encrypt decodes here as is.
     */
    fun base64Decode(data: String?): ByteArray = Base64.decode(data, Base64.NO_WRAP)

    fun base64Encode(data: ByteArray?) = Base64.encodeToString(data, Base64.NO_WRAP)

}
