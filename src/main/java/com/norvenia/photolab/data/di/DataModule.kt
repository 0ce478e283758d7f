package com.norvenia.photolab.data.di

/**
 * Declares no members, so it supplies nothing when referenced.
 */
class DataModule
