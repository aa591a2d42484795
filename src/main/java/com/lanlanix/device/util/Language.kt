/*
 * Config maps each language to a header code and message text.
 */
package com.lanlanix.device.util

enum class Language {
    EN,
    CN,
}
