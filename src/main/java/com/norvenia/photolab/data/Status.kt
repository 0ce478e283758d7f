package com.norvenia.photolab.data

/**
 * A system status value that SystemSource publishes through its status LiveData. No reader takes
 * anything out of it yet, so it carries no fields.
 */
class Status
