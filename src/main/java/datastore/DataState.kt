package datastore

/** What a store's file held when it was read; null when there was no file. */
data class DataState(val data: String?)
