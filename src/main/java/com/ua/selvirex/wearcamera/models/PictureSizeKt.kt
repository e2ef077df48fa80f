/*
 * Turns a PictureSize into a KeyValueModel, keeping its key and using humanReadableName as the
 * value.
 */
@file:JvmName("PictureSizeKt")

package com.ua.selvirex.wearcamera.models

fun PictureSize.toKeyValueModel() = KeyValueModel(
    key = this.key,
    value = this.humanReadableName
)
