package com.ua.selvirex.wearcamera

/** Listener type taken by SafFileManager.copyStream; the copy reports no progress through it yet. */
interface CopyProgressCallback
